package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** State of a drag started in this app: source pane, dragged items and
 *  whether the drag wants to move. */
final class DragState {
    /**
     * 0 means no source pane.
     */
    private int sourcePaneId = 0;
    private List<FileItem> sourceItems = Collections.emptyList();
    private boolean wantsMove = false;

    /** Starts a drag out of {@code paneId} with the dragged {@code items}. */
    void begin(int paneId, List<FileItem> items, boolean moving) {
        sourcePaneId = paneId;
        // Copied, so later changes to the caller's list do not alter the drag. null becomes an
        // empty list.
        sourceItems = items == null ? Collections.emptyList() : new ArrayList<>(items);
        wantsMove = moving;
    }

    /** Starts a drag without a source pane or items. */
    void begin(boolean moving) {
        sourcePaneId = 0;
        sourceItems = Collections.emptyList();
        wantsMove = moving;
    }

    void end() {
        sourcePaneId = 0;
        sourceItems = Collections.emptyList();
        wantsMove = false;
    }

    boolean wantsMove() { return wantsMove; }
    int sourcePaneId() { return sourcePaneId; }
    /**
     * A copy, so callers cannot change the drag's items.
     */
    List<FileItem> sourceItems() { return new ArrayList<>(sourceItems); }
}
