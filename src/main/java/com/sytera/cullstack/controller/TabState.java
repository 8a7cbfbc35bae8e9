package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;

/**
 * One page in a pane's tab list {@code PaneState.tabs}, with its own Back/Forward
 * history. It holds the location a pane was visiting plus the filter and view
 * state to restore onto the pane.
 */
final class TabState {
    // ── where it was / what it showed ────────────────────────────────────
    // A page points at a local folder (sourceDir), a remote location
    // (remoteSource, remoteProfileId, remotePath) or the Trash page (trash).
    File sourceDir;
    FileItem.Source remoteSource;
    String remoteProfileId;
    String remotePath;
    int minRating;
    String flagFilter = "All";
    String colorFilter = "All";
    String textFilter = "";
    // What textFilter matches (PaneState.searchMode).
    SearchMode searchMode = SearchMode.NAME;
    String dateFilter = "All";
    long dateFrom;
    long dateTo;
    boolean recursive;
    int tagFilterId = -1;
    String stackFilter = "all";
    String aiFilter = "all";
    PaneViewMode viewMode = PaneViewMode.GRID;
    /** The page was the pane's Trash overview. */
    boolean trash;

    // True when this page points at a remote source rather than a local folder.
    boolean isRemote() { return remoteSource != null && remoteProfileId != null; }

    // ── per-tab Back/Forward ─────────────────────────────────────────────
    // history holds Back targets, forward holds Forward targets.
    final ArrayList<TabState> history = new ArrayList<>();
    final ArrayList<TabState> forward = new ArrayList<>();
    private static final int HISTORY_MAX = 50;
    /** Location the pane climbed up from; recordHistory turns it into a
     *  Forward entry. */
    TabState climbedFrom;

    /** A copy of the location fields only. */
    TabState locationCopy() {
        TabState c = new TabState();
        c.sourceDir = sourceDir;
        c.remoteSource = remoteSource;
        c.remoteProfileId = remoteProfileId;
        c.remotePath = remotePath;
        return c;
    }

    /** Same location as {@code other} (see locationCopy). */
    boolean sameLocation(TabState other) {
        return other != null
                && java.util.Objects.equals(sourceDir, other.sourceDir)
                && remoteSource == other.remoteSource
                && java.util.Objects.equals(remoteProfileId, other.remoteProfileId)
                && java.util.Objects.equals(remotePath, other.remotePath);
    }

    /** Records the current location in history, skipping a repeat of the last
     *  entry. Trash pages and pages without a location are not recorded. */
    void recordHistory() {
        // Returns before touching climbedFrom, so a pending climb survives a trash page or a page
        // without a location.
        if (trash || (sourceDir == null && !isRemote())) return;
        if (climbedFrom != null) {
            // Climb to a parent: the current location becomes the only Back
            // entry and the location climbed from becomes a Forward entry.
            TabState claimed = climbedFrom;
            // Cleared before the comparison, so a climb is handled once even when it falls
            // through.
            climbedFrom = null;
            // Example: at /a/b, a climb to /a makes history [/a] and pushes /a/b onto Forward. If
            // the climb ends where it started, the normal path below runs.
            if (!claimed.sameLocation(this)) {
                history.clear();
                history.add(locationCopy());
                // Skips a duplicate entry when climbing again from the same place.
                if (forward.isEmpty()
                        || !forward.get(forward.size() - 1).sameLocation(claimed)) {
                    // The claimed object itself is stored, not a locationCopy. Only its location
                    // fields count for sameLocation.
                    forward.add(claimed);
                }
                return;
            }
        }
        // Same location as the last entry: nothing to record.
        if (!history.isEmpty() && history.get(history.size() - 1).sameLocation(this)) {
            return;
        }
        // Example: with Forward holding [/x, /y], arriving at /y pops it and leaves [/x], while
        // going to /z clears both.
        if (!forward.isEmpty() && forward.get(forward.size() - 1).sameLocation(this)) {
            // Arriving at the last Forward entry consumes it; any other
            // navigation clears Forward.
            forward.remove(forward.size() - 1);
        } else {
            forward.clear();
        }
        history.add(locationCopy());
        // Only history is capped: the 51st entry drops the oldest. Forward has no cap here.
        if (history.size() > HISTORY_MAX) history.remove(0);
    }

    /** Tab-separated token for this page: "R" for remote, "L" for a local
     *  folder, or null when it has neither (trash). */
    String serialize() {
        // A remote location wins when both kinds are set. Example output: "R\tSFTP\tp1\t/pics" or
        // "L\t/home/me/pics". A null remote path is written as "/".
        if (isRemote()) {
            return "R\t" + remoteSource.name() + "\t" + remoteProfileId + "\t"
                    + (remotePath == null ? "/" : remotePath);
        }
        if (sourceDir == null) return null;   // trash page
        return "L\t" + sourceDir.getAbsolutePath();
    }

    /** Copies the pane's current location (not its filters). */
    void captureLocationFrom(PaneState st) {
        trash = st.virtualView != null && st.virtualView.isTrash();
        if (st.remoteType == com.sytera.cullstack.service.ConnectionProfile.Type.PHOTOS) {
            remoteSource = FileItem.Source.PHOTOS;
            remoteProfileId = st.remoteProfileId;
            remotePath = st.remotePath;
            // Clearing the other kind keeps isRemote and sameLocation seeing only one location.
            sourceDir = null;
        } else if (st.remoteType != null) {
            // Other remote backends: capture the source, profile and path.
            remoteSource = com.sytera.cullstack.service.RemoteBackends
                    .sourceOf(st.remoteType);
            remoteProfileId = st.remoteProfileId;
            remotePath = st.remotePath;
            sourceDir = null;
        } else {
            remoteSource = null;
            remoteProfileId = null;
            remotePath = null;
            sourceDir = st.getSourceDir();
        }
    }

    /** Copies the pane's location plus its filter and view state. */
    void captureFrom(PaneState st) {
        // The open stack, scan kinds, sort and selection are not captured.
        captureLocationFrom(st);
        minRating = st.getMinRating();
        flagFilter = st.getFlagFilter();
        colorFilter = st.getColorFilter();
        textFilter = st.getTextFilter();
        searchMode = st.getSearchMode();
        dateFilter = st.getDateFilter();
        dateFrom = st.getDateFrom();
        dateTo = st.getDateTo();
        recursive = st.getRecursive();
        tagFilterId = st.getTagFilterId();
        stackFilter = st.getStackFilter();
        aiFilter = st.getAiFilter();
        viewMode = st.getViewMode();
    }

    /** Apply the saved filter/view state onto a pane. */
    void restoreViewState(PaneState st) {
        st.setMinRating(minRating);
        st.setFlagFilter(flagFilter);
        st.setColorFilter(colorFilter);
        st.setTextFilter(textFilter);
        st.setSearchMode(searchMode);
        st.setDateFilter(dateFilter);
        st.setDateRange(dateFrom, dateTo);
        st.setRecursive(recursive);
        st.setTagFilterId(tagFilterId);
        st.setStackFilter(stackFilter);
        // The open stack is not stored per tab, so it is cleared. The list is emptied in place
        // because the field is final.
        st.setOpenStackId(null);
        st.openStackOrder().clear();
        st.setAiFilter(aiFilter);
        st.setViewMode(viewMode);
    }

    /** Tab label: Trash, the Photos trail, the last remote path segment (the
     *  backend name at the root), or the folder name. */
    String label() {
        if (trash) return Messages.t("tree.trash");
        if (remoteSource == FileItem.Source.PHOTOS) {
            return MainController.photosTrailLabel(remotePath, true);
        }
        if (isRemote()) {
            // Example: "/pics/2020/" gives "2020". "/" or a null path gives an empty segment,
            // which is shown as the backend name.
            String p = remotePath == null ? "" : trimSlash(remotePath);
            int slash = p.lastIndexOf('/');
            String seg = slash >= 0 ? p.substring(slash + 1) : p;
            return seg.isEmpty() ? com.sytera.cullstack.service.RemoteBackends
                    .backendName(remoteSource) : seg;
        }
        if (sourceDir == null) return "—";
        String name = sourceDir.getName();
        // A filesystem root such as "/" has an empty name, so the full path is shown.
        return name.isEmpty() ? sourceDir.getPath() : name;
    }

    private static String trimSlash(String s) {
        // Null becomes "/", one-character strings pass unchanged, and only one trailing slash is
        // removed: "/a//" gives "/a/".
        if (s == null || s.length() <= 1) return s == null ? "/" : s;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
