package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.util.Messages;

import impl.org.controlsfx.skin.GridViewSkin;
import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.Skin;
import javafx.scene.control.skin.VirtualFlow;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** The two panes of the grid area. Each pane has its own sorted list, selection state
     *  and GridView. */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    /** The id (1 or 2) of the pane that currently owns preview/rating/selection. */
    int activeGridPane = 1;
    /** Whether the grid area shows both panes side by side. */
    boolean splitGridEnabled = false;

    final FileActions fileActions = new FileActions(this);
    final FolderTree tree = new FolderTree(this);

    private Timeline previewDebounceTimer;

    /** Old stable-key → new stable-key for files renamed during this session. */
    final java.util.Map<String, String> renamedKeys = new java.util.HashMap<>();

    private int rowsPerPage(PaneState state) {
        GridView g = state.grid();
        if (g == null) return 1;
        // Spacing is counted on both sides of a cell. A 600 px grid with 150 px cells and 5 px
        // spacing gives 600 / 160 = 3 rows.
        double cellH = g.getCellHeight() + 2 * g.getVerticalCellSpacing();
        if (cellH <= 0 || g.getHeight() <= 0) return 1;
        return Math.max(1, (int) Math.floor(g.getHeight() / cellH));
    }

    /** How many columns the grid actually has. Asks the GridView skin (the source of truth the
     *  layout pass uses). Falls back to a width estimate if the skin isn't installed yet. */
    private int columnsPerRow(PaneState state) {
        GridView g = state.grid();
        if (g == null) return 1;
        if (g.getSkin() instanceof GridViewSkin skin) {
            return Math.max(1, skin.computeMaxCellsInRow());
        }
        double w = g.getWidth() - 18;
        double cellW = g.getCellWidth() + 2 * g.getHorizontalCellSpacing();
        return Math.max(1, (int) Math.floor(w / cellW));
    }

    private void navigateGrid(int delta, PaneState state) {
        if (state.sorted().isEmpty()) return;
        int cur = state.getLastSelectionIndex();
        if (cur < 0 || cur >= state.sorted().size()) cur = 0;
        // The target is clamped to the list bounds. At an edge, newIdx equals cur and the move
        // stops below, unless nothing was selected yet, in which case index 0 is still selected.
        int newIdx = Math.max(0, Math.min(state.sorted().size() - 1, cur + delta));
        if (newIdx == cur && state.getLastSelectionIndex() >= 0) return;
        FileItem item = state.sorted().get(newIdx);
        // In grid-like views, stepping exactly onto the ".." card puts the cursor on it
        // instead of selecting it.
        boolean gridLike = state.getViewMode() == PaneViewMode.GRID
                || state.getViewMode() == PaneViewMode.NAMES;
        if (item != null && item.isParentNav() && gridLike
                && state.getLastSelectionIndex() >= 0 && newIdx == cur + delta) {
            focusBackCard(item, newIdx, state);
            return;
        }
        // Jump the flattened index past any non-selectable items so arrow navigation on the
        // grid never selects a section-header cell nor the back tile.
        navigateGridAbsolute(newIdx, state, delta >= 0 ? 1 : -1);
    }

    /** Reach the "back" cell by keyboard: the card becomes the input cursor (highlighted
     *  under {@link PaneState#backCursor}) without entering the selection or preview. */
    private void focusBackCard(FileItem item, int idx, PaneState state) {
        // The selection is emptied but the index is kept, so the next arrow key steps from the
        // card's position.
        state.selected().clear();
        state.setLastSelection(null);
        state.setLastSelectionIndex(idx);
        state.backCursor.set(item);
        state.backCursorKeyHeld = true;
        if (state.grid() != null) state.grid().requestFocus();
        scrollGridToItem(state, idx);
    }

    private void navigateGridAbsolute(int idx, PaneState state) {
        navigateGridAbsolute(idx, state, 1);
    }

    private void navigateGridAbsolute(int idx, PaneState state, int dir) {
        if (state.sorted().isEmpty()) return;
        idx = Math.max(0, Math.min(state.sorted().size() - 1, idx));
        // Skip non-selectable items in the same direction the user is moving, then the other way.
        FileItem candidate = state.sorted().get(idx);
        if (isUnselectable(candidate)) {
            int n = findSelectableFrom(state, idx + dir, dir);
            if (n < 0) n = findSelectableFrom(state, idx - dir, -dir);
            if (n < 0) return;     // grid is all non-selectable items; keep current selection
            idx = n;
            candidate = state.sorted().get(idx);
        }
        selectSingle(candidate, idx, state);
        scrollGridToItem(state, idx);
        // Only navigation on the active pane drives the preview.
        if (state.id == activeGridPane) schedulePreview(candidate);
    }

    /** First index at or after {@code from} (stepping by {@code dir}) of a selectable item in
     *  the pane's flattened list, or {@code -1} if none. */
    private static int findSelectableFrom(PaneState state, int from, int dir) {
        int n = state.sorted().size();
        // A start of -1 or size() ends the loop at once and returns -1; the caller then tries the
        // other direction.
        for (int i = from; i >= 0 && i < n; i += dir) {
            if (!isUnselectable(state.sorted().get(i))) return i;
        }
        return -1;
    }

    private void schedulePreview(FileItem item) {
        // Each call cancels the previous timer, so only the last video reached within 220 ms is
        // shown.
        if (previewDebounceTimer != null) {
            previewDebounceTimer.stop();
            previewDebounceTimer = null;
        }
        // Video previews are debounced so moving quickly past videos doesn't start each one;
        // everything else is shown immediately.
        if (item != null && item.isVideo()) {
            previewDebounceTimer = new Timeline(
                new KeyFrame(javafx.util.Duration.millis(220),
                    ev -> showPreview(item), new KeyValue[0]));
            previewDebounceTimer.play();
        } else {
            showPreview(item);
        }
    }

    /** Scrolls the grid so the row holding {@code idx} is shown. */
    private void scrollGridToItem(PaneState state, int idx) {
        var flow = gridFlow(state);
        if (flow == null) return;
        int cols = columnsPerRow(state);
        // Row = index / columns: index 10 with 4 columns scrolls to row 2.
        flow.scrollTo(cols > 0 ? idx / cols : 0);
    }

    /** The grid skin's private VirtualFlow, read by reflection; null when unavailable. */
    private VirtualFlow<?> gridFlow(PaneState state) {
        GridView g = state.grid();
        if (g == null) return null;
        Skin<?> skin = g.getSkin();
        if (skin == null) return null;
        try {
            // Any reflection failure, such as a missing field or refused access, gives null.
            // Callers then skip scrolling instead of failing.
            Field flowField = skin.getClass().getDeclaredField("flow");
            flowField.setAccessible(true);
            return flowField.get(skin) instanceof VirtualFlow<?> flow ? flow : null;
        } catch (Throwable e) {
            return null;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Grid scroll anchoring and focus memory. Same-location reloads restore the remembered
    // selection by identity; entering a new folder top-anchors; going Up reveals the child
    // folder it left.
    // -----------------------------------------------------------------------------------------

    /** A stable identity for "the folder this pane is showing", or {@code ""} when there is no
     *  source. Compared across an items-reset to tell a same-location reload from a navigation.
     *  Every source kind maps to a distinct prefix so a local path can never collide with a
     *  remote/mobile one. */
    static String paneLocationKey(PaneState state) {
        if (state.mobileDeviceId != null) return "M|" + state.mobileDeviceId + '|' + state.mobilePath;
        if (state.remoteType != null) return "R|" + state.remoteType + '|' + state.remoteProfileId + '|' + state.remotePath;
        java.io.File dir = state.getSourceDir();
        // The empty string means no source. The items listener treats it like no previous
        // location, so navigating from it never reveals a child folder.
        return dir == null ? "" : "L|" + dir.getAbsolutePath();
    }

    /** Wires the grid scroll anchoring. The sorted-list listener applies a pending restore row
     *  once enough rows have arrived to scroll to it. */
    private void installNavigationScroll(PaneState state) {
        state.sorted().addListener((javafx.collections.ListChangeListener<FileItem>) c -> {
            int row = state.restoreRow;
            // restoreRow is -1 when nothing is pending, and row 0 needs no scroll, so both return
            // here.
            if (row <= 0) return;
            int cols = Math.max(1, columnsPerRow(state));
            // A pending restore row is applied only once the list holds more items than the rows
            // above it: row 3 with 4 columns needs at least 13 items. Until then the listener
            // keeps waiting on later changes.
            if (state.sorted().size() <= row * cols) return;   // not settled yet; keep waiting
            state.restoreRow = -1;
            javafx.application.Platform.runLater(() -> {
                var flow = gridFlow(state);
                // The cell count is checked again inside runLater because the flow may have
                // changed between the list event and this frame.
                if (flow != null && flow.getCellCount() > row) flow.scrollToTop(row);
            });
        });
        // An items-reset at the same location is a reload, not a navigation: neither anchor
        // nor forget focus. Only an actual location change drops the memory.
        state.items().addListener((javafx.collections.ListChangeListener<FileItem>) c -> {
            String loc = paneLocationKey(state);
            String prev = state.gridLocationKey;
            // An unchanged key means the items were replaced in place, for example after a delete.
            // The note is left for restoreFocus.
            if (loc.equals(prev)) {
                if (log.isDebugEnabled()) log.debug("[focus] pane " + state.id
                        + " items reset in place: note=" + (state.focusAfterReload != null)
                        + " selected=" + state.selected().size() + " listing=" + state.listingInProgress);
                // Re-apply an outstanding note on the frame after this reset.
                if (state.focusAfterReload != null) javafx.application.Platform.runLater(() -> restoreFocus(state));
                return;
            }
            // Pending state is reset before the new key is stored, so a late restore row or note
            // cannot carry over into the new folder.
            state.restoreRow = -1;
            state.focusAfterReload = null;   // truly changed location: a stale memory must not follow
            state.gridLocationKey = loc;
            // A null or empty previous key means the first listing or no source. There is nothing
            // to reveal, so the pane stays where the grid puts it.
            if (prev == null || prev.isEmpty()) return;
            // Reveal the child folder we came up from, or top-anchor when there is none.
            String childName = childFolderName(prev, loc);
            // Deferred so it runs after the current event has been handled.
            javafx.application.Platform.runLater(() -> revealAfterNavigation(state, childName));
        });
    }

    /** The folder name {@code prev} sits directly under {@code current} for path-shaped keys
     *  (the prefix + one more segment, i.e. going Up), else null. */
    static String childFolderName(String prev, String current) {
        // Example: prev "L|/a/b/c" and current "L|/a/b" give "c". With current "L|/" and prev
        // "L|/a", the trailing separator gives "a". "L|/a/bc" against "L|/a/b" gives null, because
        // the prefix does not end on a segment boundary.
        if (current.isEmpty() || !prev.startsWith(current)) return null;   // not a prefix relation
        String rest = prev.substring(current.length());
        if (rest.isEmpty()) return null;
        if (isPathSeparator(rest.charAt(0))) rest = rest.substring(1);
        else if (!isPathSeparator(current.charAt(current.length() - 1))) return null;
        // Only a single segment counts. A jump up two levels ("c/d") or a doubled separator yields
        // null, so the pane top-anchors instead.
        if (rest.isEmpty() || isPathSeparator(rest.charAt(0)) || rest.indexOf('/') >= 0 || rest.indexOf(File.separatorChar) >= 0) return null;
        return rest;
    }

    private static boolean isPathSeparator(char c) {
        return c == '/' || c == File.separatorChar;
    }

    /** Cap on the fallback keys recorded on each side of the selection by {@link #rememberFocus}. */
    private static final int FOCUS_WINDOW = 500;

    /** Records what a pane currently selects, as stable keys — called before a mutation that
     *  may reload (e.g. delete). Also records up to {@link #FOCUS_WINDOW} selectable keys after
     *  and before the selection as neighbour fallbacks for when the selection is gone. */
    void rememberFocus(PaneState state) {
        List<FileItem> list = state.sorted();
        java.util.Set<FileItem> sel = state.selected();
        // Insertion order follows the sorted list. Items with an empty stable key are skipped, and
        // they also do not move firstSelected or lastSelected.
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        int firstSelected = -1, lastSelected = -1;
        if (!sel.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                FileItem fi = list.get(i);
                if (sel.contains(fi)) {
                    String k = StableKey.of(fi);
                    if (!k.isEmpty()) {
                        keys.add(k);
                        if (firstSelected < 0) firstSelected = i;
                        lastSelected = i;
                    }
                }
            }
        }
        if (keys.isEmpty()) return;               // empty / stale selection → nothing to restore
        FileItem lead = state.getLastSelection();
        // The lead is kept only while it is still part of the selection; otherwise restore anchors
        // on the first surviving key.
        String leadKey = lead != null && sel.contains(lead) ? StableKey.of(lead) : null;
        // Translate keys of files renamed this session to their new keys.
        if (!renamedKeys.isEmpty()) {
            java.util.Set<String> translated = new java.util.LinkedHashSet<>();
            // Keys are translated after collection, so the note matches the names the reloaded
            // listing will report.
            for (String k : keys) translated.add(renamedKeys.getOrDefault(k, k));
            keys = translated;
            if (leadKey != null) leadKey = renamedKeys.getOrDefault(leadKey, leadKey);
        }
        List<String> window = new java.util.ArrayList<>();
        // Fallbacks after the selection are added before those before it. restoreFocus tries them
        // in this order, so the next item below wins over the nearest above. With up to 500 per
        // side, the list holds at most 1000 keys.
        for (int i = lastSelected + 1, n = 0; i < list.size() && n < FOCUS_WINDOW; i++) if (addFallback(list.get(i), sel, window)) n++;
        for (int i = firstSelected - 1, n = 0; i >= 0 && n < FOCUS_WINDOW; i--) if (addFallback(list.get(i), sel, window)) n++;
        state.focusAfterReload = new PaneState.FocusMemory(keys, leadKey, window);
        if (log.isDebugEnabled())
            log.debug("[focus] pane " + state.id + " remembered " + keys.size() + " selected, " + window.size() + " fallbacks");
    }

    private static boolean addFallback(FileItem fi, java.util.Set<FileItem> sel, List<String> window) {
        if (isUnselectable(fi) || sel.contains(fi)) return false;
        String k = StableKey.of(fi);
        if (k.isEmpty()) return false;
        window.add(k);
        return true;
    }

    /**
     * Applies a remembered {@link PaneState#focusAfterReload}:
     *
     * <ul>
     *   <li>If the current selection holds anything not in the note, the user has moved on:
     *       the note is dropped.</li>
     *   <li><b>Set survives</b> (some remembered keys are in the new contents): select them
     *       and the lead. The note is kept while a load is still in flight and not every key
     *       was found, so a later load re-applies the whole set.</li>
     *   <li><b>Set gone, load still in flight</b>: leave the note for the next reload.</li>
     *   <li><b>Set gone, settled</b>: select the first surviving neighbour recorded with the
     *       note, or clear the selection when none is left. The note is consumed.</li>
     * </ul>
     */
    private void restoreFocus(PaneState state) {
        PaneState.FocusMemory note = state.focusAfterReload;
        if (log.isDebugEnabled()) log.debug("[focus] pane " + state.id + " restore: note=" + (note != null)
                + " selected=" + state.selected().size() + " sorted=" + state.sorted().size()
                + " listing=" + state.listingInProgress);
        if (note == null) return;
        // A selected item outside the remembered set means the user picked something else;
        // never stomp that with a stale note.
        for (FileItem f : state.selected()) {
            if (!note.selected().contains(StableKey.of(f))) {
                state.focusAfterReload = null;
                return;
            }
        }
        List<FileItem> list = state.sorted();
        if (list.isEmpty()) {
            // Clear the selection only when no load is in flight; the note stays for the next reload.
            if (!state.listingInProgress) {
                state.selected().clear();
            }
            return;
        }
        // Key → first index. The first (topmost) card wins duplicates.
        java.util.Map<String, Integer> idx = new java.util.HashMap<>(list.size() * 2);
        for (int i = 0; i < list.size(); i++) {
            FileItem fi = list.get(i);
            if (isUnselectable(fi)) continue;
            String k = StableKey.of(fi);
            if (!k.isEmpty()) idx.putIfAbsent(k, i);
        }
        List<Integer> ids = new java.util.ArrayList<>();
        for (String k : note.selected()) {
            Integer i = idx.get(k);
            if (i != null) ids.add(i);
        }
        if (!ids.isEmpty()) {
            // Set survived: select it again, anchored on the lead when it is still there.
            state.selected().clear();
            for (int i : ids) state.selected().add(list.get(i));
            Integer leadIdx = note.lead() == null ? null : idx.get(note.lead());
            int anchor = leadIdx != null ? leadIdx : ids.get(0);
            state.setLastSelection(list.get(anchor)); state.setLastSelectionIndex(anchor);
            // Fully restored → consume the note. Partially resolved but still loading → keep it
            // for the remaining keys so the final load re-applies the whole set.
            if (!state.listingInProgress || ids.size() == note.selected().size()) state.focusAfterReload = null;
            return;
        }
        if (state.listingInProgress) return;      // set vanished, more load ahead → decide at the end
        // The set is gone: select the nearest surviving neighbour.
        state.focusAfterReload = null;
        state.selected().clear();
        // The first fallback still present wins, in the order rememberFocus recorded.
        for (String k : note.fallback()) {
            Integer i = idx.get(k);
            if (i == null) continue;
            FileItem neighbour = list.get(i);
            if (log.isDebugEnabled())
                log.debug("[focus] pane " + state.id + " -> neighbour " + neighbour.getName());
            state.selected().add(neighbour);
            state.setLastSelection(neighbour); state.setLastSelectionIndex(i);
            revealGridRow(state, i);              // sync scroll — the list is already settled
            if (state.tableView != null) state.tableView.scrollTo(i);
            // No preview change while the fullscreen viewer is open.
            if (state == activePane() && !FullScreenMediaViewer.isOpen()) schedulePreview(neighbour);
            return;
        }
        // No fallback alive: confirm the empty state (selection already cleared).
        state.setLastSelection(null); state.setLastSelectionIndex(-1);
        if (state == activePane() && !FullScreenMediaViewer.isOpen()) schedulePreview(null);
    }

    /** After a navigation, selects and reveals the folder named {@code childName} (the one we
     *  came up from); when it is absent from the listing, top-anchors instead. */
    private void revealAfterNavigation(PaneState state, String childName) {
        int idx = -1;
        if (childName != null) {
            List<FileItem> list = state.sorted();
            for (int i = 0; i < list.size(); i++) {
                FileItem f = list.get(i);
                if (f == null || !f.isDirectory() || f.isParentNav()) continue;
                if (childName.equals(f.getName())) { idx = i; break; }
            }
        }
        if (idx < 0) { scrollGridToTop(state); return; }
        FileItem item = state.sorted().get(idx);
        state.selected().clear();
        state.selected().add(item);
        state.setLastSelection(item); state.setLastSelectionIndex(idx);
        revealGridRow(state, idx);   // sync: the list is already settled
        if (state.tableView != null) state.tableView.scrollTo(idx);
        // No preview here: reveal only moves the selection.
    }

    /** Scrolls the pane's grid flow and table view to the top. */
    private void scrollGridToTop(PaneState state) {
        var flow = gridFlow(state);
        if (flow != null) flow.scrollToTop(0);
        if (state.tableView != null && !state.sorted().isEmpty()) state.tableView.scrollTo(0);
    }

    /** Scrolls so the {@code idx} item's row is visible: a no-op when the row is already
     *  on-screen, otherwise the row is placed in the middle of the visible rows. Falls back to
     *  a plain scrollTo when no cells are visible yet. */
    private void revealGridRow(PaneState state, int idx) {
        var flow = gridFlow(state);
        if (flow == null) return;
        int cols = columnsPerRow(state);
        int rowIdx = cols > 0 ? idx / cols : 0;
        var first = flow.getFirstVisibleCell();
        var last = flow.getLastVisibleCell();
        if (first == null || last == null) { flow.scrollTo(rowIdx); return; }
        int topRow = first.getIndex();
        int bottomRow = last.getIndex();
        // Example of centring: visible rows 10..17 (8 rows) and target row 30 give a new top of
        // 26, which shows rows 26..33.
        if (rowIdx >= topRow && rowIdx <= bottomRow) return;   // already on-screen — don't move
        int visibleRowCount = Math.max(1, bottomRow - topRow + 1);
        int newTop = rowIdx - visibleRowCount / 2;  // centre the target row
        flow.scrollToTop(Math.max(0, newTop));
    }

    /** Extends the selection by {@code delta} from the current cursor. */
    private void navigateGridExtend(int delta, PaneState state) {
        navigateGridExtendAbsolute(currentCursorIndex(state) + delta, state);
    }

    /** Extended selection version of navigateGridAbsolute: {@code rangeSelect} up to the target.
     *  If the target lands on a non-selectable item, walk in the cursor→target direction (then
     *  the other way) to find a selectable index. */
    private void navigateGridExtendAbsolute(int targetIdx, PaneState state) {
        if (state.sorted().isEmpty()) return;
        int cur = currentCursorIndex(state);
        // The direction comes from the unclamped target, so a target past either end still walks
        // back toward the cursor.
        int dir = targetIdx >= cur ? 1 : -1;
        targetIdx = Math.max(0, Math.min(state.sorted().size() - 1, targetIdx));
        FileItem candidate = state.sorted().get(targetIdx);
        if (isUnselectable(candidate)) {
            int n = findSelectableFrom(state, targetIdx + dir, dir);
            if (n < 0) n = findSelectableFrom(state, targetIdx - dir, -dir);
            if (n < 0) return;
            targetIdx = n;
            candidate = state.sorted().get(targetIdx);
        }
        rangeSelect(candidate, targetIdx, state);
        scrollGridToItem(state, targetIdx);
        // The preview is shown at once here, without the video debounce used for single-step
        // navigation.
        if (state.id == activeGridPane) showPreview(candidate);
    }

    /** Index of the keyboard cursor: the position of the last selected item, else the last
     *  selection index, else 0. */
    private int currentCursorIndex(PaneState state) {
        FileItem anchor = state.getLastSelection();
        if (anchor != null) {
            // The last selected item's current position is used, since sorting may have moved it
            // away from the stored index.
            int mappedIndex = state.sorted().indexOf(anchor);
            if (mappedIndex >= 0) return mappedIndex;
        }
        int selectionIndex = state.getLastSelectionIndex();
        return selectionIndex >= 0 ? selectionIndex : 0;
    }

    private void rateBatch(List<FileItem> items, int n) {
        RatingsStore store = RatingsStore.get();
        // Snapshot old ratings so undo can restore them.
        Map<FileItem, Integer> old = new LinkedHashMap<>();
        for (FileItem f : items) {
            // Directories are never rated. If only directories are given, no undo entry is pushed.
            if (f.isDirectory()) continue;
            old.put(f, store.getStars(f));
        }
        if (old.isEmpty()) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> old.keySet().forEach(f -> store.setStars(f, n)),
            () -> old.forEach(store::setStars),
            "Rate " + old.size() + " to " + n + "★"));
    }

    private void setColorLabelBatch(List<FileItem> items, RatingsStore.ColorLabel label) {
        if (items == null || items.isEmpty()) return;
        RatingsStore store = RatingsStore.get();
        Map<FileItem, RatingsStore.ColorLabel> old = new LinkedHashMap<>();
        for (FileItem f : items) {
            if (f == null || f.isDirectory()) continue;
            old.put(f, store.getColor(f));
        }
        if (old.isEmpty()) return;

        // Applying the color that every selected file already has acts as a toggle back to no label.
        RatingsStore.ColorLabel apply = label != RatingsStore.ColorLabel.NONE
                && old.values().stream().allMatch(c -> c == label)
            ? RatingsStore.ColorLabel.NONE
            : label;
        UndoStack.get().push(new UndoStack.Command(
            () -> old.keySet().forEach(f -> store.setColor(f, apply)),
            () -> old.forEach(store::setColor),
            (apply == RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + apply + " on ") + old.size()));
    }

    private void clearFlagBatch(List<FileItem> items) {
        RatingsStore store = RatingsStore.get();
        Map<FileItem, RatingsStore.Flag> old = new LinkedHashMap<>();
        for (FileItem f : items) {
            if (f.isDirectory()) continue;
            RatingsStore.Flag cur = store.getFlag(f);
            // Only files that carry a flag are recorded, so undo touches exactly those and the
            // count in the description matches them.
            if (cur != RatingsStore.Flag.NONE) old.put(f, cur);
        }
        if (old.isEmpty()) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> old.keySet().forEach(f -> store.setFlag(f, RatingsStore.Flag.NONE)),
            () -> old.forEach(store::setFlag),
            "Clear flag on " + old.size()));
    }

    private void setFlagBatch(List<FileItem> items, RatingsStore.Flag target) {
        RatingsStore store = RatingsStore.get();
        Map<FileItem, RatingsStore.Flag> old = new LinkedHashMap<>();
        for (FileItem fi : items) {
            if (fi.isDirectory()) continue;
            old.put(fi, store.getFlag(fi));
        }
        if (old.isEmpty()) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> old.keySet().forEach(fi -> store.setFlag(fi, target)),
            () -> old.forEach(store::setFlag),
            (target == RatingsStore.Flag.NONE ? "Clear " : "Set ") + target + " on " + old.size()));
    }

    /** Deletes the items, then reloads the pane (and the other pane in split mode) once and
     *  refreshes each affected folder-tree node once. */
    void batchDelete(List<FileItem> items, PaneState state) {
        // Parent folders are collected into insertion-ordered sets, so each folder node is
        // refreshed once after the delete callback.
        java.util.Set<File> parents = items.stream()
            .filter(f -> f != null && f.isLocal() && f.getLocalFile() != null
                && !f.isParentNav() && !f.isHeader())
            .map(f -> f.getLocalFile().getParentFile()).filter(java.util.Objects::nonNull)
            .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        // Dedupe (source, profileId, parentRemotePath) — each remote folder node is refreshed once.
        java.util.Set<RemoteDest> remoteParents = items.stream()
            .filter(f -> f != null && !f.isParentNav() && !f.isHeader()).filter(FileItem::isRemote)
            .filter(f -> !f.isPhotos() && !f.isGooglePhotos())
            .map(f -> new RemoteDest(f.getSource(), f.getProfileId(), parentOfRemotePath(remotePathOf(f))))
            .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        // Capture the selection before deleting so the reload can move focus to a neighbour.
        rememberFocus(state);
        fileActions.deleteItems(items, n -> {
            showStatusMessage(Messages.t("status.deleted_count", n, items.size()));
            // The pane keeps its location key, so the items-reset listener treats this as a reload
            // and applies the note recorded above.
            reloadPaneInPlace(state);
            if (splitGridEnabled) {
                // In split mode the other pane may list the same folder, so it is reloaded too.
                PaneState other = (state.id == 1) ? pane2 : pane1;
                if (other != null) reloadPaneInPlace(other);
            }
            parents.forEach(tree::refreshTreeNodeFor);
            remoteParents.forEach(d -> tree.refreshRemoteTreeNode(d.source(), d.profileId(), d.path()));
        });
    }

    private void setGridLoading(PaneState state, boolean loading) {
        if (state == null) return;
        // The flag is set before restoreFocus is queued, so the restore sees the load as finished
        // and may consume the note or pick a fallback.
        state.listingInProgress = loading;
        // Re-apply any outstanding focus note once loading has finished.
        if (!loading && state.focusAfterReload != null) javafx.application.Platform.runLater(() -> restoreFocus(state));
        updateSpinnerVisibility();
    }

}
