package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.CompanionIndex;
import com.sytera.cullstack.service.Dimensions;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.FolderIcon;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.SpeedLog;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One media grid cell registered with the grid view. Owns its canvas, overlays and listener wiring, releases
 * its listeners when it leaves the scene, and reaches shared controller state/services through {@link CellHost}.
 */
final class MediaGridCell extends GridCell<FileItem> {

    private static final Logger log = LoggerFactory.getLogger(MediaGridCell.class);

    // --- Paint palette for the per-cell overlay badges. ---
    /** Translucent-black rounded fill behind the stars pill and the companion chips. */
    private static final Color PILL_BG         = Color.rgb(0, 0, 0, 0.55);
    /** Thin dark ring drawn around the color-label swatch dot so it reads on any swatch hue. */
    private static final Color DOT_OUTLINE     = Color.rgb(0, 0, 0, 0.6);
    /** Selection outline; also the fallback fill for a tag chip whose color doesn't parse. */
    private static final Color SELECTION_BLUE  = Color.web("#0a84ff");
    /** Stack chip fill on the stack's pick. */
    private static final Color STACK_PICK_BG   = Color.web("#1976d2", 0.92);
    /** Blue-grey people chip fill. */
    private static final Color PEOPLE_CHIP_BG  = Color.web("#37474f", 0.85);
    /** Green pick-flag border and drop-target outline. */
    private static final Color PICK_GREEN      = Color.web("#43a047");
    /** Light green drop-target fill inside the drawn outline. */
    private static final Color DROP_TINT       = Color.web("#43a047", 0.18);
    /** Dark non-pick stack member chip fill. */
    private static final Color STACK_MEMBER_BG = Color.web("#444", 0.85);
    /** Slate-grey scan-flag fill (blurry/exposure). */
    private static final Color SCAN_GREY_BG    = Color.web("#546e7a", 0.92);
    /** Mid-grey "decode failed" glyph and label tint. */
    private static final Color UNREADABLE_GREY = Color.web("#777");
    /** Grey fallback fill for a color-label swatch whose hex doesn't parse. */
    private static final Color FALLBACK_LABEL_GREY = Color.web("#888");
    /** Purple AI-generated chip fill. */
    private static final Color AI_CHIP_BG      = Color.web("#9c27b0", 0.92);
    /** Red NSFW chip fill. */
    private static final Color NSFW_CHIP_BG    = Color.web("#c62828", 0.92);
    /** Slate sidecar-companion-file text colour (over PILL_BG). */
    private static final Color COMPANION_TEXT  = Color.web("#cfd8dc");
    /** Amber closed-eyes chip fill. */
    private static final Color CLOSED_EYES_CHIP_BG = Color.web("#e0a800", 0.92);
    /** Amber "no clean frame" stack chip fill. */
    private static final Color NO_CLEAN_FRAME_BG   = Color.web("#e0a800", 0.95);
    /** Red reject-flag border. */
    private static final Color REJECT_RED      = Color.web("#e53935");
    /** Orange soft-eyes scan chip fill. */
    private static final Color SOFT_EYES_CHIP_BG = Color.web("#ef6c00", 0.92);
    /** Orange NDA chip fill. */
    private static final Color NDA_CHIP_BG     = Color.web("#f57c00", 0.92);
    /** Gold filled-star colour. */
    private static final Color STAR_YELLOW     = Color.web("#ffd54f");
    // --- Reused badge fonts. ---
    private static final javafx.scene.text.Font FONT_9  = javafx.scene.text.Font.font("System", 9);
    private static final javafx.scene.text.Font FONT_10 = javafx.scene.text.Font.font("System", 10);
    private static final javafx.scene.text.Font FONT_11 = javafx.scene.text.Font.font("System", 11);
    private static final javafx.scene.text.Font FONT_13 = javafx.scene.text.Font.font("System", 13);

    private final CellHost host;

    /** The pane this cell renders for. */
    private final PaneState pane;

    private final Canvas canvas = new Canvas();           // fills the bounded image area; scales to fit
    private final Label overlay = new Label();             // big centered emoji, fills bounded image area
    private Node folderIcon;                               // cached folder glyph icon (modern theme)
    private final Label folderNameOver = new Label();      // centered name badge INSIDE the thumbnail (folders)
    private final Label nameLabel = new Label();
    private final Label sizeLabel = new Label();
    private final StackPane imagePane;
    private final VBox wrapper;
    /**
     * Compared by background tasks against their captured value; see updateItem.
     */
    private int loadGen;
    private FileItem boundItem;
    private Image currentImage;
    /** True when the thumbnail decode failed for a file that exists. */
    private boolean unreadable;
    // Set while a drag hovers this cell as a drop target — highlights it.
    private boolean dragHovered;
    // In-flight thumbnail bookkeeping: the cell owns at most ONE pending load; a rebind or detach
    // releases it before anything else, so the pending counters stay balanced.
    private Runnable pendingDecrement;
    /**
     * Null whenever no load is pending. It is always cleared together with the release, or just
     * before it runs.
     */
    private Future<?> pendingFuture;
    // Repaints this cell when its item's rating (or every rating, "*") changes.
    private final Consumer<String> ratingListener;
    // Cell-lifecycle listeners, registered in attach() and removed in detach():
    private final Consumer<File> hasMediaListener;
    private final BiConsumer<String, Image> thumbListener;
    private final java.util.function.Consumer<String> dimensionsListener;
    private final javafx.collections.SetChangeListener<FileItem> selectionListener;
    /** Repaints when the back-cursor moves onto or off this cell's item. */
    private final javafx.beans.value.ChangeListener<FileItem> backCursorListener;
    private boolean attached;
    /** After a detach, whether to reload on attach — some thumbnail was still pending (stale). */
    private boolean reloadOnAttach;
    // --- Badge hit boxes registered during redraw, in draw order. The canvas mouse-moved handler
    //     swaps the tooltip by hit.
    private final java.util.List<BadgeHit> badgeHits = new java.util.ArrayList<>();
    /** Offset of the translated badge area, added to registered hit boxes. */
    private double hitOx, hitOy;
    /** The current redraw's stack chip, so the click handler can test "click on the stack chip?". */
    private BadgeHit stackChip;
    private String stackChipId;
    /** Set when a click opens a stack: the second click of a double-click must not then fall through
     *  to opening the media item. Stamped with <code>System.nanoTime()</code> plus the pane id. */
    private static long stackOpenedAt;
    private static int stackOpenedPane;
    /** The base tooltip text for hover resets (null = no tooltip). */
    private String baseTip;
    /** One reused tooltip instance; its text is swapped by hit. */
    private final javafx.scene.control.Tooltip cellTip = new javafx.scene.control.Tooltip();
    /** Registers a badge hit box. Badge coords are relative to the translated badge area, so every
     *  badge routes through here to get canvas coords. */
    private void badgeHit(double x, double y, double w, double h, String text) {
        // Badge coordinates are relative to the translated area. Adding the offset stored by
        // redraw gives canvas coordinates for the mouse handlers.
        badgeHits.add(new BadgeHit(x + hitOx, y + hitOy, w, h, text));
    }
    /** Sets the shown tooltip (null clears). */
    private void showTip(String text) {
        if (text == null) {
            if (getTooltip() != null) setTooltip(null);
            return;
        }
        cellTip.setText(text);
        if (getTooltip() != cellTip) setTooltip(cellTip);
    }
    /** Swaps the BASE tooltip (what the pointer rests on) and shows it immediately. */
    private void setBaseTip(String text) {
        baseTip = text;
        showTip(text);
    }

    MediaGridCell(PaneState pane, CellHost host) {
        this.pane = pane;
        this.host = host;
        cellTip.setShowDelay(javafx.util.Duration.millis(300));
        // Let click/drag/context events fall through the bounded overlay/labels to the GridCell below
        // (they'd otherwise be the deepest interactive node under the cursor).
        overlay.setMouseTransparent(true);
        folderNameOver.setMouseTransparent(true);
        nameLabel.setMouseTransparent(true);
        folderNameOver.setMaxWidth(Double.MAX_VALUE);
        folderNameOver.setAlignment(Pos.CENTER);
        folderNameOver.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        folderNameOver.setWrapText(false);
        folderNameOver.setPadding(new Insets(2, 4, 2, 4));
        StackPane.setAlignment(folderNameOver, Pos.BOTTOM_CENTER);
        StackPane.setMargin(folderNameOver, new Insets(0, 4, 6, 4));   // keep a floor away from the bottom edge
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        nameLabel.setAlignment(Pos.CENTER);
        nameLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        nameLabel.setWrapText(false);
        nameLabel.setPadding(new Insets(2, 4, 2, 4));
        // Empty label collapses from layout (else bordered cells keep blank rows).
        nameLabel.managedProperty().bind(nameLabel.textProperty().isNotEmpty());
        nameLabel.visibleProperty().bind(nameLabel.textProperty().isNotEmpty());
        folderNameOver.visibleProperty().bind(folderNameOver.textProperty().isNotEmpty());
        imagePane = new StackPane(canvas, overlay, folderNameOver);
        // Badge hover tooltips by hit-testing the canvas rather than Label children. Hit boxes are in
        // canvas-local coords — every chip is registered via badgeHit().
        canvas.setOnMouseMoved(ev -> {
            String tip = baseTip;
            for (BadgeHit h : badgeHits) {
                // The first box in draw order wins when boxes overlap. Coordinates are
                // canvas-local, matching what badgeHit registered.
                if (ev.getX() >= h.x && ev.getX() <= h.x + h.w
                        && ev.getY() >= h.y && ev.getY() <= h.y + h.h) {
                    tip = h.text;
                    break;
                }
            }
            // The tooltip is only touched when its text would change, so plain pointer motion over
            // one chip does not reset the tooltip every event.
            if (!Objects.equals(tip, getTooltip() == null ? null : cellTip.getText())) {
                showTip(tip);
            }
        });
        // Exiting the canvas drops a chip-specific tooltip back to the base one.
        canvas.setOnMouseExited(ev -> showTip(baseTip));
        imagePane.setAlignment(Pos.CENTER);
        // No minimum height: the image area takes whatever the labels leave.
        imagePane.setMinHeight(0);
        VBox.setVgrow(imagePane, Priority.ALWAYS);
        canvas.widthProperty().bind(imagePane.widthProperty());
        canvas.heightProperty().bind(imagePane.heightProperty());
        // Canvas doesn't repaint on resize; redraw whenever the cell bounds/image area change.
        widthProperty().addListener((o, a, b) -> redraw());
        // Canvas content is not repainted by layout, so every size change redraws it.
        heightProperty().addListener((o, a, b) -> redraw());
        imagePane.heightProperty().addListener((o, a, b) -> redraw());
        sizeLabel.setMouseTransparent(true);
        sizeLabel.setMaxWidth(Double.MAX_VALUE);
        sizeLabel.setAlignment(Pos.CENTER);
        sizeLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        sizeLabel.setWrapText(false);
        sizeLabel.setPadding(new Insets(0, 4, 2, 4));
        sizeLabel.managedProperty().bind(sizeLabel.textProperty().isNotEmpty());
        sizeLabel.visibleProperty().bind(sizeLabel.textProperty().isNotEmpty());
        wrapper = new VBox(imagePane, nameLabel, sizeLabel);
        wrapper.setAlignment(Pos.CENTER);
        wrapper.prefWidthProperty().bind(widthProperty());
        // Fill the cell's full bounded height; the image centers and letterboxes inside it.
        wrapper.prefHeightProperty().bind(heightProperty());
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setAlignment(Pos.CENTER);
        setStyle("-fx-padding: 0; -fx-background-color: transparent;");
        // The same VBox stays the graphic for the cell's lifetime; only the label texts and styles
        // change per item.
        setGraphic(wrapper);        // wrapper never changes; swap only its labels
        // Repaint when this item's rating changes, or on "*" (all ratings changed).
        ratingListener = key -> {
            if (boundItem == null) return;
            // "*" means every rating changed; any other key must match this item's stable key.
            if (!"*".equals(key) && !key.equals(StableKey.of(boundItem))) return;
            if (javafx.application.Platform.isFxApplicationThread()) redraw();
            else javafx.application.Platform.runLater(this::redraw);
        };
        // A completed media scan of this folder can change whether it's dimmed: re-apply its opacity
        // on the FX thread. A no-op for files and other folders.
        hasMediaListener = folder -> {
            if (boundItem == null || !boundItem.isDirectory()) return;
            File f = boundItem.getLocalFile();
            if (f == null || !f.equals(folder)) return;
            // Folder dimming is recomputed on the FX thread whichever thread reported the scan.
            Runnable apply = () -> setOpacity(host.isDimFolder(boundItem) ? 0.5 : 1.0);
            if (javafx.application.Platform.isFxApplicationThread()) apply.run();
            else javafx.application.Platform.runLater(apply);
        };
        // A thumbnail that lands later: accept it only when no image is shown yet and its key
        // matches the bound item (remote key or local-file key).
        thumbListener = (key, img) -> {
            FileItem item = boundItem;
            // A thumbnail already shown is never replaced by a late one.
            if (item == null || img == null || currentImage != null) return;
            boolean match = key.equals(ImageService.remoteThumbKey(item));
            if (!match) {
                File x = item.getLocalFile();
                match = x != null && key.equals(ImageService.localThumbKey(x));
            }
            if (!match) return;
            Runnable apply = () -> {
                // Re-check on the FX thread: the cell may have been rebound to another item meanwhile.
                if (boundItem != item) return;
                currentImage = img;
                redraw();
            };
            if (javafx.application.Platform.isFxApplicationThread()) apply.run();
            else javafx.application.Platform.runLater(apply);
        };
        // Fills in the dimensions line once the bound item's dimensions become known.
        dimensionsListener = key -> {
            FileItem item = boundItem;
            if (item == null || !key.equals(StableKey.of(item))) return;
            int[] dims = Dimensions.of(item);
            if (dims == null) return;
            Runnable apply = () -> {
                // The preference is checked again on the FX thread, since it may have been turned
                // off after the listener fired.
                if (boundItem == item && AppPreferences.isShowDimensions()) {
                    sizeLabel.setText(dims[0] + " × " + dims[1]);
                }
            };
            if (javafx.application.Platform.isFxApplicationThread()) apply.run();
            else javafx.application.Platform.runLater(apply);
        };
        // Selection changes fire on EVERY toggle across the pane: repaint only when the changed
        // item is this cell's.
        selectionListener = ch -> {
            // Each change reports one element, added or removed; identity with the bound item
            // decides the repaint.
            FileItem item = ch.wasAdded() ? ch.getElementAdded() : ch.getElementRemoved();
            if (item != null && item == boundItem) redraw();
        };
        backCursorListener = (o, ol, ne) -> {
            // Both the old and the new cursor are tested, so the ring is drawn on the new cell and
            // erased from the old one.
            if (boundItem != null && (ol == boundItem || ne == boundItem)) redraw();
        };
        // Listeners are registered only while the cell is in a scene.
        sceneProperty().addListener((o, a, b) -> { if (b != null) attach(); else detach(); });
        // The cell may already be in a scene when constructed, and then no scene change would
        // trigger attach().
        if (getScene() != null) attach();
    }

    /**
     * Registers every shared listener once. On reattach it either reloads a thumbnail cut off at
     * detach or redraws to catch up on changes missed while detached.
     */
    private void attach() {
        if (attached) return;
        attached = true;
        com.sytera.cullstack.service.RatingsStore.get().addChangeListener(ratingListener);
        HasMediaCache.addScanCompleteListener(hasMediaListener);
        com.sytera.cullstack.service.ImageService.addThumbnailListener(thumbListener);
        com.sytera.cullstack.service.Dimensions.addListener(dimensionsListener);
        pane.selected().addListener(selectionListener);
        pane.backCursor.addListener(backCursorListener);
        FileItem item = boundItem;
        boolean stale = reloadOnAttach;
        reloadOnAttach = false;
        // reloadOnAttach is already cleared here, so a cell that was never bound does not carry a
        // stale reload flag into its first bind.
        if (item == null) return;                          // never bound — nothing to keep or reload
        if (stale && currentImage == null) {
            // A thumbnail load was still pending at detach and got cancelled, so the thumbnail is
            // missing now: reload it.
            // Reset first, or updateItem sees the same item and returns early.
            boundItem = null;
            updateItem(item, false);
        } else {
            setOpacity(host.isDimFolder(item) ? 0.5 : 1.0);
            redraw();  // catch up on changes missed while detached
        }
    }

    /**
     * Removes every shared listener and gives back this cell's pending load. attach() and detach()
     * are idempotent through the attached flag.
     */
    private void detach() {
        if (!attached) return;
        attached = false;
        com.sytera.cullstack.service.RatingsStore.get().removeChangeListener(ratingListener);
        HasMediaCache.removeScanCompleteListener(hasMediaListener);
        com.sytera.cullstack.service.ImageService.removeThumbnailListener(thumbListener);
        com.sytera.cullstack.service.Dimensions.removeListener(dimensionsListener);
        pane.selected().removeListener(selectionListener);
        pane.backCursor.removeListener(backCursorListener);
        if (pendingFuture != null) {
            // Remember whether a live load was cut off, so attach() reloads it.
            reloadOnAttach = !pendingFuture.isDone();
            pendingFuture.cancel(false);
            pendingFuture = null;
        }
        if (pendingDecrement != null) {
            pendingDecrement.run();
            pendingDecrement = null;
        }
        // currentImage is kept, so a reattach shows it without reloading.
    }

    /**
     * Repaints the whole canvas: background, image or unreadable frame, badges, selection ring and
     * drop outline, in that order. It also rebuilds the badge hit boxes and the stack-chip
     * reference.
     */
    private void redraw() {
        // Logged only when a real image is shown for a file, not for folders or empty tiles.
        if (SpeedLog.ON && currentImage != null && boundItem != null && !boundItem.isDirectory()) {
            SpeedLog.thumbShown(StableKey.of(boundItem));
        }
        GraphicsContext g = canvas.getGraphicsContext2D();
        double dw = canvas.getWidth(), dh = canvas.getHeight();
        resetTextState(g);

        // Badge area: the drawn image when it's big enough, else the whole canvas. Badge geometry is
        // relative to it, translated by (ox, oy) and registered via badgeHit(); borders use the full canvas.
        final double w, h, ox, oy;
        // Running y of the top-right column. Each chip pushes it down by its height plus a 4px gap
        // (18 + 4 = 22 for the NDA, AI and tag chips).
        double top = 6;
        {
            double xx = 0, yy = 0, ww = dw, hh = dh;
            badgeHits.clear();
            stackChip = null;
            stackChipId = null;
            g.setFill(ThemeUtil.cellBackground());
            g.fillRect(0, 0, dw, dh);
            if (currentImage != null && dw > 0 && dh > 0) {
                double iw = currentImage.getWidth(), ih = currentImage.getHeight();
                // Uniform fit-inside scale with letterboxing. Zero canvas sizes are excluded by
                // the guard above.
                double scale = Math.min(dw / iw, dh / ih);
                double drawW = iw * scale, drawH = ih * scale;
                g.drawImage(currentImage, (dw - drawW) / 2, (dh - drawH) / 2, drawW, drawH);
                // Badges follow the drawn image only when it is at least 70×50; smaller images
                // fall back to the whole canvas. Example: a 200×150 canvas and a 400×100 image
                // give scale min(0.5, 1.5) = 0.5, drawn at 200×50 at (0, 50), so the badge area is
                // that strip. A 1000×100 image draws at 200×20, and the badges use the full canvas
                // instead.
                if (drawW >= 70 && drawH >= 50) { xx = (dw - drawW) / 2; yy = (dh - drawH) / 2; ww = drawW; hh = drawH; }
            } else if (unreadable && dw > 0 && dh > 0) {
                drawUnreadable(g, dw, dh);
            }
            w = ww; h = hh; ox = xx; oy = yy;
        }
        // Runs after the background fill, so an empty cell is still cleared.
        if (boundItem == null) return;
        // One pref gates EVERY in-cell badge.
        boolean badges = AppPreferences.isGridBadges();
        // Translate so badge geometry is relative to the badge area. It is undone at the restore
        // below, before the selection and drop outlines, which use full-canvas coordinates.
        g.save();
        g.translate(ox, oy);
        hitOx = ox; hitOy = oy;
        // Stays EMPTY for folders and when badges are off. It is read again after the translate is
        // undone to choose the selection ring inset.
        com.sytera.cullstack.service.RatingsStore.Rating r = com.sytera.cullstack.service.RatingsStore.Rating.EMPTY;
        if (badges && !boundItem.isDirectory()) {
            com.sytera.cullstack.service.RatingsStore rs = com.sytera.cullstack.service.RatingsStore.get();
            r = rs.get(boundItem);
            // Pick (green) / Reject (red): a thick inset border around the whole cell.
            if (r.flag() == com.sytera.cullstack.service.RatingsStore.Flag.PICK) {
                g.setStroke(PICK_GREEN);
                g.setLineWidth(4);
                // The stroke is centered on a rectangle inset by 2, so the 4px line covers the
                // outer 0–4px of the canvas. Subtracting ox/oy undoes the translate, so the border
                // sits on the whole cell rather than on the badge area.
                g.strokeRect(2 - ox, 2 - oy, dw - 4, dh - 4);
            } else if (r.flag() == com.sytera.cullstack.service.RatingsStore.Flag.REJECT) {
                g.setStroke(REJECT_RED);
                g.setLineWidth(4);
                g.strokeRect(2 - ox, 2 - oy, dw - 4, dh - 4);
            }
            // NDA badge at TOP-right (out of the star/color/companion row at the bottom).
            if (rs.isNda(boundItem)) {
                String ndaTxt = "🔒 NDA";
                g.setFont(FONT_11);
                // Width is estimated from the font size, about 0.6em per char, plus padding, and
                // capped at w − 12 so the chip never exceeds the badge area.
                double ndaWId = Math.min(g.getFont().getSize() * 0.6 * ndaTxt.length() + 18, w - 12);
                double ndaX = w - ndaWId - 6;
                g.setFill(NDA_CHIP_BG);
                g.fillRoundRect(ndaX, top, ndaWId, 18, 9, 9);
                badgeHit(ndaX, top, ndaWId, 18, com.sytera.cullstack.util.Messages.t("badge.nda"));
                g.setFill(Color.WHITE);
                g.fillText(ndaTxt, ndaX + 6, top + 13);
                top += 22;
            }
            // Bottom strip: stars bottom-left, color dot bottom-right, sidecar-companion chips left of the dot.
            if (r.stars() > 0) {
                // Assumes stars() is at most 5; String.repeat throws on a negative count. Example:
                // 3 gives three filled and two empty stars.
                String stars = "★".repeat(r.stars()) + "☆".repeat(5 - r.stars());
                g.setFill(PILL_BG);
                g.fillRoundRect(6, h - 26, 78, 20, 8, 8);
                badgeHit(6, h - 26, 78, 20, com.sytera.cullstack.util.Messages.t("badge.stars", r.stars()));
                g.setFill(STAR_YELLOW);
                g.setFont(FONT_13);
                g.fillText(stars, 10, h - 11);
            }
            Set<String> comp = CompanionIndex.of(boundItem);
            if (!comp.isEmpty()) {
                g.setFont(FONT_9);
                // Companion chips are laid out right to left. They start 26px in when a color dot
                // sits at the corner, otherwise 6px in.
                double cx = w - (r.color() != com.sytera.cullstack.service.RatingsStore.ColorLabel.NONE ? 26 : 6);
                // The stars pill spans x 6–84, so 90 keeps a gap. Without stars, chips may run to
                // the left margin.
                double limit = r.stars() > 0 ? 90 : 6;     // don't run over the star line
                for (String ext : comp) {
                    // Example: a 3-char extension at FONT_9 is 9 × 0.62 × 3 + 8 ≈ 24.7px wide.
                    double wId = g.getFont().getSize() * 0.62 * ext.length() + 8;
                    // The first chip that does not fit ends the row, so later extensions in the
                    // set's iteration order are dropped, not squeezed.
                    if (cx - wId < limit) break;
                    cx -= wId;
                    g.setFill(PILL_BG);
                    g.fillRoundRect(cx, h - 21, wId, 14, 6, 6);
                    badgeHit(cx, h - 21, wId, 14, com.sytera.cullstack.util.Messages.t("badge.companion", ext));
                    g.setFill(COMPANION_TEXT);
                    g.fillText(ext, cx + 4, h - 11);
                    cx -= 3;
                }
            }
            if (r.color() != com.sytera.cullstack.service.RatingsStore.ColorLabel.NONE) {
                // A 7px-radius dot centered 15px in from the right and bottom edges of the badge
                // area.
                double rr = 7, dx = w - rr - 8, dy = h - rr - 8;
                // An unparsable swatch hex falls back to grey instead of skipping the dot.
                try { g.setFill(Color.web(r.color().swatchHex())); }
                catch (Exception ignore) { g.setFill(FALLBACK_LABEL_GREY); }
                g.fillOval(dx - rr, dy - rr, rr * 2, rr * 2);
                badgeHit(dx - rr, dy - rr, rr * 2, rr * 2,
                        com.sytera.cullstack.util.Messages.t("badge.color", com.sytera.cullstack.util.Messages.t(
                                "color." + r.color().name().toLowerCase(java.util.Locale.ROOT))));
                g.setStroke(DOT_OUTLINE);
                g.setLineWidth(1.5);
                g.strokeOval(dx - rr, dy - rr, rr * 2, rr * 2);
            }
        }
        // Stack chip at top-left: the member's position (or the count when collapsed), blue on the
        // pick, amber when the pick has no clean frame. Clicking it opens the stack.
        if (badges && !boundItem.isDirectory()) {
            String stKey = StableKey.of(boundItem);
            if (stKey != null && !stKey.isEmpty()) {
                com.sytera.cullstack.service.RatingsStore.StackSnapshot ss = pane.stacks();
                com.sytera.cullstack.service.RatingsStore srs = com.sytera.cullstack.service.RatingsStore.get();
                String stackId = ss.stackId(stKey);
                if (stackId != null) {
                    boolean collapsed = ss.isCollapsed(stackId);
                    boolean isPick = ss.isPick(stKey);
                    java.util.List<String> members = ss.members(stackId);
                    int size = members.size();
                    // 1-based position. A key missing from members gives 0.
                    int pos = members.indexOf(stKey) + 1;
                    // The amber no-clean state and the trailing " !" apply only to the pick.
                    boolean noClean = isPick && "NO_CLEAN_FRAME"
                            .equals(srs.getStackPickReason(stackId));
                    String label = collapsed ? "📚 " + size : "📚 " + pos + "/" + size;
                    if (noClean) label += " !";
                    g.setFont(FONT_11);
                    double stackW = Math.min(g.getFont().getSize() * 0.6 * label.length() + 14,
                            w - 12);
                    double stackH = 18, stackX = 6, stackY = 6;
                    g.setFill(noClean ? NO_CLEAN_FRAME_BG : isPick ? STACK_PICK_BG : STACK_MEMBER_BG);
                    g.fillRoundRect(stackX, stackY, stackW, stackH, 9, 9);
                    // The tooltip adds the "click to open" hint unless this stack is already open.
                    badgeHit(stackX, stackY, stackW, stackH,
                            (noClean ? com.sytera.cullstack.util.Messages.t("badge.stack_no_clean")
                            : collapsed ? com.sytera.cullstack.util.Messages.t("badge.stack", size)
                            : com.sytera.cullstack.util.Messages.t("badge.stack_member", pos, size))
                            + (stackId.equals(pane.getOpenStackId()) ? ""
                            : "\n" + com.sytera.cullstack.util.Messages.t("badge.stack_open_hint")));
                    // badgeHit has just appended this chip's box, so the last entry is the stack
                    // chip the click handler tests.
                    stackChip = badgeHits.get(badgeHits.size() - 1);
                    stackChipId = stackId;
                    g.setFill(Color.WHITE);
                    g.fillText(label, stackX + 6, stackY + 13);
                }
            }
        }
        // Top-right chips only when they stay clear of the bottom strip.
        boolean badgesFit = top + 18 < h - 30;
        // "✦ AI" chip stacked under the NDA badge at top-right.
        if (badges && badgesFit && AppPreferences.isAiDetectionEnabled() && boundItem.isImage()) {
            File aiFile = boundItem.getLocalFile();
            FileItem itemSnapshot = boundItem;
            // A per-image override wins over the metadata scan.
            Boolean override = AiGenOverride.get(boundItem);
            // The override may be TRUE, FALSE or null. Without an override, a null result means
            // the metadata is not known yet. The callback repaints once the background scan
            // finishes, but only if getItem() is still the same instance.
            Boolean aiHit = override != null ? override : PromptMetadata.isLikelyAiIfKnown(aiFile, boundItem.getSize(),
                    boundItem.getLastModified(),
                    // Off-FX cold-scan completion: repaint only if this cell still shows the same item (recycle guard).
                    () -> javafx.application.Platform.runLater(() -> {
                        if (getItem() == itemSnapshot) redraw();
                    }));
            // No local file means no chip, even when the override says AI.
            if (aiFile != null && Boolean.TRUE.equals(aiHit)) {
                String aiTxt = "✦ AI";
                g.setFont(FONT_11);
                double aiWId = Math.min(g.getFont().getSize() * 0.6 * aiTxt.length() + 14, w - 12);
                double aiH = 18, aiX = w - aiWId - 6, aiY = top;
                g.setFill(AI_CHIP_BG);
                g.fillRoundRect(aiX, aiY, aiWId, aiH, 9, 9);
                badgeHit(aiX, aiY, aiWId, aiH, com.sytera.cullstack.util.Messages.t("badge.ai_generated"));
                g.setFill(Color.WHITE);
                g.fillText(aiTxt, aiX + 6, aiY + 13);
                top += 22;
            }
        }
        // Empty for folders or when badges are off. That also skips the scan-chip and tag-chip
        // blocks.
        List<com.sytera.cullstack.service.RatingsStore.Tag> chipTags = badges && !boundItem.isDirectory()
                ? com.sytera.cullstack.service.RatingsStore.get().tagsForFile(boundItem) : List.of();
        // Scan status chips, right-aligned under the NDA/AI chips: a people/face count chip first,
        // then eyes, blur, exposure and NSFW flags.
        if (badges && badgesFit && !chipTags.isEmpty()) {
            com.sytera.cullstack.service.RatingsStore eyesStore = com.sytera.cullstack.service.RatingsStore.get();
            java.util.List<String> texts = new java.util.ArrayList<>();
            java.util.List<Paint> fills = new java.util.ArrayList<>();
            java.util.List<String> tips = new java.util.ArrayList<>();
            boolean hasPeople = false, hasFaces = false;
            for (com.sytera.cullstack.service.RatingsStore.Tag t : chipTags) {
                String kind = eyesStore.scanKindOf(t.id());
                // Tags that are not scan tags have no kind and produce no status chip.
                if (kind == null) continue;
                if (kind.equals("people")) hasPeople = true;
                if (kind.equals("faces")) hasFaces = true;
                int before = texts.size();
                switch (kind) {
                    case "closed_eyes" -> { texts.add("😑"); fills.add(CLOSED_EYES_CHIP_BG); }
                    case "soft_eyes" -> { texts.add("👁"); fills.add(SOFT_EYES_CHIP_BG); }
                    case "blurry" -> { texts.add("≋"); fills.add(SCAN_GREY_BG); }
                    case "exposure" -> { texts.add("◐"); fills.add(SCAN_GREY_BG); }
                    case "nsfw" -> { texts.add("⚠"); fills.add(NSFW_CHIP_BG); }
                    default -> {}
                }
                // A tip is added only when the switch added a chip, so texts, fills and tips stay
                // index-aligned. "people" and "faces" add no chip here.
                if (texts.size() > before) {
                    tips.add(com.sytera.cullstack.util.Messages.t("badge.scan",
                            com.sytera.cullstack.util.Messages.t("scan.filter.only." + kind)));
                }
            }
            if (hasPeople || hasFaces) {
                // −1 means not requested. A person count above zero wins over the face count.
                // Example: people 0, faces 3 gives a chip showing 3 with only the faces phrase in
                // its tip.
                int people = hasPeople ? PersonCountCache.get(boundItem) : -1;
                int faces = hasFaces ? FaceCountCache.get(boundItem) : -1;
                int count = people > 0 ? people : faces;
                if (count > 0) {
                    java.util.List<String> parts = new java.util.ArrayList<>();
                    if (people > 0) parts.add(com.sytera.cullstack.util.Messages.t("badge.people", people));
                    if (faces > 0) parts.add(com.sytera.cullstack.util.Messages.t("badge.faces", faces));
                    // Inserted at index 0 of all three lists. Chips are drawn from the last index
                    // leftward, so this one ends up leftmost and is the first dropped when space
                    // runs out.
                    texts.add(0, "👤 " + count);
                    fills.add(0, PEOPLE_CHIP_BG);
                    tips.add(0, com.sytera.cullstack.util.Messages.t("badge.scan", String.join(" · ", parts)));
                }
            }
            double chipY = top, chipH = 16;
            g.setFont(FONT_11);
            double sx = w - 6;
            for (int i = texts.size() - 1; i >= 0; i--) {
                String txt = texts.get(i);
                // Texts of 1–2 chars, such as a single symbol or a surrogate-pair emoji, get a
                // fixed 20px. Longer ones grow 6.5px per extra char, so a 5-char text is 11 + 4 ×
                // 6.5 = 37px.
                double chipW = txt.length() > 2 ? 11 + ((txt.length() - 1) * 6.5) : 20;
                // The row stops at 4px from the left edge of the badge area.
                if (sx - chipW < 4) break;          // no room — drop the remaining
                sx -= chipW;
                g.setFill(fills.get(i));
                g.fillRoundRect(sx, chipY, chipW, chipH, chipH / 2.0, chipH / 2.0);
                badgeHit(sx, chipY, chipW, chipH, tips.get(i));
                g.setFill(Color.WHITE);
                g.fillText(txt, sx + 4, chipY + 12.5);
                sx -= 3;
            }
            // The column only moves down when at least one chip was drawn.
            if (!texts.isEmpty()) top += chipH + 4;
        }
        // Tag chip: the first user tag as a colored pill plus an overflow count; the hover lists all
        // names. Scan tags are excluded (they render as the status chips above).
        if (badges && !boundItem.isDirectory()) {
            com.sytera.cullstack.service.RatingsStore chipRs = com.sytera.cullstack.service.RatingsStore.get();
            java.util.List<com.sytera.cullstack.service.RatingsStore.Tag> userTags = new java.util.ArrayList<>();
            for (var t : chipTags) {
                if (!chipRs.isScanTag(t.id())) userTags.add(t);
            }
            if (!userTags.isEmpty()) {
                var firstTag = userTags.get(0);
                String label = firstTag.name();
                if (userTags.size() > 1) label += "+" + (userTags.size() - 1);
                g.setFont(FONT_10);
                // Example: the label "portrait+2" (10 chars) at FONT_10 gives 10 × 0.6 × 10 + 10 =
                // 70px, capped at w − 12.
                double pillW = Math.min(g.getFont().getSize() * 0.6 * label.length() + 10, w - 12);
                double pillX = w - pillW - 6, pillY = top;
                try { g.setFill(Color.web(firstTag.color())); } catch (Exception ex) { g.setFill(SELECTION_BLUE); }
                g.fillRoundRect(pillX, pillY, pillW, 16, 10, 10);
                StringBuilder allTip = new StringBuilder();
                for (var t : userTags) allTip.append(allTip.length() == 0 ? "" : ", ").append(t.name());
                badgeHit(pillX, pillY, pillW, 16, com.sytera.cullstack.util.Messages.t("badge.tags", allTip.toString()));
                g.setFill(Color.WHITE);
                g.fillText(label, pillX + 5, pillY + 12);
                top += 22;
            }
        }
        g.restore();
        // Selection / back-cursor ring around the whole cell, inset further when a flag border is drawn.
        boolean selectedCell = pane.selected().contains(boundItem) || boundItem == pane.backCursor.get();
        if (selectedCell) {
            double in = 1.5;
            // The flag border covers 0–4px. At an inset of 7.5 the 3px ring covers 6–9px, leaving
            // a gap. Without a flag, the ring sits at 1.5 and touches the cell edge.
            if (r.flag() != com.sytera.cullstack.service.RatingsStore.Flag.NONE) in = 7.5;  // clear the 4px flag border
            g.setStroke(SELECTION_BLUE);
            g.setLineWidth(3);
            g.strokeRoundRect(in, in, dw - 2 * in, dh - 2 * in, 6, 6);
        }
        // Drop-target highlight: a thick green inset outline plus a faint tint, drawn last so it sits
        // over the image and any selection/flag border.
        if (dragHovered) {
            g.setStroke(PICK_GREEN);
            g.setLineWidth(4);
            g.strokeRoundRect(2, 2, dw - 4, dh - 4, 6, 6);
            g.setFill(DROP_TINT);        // faint fill so the whole target reads, not just its edge
            g.fillRoundRect(2, 2, dw - 4, dh - 4, 6, 6);
        }
    }

    /** "Decode failed" glyph: a large "!" with a short label under it, centered in the given area. */
    static void drawUnreadable(GraphicsContext g, double w, double h) {
        g.save();
        g.setFill(UNREADABLE_GREY);
        g.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        g.setTextBaseline(javafx.geometry.VPos.CENTER);
        // Sizes are clamped to the tile height. At h = 100 the "!" is 22pt (18–34, 0.22h) and the
        // label is 9pt (9–12, 0.09h).
        g.setFont(javafx.scene.text.Font.font(Math.max(18, Math.min(34, h * 0.22))));
        g.fillText("!", w / 2, h / 2 - h * 0.08);
        g.setFont(javafx.scene.text.Font.font(Math.max(9, Math.min(12, h * 0.09))));
        // A max width of w − 8 makes the canvas shrink the text rather than overflow the tile.
        g.fillText(com.sytera.cullstack.util.Messages.t("grid.unreadable"), w / 2, h / 2 + h * 0.16, w - 8);
        g.restore();
    }

    /** JavaFX carries GraphicsContext text state across draw calls — reset alignment and baseline. */
    static void resetTextState(GraphicsContext g) {
        g.setTextAlign(javafx.scene.text.TextAlignment.LEFT);
        g.setTextBaseline(javafx.geometry.VPos.BASELINE);
    }

    /** A failed decode counts as damage only when the file exists as a regular file. */
    static boolean isDamaged(File artifact) {
        // Separates a decode failure on an existing regular file from a file that is missing or is
        // a directory.
        return artifact != null && artifact.isFile();
    }

    @Override
    protected void updateItem(FileItem item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null: clear all per-item state and handlers and release any pending load, so a
        // recycled cell carries nothing over.
        if (empty || item == null) {
            boundItem = null;
            reloadOnAttach = false;
            // Bumping the generation makes any in-flight task for the old item discard its result.
            loadGen++;
            currentImage = null;
            unreadable = false;
            setOpacity(1.0);
            overlay.setText("");
            overlay.setGraphic(null);
            folderNameOver.setText("");
            nameLabel.setText("");
            sizeLabel.setText("");
            setBaseTip(null);
            redraw();
            setOnMouseClicked(null);
            setOnContextMenuRequested(null);
            setOnDragDetected(null);
            setOnDragOver(null);
            setOnDragExited(null);
            setOnDragDropped(null);
            dragHovered = false;
            // Cancel first, then release. This cell's pending counters fall back even when the
            // task never runs.
            if (pendingFuture != null) { pendingFuture.cancel(false); pendingFuture = null; }
            if (pendingDecrement != null) { pendingDecrement.run(); pendingDecrement = null; }
            return;
        }

        // Folders the host marks as dim render at 50% opacity.
        setOpacity(host.isDimFolder(item) ? 0.5 : 1.0);

        // Same item already bound: keep its image and any in-flight load.
        if (item == boundItem) {
            return;
        }

        // Cancel any in-flight thumbnail for the previous item
        if (pendingFuture != null) {
            pendingFuture.cancel(false);
            pendingFuture = null;
        }
        if (pendingDecrement != null) {
            pendingDecrement.run();
            pendingDecrement = null;
        }

        boundItem = item;
        reloadOnAttach = false;
        // Generation token for this binding. Every rebind or empty update increments loadGen, and
        // each background step compares its captured gen before and after slow work. The FX
        // runnables check it again because another rebind can land between the runLater call and
        // its execution. A result from an older binding is dropped rather than painted onto the
        // recycled cell.
        final int gen = ++loadGen;
        currentImage = null;
        unreadable = false;
        // Clears the previous item's image and badges at once, before any label or load work.
        redraw(); // paint empty bg quickly

        // Put back in case the graphic was replaced; labels inside it are swapped per item.
        setGraphic(wrapper);
        setText(null);

        if (item.isDirectory()) {
            labelFolder(item);
            wireFolder(item);
        } else {
            labelMedia(item);
            wireMedia(item);

            // Serve an already-cached thumbnail immediately: by local file, by mobile key, or by remote key.
            final File localFile = item.getLocalFile();

            if (localFile != null) {
                Image cached = ImageService.cachedThumbnail(localFile);
                if (cached != null) {
                    currentImage = cached;
                    redraw();
                    return;
                }
            }
            if (item.isMobile() && item.getProfileId() != null && item.getMobilePath() != null) {
                // Mobile item: a previously fetched thumbnail cached under its mobile key.
                Image cached = ImageService.cachedThumbnailByKey(ImageService.mobileThumbKey(item));
                if (cached != null) {
                    currentImage = cached;
                    redraw();
                    return;
                }
            }
            // Non-mobile remote item: a thumbnail cached under its remote key on an earlier visit.
            // Photos assets never use this cache.
            else if (item.isRemote() && !item.isMobile() && !item.isPhotos()) {
                String remoteKey = ImageService.remoteThumbKey(item);
                if (remoteKey != null) {
                    Image cached = ImageService.cachedThumbnailByKey(remoteKey);
                    if (cached != null) {
                        currentImage = cached;
                        redraw();
                        return;
                    }
                }
            }

            // Load the thumbnail in the background on the host's executor for this item.
            final boolean canFetchThumb = ImageService.networkThumbnailAllowed(item);
            // When neither a network nor a cached thumbnail is allowed, no load starts, no
            // counters move, and the tile stays blank.
            if (canFetchThumb || ImageService.cachedThumbnailAllowed(item)) {
                // Counters go up before the task is submitted, so the spinner stays shown from
                // submission until the one release.
                host.pendingThumbnails().incrementAndGet();
                // Release the pending counters exactly once, whichever path ends the load.
                AtomicBoolean counted = new AtomicBoolean();
                pane.pendingThumbs.incrementAndGet();
                host.thumbnailPending(item, 1);
                host.updateSpinnerVisibility();
                // Set when the async provider path takes over releasing the counters.
                final boolean[] releasedLater = {false};
                final Runnable release = () -> {
                    if (counted.compareAndSet(false, true)) {
                        host.pendingThumbnails().decrementAndGet();
                        pane.pendingThumbs.decrementAndGet();
                        host.thumbnailPending(item, -1);
                        host.updateSpinnerVisibility();
                    }
                };
                // This cell owns this pending load from here on. A rebind, an empty update or a
                // detach runs this release before anything else, so the host's count, the pane's
                // count and the per-item count stay balanced.
                pendingDecrement = release;
                pendingFuture = host.thumbExecutorFor(item).submit(() -> {
                    try {
                        // Photos library asset: ask the Photos service for a thumbnail.
                        if (item.isPhotos() && item.getPhotosAssetId() != null) {
                            byte[] data = com.sytera.cullstack.service.PhotosService
                                    .getShared().thumbnail(item.getPhotosAssetId(), 512, 512);
                            // Generation is checked before decoding and again after, to skip the
                            // decode and the publish for a rebound cell.
                            if (data != null && data.length > 0 && gen == loadGen) {
                                Image img = new Image(new java.io.ByteArrayInputStream(data));
                                if (!img.isError() && gen == loadGen) {
                                    javafx.application.Platform.runLater(() -> {
                                        if (gen != loadGen) return;
                                        currentImage = img;
                                        redraw();
                                    });
                                    // A return inside the try still runs the finally below, which
                                    // releases the counters.
                                    return;
                                }
                            }
                        }
                        if (item.isMobile() && item.getProfileId() != null && item.getMobilePath() != null) {
                            // Mobile device item: the thumbnail cached under its mobile key, else ask the
                            // device for one and cache it under that key.
                            String mobileKey = ImageService.mobileThumbKey(item);
                            Image cachedMobile = ImageService.loadThumbnailByKey(mobileKey);
                            if (cachedMobile != null && gen == loadGen) {
                                javafx.application.Platform.runLater(() -> {
                                    if (gen != loadGen) return;
                                    currentImage = cachedMobile;
                                    redraw();
                                });
                                return;
                            }
                            try {
                                byte[] data = com.sytera.cullstack.service.MobileDevices.get()
                                        .thumbnail(item.getProfileId(), item.getMobilePath());
                                if (data != null && data.length > 0 && gen == loadGen) {
                                    Image img = new Image(new java.io.ByteArrayInputStream(data));
                                    if (!img.isError() && gen == loadGen) {
                                        // Cached before publishing, so the next bind hits the
                                        // cache even if this cell has moved on.
                                        ImageService.cacheThumbnailByKey(mobileKey, img);
                                        javafx.application.Platform.runLater(() -> {
                                            if (gen != loadGen) return;
                                            currentImage = img;
                                            redraw();
                                        });
                                        return;
                                    }
                                }
                            } catch (Exception mobileErr) {
                                // Ignored: a still image falls through to the generic path below.
                            }
                            // A mobile video has no other thumbnail source here.
                            if (item.isVideo()) {
                                return;
                            }
                        }
                        Image scaled;
                        if (item.isVideo()) {
                            // Non-mobile remote video: a thumbnail stored under its remote key.
                            String videoThumbKey = ImageService.remoteThumbKey(item);
                            Image byKey = item.isRemote() && !item.isMobile() && !item.isPhotos()
                                    ? ImageService.loadThumbnailByKey(videoThumbKey) : null;
                            if (byKey != null) {
                                // Checked before posting, so a stale result queues no FX task.
                                if (gen != loadGen) return;
                                javafx.application.Platform.runLater(() -> {
                                    if (gen != loadGen) return;
                                    currentImage = byKey;
                                    redraw();
                                });
                                return;
                            }
                            // A thumbnail the item already carries.
                            Image carried = ImageService.carriedThumbnail(item);
                            if (carried != null) {
                                if (gen != loadGen) return;
                                javafx.application.Platform.runLater(() -> {
                                    if (gen != loadGen) return;
                                    currentImage = carried;
                                    redraw();
                                });
                                return;
                            }
                            // A local file, or otherwise a cached copy the resolver already holds.
                            File cached = localFile != null ? localFile : FileResolver.cachedFileFor(item);
                            if (cached != null) {
                                // The cancel supplier lets a long decode stop once this cell has
                                // been rebound.
                                scaled = ImageService.createVideoThumbnail(
                                        cached, () -> gen != loadGen);
                            } else {
                                // No local copy: try the server's thumbnail, then an already-downloaded
                                // playable partial, then a ranged read. Only the BOTH network-thumbnail
                                // mode may fall back to fetching the whole file.
                                scaled = ImageService.serverVideoThumbnail(
                                        item, ImageService.thumbnailSize());
                                if (gen != loadGen) return;
                                if (scaled == null) {
                                    File partial = FileResolver.playablePartialFor(item);
                                    if (partial != null) {
                                        scaled = ImageService.videoFrameOf(
                                                partial, ImageService.thumbnailSize(),
                                                () -> gen != loadGen);
                                    }
                                    if (gen != loadGen) return;
                                }
                                if (scaled == null && canFetchThumb) {
                                    scaled = ImageService.rangedVideoThumbnail(
                                            item, ImageService.thumbnailSize(),
                                            () -> gen != loadGen);
                                    if (gen != loadGen) return;
                                }
                                if (scaled == null) {
                                    // A whole-file download for a thumbnail happens only in the
                                    // BOTH network-thumbnail mode.
                                    if (AppPreferences.getNetworkThumbnails()
                                            != AppPreferences.NetworkThumbnails.BOTH) {
                                        return;
                                    }
                                    // Files over 128 MiB are never fetched whole for a grid thumbnail.
                                    if (item.getSize() > 128 * 1024 * 1024) {
                                        log.debug("[grid-thumb] " + item.getName()
                                                + " -> skipped: ranged read failed and the file is "
                                                + item.getSize() / 1_000_000 + " MB");
                                        return;
                                    }
                                    File fetched = host.resolveRemoteFile(item, () -> gen != loadGen);
                                    if (fetched == null || gen != loadGen) return;
                                    scaled = ImageService.createVideoThumbnail(
                                            fetched, () -> gen != loadGen);
                                }
                            }
                            // Cached even when the generation moved on, as the log's "stale, kept"
                            // says. A later bind of the same item then gets it from the cache.
                            if (scaled != null) ImageService.cacheUnderThumbKeys(item, scaled);
                            if (scaled == null || gen != loadGen) {
                                log.debug("[grid-thumb] " + item.getName() + " -> "
                                        + (scaled == null ? "none" : "stale, kept")
                                        + " (local=" + (localFile != null)
                                        + ", fetch=" + canFetchThumb + ")");
                                return;
                            }
                        } else {
                            // No local file: the async provider fetches and decodes it, and releases
                            // the counters once it completes.
                            if (localFile == null) {
                                // Set before thumbnailForAsync is called, so the ownership
                                // hand-off is recorded even if the future completes immediately.
                                // Either way the counted guard lets the counters drop only once.
                                releasedLater[0] = true;
                                ImageService.thumbnailForAsync(item).whenComplete((img, err) -> {
                                    try {
                                        if (img != null) {
                                            javafx.application.Platform.runLater(() -> {
                                                if (gen != loadGen) return;
                                                currentImage = img;
                                                redraw();
                                            });
                                        }
                                    } finally {
                                        release.run();
                                    }
                                });
                                return;
                            }
                            scaled = ImageService.createThumbnail(localFile);
                            if (scaled == null || gen != loadGen) {
                                // Decode failed on a file that exists: show the unreadable frame.
                                if (scaled == null && gen == loadGen && isDamaged(localFile)) {
                                    javafx.application.Platform.runLater(() -> {
                                        if (gen != loadGen) return;
                                        unreadable = true;
                                        redraw();
                                        // Set after the redraw, and kept by settingsChanged(),
                                        // which sets it again after the labels are rebuilt.
                                        setBaseTip(com.sytera.cullstack.util.Messages.t("grid.unreadable_tip"));
                                    });
                                }
                                return;
                            }
                        }

                        final Image shown = scaled;
                        javafx.application.Platform.runLater(() -> {
                            if (gen != loadGen) return;
                            currentImage = shown;
                            redraw();
                        });
                    } finally {
                        if (!releasedLater[0]) release.run();
                    }
                });
            }
        }
    }

    /** Folder cell: big centered folder glyph with the name over the bottom of the tile. */
    private void labelFolder(FileItem item) {
        setBaseTip(null);   // cleared here, set-when-needed in the media cells
        String folderGlyph = MainController.directoryGlyph(item);
        // Modern look: replace the default folder emoji with the folder icon. Scoped to "📁" so a
        // custom folder glyph still shows exactly what it is.
        if (AppPreferences.isModernLook() && "📁".equals(folderGlyph)) {
            overlay.setText("");
            // Built once per cell and reused on later folder binds.
            if (folderIcon == null) folderIcon = FolderIcon.create(60);
            overlay.setGraphic(folderIcon);
        } else {
            overlay.setGraphic(null);
            overlay.setText(folderGlyph);
        }
        overlay.setStyle("-fx-font-size: 3.7em;");
        nameLabel.setText("");
        sizeLabel.setText("");
        // Folder name over the bottom of the tile: the parent-nav card in bold blue, others in the text color.
        if (item.isParentNav()) {
            folderNameOver.setText(com.sytera.cullstack.util.Messages.parentNavLabel());
            folderNameOver.setStyle("-fx-text-fill: #0a84ff; -fx-font-size: 0.85em; -fx-font-weight: bold;");
        } else {
            folderNameOver.setText(item.getName());
            folderNameOver.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");
        }
    }

    /** Media (file) cell: optional filename and dimensions lines, video play overlay and the tooltip. */
    private void labelMedia(FileItem item) {
        folderNameOver.setText("");
        // Optional filename under the thumbnail: in a recursive view include the subpath so flattened
        // same-named files stay distinguishable.
        String rel = pane.getRecursive() && item.isLocal() && item.getLocalFile() != null
                ? pane.relativeSubpath(item) : "";
        if (AppPreferences.isGridShowFilenames()) {
            nameLabel.setText(rel.isEmpty() ? item.getName() : rel + "/" + item.getName());
            nameLabel.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");
        } else {
            nameLabel.setText("");
        }
        // Optional dimensions line: blank until known; ensure() requests them and the dimensions
        // listener fills them in.
        if (AppPreferences.isShowDimensions()) {
            int[] wh = Dimensions.of(item);
            sizeLabel.setText(wh == null ? "" : wh[0] + " × " + wh[1]);
            sizeLabel.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");
            // Called after reading, so an unknown size shows blank now and the dimensions listener
            // fills it in later.
            Dimensions.ensure(item);
        } else {
            sizeLabel.setText("");
        }
        // The stack-pick reason and the subpath ride the tooltip.
        String why = stackPickWhy(item);
        String fullName = rel.isEmpty() ? null : rel + "/" + item.getName();
        // The stack-pick reason goes on the first line and the subpath below it. With neither,
        // there is no tooltip.
        if (why != null) fullName = fullName != null ? why + "\n" + fullName : why;
        setBaseTip(fullName);
        if (item.isVideo()) {
            // Centered play button marks videos.
            overlay.setText("▶");
            overlay.setGraphic(null);
            overlay.setStyle("-fx-font-size: 2em; -fx-text-fill: white; -fx-background-color: rgba(0,0,0,0.55);"
                    + " -fx-background-radius: 24; -fx-padding: 4 12 4 14;");
        } else {
            overlay.setText("");
            overlay.setGraphic(null);
            overlay.setStyle("");
        }
    }

    /** Re-applies label text/visibility — called when the user toggles a label preference. */
    void settingsChanged() {
        FileItem item = boundItem;
        if (item != null) {
            if (item.isDirectory()) labelFolder(item); else labelMedia(item);
            // labelMedia resets the base tooltip, so the unreadable tip is set again.
            if (unreadable) setBaseTip(com.sytera.cullstack.util.Messages.t("grid.unreadable_tip"));
        }
        redraw();
    }

    /**
     * Folder click, context-menu and drag wiring. A real folder is both a drag source and a drop
     * target; the parent-nav card is only a target.
     */
    private void wireFolder(FileItem item) {
        // Single click opens the folder; FolderClickGuard swallows the follow-up clicks of a double-click.
        setOnMouseClicked(ev -> {
            if (ev.getButton() != MouseButton.PRIMARY) return;
            // Follow-up clicks of a double-click that already opened a folder are swallowed, so
            // they do not act on whatever cell now sits under the pointer.
            if (FolderClickGuard.swallows(ev.getClickCount())) {
                ev.consume();
                return;
            }
            // Only single clicks open a folder. Any later click counts left over after the guard
            // are ignored.
            if (ev.getClickCount() != 1) return;
            // After opening, give keyboard focus back to the grid.
            GridView grid = pane.grid();
            // Focus is requested on a later pulse, after the folder has opened.
            Runnable refocus = grid == null ? null :
                () -> javafx.application.Platform.runLater(grid::requestFocus);
            // The parent-nav card always opens. Modifier clicks on it fall through to opening.
            if (!item.isParentNav() && (ev.isShortcutDown() || ev.isShiftDown())) {
                // Modifier-click selects the folder instead of opening it; the parent-nav card only opens.
                int idx = pane.sorted().indexOf(item);
                host.selectFromClick(item, idx, pane, ev.isShortcutDown());
                return;
            }
            host.openFolderItem(item, pane);
            FolderClickGuard.folderOpened();
            if (refocus != null) refocus.run();
        });
        setOnContextMenuRequested(ev -> host.showCellMenu(this, ev, item, pane, true));
        // Drag: a REAL folder initiates (copies/moves on drop); the parent-nav row can only be a
        // drop TARGET (no drag).
        boolean canDrag = item.isDirectory() && !item.isParentNav() && !item.isHeader();
        // The parent-nav card can receive drops but never starts a drag. A real folder does both.
        boolean canDrop = canDrag || item.isParentNav();
        if (canDrag) {
            setOnDragDetected(ev -> {
                if (ev.getButton() != MouseButton.PRIMARY) return;
                java.util.List<FileItem> payload = host.dragPayloadFor(item, pane);
                // An empty payload starts no drag, and the drag state is left untouched.
                if (payload.isEmpty()) return;
                host.drag().begin(pane.id, payload, ev.isShortcutDown());
                javafx.scene.input.Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent cc = new ClipboardContent();
                host.writeDragItems(cc, payload);
                db.setContent(cc);
                ev.consume();
            });
            // The drag state is reset in every case, including a cancelled drag.
            setOnDragDone(ev -> host.drag().end());                 // reset even on a cancelled drag
        } else {
            setOnDragDetected(null);
        }
        if (canDrop) {
            setOnDragOver(ev -> {
                javafx.scene.input.Dragboard db = ev.getDragboard();
                // canDrop covers BOTH a folder box and the parent-nav row, and acceptsDrop is the single gate.
                if (DragPayload.present(db)
                        && host.acceptsDrop(item, pane, DragPayload.from(db))) {
                    ev.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    // Redraw only on the first accepted hover, not on every drag-over event.
                    if (!dragHovered) { dragHovered = true; redraw(); }   // green outline as the target lands
                }
                // Consumed even when not accepted, so the event does not reach cells or containers
                // underneath.
                ev.consume();
            });
            setOnDragExited(ev -> { if (dragHovered) { dragHovered = false; redraw(); } });
            setOnDragDropped(ev -> {
                if (dragHovered) { dragHovered = false; redraw(); }       // clear the outline on drop
                java.util.List<FileItem> payload = DragPayload.from(ev.getDragboard());
                // Acceptance is checked again on drop with the payload read from the dragboard. A
                // payload that is empty or refused reports the drop as not completed.
                if (payload.isEmpty() || !host.acceptsDrop(item, pane, payload)) {
                    ev.setDropCompleted(false); ev.consume(); return;
                }
                // Resolve the landing dir per kind: a local/remote folder from the item; the parent-nav
                // row from the host (a local `dir` or a remote `dest`). A non-resolvable parent cancels.
                File dir = null; RemoteDest dest = null;
                if (item.isParentNav()) {
                    Object up = host.resolveParentNavDest(pane);
                    if (up == null) { ev.setDropCompleted(false); ev.consume(); return; }
                    // The host returns either a local File or a RemoteDest for the parent of this
                    // pane.
                    if (up instanceof File f) dir = f; else if (up instanceof RemoteDest d) dest = d;
                } else if (item.isLocal() && item.getLocalFile() != null) {
                    dir = item.getLocalFile();
                } else {
                    dest = RemoteDest.fromItem(item);
                }
                host.routeDrop(ev, payload, dir, dest, pane);
                ev.consume();
            });
        } else {
            setOnDragOver(null); setOnDragExited(null); setOnDragDropped(null);
        }
    }

    /**
     * Media click, context-menu and drag wiring: the stack chip, double-click opening, selection,
     * drag out and manual-sort reorder.
     */
    private void wireMedia(FileItem item) {
        // Single click selects (or opens a stack via its chip); double-click opens the item or its stack.
        setOnMouseClicked(ev -> {
            if (ev.getButton() != MouseButton.PRIMARY) return;
            if (FolderClickGuard.swallows(ev.getClickCount())) {
                ev.consume();
                return;
            }
            // Click on the stack chip opens the stack (unless it's already open).
            if (stackChip != null && ev.getClickCount() == 1
                    && !ev.isShortcutDown() && !ev.isShiftDown()
                    && !stackChipId.equals(pane.getOpenStackId())) {
                // The hit boxes are canvas-local, so the scene point is mapped into the canvas
                // before testing.
                javafx.geometry.Point2D p = canvas.sceneToLocal(ev.getSceneX(), ev.getSceneY());
                if (p != null && p.getX() >= stackChip.x() && p.getX() <= stackChip.x() + stackChip.w()
                        && p.getY() >= stackChip.y() && p.getY() <= stackChip.y() + stackChip.h()) {
                    stackOpenedAt = System.nanoTime(); stackOpenedPane = pane.id;
                    host.openStack(stackChipId, pane);
                    ev.consume();
                    return;
                }
            }
            // The second click of the double-click that opened a stack must not also open the item.
            if (ev.getClickCount() >= 2 && pane.id == stackOpenedPane
                    && System.nanoTime() - stackOpenedAt < 1_000_000_000L) {
                return;
            }
            if (ev.getClickCount() == 2) {
                // Double-click on a member of a stack that isn't open opens the stack; otherwise opens the item.
                String dblStack = pane.stacks().stackId(StableKey.of(item));
                if (dblStack != null && !dblStack.equals(pane.getOpenStackId())) {
                    stackOpenedAt = System.nanoTime(); stackOpenedPane = pane.id;
                    host.openStack(dblStack, pane);
                    ev.consume();
                    return;
                }
                host.openMediaItem(item, pane);
                return;
            }
            // Plain, ⌘ or ⇧ click selects; the active grid pane also shows the preview.
            int idx = pane.sorted().indexOf(item);
            host.selectFromClick(item, idx, pane, ev.isShortcutDown(), ev.isShiftDown());
            // Selection happens in any pane, but only the active grid pane drives the preview.
            if (pane.id == host.activeGridPaneId()) host.showPreview(item);
        });
        setOnContextMenuRequested(ev -> host.showCellMenu(this, ev, item, pane, false));
        // Clear drop handlers a recycled folder cell may have left behind.
        setOnDragOver(null); setOnDragExited(null); setOnDragDropped(null);
        dragHovered = false;

        // Drag out of any media cell except the parent-nav row and headers. Drag-and-drop REORDER
        // onto a media cell: only with the MANUAL sort, from this same pane, and not in a recursive view.
        boolean draggable = !item.isParentNav() && !item.isHeader();
        if (draggable) {
            setOnDragDetected(ev -> {
                if (ev.getButton() != MouseButton.PRIMARY) return;
                List<FileItem> payload = host.dragPayloadFor(item, pane);
                if (payload.isEmpty()) return;
                host.drag().begin(pane.id, payload, ev.isShortcutDown());
                javafx.scene.input.Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent cc = new ClipboardContent();
                host.writeDragItems(cc, payload);
                db.setContent(cc);
                ev.consume();
            });
            setOnDragDone(ev -> host.drag().end());   // reset even on a cancelled drag

            setOnDragOver(ev -> {
                // Returning without accepting or consuming leaves the drag rejected over this
                // cell. Reorder needs the MANUAL sort, a drag from this same pane, and a view that
                // is not recursive.
                if (pane.getSortField() != SortField.MANUAL) return;
                if (host.drag().sourcePaneId() != pane.id) return;    // drags from this pane only
                if (pane.getRecursive()) return;
                ev.acceptTransferModes(TransferMode.MOVE);
                if (!dragHovered) { dragHovered = true; redraw(); }   // green outline → visible drop target
                ev.consume();
            });
            // Every exit from the hover clears the outline: exited and dropped alike.
            setOnDragExited(ev -> { if (dragHovered) { dragHovered = false; redraw(); } });
            setOnDragDropped(ev -> {
                if (dragHovered) { dragHovered = false; redraw(); }
                // The same rules are checked again on drop. The outline is cleared before them, so
                // it never sticks after a rejected drop.
                if (pane.getSortField() != SortField.MANUAL) return;
                if (host.drag().sourcePaneId() != pane.id) return;  // a foreign pane's drag — ignore
                if (pane.getRecursive()) return;
                List<FileItem> dragged = host.drag().sourceItems();
                // The source items come from the drag state, not from the dragboard.
                if (dragged.isEmpty()) {
                    // Nothing to move: report the drop as not completed.
                    ev.setDropCompleted(false); ev.consume(); return;
                }
                host.reorderManually(pane, dragged, item);
                ev.setDropCompleted(true); ev.consume();
            });
        } else {
            setOnDragDetected(null);
            setOnDragDone(null);
        }
    }

    /** Tooltip phrase for why this item is its stack's pick, or null when it isn't the pick or
     *  no reason is recorded. */
    private String stackPickWhy(FileItem item) {
        RatingsStore rs = RatingsStore.get();
        // Cheap early exit before any key or stack lookup.
        if (!rs.hasStackPickReasons()) return null;
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return null;
        RatingsStore.StackSnapshot ss = pane.stacks();
        String stackId = ss.stackId(key);
        if (stackId == null || !ss.isPick(key)) return null;
        String reason = rs.getStackPickReason(stackId);
        if (reason == null) return null;
        return switch (reason) {
            case "EYES_OPEN" -> com.sytera.cullstack.util.Messages
                    .t("stack.reason.eyes_open");
            case "NO_CLEAN_FRAME" -> com.sytera.cullstack.util.Messages
                    .t("stack.reason.no_clean");
            // Any recorded reason other than the two above is shown as the sharpest-frame phrase.
            default -> com.sytera.cullstack.util.Messages.t("stack.reason.sharpest");
        };
    }

    /** Hit box + tooltip text for one badge drawn this redraw (canvas-local coords). */
    private record BadgeHit(double x, double y, double w, double h, String text) {}
}
