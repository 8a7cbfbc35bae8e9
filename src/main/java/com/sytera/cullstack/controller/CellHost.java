package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;

/**
 * The host capabilities the grid cells need: actions, menu, drag & drop,
 * remote and thumbnail helpers.
 */
interface CellHost {
    void openFolderItem(FileItem item, PaneState pane);
    void openMediaItem(FileItem item, PaneState pane);

    void selectFromClick(FileItem item, int rawIndex, PaneState pane, boolean additive, boolean shiftDown);
    void selectFromClick(FileItem item, int rawIndex, PaneState pane, boolean additive);

    /** Shows a preview of the item. */
    void showPreview(FileItem item);
    /** Opens the contents of a stack. */
    void openStack(String stackName, PaneState pane);
    void showCellMenu(Node anchor, ContextMenuEvent ctx, FileItem focus, PaneState pane, boolean isGrid);

    List<FileItem> dragPayloadFor(FileItem item, PaneState pane);
    void writeDragItems(javafx.scene.input.ClipboardContent content, List<FileItem> items);

    /**
     * This overload routes a drop onto a file or remote destination.
     */
    void routeDrop(DragEvent e, List<FileItem> items, java.io.File destDir, RemoteDest destRemote, PaneState destPane);
    /**
     * This overload routes a drop onto a navigation destination, such as the object returned by
     * resolveParentNavDest.
     */
    void routeDrop(DragEvent e, List<FileItem> items, Object navDest, PaneState destPane);

    /** Is dropping these items onto this target allowed? */
    boolean acceptsDrop(FileItem target, PaneState pane, List<FileItem> items);

    /** Moves the dragged items to the target's position in a manually sorted pane. */
    void reorderManually(PaneState pane, List<FileItem> movedItems, FileItem target);

    Object resolveParentNavDest(PaneState pane);
    DragState drag();

    java.io.File resolveRemoteFile(FileItem item);
    /** Variant with a predicate that tells whether a prompt may be shown.
     * Default: ignores the predicate and resolves as usual. */
    default java.io.File resolveRemoteFile(FileItem item, java.util.function.BooleanSupplier allowPrompt) {
        return resolveRemoteFile(item);
    }
    boolean isDimFolder(FileItem item);
    int activeGridPaneId();

    /** Counter of thumbnail loads still pending. */
    AtomicInteger pendingThumbnails();

    /**
     * The default does nothing; implementers may track the item with its sequence number.
     */
    default void thumbnailPending(FileItem item, int seq) {}

    /** The executor for thumbnail loading. */
    ExecutorService thumbExecutor();
    /**
     * By default every item uses the shared thumbnail executor. Override this to route items to
     * different executors.
     */
    default ExecutorService thumbExecutorFor(FileItem item) {
        return thumbExecutor();
    }
    void updateSpinnerVisibility();
}
