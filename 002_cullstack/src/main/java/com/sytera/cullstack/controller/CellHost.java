package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;

/**
 * Callbacks the file cells use to reach the controller's selection,
 * drag state and drop routing.
 */
interface CellHost {
    void openFolderItem(FileItem item, PaneState ps);
    void openMediaItem(FileItem item, PaneState ps);
    void selectFromClick(FileItem item, int idx, PaneState ps, boolean shiftDown, boolean cmdDown);
    void selectFromClick(FileItem item, int idx, PaneState ps, boolean cmdDown);
    void showPreview(FileItem item);
    void showCellMenu(Node anchor, ContextMenuEvent e, FileItem item, PaneState ps, boolean isMusic);

    List<FileItem> dragPayloadFor(FileItem item, PaneState ps);
    void writeDragItems(ClipboardContent cc, List<FileItem> items);

    // routing
    void routeDrop(DragEvent e, List<FileItem> items, File targetLocal,
                   RemoteDest targetRemote, PaneState targetPane);

    /**
     * Here the destination is untyped. The other overload takes a local File and a RemoteDest
     * separately.
     */
    void routeDrop(DragEvent e, List<FileItem> items, Object dest, PaneState destPane);
    boolean acceptsDrop(FileItem cellItem, PaneState ps, List<FileItem> draggedItems);

    // manual order
    void reorderManually(PaneState ps, List<FileItem> visibleItems, FileItem dragged);
    Object resolveParentNavDest(PaneState ps);

    // state
    DragState drag();
    File resolveRemoteFile(FileItem item);

    /**
     * Variant taking a flag for the disk-cache fallback. By default the flag
     * is ignored and the plain lookup is used.
     */
    default File resolveRemoteFile(FileItem item, BooleanSupplier allowDiskFallback) {
        // The default never calls allowDiskFallback, so a supplier passed here has no effect
        // unless an implementation overrides this.
        return resolveRemoteFile(item);
    }

    boolean isDimFolder(FileItem item);
    int activeGridPaneId();
    AtomicInteger pendingThumbnails();

    /**
     * Notify the host that a thumbnail request has just been submitted.
     * Does nothing by default.
     */
    default void thumbnailPending(FileItem item, int sizePx) {}

    /**
     * Shared thumbnail-decode executor, and what {@link #thumbExecutorFor}
     * returns by default.
     */
    ExecutorService thumbExecutor();

    /**
     * By default every item shares one executor. Overriding this lets an implementation route
     * items to different executors.
     */
    default ExecutorService thumbExecutorFor(FileItem item) {
        return thumbExecutor();
    }

    /** Refresh the spinner state from the current pending counts. */
    void updateSpinnerVisibility();
}
