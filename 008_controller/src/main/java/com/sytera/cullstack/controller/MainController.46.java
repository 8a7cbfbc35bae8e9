package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

public final class MainController {

    // ---- Shared thread pool for thumbnail generation --------------------------
    // Capped at 4 threads regardless of how many GridViews are open simultaneously.
    private final ExecutorService thumbExecutor = Executors.newFixedThreadPool(4, r -> {
        // Daemon threads, so queued thumbnail work does not keep the JVM alive on exit.
        Thread t = new Thread(r, "fm-thumb"); t.setDaemon(true); return t;
    });

    // Counts grid cells whose thumbnails are still loading.
    // Incremented when a cell starts a background load, decremented when the
    // load finishes or the cell is rebound.
    private final java.util.concurrent.atomic.AtomicInteger pendingThumbnails =
            new java.util.concurrent.atomic.AtomicInteger(0);

    // Pane whose single-click selection is shown in the preview panel.
    private int activeGridPane = 1;

    // Reorder-dnd state: which pane started this drag, and which items are
    // being dragged from it. Set when a drag starts; the manual-reorder drop
    // only acts on drags that started in the same pane.
    private int dragSourcePaneId = 0;
    private List<FileItem> dragSourceItems = Collections.emptyList();
    // True iff shortcut or shift was held at drag-start. Cleared when the drag is done.
    private boolean dragWantsMove = false;

    /**
     * Custom clipboard format that carries dragged FileItems between cells. Drops also accept
     * plain OS files.
     */
    private static final DataFormat FM_ITEMS_FORMAT = new DataFormat("application/x-sytera-fileitems");

    /** Grid sort orders; labelKey is the message key of the display name. */
    private enum SortField {
        NAME("sort.name"), MODIFIED("sort.date_modified"), CREATED("sort.date_created"),
        SIZE("sort.size"), RATING("sort.rating"), FLAG("sort.flag"),
        MANUAL("sort.manual");
        final String labelKey;
        SortField(String labelKey) { this.labelKey = labelKey; }
        String label() { return Messages.t(labelKey); }
    }

    // Remote folder a drop can target: only WebDAV, SFTP, Dropbox and
    // OneDrive folders qualify.
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        static RemoteDest fromItem(FileItem item) {
            // Returns null for anything that is not a real directory with a resolvable path on one
            // of the four listed sources; callers treat null as "no remote destination".
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                    new RemoteDest(item.getSource(), item.getProfileId(),
                                   stripTrailingSlash(path));
                default -> null;
            };
        }
    }

    /**
     * Grid cell for one FileItem. The GridView reuses cells for different items, so every binding
     * must reset the labels, the handlers, the hover state and any pending thumbnail work left by
     * the previous item.
     */
    private final class MediaGridCell extends GridCell<FileItem> {
        private final PaneState pane;
        private final Label overlay      = new Label();   // folder icon or video play glyph
        private final Label folderNameOver = new Label(); // folder name
        private final Label nameLabel = new Label();      // file name, when enabled
        private final VBox wrapper;
        private int loadGen = 0;
        /** The FileItem this cell last fully bound. Rebinding the same item
         *  skips the reset and reload path entirely. */
        private FileItem boundItem;
        private Image currentImage;
        // True while a drag hovers over this cell.
        private boolean dragHovered;

        // Releases this cell's share of pendingThumbnails; runs at most once.
        private Runnable pendingDecrement = null;
        // Lets updateItem() cancel a queued task still waiting for a pool slot.
        private java.util.concurrent.Future<?> pendingFuture = null;

        MediaGridCell(PaneState pane) {
            this.pane = pane;

            overlay.setMouseTransparent(true);
            folderNameOver.setMouseTransparent(true);

            wrapper = new VBox(2, overlay, folderNameOver, nameLabel);
            wrapper.setAlignment(Pos.CENTER);

            // Redraw whenever the cell's size changes.
            widthProperty().addListener((obs, oldValue, newValue) -> redraw());
            heightProperty().addListener((obs, oldValue, newValue) -> redraw());
            wrapper.widthProperty().addListener((obs, oldValue, newValue) -> redraw());
        }

        @Override
        protected void updateItem(FileItem item, boolean empty) {
            super.updateItem(item, empty);

            if (empty || item == null) {
                boundItem = null;
                // Bumping the generation makes any load still running for the previous item drop
                // its result instead of painting it into an empty cell.
                loadGen++;
                currentImage = null;
                setOpacity(1.0);
                setTooltip(null);
                overlay.setText("");
                folderNameOver.setText("");
                nameLabel.setText("");
                redraw();
                // Remove event handlers
                setOnMouseClicked(null);
                setOnContextMenuRequested(null);
                setOnDragDetected(null);
                setOnDragOver(null);
                setOnDragExited(null);
                setOnDragDropped(null);
                dragHovered = false;
                if (pendingFuture != null) { pendingFuture.cancel(false); pendingFuture = null; }
                // cancel(false) stops a task only if it has not started yet, and such a task never
                // reaches its finally block. This call releases its share of pendingThumbnails
                // instead, and the once-only guard inside the runnable keeps a started task from
                // releasing it twice.
                if (pendingDecrement != null) { pendingDecrement.run(); pendingDecrement = null; }
                return;
            }

            // Opacity is applied for every non-empty bind, including same-item rebinds.
            setOpacity(isDimFolder(item) ? 0.5 : 1.0);

            // Rebinding the same item keeps the current image and handlers. Opacity is set before
            // this check so the dim state still updates on such a rebind.
            if (item == boundItem) {
                return;
            }
            // Item changed (or cell was freshly reused for a new item) —
            // fall through to the reset + image-load path below.
            if (pendingFuture != null) { pendingFuture.cancel(false); pendingFuture = null; }
            if (pendingDecrement != null) { pendingDecrement.run(); pendingDecrement = null; }
            boundItem = item;
            // Every async path compares this value against loadGen before publishing an image,
            // both on the worker thread and again inside runLater, because the cell can be rebound
            // between those two points.
            final int myGen = ++loadGen;   // invalidate any in-flight load from previous item
            currentImage = null;
            redraw();

            setGraphic(wrapper);
            setText(null);

            if (item.isDirectory()) {
                overlay.setText("📁");
                setTooltip(null);
                // Fixed icon size for folder cells.
                overlay.setStyle("-fx-font-size: 3.7em;");
                nameLabel.setText("");
                if (item.isParentNav()) {
                    folderNameOver.setText(Messages.parentNavLabel());
                    folderNameOver.setStyle("-fx-text-fill: #0a84ff; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                } else {
                    folderNameOver.setText(item.getName());
                    folderNameOver.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em;");
                }
                wireFolder(item);
                return;
            }

            folderNameOver.setText("");
            // Relative subpath, only for local items with a file in recursive mode.
            String subpath = (pane.getRecursive()
                    && item.isLocal()
                    && item.getLocalFile() != null)
                    ? relativeSubpath(pane, item) : "";
            if (AppPreferences.isGridShowFilenames()) {
                nameLabel.setText(subpath.isEmpty() ? item.getName() : subpath + "/" + item.getName());
                nameLabel.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em;");
            } else {
                nameLabel.setText("");
            }
            // Show the full subpath on hover in recursive mode.
            setTooltip(subpath.isEmpty() ? null : new Tooltip(subpath + "/" + item.getName()));
            // Videos get the play glyph.
            if (item.isVideo()) {
                overlay.setText("▶");
                overlay.setStyle("-fx-font-size: 2em; -fx-text-fill: white; "
                               + "-fx-background-color: rgba(0,0,0,0.55); "
                               + "-fx-background-radius: 24; -fx-padding: 4 12 4 14;");
            } else {
                overlay.setText("");
                overlay.setStyle("");
            }
            wireMedia(item);

            File f = item.getLocalFile();
            // Try the in-memory thumbnail caches before loading in the background.
            if (f != null) {
                Image cached = ImageService.cachedThumbnail(f);
                if (cached != null) {
                    currentImage = cached;
                    redraw();
                    return;
                }
            }
            // The key must match the one built in the background task, which stores device
            // thumbnails under it. Size and modification time are part of the key, so a file
            // changed on the device misses the old entry. Its shape is "mobile|" + profileId + "|"
            // + path + "|" + size + "|" + lastModified.
            if (item.isMobile() && item.getProfileId() != null && item.getMobilePath() != null) {
                String mk = "mobile|" + item.getProfileId() + "|"
                        + item.getMobilePath() + "|"
                        + item.getSize() + "|" + item.getLastModified();
                Image cached = ImageService.cachedThumbnailByKey(mk);
                if (cached != null) {
                    currentImage = cached;
                    redraw();
                    return;
                }
            }
            if (item.isRemote() && !item.isMobile() && !item.isPhotos()) {
                String rk = remoteThumbKey(item);
                if (rk != null) {
                    Image cached = ImageService.cachedThumbnailByKey(rk);
                    if (cached != null) {
                        currentImage = cached;
                        redraw();
                        return;
                    }
                }
            }

            // When no network thumbnail is allowed, the cell stays without an image and nothing is
            // added to pendingThumbnails.
            if (!ImageService.networkThumbnailAllowed(item)) {
                return;
            }

            pendingThumbnails.incrementAndGet();
            updateSpinnerVisibility();
            // Once-only flag shared by the task's finally block and a rebind in updateItem, so
            // each increment is matched by exactly one decrement.
            final java.util.concurrent.atomic.AtomicBoolean finished =
                    new java.util.concurrent.atomic.AtomicBoolean(false);
            final Runnable decrement = () -> {
                if (finished.compareAndSet(false, true)) {
                    pendingThumbnails.decrementAndGet();
                    updateSpinnerVisibility();
                }
            };
            pendingDecrement = decrement;
            // Store the future so a rebind can cancel a queued (not yet running) task,
            // preventing the pool from filling with stale work during fast scrolling.
            pendingFuture = thumbExecutor.submit(() -> {
                try {
                    // If the Photos thumbnail is missing, empty or fails to decode, execution
                    // falls through to the mobile and file-based paths below.
                    if (item.isPhotos() && item.getPhotosAssetId() != null) {
                        byte[] tb = PhotosService.getShared()
                                .thumbnail(item.getPhotosAssetId(),
                                           512, 512);
                        // Checking the generation before decoding skips the decode work for a cell
                        // that has already been rebound.
                        if (tb != null && tb.length > 0 && myGen == loadGen) {
                            Image img = new Image(new java.io.ByteArrayInputStream(tb));
                            if (!img.isError() && myGen == loadGen) {
                                Platform.runLater(() -> {
                                    if (myGen != loadGen) return;
                                    currentImage = img;
                                    redraw();
                                });
                                return;
                            }
                        }
                    }
                    // Mobile: try the disk cache, then ask the device for a thumbnail.
                    if (item.isMobile() && item.getProfileId() != null && item.getMobilePath() != null) {
                        // Same key format as the in-memory lookup in updateItem. The two must stay
                        // identical, or cached device thumbnails are never found.
                        String mk = "mobile|" + item.getProfileId() + "|"
                                + item.getMobilePath() + "|"
                                + item.getSize() + "|" + item.getLastModified();
                        Image cached = ImageService.loadThumbnailByKey(mk);
                        if (cached != null && myGen == loadGen) {
                            Platform.runLater(() -> {
                                if (myGen != loadGen) return;
                                currentImage = cached;
                                redraw();
                            });
                            return;
                        }
                        // Cache miss → ask the device.
                        try {
                            byte[] mb = MobileDevices.get()
                                    .thumbnail(item.getProfileId(), item.getMobilePath());
                            if (mb != null && mb.length > 0 && myGen == loadGen) {
                                Image img = new Image(new java.io.ByteArrayInputStream(mb));
                                if (!img.isError() && myGen == loadGen) {
                                    // Caching under mk lets the next bind of this item be served
                                    // from memory in updateItem.
                                    ImageService.cacheThumbnailByKey(mk, img);
                                    Platform.runLater(() -> {
                                        if (myGen != loadGen) return;
                                        currentImage = img;
                                        redraw();
                                    });
                                    return;
                                }
                            }
                        } catch (Exception ignored) { }
                        // Fall through to local-extract for stills

                        if (item.isVideo()) return;
                    }
                    // Items without a local file are resolved to a file here. A null result ends
                    // the task without an image.
                    File thumbFile = f != null ? f : resolveRemoteFile(item);
                    if (thumbFile == null || myGen != loadGen) return;
                    Image img = item.isVideo()
                            ? ImageService.createVideoThumbnail(thumbFile, () -> myGen != loadGen)
                            : ImageService.createThumbnail(thumbFile);
                    if (img == null || myGen != loadGen) return;
                    if (item.isRemote() && !item.isMobile() && !item.isPhotos()) {
                        String rk = remoteThumbKey(item);
                        // Remote thumbnails are cached under the same key the in-memory lookup in
                        // updateItem uses.
                        if (rk != null) ImageService.cacheThumbnailByKey(rk, img);
                    }
                    Platform.runLater(() -> {
                        if (myGen != loadGen) return;   // cell was reused before FX thread ran this
                        currentImage = img;
                        redraw();
                    });
                } finally {
                    // Runs even when the early return skips the FX-thread lambda,
                    // ensuring the counter always reaches zero.
                    decrement.run();
                }
            });
        }

        // ---- Grid-view event wiring -------------------------------------------

        private void wireFolder(FileItem item) {
            setOnMouseClicked(e -> {
                // Only a single primary click acts here; double clicks and other buttons are
                // ignored.
                if (e.getButton() != MouseButton.PRIMARY || e.getClickCount() != 1) return;
                GridView grid = pane.grid();
                Runnable refocus = grid == null ? null
                        : () -> Platform.runLater(grid::requestFocus);

                // ⌘-click / ⇧-click edit the selection instead of navigating.
                // The ".." parent-nav row is excluded; it always navigates.
                if (!item.isParentNav() && (e.isShortcutDown() || e.isShiftDown())) {
                    // indexOf gives -1 when the item is not in the sorted list.
                    int idx = pane.sorted().indexOf(item);
                    if (e.isShortcutDown()) { toggleSelection(item, idx, pane); }
                    else                     { rangeSelect(item, idx, pane); }
                    return;
                }
                if      (item.isParentNav()) navigateBack();
                else if (item.isWebDAV())    openWebDAVFolder(item.getProfileId(), item.getWebdavPath(), pane);
                else if (item.isSFTP())      openSFTPFolder(item.getProfileId(), item.getSftpPath(), pane);
                else if (item.isDropbox())   openDropboxFolder(item.getProfileId(), item.getDropboxPath(), pane);
                else if (item.isOneDrive())  openOneDriveFolder(item.getProfileId(), item.getOneDrivePath(), pane);
                else if (item.isMobile())    openMobileFolder(item.getProfileId(), item.getMobilePath(), pane);
                else if (item.isGooglePhotos()) openGooglePhotosLibrary(item.getProfileId(), pane);
                else if (item.isPhotos())    openPhotosLibrary(pane);
                // Local folder: pane 2 loads it in place, otherwise it opens as a local directory.
                else if (pane.id == 2) loadIntoPane(item.getLocalFile(), pane);
                else openLocalDirectory(item.getLocalFile());
                // Refocus runs only after navigation; selection edits return before reaching it.
                if (refocus != null) refocus.run();
            });

            // Right-click context menu for folder cells: if the right-clicked
            // cell is not currently selected, select it solely; if it's already
            // part of a multi-selection, preserve that set (so the user can
            // bulk-act on a mixed selection of folders + photos).
            setOnContextMenuRequested(e -> {
                hideExistingContextMenus();
                // A right-click on an unselected cell replaces the selection, so the menu always
                // acts on a set that contains the clicked cell.
                if (!pane.selected().contains(item)) {
                    int idx = pane.sorted().indexOf(item);
                    selectSingle(item, idx, pane);
                }
                ContextMenu menu = (pane.selected().size() > 1)
                        ? buildBatchContextMenu(pane)
                        : buildThumbnailContextMenu(item, pane);
                menu.show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            });

            // Drag wiring: real folders can be dragged; real folders and the
            // parent-nav row accept drops.
            boolean folderDroppable = item.isDirectory() && !item.isParentNav()
                    && !item.isHeader();
            boolean isParentNav = item.isParentNav();
            boolean dropTarget = folderDroppable || isParentNav;

            FileItem target = item; // effectively-final for lambda capture
            if (folderDroppable) setOnDragDetected(e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;
                // Drag scope: if selection has >1 items AND the
                // cell anchoring this drag is INSIDE the selection,
                // drag the whole set. Else fall back to single-item.
                List<FileItem> dragSet;
                if (pane.selected().size() > 1 && pane.selected().contains(target)) {
                    dragSet = pane.selected().stream()
                            .filter(i -> !i.isParentNav() && !i.isHeader())
                            .toList();
                } else {
                    dragSet = List.of(target);
                }
                if (dragSet.isEmpty()) return;
                dragSourcePaneId = pane.id;
                // The list is copied so that later selection changes do not alter what a drop acts
                // on.
                dragSourceItems  = new java.util.ArrayList<>(dragSet);
                // Determine MOVE vs COPY at drag-start: shortcut or shift held?
                dragWantsMove    = e.isShortcutDown() || e.isShiftDown();

                Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent cc = new ClipboardContent();
                writeDragItems(cc, dragSet);
                db.setContent(cc);
                e.consume();
            });

            if (folderDroppable) {
                // The move flag lives only for the duration of one drag.
                setOnDragDone(e -> {
                    dragWantsMove = false;
                    dragSourcePaneId = 0;
                    dragSourceItems = Collections.emptyList();
                });
            } else {
                // A reused cell may still carry a drag handler from a folder it showed earlier.
                setOnDragDetected(null);
            }

            // Drops on folders are accepted in any sort mode; the MANUAL-mode
            // and same-pane checks belong to the reorder path on media cells.
            if (dropTarget) {
                setOnDragOver(env -> {
                    Dragboard db = env.getDragboard();
                    // Only in-app items or OS files are accepted. Any other content is consumed
                    // without accepting a transfer mode, so no drop happens.
                    if (db.hasContent(FM_ITEMS_FORMAT) || db.hasFiles()) {
                        // Accept COPY_OR_MOVE; dropCopyFlag decides on drop
                        // which one is carried out.
                        env.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                        // Highlight the hovered drop target.
                        if (!dragHovered) { dragHovered = true; redraw(); }
                    }
                    env.consume();
                });
                setOnDragExited(env -> {
                    if (dragHovered) { dragHovered = false; redraw(); }
                });

                setOnDragDropped(env -> {
                    if (dragHovered) { dragHovered = false; redraw(); }
                    List<FileItem> items = dragboardItems(env.getDragboard());
                    // An empty payload reports the drop as not completed.
                    if (items.isEmpty()) {
                        env.setDropCompleted(false);
                        env.consume();
                        return;
                    }

                    java.io.File destDir;
                    RemoteDest destRemote = null;
                    if (isParentNav) {
                        Object dest = resolveParentNavDest(pane);
                        // A null result means the parent has no valid destination, so the drop is
                        // refused.
                        if (dest == null) {
                            env.setDropCompleted(false);
                            env.consume();
                            return;
                        }
                        // The parent-nav destination is either a local File or a RemoteDest.
                        // Exactly one of destDir and destRemote is set.
                        destDir = dest instanceof java.io.File fd ? fd : null;
                        destRemote = dest instanceof RemoteDest rd ? rd : null;
                    } else if (target.isLocal() && target.getLocalFile() != null) {
                        // Local folder cell: real on-disk File.
                        destDir = target.getLocalFile();
                    } else {
                        destDir = null;
                        destRemote = RemoteDest.fromItem(target);
                    }

                    boolean allLocal = items.stream().allMatch(FileItem::isLocal);
                    boolean doCopy = dropCopyFlag(env, items, destDir);

                    List<java.io.File> filesToTransfer = null;
                    // The local fast path applies only when every item is local and the
                    // destination is a local folder. Items without a local file are skipped.
                    if (allLocal && destDir != null) {
                        filesToTransfer = new java.util.ArrayList<>();
                        for (FileItem i : items) {
                            if (i.getLocalFile() != null) filesToTransfer.add(i.getLocalFile());
                        }
                    }
                    if (allLocal && destDir != null) {
                        copyOrMoveFiles(filesToTransfer, destDir, doCopy, pane);
                    } else {
                        // Any remote source or remote destination goes through the remote-aware
                        // transfer, with destDir null for remote folders.
                        transferItemsRemoteAware(items, destDir, destRemote, doCopy, pane);
                    }
                    env.setDropCompleted(true);
                    env.consume();
                });
            } else {
                setOnDragOver(null);
                setOnDragExited(null);
                setOnDragDropped(null);
            }
        }

        private void wireMedia(FileItem item) {
            setOnMouseClicked(e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;
                if (e.getClickCount() == 2) {
                    if (item.isVideo()) openVideoViewer(item);
                    else                openImageViewer(item, pane);
                } else {
                    int idx = pane.sorted().indexOf(item);
                    if      (e.isShortcutDown()) toggleSelection(item, idx, pane);
                    else if (e.isShiftDown())    rangeSelect(item, idx, pane);
                    else                         selectSingle(item, idx, pane);
                    // Show the clicked item in the preview panel when this
                    // is the active grid pane.
                    if (pane.id == activeGridPane) showPreview(item);
                }
            });

            // Right-click → batch context menu; selects the cell if it
            // wasn't already part of the current selection.
            setOnContextMenuRequested(e -> {
                hideExistingContextMenus();
                if (!pane.selected().contains(item)) {
                    int idx = pane.sorted().indexOf(item);
                    selectSingle(item, idx, pane);
                }
                buildBatchContextMenu(pane).show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            });

            // Clear drop handlers left from a previous binding of this cell.
            setOnDragOver(null);
            setOnDragExited(null);
            setOnDragDropped(null);
            dragHovered = false;

            // ---- Reorder-dnd wiring ------------------------
            // Source role: items captured at dragDetect; drop side is gated on
            // pane.sortField==MANUAL + dragSourcePaneId==pane.id +
            // !pane.recursive.
            if (!item.isParentNav() && !item.isHeader()) {
                setOnDragDetected(e -> {
                    if (e.getButton() != MouseButton.PRIMARY) return;
                    List<FileItem> dragSet;
                    if (pane.selected().size() > 1 && pane.selected().contains(item)) {
                        dragSet = pane.selected().stream()
                                .filter(i -> !i.isParentNav() && !i.isHeader())
                                .toList();
                    } else {
                        dragSet = List.of(item);
                    }
                    if (dragSet.isEmpty()) return;
                    dragSourcePaneId = pane.id;
                    dragSourceItems  = new java.util.ArrayList<>(dragSet);
                    dragWantsMove    = e.isShortcutDown() || e.isShiftDown();
                    Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    writeDragItems(cc, dragSet);
                    db.setContent(cc);
                    e.consume();
                });
                setOnDragDone(e -> {
                    dragWantsMove = false;
                    dragSourcePaneId = 0;
                    dragSourceItems = Collections.emptyList();
                });
            }

            // Target role: accept reorder drops on this cell, only when the
            // drag started in this same pane and the pane is in MANUAL mode.
            if (item.isParentNav() || item.isHeader()) return;
            setOnDragOver(e -> {
                // Sort-mode gate — only MANUAL accepts reorder drops.
                if (pane.getSortField() != SortField.MANUAL) return;
                // Only drags that started in this pane reorder it.
                if (dragSourcePaneId != pane.id) return;
                // Recursive blocked — index meaning ambiguous across
                // subfolders. Reorder drops need an unambiguous target slot.
                if (pane.getRecursive()) return;
                // Reorder is always a MOVE, whatever modifier was held at drag start.
                e.acceptTransferModes(TransferMode.MOVE);
                if (!dragHovered) { dragHovered = true; redraw(); }
                e.consume();
            });
            setOnDragExited(e -> {
                if (dragHovered) { dragHovered = false; redraw(); }
            });
            setOnDragDropped(e -> {
                if (dragHovered) { dragHovered = false; redraw(); }
                // The gates are checked again on drop because the sort mode, source pane or
                // recursive flag may change between drag-over and drop.
                if (pane.getSortField() != SortField.MANUAL) return;
                if (dragSourcePaneId != pane.id) return;
                if (pane.getRecursive()) return;
                // Copy the dragged items before reordering.
                java.util.List<FileItem> srcItems
                        = new java.util.ArrayList<>(dragSourceItems);
                if (srcItems.isEmpty()) { e.setDropCompleted(false); e.consume(); return; }
                reorderManually(pane, srcItems, item);
                e.setDropCompleted(true);
                e.consume();
            });
        }
    }

    @FunctionalInterface
    private interface PairScorer {
        PairScoreResult score(Map<FileItem, float[]> begins, List<FileItem> primary,
                              Map<FileItem, Long> sizes);
    }

    private record PairScoreResult(long[] pairs, int maxDistance) {}

}
