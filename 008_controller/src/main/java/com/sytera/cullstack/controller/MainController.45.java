/*
 * Grid cells for a file-browser pane, each tied to one PaneState and routing user actions to
 * controller methods. SimpleNameGridCell shows a name only and handles clicks, the context menu
 * and drag-and-drop, packing dragged items under FM_ITEMS_FORMAT. It then sends drops either to a
 * local copy/move or to a remote-aware transfer. MediaGridCell paints a thumbnail and status
 * badges onto a Canvas, redrawing when ratings, folder media scans or the pane selection change.
 * Both cell types share controller state: dragWantsMove is set when a drag starts and cleared when
 * it ends, and activeGridPane decides which pane's clicks show a preview.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.SetChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import org.controlsfx.control.GridCell;

public final class MainController {

    /**
     * Id of the pane whose file clicks drive the preview; a click in any other pane only changes
     * its selection.
     */
    private int activeGridPane = 1;
    /**
     * Custom clipboard type that carries dragged FileItems; drag-over accepts either this format
     * or plain files from the desktop.
     */
    private static final DataFormat FM_ITEMS_FORMAT = new DataFormat("application/x-sytera-fileitems");
    // Set by the grid cell on drag-detect: true when shift or cmd/ctrl held at drag start.
    private boolean dragWantsMove = false;

    /** Remote drop destination: backend, profile and folder path (without trailing slash). */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        /**
         * Returns null unless the item is a real folder (not "..", not a header) with a remote
         * path on one of four backends; any other source, including local, gives null, so callers
         * treat a null result as "not a remote destination".
         */
        static RemoteDest fromItem(FileItem item) {
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String remotePath = RemoteBackends.pathOf(item);
            if (remotePath == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                        new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(remotePath));
                default -> null;
            };
        }
    }

    /**
     * Text-only cell; every handler reads getItem() at event time because the grid reuses cells
     * for different items.
     */
    private final class SimpleNameGridCell extends GridCell<FileItem> {

        private final PaneState pane;

        SimpleNameGridCell(PaneState pane) {
            this.pane = pane;

            Label nameLabel = new Label();
            nameLabel.setAlignment(Pos.CENTER);
            nameLabel.setMaxWidth(Double.MAX_VALUE);
            nameLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
            nameLabel.setWrapText(false);
            // Keep the label compact so the grid box stays tight.
            nameLabel.setPadding(new Insets(4, 6, 4, 6));

            VBox wrapper = new VBox(4, nameLabel);
            wrapper.setAlignment(Pos.CENTER);
            wrapper.setPadding(new Insets(6, 6, 6, 6));
            // Binding to the cell size lets the centered label use the full cell box.
            wrapper.prefWidthProperty().bind(widthProperty());
            wrapper.prefHeightProperty().bind(heightProperty());
            // Drag-and-drop move/copy between panes.
            setOnDragDetected(ev -> handleDragDetected(getItem(), ev));
            // Drag-over only inspects the dragboard, so a static handler is enough.
            setOnDragOver(MainController.SimpleNameGridCell::handleDragOver);
            setOnDragDropped(this::handleDragDropped);
            setOnDragDone(this::handleDragDone);
            setOnMouseClicked(ev -> { if (getItem() != null) handleMouseClicked(getItem(), ev); });
            setOnContextMenuRequested(ev -> { if (getItem() != null) handleContextMenu(getItem(), ev); });
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            setStyle("-fx-padding: 0; -fx-background-color: transparent;");
            setGraphic(wrapper);
        }

        /**
         * Cleared after every drag, finished or cancelled, so the next drag doesn't inherit the
         * previous modifier state.
         */
        private void handleDragDone(DragEvent ev) {
            dragWantsMove = false;
        }
        /**
         * The destination comes from the pane, not from the cell under the pointer; a File result
         * takes the local path, a RemoteDest goes to the remote-aware transfer, and any other
         * non-null result leaves both null and still goes to the transfer call.
         */
        private void handleDragDropped(DragEvent ev) {
            List<FileItem> items = dragboardItems(ev.getDragboard());
            // An empty or unreadable payload reports the drop as not completed so the source won't
            // treat it as done.
            if (items.isEmpty()) { ev.setDropCompleted(false); ev.consume(); return; }
            RemoteDest r;
            File target;
            Object nav = resolveParentNavDest(pane);
            if (nav == null) { ev.setDropCompleted(false); ev.consume(); return; }
            target = nav instanceof File f ? f : null;
            r = nav instanceof RemoteDest d ? d : null;

            // Computed once before branching so the local and remote paths apply the same
            // copy-or-move choice.
            boolean copyFlag = dropCopyFlag(ev, items, target);
            // The local path needs every item to be local and a File target; for example, two
            // local files dropped on a remote folder, or a mix of local and remote items, take the
            // cross-backend path.
            if (items.stream().allMatch(FileItem::isLocal) && target != null) {
                // Purely local: collect files and call copyOrMoveFiles.
                List<File> srcs = new ArrayList<>();
                // Local items without a file are skipped; if none remain nothing is copied, yet
                // the drop is still reported completed.
                for (FileItem fi : items) { if (fi.getLocalFile() != null) srcs.add(fi.getLocalFile()); }
                if (!srcs.isEmpty()) copyOrMoveFiles(srcs, target, copyFlag, pane);
            } else {
                // Cross-backend dispatch.
                transferItemsRemoteAware(items, target, r, copyFlag, pane);
            }
            ev.setDropCompleted(true);
            ev.consume();
        }
        private void handleDragDetected(FileItem item, MouseEvent ev) {
            if (ev.getButton() != MouseButton.PRIMARY || item == null) return;
            // The group drag applies only when several items are selected and the pressed item is
            // one of them; with three selected and an unselected item pressed, just that item (or
            // its stack) is dragged.
            if (pane.selected().size() > 1 && pane.selected().contains(item)) {
                // Drag all selected items; parent-nav and header entries are skipped.
                List<FileItem> sel = effectiveSelection(pane).stream()
                        .filter(fi -> !fi.isParentNav() && !fi.isHeader())
                        .toList();
                // If only ".." or header rows were selected, no drag starts and the event is left
                // unconsumed.
                if (!sel.isEmpty()) {
                    // Modifiers are sampled at drag start, since the drop handler can't see what
                    // was held when the drag began.
                    dragWantsMove = ev.isShortcutDown() || ev.isShiftDown();
                    Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    writeDragItems(cc, sel);
                    db.setContent(cc);
                    ev.consume();
                }
            } else {
                // If the item is the pick of a collapsed stack, drag the whole stack;
                // otherwise the item is dragged alone.
                List<FileItem> toDrag;
                RatingsStore rs = RatingsStore.get();
                // Stacks are keyed by the item's stable key, so a pick of a collapsed stack drags
                // every member the pane currently holds.
                String stackId = rs.getStackId(StableKey.of(item));
                if (stackId != null && rs.isStackCollapsed(stackId)
                        && rs.isStackPick(StableKey.of(item))) {
                    // Maps each stable key to its pane item in pane order; with duplicate keys the
                    // later item wins, and items whose key is null are left out.
                    Map<String, FileItem> byKey = new LinkedHashMap<>();
                    for (FileItem fi : pane.items()) {
                        String k = StableKey.of(fi);
                        if (k != null) byKey.put(k, fi);
                    }
                    List<FileItem> members = new ArrayList<>();
                    for (String sk : rs.getStackMemberKeys(stackId)) {
                        FileItem fi = byKey.get(sk);
                        if (fi != null) members.add(fi);
                    }
                    // Members not loaded in this pane are skipped; if none are found the pick is
                    // dragged alone.
                    toDrag = members.isEmpty() ? List.of(item) : members;
                } else {
                    toDrag = List.of(item);
                }
                if (toDrag.isEmpty()) return;
                dragWantsMove = ev.isShortcutDown() || ev.isShiftDown();
                Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent cc = new ClipboardContent();
                writeDragItems(cc, toDrag);
                db.setContent(cc);
                ev.consume();
            }
        }
        /**
         * Accepts both copy and move so the drop side decides which applies; the event is consumed
         * either way.
         */
        private static void handleDragOver(DragEvent ev) {
            Dragboard db = ev.getDragboard();
            if (db.hasContent(FM_ITEMS_FORMAT) || db.hasFiles()) {
                ev.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            ev.consume();
        }
        /**
         * Right-clicking an unselected item replaces the selection with it, so the menu acts on
         * what was clicked; right-clicking a selected item keeps the whole selection for the batch
         * menu.
         */
        private void handleContextMenu(FileItem item, ContextMenuEvent e) {
            hideExistingContextMenus();

            if (!pane.selected().contains(item)) {
                int idx = pane.sorted().indexOf(item);
                selectSingle(item, idx, pane);
            }
            ContextMenu menu = buildBatchContextMenu(pane);
            menu.show(SimpleNameGridCell.this, e.getScreenX(), e.getScreenY());
            e.consume();
        }
        /**
         * Checks run in a fixed order: middle button, non-primary buttons, double-click, file
         * click, alt on folder, modifier on folder, then plain navigation.
         */
        private void handleMouseClicked(FileItem item, MouseEvent ev) {
            // Middle-click: open folder in a new tab.
            if (ev.getButton() == MouseButton.MIDDLE) {
                if (item.isDirectory() && !item.isParentNav()) openItemInNewTab(item, pane);
                return;
            }
            if (ev.getButton() != MouseButton.PRIMARY) return;
            // Index within the sorted view used for range selection; it is -1 if the item isn't in
            // that view.
            int idx = pane.sorted().indexOf(item);
            // A double-click also fires a first single click; for a file that click has already
            // selected it, so the check below passes and the item opens.
            if (ev.getClickCount() == 2) {
                // An item outside the selection means the first click navigated away, so the
                // second click is ignored.
                if (!pane.selected().contains(item)) return;
                // Videos and images open in their viewers; anything else goes to the generic open.
                if (item.isVideo()) { openVideoViewer(item); }
                else if (item.isImage()) { openImageViewer(item, pane); }
                else { openItem(item, pane); }
                return;
            }
            // Anything that isn't a folder or ".." counts as a file here and only changes the
            // selection.
            if (!item.isParentNav() && !item.isDirectory()) {
                // Click on file: update selection
                if (ev.isShortcutDown()) toggleSelection(item, idx, pane);
                else if (ev.isShiftDown()) rangeSelect(item, idx, pane);
                else selectSingle(item, idx, pane);
                // Preview only when this is the active grid pane
                if (pane.id == activeGridPane) showPreview(item);
                return;
            }
            // Click on directory or ..: navigate into it.
            // Also: alt+click opens folder in a new tab.
            if (!item.isParentNav() && ev.isAltDown()) {
                openItemInNewTab(item, pane);
                return;
            }
            // Cmd or shift on a folder edits the selection, so folders can join a multi-selection
            // without navigating.
            if (!item.isParentNav() && (ev.isShortcutDown() || ev.isShiftDown())) {
                // Cmd+click / shift+click on folder: update selection, don't navigate
                if (ev.isShortcutDown()) toggleSelection(item, idx, pane);
                else rangeSelect(item, idx, pane);
                return;
            }
            // The item is selected before navigation; the source checks run in order and the first
            // match wins, with a local file last.
            selectSingle(item, idx, pane);
            if (item.isParentNav()) navigateBack();
            else if (item.isWebDAV()) openWebDAVFolder(item.getProfileId(), item.getWebdavPath(), pane);
            else if (item.isSFTP()) openSFTPFolder(item.getProfileId(), item.getSftpPath(), pane);
            else if (item.isDropbox()) openDropboxFolder(item.getProfileId(), item.getDropboxPath(), pane);
            else if (item.isOneDrive()) openOneDriveFolder(item.getProfileId(), item.getOneDrivePath(), pane);
            else if (item.isMobile()) openMobileFolder(item.getProfileId(), item.getMobilePath(), pane);
            else if (item.isGooglePhotos()) openGooglePhotosLibrary(item.getProfileId(), pane);
            else if (item.isPhotos()) openPhotosLibrary(pane);
            else if (item.getLocalFile() != null) {
                // Pane 2 loads the folder into itself; other panes go through openLocalDirectory.
                if (pane.id == 2) loadIntoPane(item.getLocalFile(), pane);
                else openLocalDirectory(item.getLocalFile());
            }
        }
    }

    /**
     * Thumbnail cell that paints its whole look onto one Canvas, so a selection or rating change
     * needs only redraw() rather than rebuilding nodes.
     */
    private final class MediaGridCell extends GridCell<FileItem> {

        private final Canvas         canvas    = new Canvas();
        private final Label          overlay   = new Label();
        private final Label          folderNameOver = new Label();
        private final Label          nameLabel = new Label();
        private final StackPane      imagePane;
        private final VBox           wrapper;
        private int           loadGen;

        private final PaneState pane;
        /**
         * Item drawn by redraw() and matched by the listeners; while null, only the background and
         * image are painted and the listeners do nothing.
         */
        private FileItem      boundItem;
        // Canvas-based drawing: holds the currently-painted image so selection
        // toggles can redraw without re-decoding.
        private Image currentImage;
        /**
         * When true, redraw() paints the green drop-target highlight over everything else.
         */
        private boolean dragHovered;
        private Runnable pendingDecrement;
        private Future<?> pendingFuture;
        /**
         * Kept as fields so the exact same listener instances can be removed when the cell leaves
         * the scene.
         */
        private final Consumer<String> ratingListener;
        private final Consumer<File> hasMediaListener;

        MediaGridCell(PaneState pane) {
            this.pane = pane;
            // Mouse-transparent labels let clicks and drags pass through to the cell's handlers.
            overlay.setMouseTransparent(true);
            folderNameOver.setMouseTransparent(true);
            nameLabel.setMouseTransparent(true);

            // Make overlay label span the cell so alignment and centering work predictably.
            folderNameOver.setMaxWidth(Double.MAX_VALUE);
            folderNameOver.setAlignment(Pos.CENTER);
            folderNameOver.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
            folderNameOver.setWrapText(false);
            // Anchor to the bottom of the image area (imagePane), not the whole cell.
            folderNameOver.setPadding(new Insets(2, 4, 2, 4));
            StackPane.setAlignment(folderNameOver, Pos.BOTTOM_CENTER);
            // Small margin so the text doesn't touch the cell's bottom wall.
            StackPane.setMargin(folderNameOver, new Insets(0, 4, 6, 4));

            // Bottom name label for images keep it compact so the grid box stays tight.
            nameLabel.setMaxWidth(Double.MAX_VALUE);
            nameLabel.setAlignment(Pos.CENTER);
            nameLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
            nameLabel.setWrapText(false);
            nameLabel.setPadding(new Insets(2, 4, 2, 4));
            // Collapse the labels while they have no text.
            nameLabel.managedProperty().bind(nameLabel.textProperty().isNotEmpty());
            nameLabel.visibleProperty().bind(nameLabel.textProperty().isNotEmpty());
            folderNameOver.visibleProperty().bind(folderNameOver.textProperty().isNotEmpty());

            // Stack order puts the canvas at the bottom and the folder-name label on top.
            imagePane = new StackPane(canvas, overlay, folderNameOver);
            imagePane.setAlignment(Pos.CENTER);
            // Let the imagePane shrink to any height.
            imagePane.setMinHeight(0);
            // The image area takes whatever height the name label leaves; with no name it fills
            // the cell.
            VBox.setVgrow(imagePane, Priority.ALWAYS);

            // Canvas tracks imagePane bounds so we can center-fit the image
            // without an extra layout pass.
            canvas.widthProperty().bind(imagePane.widthProperty());
            canvas.heightProperty().bind(imagePane.heightProperty());
            // Redraw when the cell or the image area resizes so the image stays
            // centered at its correct scale.
            widthProperty().addListener((obs, o, n) -> redraw());
            heightProperty().addListener((obs, o, n) -> redraw());
            // Showing or hiding the name label changes the image area's height without resizing
            // the cell, so this listener is needed as well.
            imagePane.heightProperty().addListener((obs, o, n) -> redraw());

            wrapper = new VBox(imagePane, nameLabel);
            wrapper.setAlignment(Pos.CENTER);
            // Bind the wrapper to the cell's full size.
            wrapper.prefWidthProperty().bind(widthProperty());
            wrapper.prefHeightProperty().bind(heightProperty());

            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            setStyle("-fx-padding: 0; -fx-background-color: transparent;");
            setGraphic(wrapper);

            // When the rating for our bound item changes, redraw so the indicator tracks.
            ratingListener = key -> {
                // The store reports a stable key, and only a change to this cell's item triggers a
                // redraw, moved onto the FX thread when it arrives from another thread.
                if (boundItem == null) return;
                if (!key.equals(StableKey.of(boundItem))) return;
                if (Platform.isFxApplicationThread()) redraw();
                else Platform.runLater(this::redraw);
            };
            // Update the folder's dimming once its media scan completes.
            hasMediaListener = dir -> {
                // Only a folder whose local file matches the scanned directory is updated; half
                // opacity marks a dimmed folder.
                if (boundItem == null || !boundItem.isDirectory()) return;
                File f = boundItem.getLocalFile();
                if (f == null || !f.equals(dir)) return;
                Runnable upd = () -> setOpacity(isDimFolder(boundItem) ? 0.5 : 1.0);
                if (Platform.isFxApplicationThread()) upd.run();
                else Platform.runLater(upd);
            };

            // Redraw when selection changes so the border updates live.
            SetChangeListener<FileItem> selectionListener = c -> {
                // Redraw when our item is added/removed
                FileItem affected = c.wasAdded() ? c.getElementAdded() : c.getElementRemoved();
                // Compared by identity, so an equal but distinct FileItem in the selection doesn't
                // count as this cell's item.
                if (affected != null && affected == boundItem) redraw();
            };
            // Listeners live only while the cell is in a scene, so the shared stores and the pane
            // stop holding cells the grid discarded. On attach the cell catches up on changes
            // missed while detached.
            sceneProperty().addListener((o, oldScene, newScene) -> {
                // Attach registers all three listeners and detach removes them, keeping register
                // and remove calls paired for each scene change through null.
                if (newScene != null) {
                    RatingsStore.get().addChangeListener(ratingListener);
                    HasMediaCache.addScanCompleteListener(hasMediaListener);
                    pane.selected().addListener(selectionListener);
                    // Reapplies dimming and repaints to catch up on scan and rating changes missed
                    // while detached.
                    if (boundItem != null) setOpacity(isDimFolder(boundItem) ? 0.5 : 1.0);
                    redraw();
                } else {
                    RatingsStore.get().removeChangeListener(ratingListener);
                    HasMediaCache.removeScanCompleteListener(hasMediaListener);
                    pane.selected().removeListener(selectionListener);
                }
            });
        }
        /**
         * Paints in layers, so later layers sit over earlier ones: background, image, flag border,
         * tag pill, stars, color dot, stack label, AI and NDA badges, selection outline, drop
         * highlight.
         */
        private void redraw() {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            double cw = canvas.getWidth();
            double ch = canvas.getHeight();

            // Clear + neutral dark fill.
            gc.setFill(Color.web("#1a1a1a"));
            gc.fillRect(0, 0, cw, ch);

            // Center-fit the image, preserving its aspect ratio.
            if (currentImage != null && cw > 0 && ch > 0) {
                double iw = currentImage.getWidth();
                double ih = currentImage.getHeight();
                // The smaller ratio fits the image inside the canvas; a 400×200 image in a 200×150
                // canvas scales by 0.5 to 200×100 at (0, 25), and a 100×50 image scales up by 2 to
                // the same size.
                double scale = Math.min(cw / iw, ch / ih);
                double dw = iw * scale;
                double dh = ih * scale;
                gc.drawImage(currentImage, (cw - dw) / 2.0, (ch - dh) / 2.0, dw, dh);
            }

            if (boundItem == null) return;

            // Folders never look up a rating, so the selection inset below uses the EMPTY rating's
            // flag.
            var rating = RatingsStore.Rating.EMPTY;
            if (!boundItem.isDirectory()) {
                // --- Border: flag color (green pick, red reject) ---
                var store = RatingsStore.get();
                rating = store.get(boundItem);
                if (rating.flag() == RatingsStore.Flag.PICK) {
                    gc.setStroke(Color.web("#43a047"));
                    gc.setLineWidth(4);
                    // A 4px stroke on a rectangle inset by 2 covers the outer 0–4px, flush with
                    // the cell edge.
                    gc.strokeRect(2, 2, cw - 4, ch - 4);
                } else if (rating.flag() == RatingsStore.Flag.REJECT) {
                    gc.setStroke(Color.web("#e53935"));
                    gc.setLineWidth(4);
                    gc.strokeRect(2, 2, cw - 4, ch - 4);
                }
                // --- Tag pill (top-right): first tag plus count of the others ---
                List<RatingsStore.Tag> tags = store.tagsForFile(boundItem);
                if (!tags.isEmpty()) {
                    var t0 = tags.get(0);
                    String label = t0.name();
                    // Shows the first tag and how many more there are, e.g. three tags named
                    // "portrait", … give "portrait+2".
                    if (tags.size() > 1) label += "+" + (tags.size() - 1);
                    gc.setFont(Font.font("System", 10));
                    // Width is estimated at 0.6× font size per character plus 10px padding, capped
                    // at cw−12; "portrait+2" is 10 chars, so 10×6+10 = 70px.
                    double pw = Math.min(label.length() * (gc.getFont().getSize() * 0.6) + 10, cw - 12);
                    double ph = 16;
                    double px = cw - pw - 6;
                    double py = 6;
                    // An unparsable tag color falls back to blue instead of stopping the paint.
                    try { gc.setFill(Color.web(t0.color())); }
                    catch (Exception ex) { gc.setFill(Color.web("#0a84ff")); }
                    gc.fillRoundRect(px, py, pw, ph, 10, 10);
                    gc.setFill(Color.WHITE);
                    gc.fillText(label, px + 5, py + 12);
                }

                // --- Star rating (bottom-left) ---
                if (rating.stars() > 0) {
                    // Filled then empty stars up to five, e.g. 3 stars gives "★★★☆☆".
                    var starStr = "★".repeat(rating.stars()) + "☆".repeat(5 - rating.stars());
                    gc.setFill(Color.rgb(0, 0, 0, 0.55));
                    // The backing box has a fixed 78px width sized for five stars at this font.
                    gc.fillRoundRect(6, ch - 26, 78, 20, 8, 8);
                    gc.setFill(Color.web("#ffd54f"));
                    gc.setFont(Font.font("System", 13));
                    gc.fillText(starStr, 10, ch - 11);
                }
                // --- Color-label dot (bottom-right) ---
                if (rating.color() != RatingsStore.ColorLabel.NONE) {
                    double r = 7;
                    // The dot's center sits r+8 = 15px in from the right and bottom edges.
                    double cx = cw - r - 8;
                    double cy = ch - r - 8;
                    try { gc.setFill(Color.web(rating.color().swatchHex())); }
                    catch (Exception ex) { gc.setFill(Color.web("#888")); }
                    gc.fillOval(cx - r, cy - r, r * 2, r * 2);
                    gc.setStroke(Color.rgb(0, 0, 0, 0.6));
                    gc.setLineWidth(1.5);
                    gc.strokeOval(cx - r, cy - r, r * 2, r * 2);
                }
            }
            // --- Stack label (top-left), only when item is in a stack ---
            if (boundItem != null && !boundItem.isDirectory()) {
                String key = StableKey.of(boundItem);
                if (key != null && !key.isEmpty()) {
                    var store = RatingsStore.get();
                    String stackId = store.getStackId(key);
                    if (stackId != null) {
                        boolean collapsed = store.isStackCollapsed(stackId);
                        boolean isPick = store.isStackPick(key);
                        List<String> members = store.getStackMemberKeys(stackId);
                        int total = members.size();
                        // Position is 1-based, e.g. the second of five members reads "📚 2/5",
                        // while a collapsed stack shows only the total; a key missing from the
                        // member list yields 0.
                        int idx = members.indexOf(key) + 1;
                        String label = collapsed ? "📚 " + total : "📚 " + idx + "/" + total;
                        gc.setFont(Font.font("System", 11));
                        double pw = Math.min(label.length() * (gc.getFont().getSize() * 0.6) + 14, cw - 12);
                        double ph = 18;
                        double px = 6;
                        double py = 6;
                        // The stack pick gets a blue pill; other members get grey.
                        gc.setFill(isPick ? Color.web("#1976d2", 0.92) : Color.web("#444", 0.85));
                        gc.fillRoundRect(px, py, pw, ph, 9, 9);
                        gc.setFill(Color.WHITE);
                        gc.fillText(label, px + 6, py + 13);
                    }
                }
            }

            // --- AI badge (top-right), only when AI detection is on ---
            if (AppPreferences.isAiDetectionEnabled() && boundItem != null && boundItem.isImage()) {
                // Only images with a local file are checked, and only while AI detection is
                // enabled in preferences.
                File localFile = boundItem.getLocalFile();
                if (localFile != null && PromptMetadata.isLikelyAi(localFile)) {
                    String label = "✦ AI";
                    gc.setFont(Font.font("System", 11));
                    double pw = Math.min(label.length() * (gc.getFont().getSize() * 0.6) + 14, cw - 12);
                    double ph = 18;
                    double px = cw - pw - 6;
                    double py = 6;
                    gc.setFill(Color.web("#9c27b0", 0.92));
                    gc.fillRoundRect(px, py, pw, ph, 9, 9);
                    gc.setFill(Color.WHITE);
                    gc.fillText(label, px + 6, py + 13);
                }
            }

            // --- NDA lock badge (below the AI pill), when the file is NDA-flagged ---
            if (boundItem != null && !boundItem.isDirectory()
                    && RatingsStore.get().isNda(boundItem)) {
                String label = "🔒 NDA";
                gc.setFont(Font.font("System", 11));
                // The padding is 18px rather than 14px, giving extra room for the lock glyph in
                // the width estimate.
                double pw = Math.min(label.length() * (gc.getFont().getSize() * 0.6) + 18, cw - 12);
                double ph = 18;
                double px = cw - pw - 6;
                double py = 28; // second slot under the AI badge / any tag pills
                gc.setFill(Color.web("#f57c00", 0.92));
                gc.fillRoundRect(px, py, pw, ph, 9, 9);
                gc.setFill(Color.WHITE);
                gc.fillText(label, px + 6, py + 13);
            }

            // --- Selection outline: drawn last so it sits over the flag/tags ---
            // Inset past the flag border when the item is flagged.
            if (pane.selected().contains(boundItem)) {
                // A flag border fills the outer 0–4px; with line width 3, an inset of 7.5 puts the
                // outline at 6–9px, clear of it, while unflagged items use 1.5 for 0–3px.
                double inset = (rating.flag() == RatingsStore.Flag.NONE) ? 1.5 : 7.5;
                gc.setStroke(Color.web("#0a84ff"));
                gc.setLineWidth(3);
                gc.strokeRoundRect(inset, inset, cw - 2 * inset, ch - 2 * inset, 6, 6);
            }
            // --- Drop-target highlight ---
            if (dragHovered) {
                // Drawn last and semi-transparent, so the green tint covers the image and badges
                // while leaving them visible.
                gc.setStroke(Color.web("#43a047"));
                gc.setLineWidth(4);
                gc.strokeRoundRect(2, 2, cw - 4, ch - 4, 6, 6);
                gc.setFill(Color.web("#43a047", 0.18));
                gc.fillRoundRect(2, 2, cw - 4, ch - 4, 6, 6);
            }
        }
    }
}
