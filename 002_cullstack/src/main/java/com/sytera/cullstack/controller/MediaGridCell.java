package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.CompanionIndex;
import com.sytera.cullstack.service.Dimensions;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SpeedLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.SetChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A cell for the media pane: draws the image directly into a Canvas. */
final class MediaGridCell extends GridCell<FileItem> {
    private static final Logger log = LoggerFactory.getLogger(MediaGridCell.class);
    private final CellHost host;
    private final PaneState pane;
    private final Canvas canvas = new Canvas();
    private final Label overlay = new Label();
    private final Label folderNameOver = new Label();
    private final Label nameLabel = new Label();
    private final Label sizeLabel = new Label();   // pixel dimensions
    private final StackPane imagePane;
    private final VBox wrapper;
    /** Load token: every bind/unbind bumps it, and the async steps re-check it
     *  before installing an image, so a superseded load stands down. */
    private int loadGen;

    private FileItem boundItem;
    private Image currentImage;       // thumbnail being drawn
    /** True when a local file failed to decode (corrupt or unsupported) — shown
     *  as an "unreadable" marker. Photo Library / remote cells never set it: for
     *  those a null image may simply not be fetched yet. */
    private boolean unreadable;
    private boolean dragHovered;
    /** Undo for whatever this cell currently holds from the pending counters
     *  (+1 while a thumbnail load is queued). Run and cleared on every
     *  rebind/unbind. */
    private Runnable pendingDecrement;
    private Future<?> pendingFuture;
    private final Consumer<String> ratingListener;
    private final Consumer<File> hasMediaListener;
    private final BiConsumer<String, Image> thumbListener;

    MediaGridCell(PaneState pane, CellHost host) {
        this.pane = pane;
        this.host = host;

        overlay.setMouseTransparent(true);

        // Folder name overlay sits inside the image pane (over the empty canvas
        // area, like the ▶ play glyph) so it doesn't shift the folder icon's
        // position relative to media cells.
        folderNameOver.setMouseTransparent(true);
        nameLabel.setMouseTransparent(true);   // a Label under the cursor must not eat the click
        folderNameOver.setMaxWidth(Double.MAX_VALUE);
        folderNameOver.setAlignment(Pos.CENTER);
        folderNameOver.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        folderNameOver.setWrapText(false);
        folderNameOver.setPadding(new Insets(2, 4, 2, 4));
        StackPane.setAlignment(folderNameOver, Pos.BOTTOM_CENTER);
        StackPane.setMargin(folderNameOver, new Insets(0, 4, 6, 4));

        nameLabel.setMaxWidth(Double.MAX_VALUE);
        nameLabel.setAlignment(Pos.CENTER);
        nameLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        nameLabel.setWrapText(false);
        nameLabel.setPadding(new Insets(2, 4, 2, 4));
        // An empty label is unmanaged as well as hidden, so it takes no space and the image pane
        // can grow into that room.
        nameLabel.managedProperty().bind(nameLabel.textProperty().isNotEmpty());
        nameLabel.visibleProperty().bind(nameLabel.textProperty().isNotEmpty());
        folderNameOver.visibleProperty().bind(folderNameOver.textProperty().isNotEmpty());

        imagePane = new StackPane(canvas, overlay, folderNameOver);
        imagePane.setAlignment(Pos.CENTER);
        imagePane.setMinHeight(0);   // let VBox shrink — JavaFX defaults min ≈ preferred,
                                     // which would lock the pane at thumb+padding and
                                     // leave the caption invisible in a small cell.
        VBox.setVgrow(imagePane, Priority.ALWAYS);
        // The canvas tracks the image pane's size, so the pane's layout decides the drawing area.
        canvas.widthProperty().bind(imagePane.widthProperty());
        canvas.heightProperty().bind(imagePane.heightProperty());
        // Repaint whenever the cell or the image pane changes size, so the image
        // is never left drawn at a stale layout.
        widthProperty().addListener((o, a, b) -> redraw());
        heightProperty().addListener((o, a, b) -> redraw());
        imagePane.heightProperty().addListener((o, a, b) -> redraw());

        // Pixel-dimension caption below the filename. Empty/unmanaged when off.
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
        wrapper.prefHeightProperty().bind(heightProperty());

        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setAlignment(Pos.CENTER);
        setStyle("-fx-padding: 0; -fx-background-color: transparent;");
        setGraphic(wrapper);

        ratingListener = key -> {
            if (boundItem == null) return;
            // The store calls this listener for any key and from any thread, so it filters to this
            // cell's item and hops to the FX thread before redrawing.
            if (!key.equals(StableKey.of(boundItem))) return;
            if (Platform.isFxApplicationThread()) redraw();
            else Platform.runLater(this::redraw);
        };

        // A folder with no pictures anywhere beneath it renders dimmed — the scan
        // publishes the folder when it finishes.
        hasMediaListener = dir -> {
            if (boundItem == null || !boundItem.isDirectory()) return;
            File f = boundItem.getLocalFile();
            if (f != null && f.equals(dir)) {
                // Reads boundItem again when the runnable runs, so the opacity reflects whatever
                // the cell shows by then.
                Runnable refresh = () -> setOpacity(host.isDimFolder(boundItem) ? 0.5 : 1.0);
                if (Platform.isFxApplicationThread()) refresh.run();
                else Platform.runLater(refresh);
            }
        };

        // A thumbnail finished elsewhere for this cell's item is taken the moment
        // it lands. Only while the canvas is still empty, so a loaded image is
        // never replaced.
        thumbListener = (key, img) -> {
            FileItem b = boundItem;
            // Only fills an empty canvas. A thumbnail already drawn, including one loaded by this
            // cell's own task, is never swapped for one announced by the listener.
            if (b == null || img == null || currentImage != null) return;
            // Tries the remote key first, then the local-file key, so one listener serves both
            // remote and local items.
            boolean match = key.equals(ImageService.remoteThumbKey(b));
            if (!match) {
                File f = b.getLocalFile();
                match = f != null && key.equals(ImageService.localThumbKey(f));
            }
            if (!match) return;
            Runnable paint = () -> {
                // Compared by identity on the FX thread, because the cell may be rebound between
                // the listener firing and this runnable running.
                if (boundItem != b) return;                  // cell rebound meanwhile
                currentImage = img;
                redraw();
            };
            if (Platform.isFxApplicationThread()) paint.run();
            else Platform.runLater(paint);
        };

        // Dimensions resolved later update the caption in place, as long as the
        // cell still shows the same item.
        Consumer<String> dimensionsListener = key -> {
            FileItem b = boundItem;
            if (b == null || !key.equals(StableKey.of(b))) return;
            int[] dims = Dimensions.of(b);
            if (dims == null) return;
            Runnable paint = () -> {
                // Re-checks the preference at paint time, in case dimensions were switched off
                // while the lookup was pending.
                if (boundItem == b && AppPreferences.isShowDimensions())
                    sizeLabel.setText(dims[0] + " × " + dims[1]);
            };
            if (Platform.isFxApplicationThread()) paint.run();
            else Platform.runLater(paint);
        };

        // A pane-wide selection change redraws only the affected cells.
        SetChangeListener<FileItem> selectionListener = c -> {
            // A single change is either an add or a remove, so whichever element it carries is the
            // one to check against this cell.
            FileItem item = c.wasAdded() ? c.getElementAdded() : c.getElementRemoved();
            if (item != null && item == boundItem) redraw();
        };

        // Listeners live only while the cell is in a scene, so the shared stores and the pane stop
        // holding cells the grid discarded. On attach the cell catches up on changes missed while
        // detached.
        sceneProperty().addListener((o, oldScene, newScene) -> {
            if (newScene != null) {
                RatingsStore.get().addChangeListener(ratingListener);
                HasMediaCache.addScanCompleteListener(hasMediaListener);
                ImageService.addThumbnailListener(thumbListener);
                Dimensions.addListener(dimensionsListener);
                pane.selected().addListener(selectionListener);
                if (boundItem != null) setOpacity(host.isDimFolder(boundItem) ? 0.5 : 1.0);
                redraw();
            } else {
                RatingsStore.get().removeChangeListener(ratingListener);
                HasMediaCache.removeScanCompleteListener(hasMediaListener);
                ImageService.removeThumbnailListener(thumbListener);
                Dimensions.removeListener(dimensionsListener);
                pane.selected().removeListener(selectionListener);
            }
        });
    }

    // -------------------------------------------------------------------- drawing

    /** Redraws the image plus all badges, the selection ring and the drop highlight. */
    private void redraw() {
        if (SpeedLog.ON && currentImage != null && boundItem != null && !boundItem.isDirectory())
            SpeedLog.thumbShown(StableKey.of(boundItem));
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        double ndaTop = 6;   // top of the next free slot in the right-hand badge column
        gc.setFill(Color.web("#1a1a1a"));
        gc.fillRect(0, 0, w, h);
        // The w > 0 and h > 0 guards skip drawing while the canvas has no layout yet, when the fit
        // would divide into a zero-sized area.
        if (currentImage != null && w > 0 && h > 0) {
            // Fit the whole image into the pane, preserving aspect ratio.
            double iw = currentImage.getWidth(), ih = currentImage.getHeight();
            // Letterbox fit. For example, a 200×100 pane and a 400×400 image give scale = min(0.5,
            // 0.25) = 0.25. The image is drawn 100×100 at x = 50, y = 0.
            double scale = Math.min(w / iw, h / ih);
            double dw = iw * scale, dh = ih * scale;
            gc.drawImage(currentImage, (w - dw) / 2, (h - dh) / 2, dw, dh);
        } else if (unreadable && w > 0 && h > 0) {
            // Glanceable marker: a corrupt file must never look like an empty
            // cell. The "!" sits a bit above center, the small caption under it,
            // with a wrap width so long texts stay inside the cell.
            gc.setFill(Color.web("#777"));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            // Font size is clamped to 18–34. At h = 100 it is 22; at h = 50 it is raised to 18; at
            // h = 200 it is capped at 34.
            gc.setFont(Font.font(Math.max(18.0, Math.min(34.0, h * 0.22))));
            gc.fillText("!", w / 2, h / 2 - h * 0.08);
            gc.setFont(Font.font(Math.max(9.0, Math.min(12.0, h * 0.09))));
            gc.fillText(Messages.t("grid.unreadable"), w / 2, h / 2 + h * 0.16, w - 8);
        }
        if (boundItem == null) return;
        // Rating overlays are file-only.
        RatingsStore.Rating r = RatingsStore.Rating.EMPTY;
        if (!boundItem.isDirectory()) {
            r = RatingsStore.get().get(boundItem);
            // Pick = green frame, Reject = red. Drawn before the selection
            // ring so the selection stays the top accent.
            if (r.flag() == RatingsStore.Flag.PICK) {
                gc.setStroke(Color.web("#43a047"));
                gc.setLineWidth(4.0);
                gc.strokeRect(2, 2, w - 4, h - 4);
            } else if (r.flag() == RatingsStore.Flag.REJECT) {
                gc.setStroke(Color.web("#e53935"));
                gc.setLineWidth(4.0);
                gc.strokeRect(2, 2, w - 4, h - 4);
            }
            // NDA chip with a lock glyph in the top-right slot; the badges
            // below it start one slot lower.
            if (RatingsStore.get().isNda(boundItem)) {
                String nda = "🔒 NDA";
                gc.setFont(Font.font("System", 11));
                // Width is estimated from the character count. The lock emoji counts as two chars
                // in a Java String, so "🔒 NDA" has length 6, giving 11 × 0.60 × 6 + 18 = 57.6. The
                // result is capped at w − 12 so the chip stays inside the cell.
                double bw = Math.min(gc.getFont().getSize() * 0.60 * nda.length() + 18, w - 12);
                double bx = w - bw - 6;
                gc.setFill(Color.web("#f57c00", 0.92));
                gc.fillRoundRect(bx, ndaTop, bw, 18, 9, 9);
                gc.setFill(Color.WHITE);
                gc.fillText(nda, bx + 6, ndaTop + 13);
                // Each right-column badge moves the next slot down 22 px, which is its 18 px
                // height plus a 4 px gap.
                ndaTop += 22;
            }
            // Star badge (bottom-left).
            if (r.stars() > 0) {
                // Assumes 1 to 5 stars. A count above 5 gives repeat a negative argument, which
                // throws.
                String stars = "★".repeat(r.stars()) + "☆".repeat(5 - r.stars());
                gc.setFill(Color.rgb(0, 0, 0, 0.55));
                gc.fillRoundRect(6, h - 26, 78, 20, 8, 8);
                gc.setFill(Color.web("#ffd54f"));
                gc.setFont(Font.font("System", 13));
                gc.fillText(stars, 10, h - 11);
            }
            // Companion chips stack RIGHT of the stars, kept left of the color
            // dot so the two never overlap (chips grow leftward). A chip that
            // wouldn't fit is dropped whole, never clipped.
            Set<String> companions = CompanionIndex.of(boundItem);
            if (!companions.isEmpty()) {
                gc.setFont(Font.font("System", 9));
                // The color dot spans w − 22 to w − 8, so with a dot the chips end at w − 26,
                // leaving a 4 px gap.
                double right = w - (r.color() != RatingsStore.ColorLabel.NONE ? 26 : 6);
                // The star badge spans x = 6 to 84, so chips must stay at or right of x = 90.
                double floor = (r.stars() > 0 ? 90 : 6);   // keep the star badge's space
                for (String chip : companions) {
                    // For example, font 9 and "RAW" give 9 × 0.62 × 3 + 8 = 24.74 px.
                    double cw = gc.getFont().getSize() * 0.62 * chip.length() + 8;
                    // Stops at the first chip that does not fit, so all later chips in the set's
                    // iteration order are dropped too.
                    if (right - cw < floor) break;
                    gc.setFill(Color.rgb(0, 0, 0, 0.55));
                    gc.fillRoundRect(right - cw, h - 21, cw, 14, 6, 6);
                    gc.setFill(Color.web("#cfd8dc"));
                    gc.fillText(chip, right - cw + 4, h - 11);
                    right -= cw + 3;
                }
            }
            // Color-label dot (bottom-right).
            if (r.color() != RatingsStore.ColorLabel.NONE) {
                // The dot's center sits 15 px in from the right and bottom edges, with a 7 px
                // radius.
                double cx = w - 8 - 7, cy = h - 8 - 7, rad = 7;
                // A swatch string Color.web cannot parse falls back to grey instead of aborting
                // the redraw.
                try { gc.setFill(Color.web(r.color().swatchHex())); }
                catch (Exception e) { gc.setFill(Color.web("#888")); }
                gc.fillOval(cx - rad, cy - rad, rad * 2, rad * 2);
                gc.setStroke(Color.rgb(0, 0, 0, 0.6));
                gc.setLineWidth(1.5);
                gc.strokeOval(cx - rad, cy - rad, rad * 2, rad * 2);
            }
        }
        // Stack badge (top-left): the stack size when collapsed, else this
        // frame's position. A stack pick with no clean frame gets an amber
        // variant with a trailing "!".
        if (boundItem != null && !boundItem.isDirectory()) {
            String cellSk = StableKey.of(boundItem);
            if (cellSk != null && !cellSk.isEmpty()) {
                RatingsStore rs = RatingsStore.get();
                String sid = rs.getStackId(cellSk);
                if (sid != null) {
                    boolean collapsed = rs.isStackCollapsed(sid);
                    boolean isPick = rs.isStackPick(cellSk);
                    List<String> members = rs.getStackMemberKeys(sid);
                    int total = members.size();
                    // If the key is not among the members, indexOf gives −1, so the label shows
                    // 0/total.
                    int idx = members.indexOf(cellSk) + 1;
                    boolean noCleanFrame = isPick && "NO_CLEAN_FRAME".equals(rs.getStackPickReason(sid));
                    String label = collapsed
                            ? ("📚 " + total)
                            : ("📚 " + idx + "/" + total);
                    // The trailing " !" also widens the badge, because the width below is computed
                    // from the final label.
                    if (noCleanFrame) label += " !";
                    gc.setFont(Font.font("System", 11));
                    double bw = Math.min(gc.getFont().getSize() * 0.60 * label.length() + 14, w - 12);
                    double bh = 18;
                    double bx = 6;
                    double by = 6;
                    gc.setFill(noCleanFrame ? Color.web("#e0a800", 0.95)
                            : isPick ? Color.web("#1976d2", 0.92) : Color.web("#444", 0.85));
                    gc.fillRoundRect(bx, by, bw, bh, 9, 9);
                    gc.setFill(Color.WHITE);
                    gc.fillText(label, bx + 6, by + 13);
                }
            }
        }
        // Right-hand column below the NDA slot: AI badge, detection chips and
        // tag pill, only when AI detection is on, the item is an image and the
        // cell is tall enough.
        double topY = ndaTop;
        // The column needs an 18 px row above a 30 px bottom strip. With no NDA chip (topY = 6),
        // that means h > 54.
        if (topY + 18 < h - 30 && AppPreferences.isAiDetectionEnabled()
                && boundItem != null && boundItem.isImage()) {
            File imgFile = boundItem.getLocalFile();
            FileItem markedItem = boundItem;
            // A stored override beats the metadata check.
            Boolean override = AiGenOverride.get(boundItem);
            // A non-null override wins, whether true or false. Only when it is null is the
            // metadata check consulted, and only TRUE draws the badge.
            Boolean aiResult = override != null ? override
                    : PromptMetadata.isLikelyAiIfKnown(imgFile, boundItem.getSize(),
                            boundItem.getLastModified(),
                            // When a pending check resolves, redraw if
                            // the cell still shows the same item.
                            () -> Platform.runLater(() -> {
                                if (boundItem == markedItem) redraw();
                            }));
            if (imgFile != null && Boolean.TRUE.equals(aiResult)) {
                String ai = "✦ AI";
                gc.setFont(Font.font("System", 11));
                double bw = Math.min(gc.getFont().getSize() * 0.60 * ai.length() + 14, w - 12);
                double bh = 18;
                double bx = w - bw - 6;
                double by = topY;
                gc.setFill(Color.web("#9c27b0", 0.92));
                gc.fillRoundRect(bx, by, bw, bh, 9, 9);
                gc.setFill(Color.WHITE);
                gc.fillText(ai, bx + 6, by + 13);
                topY += 22;
            }

            // Detection chips (closed eyes, NSFW, face count, person count) on
            // one row, right-anchored; a chip that wouldn't fit is dropped.
            if (AppPreferences.isAiDetectionEnabled() && boundItem != null && boundItem.isImage()) {
                List<String> chips = new ArrayList<>();
                List<Paint> chipColors = new ArrayList<>();
                EyeStateCache.Result eyes = EyeStateCache.get(boundItem);
                if (eyes == EyeStateCache.Result.ANY_CLOSED || eyes == EyeStateCache.Result.BOTH_CLOSED) {
                    chips.add("👁");
                    chipColors.add(Color.web("#e0a800", 0.92));
                }
                float nsfw = NSFWCache.get(boundItem);
                // A negative score never shows the chip. The threshold preference is a percentage,
                // so for example 70 means 0.70.
                if (nsfw >= 0.0f && nsfw >= AppPreferences.getNsfwThresholdPct() / 100.0f) {
                    chips.add("⚠");
                    chipColors.add(Color.web("#c62828", 0.92));
                }
                int faces = FaceCountCache.get(boundItem);
                if (faces > 0) {
                    chips.add("🙂 " + faces);
                    chipColors.add(Color.web("#37474f", 0.85));
                }
                int persons = PersonCountCache.get(boundItem);
                // The person chip appears only when its count differs from the face count, so the
                // same number is not shown twice.
                if (persons > 0 && faces != persons) {
                    chips.add("🧍 " + persons);
                    chipColors.add(Color.web("#37474f", 0.85));
                }
                double right = w - 6;
                double by = topY;
                gc.setFont(Font.font("System", 10));
                // Walks the list from the end so the last chip sits rightmost and the chips grow
                // leftward. When space runs out, the earliest chips in the list are the ones
                // dropped.
                for (int k = chips.size() - 1; k >= 0; k--) {
                    String chip = chips.get(k);
                    // For example, "🙂 3" has length 4 (the emoji is two chars), giving 10 × 0.72 ×
                    // 4 + 12 = 40.8 px.
                    double cw = gc.getFont().getSize() * 0.72 * chip.length() + 12;
                    double bx = right - cw;
                    if (bx < 4) break;
                    gc.setFill(chipColors.get(k));
                    gc.fillRoundRect(bx, by, cw, 16, 8, 8);
                    gc.setFill(Color.WHITE);
                    gc.fillText(chip, bx + 5, by + 12);
                    right = bx - 4;
                }
                // The row is reserved whenever any chip was listed, even if none fit.
                if (!chips.isEmpty()) topY += 22;
            }

            // Tag pill: the first tag, plus a count of the others.
            if (boundItem != null && !boundItem.isDirectory()) {
                List<RatingsStore.Tag> tags = RatingsStore.get().tagsForFile(boundItem);
                if (!tags.isEmpty()) {
                    RatingsStore.Tag t0 = tags.get(0);
                    String txt = t0.name();
                    if (tags.size() > 1) txt += "+" + (tags.size() - 1);
                    gc.setFont(Font.font("System", 10));
                    double bw = Math.min(gc.getFont().getSize() * 0.60 * txt.length() + 10, w - 12);
                    double bh = 16;
                    double bx = w - bw - 6;
                    double by = topY;
                    // A tag color Color.web cannot parse falls back to the accent blue.
                    try { gc.setFill(Color.web(t0.color())); }
                    catch (Exception e) { gc.setFill(Color.web("#0a84ff")); }
                    gc.fillRoundRect(bx, by, bw, bh, 10, 10);
                    gc.setFill(Color.WHITE);
                    gc.fillText(txt, bx + 5, by + 12);
                    topY += 22;
                }
            }
        }
        // Selection ring (accent).
        if (pane.selected().contains(boundItem)) {
            // Inset so the ring clears a thick Pick/Reject frame; without a
            // rating border it hugs the thumbnail.
            double RING_INSET = (r.flag() == RatingsStore.Flag.NONE) ? 1.5 : 7.5;
            gc.setStroke(Color.web("#0a84ff"));
            gc.setLineWidth(3);
            gc.strokeRoundRect(RING_INSET, RING_INSET, w - 2 * RING_INSET, h - 2 * RING_INSET, 6, 6);
        }
        // Drop-target highlight.
        if (dragHovered) {
            gc.setStroke(Color.web("#43a047"));
            gc.setLineWidth(4);
            gc.strokeRoundRect(2, 2, w - 4, h - 4, 6, 6);
            gc.setFill(Color.web("#43a047", 0.18));
            gc.fillRoundRect(2, 2, w - 4, h - 4, 6, 6);
        }
    }

    // -------------------------------------------------------------------- bind

    @Override
    protected void updateItem(FileItem item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            boundItem = null;
            // Bumped on unbind as well, so a decode already running for the old item fails its
            // token check and cannot paint the reused empty cell.
            loadGen++;   // strand any in-flight decode so it can't paint a reused cell
            currentImage = null;
            unreadable = false;
            // Cells are reused, and a previous folder may have left this one dimmed.
            setOpacity(1.0);
            overlay.setText("");
            setTooltip(null);
            folderNameOver.setText("");
            nameLabel.setText("");
            sizeLabel.setText("");
            redraw();
            // Clears handlers so an empty cell cannot act on the item it last showed.
            setOnMouseClicked(null);
            setOnContextMenuRequested(null);
            setOnDragDetected(null);
            setOnDragOver(null);
            setOnDragExited(null);
            setOnDragDropped(null);
            dragHovered = false;
            // cancel(false) does not interrupt a task that is already running. Such a task still
            // runs to its end, and its token checks keep it from painting. The release below is
            // safe to run here too, because release fires only once.
            if (pendingFuture != null) { pendingFuture.cancel(false); pendingFuture = null; }
            if (pendingDecrement != null) { pendingDecrement.run(); pendingDecrement = null; }
            return;
        }

        // Folders that contain no media render dimmed.
        setOpacity(host.isDimFolder(item) ? 0.5 : 1.0);
        // Opacity is recomputed before this early return, so a folder's dim state still refreshes
        // when the same item is bound again.
        if (item == boundItem) return;        // same item: nothing to rebind
        if (pendingFuture != null) { pendingFuture.cancel(false); pendingFuture = null; }
        if (pendingDecrement != null) { pendingDecrement.run(); pendingDecrement = null; }
        boundItem = item;
        // Both the worker and its runLater callbacks compare against this token. Any later bind or
        // unbind bumps loadGen, so every load still in flight for this item stands down.
        final int token = ++loadGen;   // strands the previous item's in-flight load
        currentImage = null;
        unreadable = false;
        redraw();
        setGraphic(wrapper);
        setText(null);

        if (item.isDirectory()) {
            overlay.setText(MainController.directoryGlyph(item));
            overlay.setStyle("-fx-font-size: 3.7em;");
            setTooltip(null);
            nameLabel.setText("");
            sizeLabel.setText("");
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
        // The subfolder prefix is used only for local items in recursive mode. Everywhere else
        // relDir is empty, and the name and tooltip fall back to the bare name.
        String relDir = pane.getRecursive() && item.isLocal() && item.getLocalFile() != null
            ? pane.relativeSubpath(item) : "";
        if (AppPreferences.isGridShowFilenames()) {
            nameLabel.setText(relDir.isEmpty() ? item.getName()
                                               : relDir + "/" + item.getName());
            nameLabel.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em;");
        } else {
            nameLabel.setText("");
        }
        if (AppPreferences.isShowDimensions()) {
            int[] wh = Dimensions.of(item);
            sizeLabel.setText(wh == null ? "" : wh[0] + " × " + wh[1]);
            sizeLabel.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em;");
            // Unknown dimensions are resolved on demand; the listener updates the caption.
            if (wh == null)
                Dimensions.ensure(item);
        } else {
            sizeLabel.setText("");
        }
        // Hover tooltip: the stack-pick reason and/or the relative subfolder
        // path in recursive mode; no tooltip otherwise.
        String why = stackPickWhy(item);
        String tip = relDir.isEmpty() ? null : relDir + "/" + item.getName();
        if (why != null) tip = tip == null ? why : why + "\n" + tip;
        setTooltip(tip == null ? null : new Tooltip(tip));
        // ▶ glyph for a video, nothing otherwise.
        if (item.isVideo()) {
            overlay.setText("▶");
            overlay.setStyle("-fx-font-size: 2em; -fx-text-fill: white; -fx-background-color: rgba(0,0,0,0.55); -fx-background-radius: 24; -fx-padding: 4 12 4 14;");
        } else {
            overlay.setText("");
            overlay.setStyle("");
        }

        wireMedia(item);

        // Fast path: cached thumbnail of the local file.
        File knownFile = item.getLocalFile();
        if (knownFile != null) {
            Image hit = ImageService.cachedThumbnail(knownFile);
            if (hit != null) {
                currentImage = hit;
                redraw();
                return;
            }
        }
        // Fast path for mobile items: cached thumbnail under the device key.
        if (item.isMobile() && item.getProfileId() != null && item.getMobilePath() != null) {
            // This key format must match the one the worker builds and caches under. Otherwise the
            // fast path never hits what the worker stored.
            String mKey = "mobile|" + item.getProfileId() + "|" + item.getMobilePath()
                        + "|" + item.getSize() + "|" + item.getLastModified();
            Image hit = ImageService.cachedThumbnailByKey(mKey);
            if (hit != null) { currentImage = hit; redraw(); return; }
        }
        // Fast path for remote items: cached thumbnail under the remote key.
        if (item.isRemote() && !item.isMobile() && !item.isPhotos()) {
            String rk = ImageService.remoteThumbKey(item);
            if (rk != null) {
                Image hit = ImageService.cachedThumbnailByKey(rk);
                if (hit != null) { currentImage = hit; redraw(); return; }
            }
        }

        // Schedule an async thumbnail load — unless neither network nor
        // cached thumbnails are allowed for this item.
        boolean thumbNetwork = ImageService.networkThumbnailAllowed(item);
        // When neither source is allowed, no load is queued and the pending counters are not
        // touched. The cell simply stays empty.
        if (!thumbNetwork && !ImageService.cachedThumbnailAllowed(item)) return;
        // Every increment here is paired with exactly one run of release below.
        host.pendingThumbnails().incrementAndGet();
        pane.pendingThumbs.incrementAndGet();
        host.thumbnailPending(item, 1);
        host.updateSpinnerVisibility();
        // Exactly-once accounting: the release runs either when the pooled task
        // finishes, or from the async handoff below — whichever applies.
        final AtomicBoolean released = new AtomicBoolean();
        // A one-element array because the worker lambda must change it and a captured local must
        // be effectively final. Once it is true, the worker's finally leaves the release to the
        // async completion callback.
        final boolean[] handedOff = {false};
        Runnable release = () -> {
            if (released.compareAndSet(false, true)) {
                host.pendingThumbnails().decrementAndGet();
                pane.pendingThumbs.decrementAndGet();
                host.thumbnailPending(item, -1);
                host.updateSpinnerVisibility();
            }
        };
        pendingDecrement = release;
        // The worker runs off the FX thread. Every step checks token against loadGen before doing
        // more work or painting, so a rebound cell never shows the previous item's thumbnail. Each
        // runLater re-checks the token, because loadGen can move again between the worker's check
        // and the FX-thread run.
        pendingFuture = host.thumbExecutorFor(item).submit(() -> {
           try {
            // Photos library asset: fetch a thumbnail from the Photos service.
            if (item.isPhotos() && item.getPhotosAssetId() != null) {
                byte[] bytes = PhotosService.getShared().thumbnail(item.getPhotosAssetId(), 512, 512);
                // Checking the token before decoding skips the work when the cell has already been
                // rebound.
                if (bytes != null && bytes.length > 0 && token == loadGen) {
                    Image img = new Image(new ByteArrayInputStream(bytes));
                    if (!img.isError() && token == loadGen) {
                        Platform.runLater(() -> { if (token != loadGen) return; currentImage = img; redraw(); });
                        return;
                    }
                }
            }
            // Mobile item: cached thumbnail first, then the on-device thumbnail.
            if (item.isMobile() && item.getProfileId() != null && item.getMobilePath() != null) {
                String mKey = "mobile|" + item.getProfileId() + "|"
                            + item.getMobilePath() + "|" + item.getSize() + "|" + item.getLastModified();
                Image cachedMobile = ImageService.loadThumbnailByKey(mKey);
                if (cachedMobile != null && token == loadGen) {
                    Platform.runLater(() -> { if (token != loadGen) return; currentImage = cachedMobile; redraw(); });
                    return;
                }
                try {
                    var resp = MobileDevices.get().thumbnail(item.getProfileId(), item.getMobilePath());
                    if (resp != null && resp.length > 0 && token == loadGen) {
                        Image mImg = new Image(new ByteArrayInputStream(resp));
                        if (!mImg.isError() && token == loadGen) {
                            ImageService.cacheThumbnailByKey(mKey, mImg);
                            Platform.runLater(() -> { if (token != loadGen) return; currentImage = mImg; redraw(); });
                            return;
                        }
                    }
                } catch (Exception ignored) { /* fall through */ }
                // A mobile video without a device thumbnail stops here.
                if (item.isVideo()) return;
            }
            Image loaded;
            if (item.isVideo()) {
                // Cached thumbnail of a remote video.
                String rk = ImageService.remoteThumbKey(item);
                // The remote-key cache is consulted only for plain remote items. Mobile and Photos
                // items are handled above or elsewhere.
                Image covered = (!item.isRemote() || item.isMobile() || item.isPhotos())
                        ? null : ImageService.loadThumbnailByKey(rk);
                if (covered != null) {
                    if (token != loadGen) return;
                    Platform.runLater(() -> {
                        if (token != loadGen) return;
                        currentImage = covered; redraw();
                    });
                    return;
                }
                // A carried thumbnail needs no extraction and no read.
                Image carried = ImageService.carriedThumbnail(item);
                if (carried != null) {
                    if (token != loadGen) return;
                    Platform.runLater(() -> { if (token != loadGen) return; currentImage = carried; redraw(); });
                    return;
                }
                File localVideo = knownFile != null ? knownFile
                        : FileResolver.cachedFileFor(item);
                if (localVideo != null) {
                    // The supplier lets the extraction stop early once the cell is rebound.
                    loaded = ImageService.createVideoThumbnail(localVideo, () -> token != loadGen);
                } else {
                    // Server-side frame first.
                    loaded = ImageService.serverVideoThumbnail(item, ImageService.thumbnailSize());
                    if (token != loadGen) return;
                    if (loaded == null) {
                        // Then a frame from a locally available partial copy.
                        File partial = FileResolver.playablePartialFor(item);
                        if (partial != null)
                            loaded = ImageService.videoFrameOf(partial,
                                    ImageService.thumbnailSize(), () -> token != loadGen);
                        if (token != loadGen) return;
                    }
                    // Then a ranged read of the remote file.
                    if (loaded == null && thumbNetwork) {
                        loaded = ImageService.rangedVideoThumbnail(item,
                                ImageService.thumbnailSize(), () -> token != loadGen);
                        if (token != loadGen) return;
                    }
                    // Last resort: fetch the whole file, only with network
                    // thumbnails set to BOTH and for files up to 128 MiB.
                    if (loaded == null) {
                        if (AppPreferences.getNetworkThumbnails()
                                != AppPreferences.NetworkThumbnails.BOTH) return;
                        // 128 MiB is 134,217,728 bytes. The log line reports the size in decimal
                        // MB.
                        if (item.getSize() > 128 * 1024 * 1024) {
                            log.debug("[grid-thumb] {} -> skipped: ranged read failed and the file is {} MB",
                                    item.getName(), item.getSize() / 1_000_000);
                            return;
                        }
                        File fetched = host.resolveRemoteFile(item, () -> token != loadGen);
                        if (fetched == null || token != loadGen) return;
                        loaded = ImageService.createVideoThumbnail(fetched,
                                () -> token != loadGen);
                    }
                }
                // Remember a remote video's frame under its remote key.
                if (loaded != null && rk != null && item.isRemote() && !item.isMobile() && !item.isPhotos())
                    ImageService.cacheThumbnailByKey(rk, loaded);
                // A stale frame is still cached above before this return, so a later bind of the
                // same item can take it from the cache.
                if (loaded == null || token != loadGen) {
                    log.debug("[grid-thumb] {} -> {} (local={}, fetch={})",
                            item.getName(), loaded == null ? "none" : "stale, kept",
                            knownFile != null, thumbNetwork);
                    return;
                }
                if (item.isRemote() && !item.isMobile() && !item.isPhotos()) {
                    String freshKey = ImageService.remoteThumbKey(item);
                    if (freshKey != null) ImageService.cacheThumbnailByKey(freshKey, loaded);
                }
            } else {
                if (knownFile == null) {
                    // Not local: load asynchronously off this worker; the
                    // completion callback paints and releases the pending slot
                    // exactly once.
                    handedOff[0] = true;
                    ImageService.thumbnailForAsync(item).whenComplete((img, ex) -> {
                        try {
                            if (img != null)
                                Platform.runLater(() -> {
                                    if (token != loadGen) return;
                                    currentImage = img; redraw();
                                });
                        } finally { release.run(); }
                    });
                    return;
                }
                // Local file: decode; a failure marks the cell unreadable.
                loaded = ImageService.createThumbnail(knownFile);
                if (loaded == null || token != loadGen) {
                    // Only a current load marks the cell unreadable. A null result that arrives
                    // after a rebind is ignored.
                    if (loaded == null && token == loadGen) {
                        Platform.runLater(() -> {
                            if (token != loadGen) return;
                            unreadable = true;
                            redraw();
                            setTooltip(new Tooltip(Messages.t("grid.unreadable_tip")));
                        });
                    }
                    return;
                }
            }
            final Image result = loaded;
            Platform.runLater(() -> {
                if (token != loadGen) return;
                currentImage = result;
                redraw();
            });
           } finally { if (!handedOff[0]) release.run(); }
        });
    }

    private void wireFolder(FileItem item) {
        setOnMouseClicked(e -> {
            // Only a primary single click navigates. A double click's second event is ignored,
            // because its first click has already opened the folder.
            if (e.getButton() != MouseButton.PRIMARY || e.getClickCount() != 1) return;
            // Returning keyboard focus to the grid after the click keeps arrow
            // keys working right away; deferred so it runs after the click has
            // been fully handled.
            GridView<FileItem> grid = pane.grid();
            Runnable refocus = grid == null ? null
                    : () -> Platform.runLater(grid::requestFocus);
            // ⌘/⇧ on a folder cell selects (same rules as files); plain click navigates.
            if (!item.isParentNav() && (e.isShortcutDown() || e.isShiftDown())) {
                int idx = pane.sorted().indexOf(item);
                host.selectFromClick(item, idx, pane, e.isShortcutDown());
            } else {
                host.openFolderItem(item, pane);
                if (refocus != null) refocus.run();
            }
        });
        setOnContextMenuRequested(e -> host.showCellMenu(this, e, item, pane, true));

        // Folder cells are drag sources; folders and the parent-nav cell are drop targets.
        boolean source = item.isDirectory() && !item.isParentNav() && !item.isHeader();
        boolean target = source || item.isParentNav();
        if (source) {
            setOnDragDetected(e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;
                List<FileItem> payload = host.dragPayloadFor(item, pane);
                if (payload.isEmpty()) return;
                host.drag().begin(pane.id, payload, e.isShortcutDown());
                Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent content = new ClipboardContent();
                host.writeDragItems(content, payload);
                db.setContent(content);
                e.consume();
            });
            setOnDragDone(e -> host.drag().end());
        } else {
            setOnDragDetected(null);
        }
        if (target) {
            setOnDragOver(e -> {
                Dragboard db = e.getDragboard();
                // Only accepts a recognised drag payload that the host allows for this
                // destination. The event is consumed either way.
                if (DragPayload.present(db)
                        && host.acceptsDrop(item, pane, DragPayload.from(db))) {
                    e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    if (!dragHovered) { dragHovered = true; redraw(); }
                }
                e.consume();
            });
            setOnDragExited(e -> {
                if (dragHovered) { dragHovered = false; redraw(); }
            });
            setOnDragDropped(e -> {
                if (dragHovered) { dragHovered = false; redraw(); }
                List<FileItem> payload = DragPayload.from(e.getDragboard());
                boolean isParentNav = item.isParentNav();
                if (!payload.isEmpty() && host.acceptsDrop(item, pane, payload)) {
                    File destLocal;
                    RemoteDest destRemote;
                    // When the parent destination cannot be resolved, the drop is refused instead
                    // of being routed nowhere.
                    if (isParentNav) {
                        Object resolved = host.resolveParentNavDest(pane);
                        if (resolved == null) {
                            e.setDropCompleted(false);
                            e.consume();
                            return;
                        }
                        // The host returns either a local File or a RemoteDest. Any other type
                        // leaves both null.
                        destLocal = resolved instanceof File f ? f : null;
                        destRemote = resolved instanceof RemoteDest r ? r : null;
                    } else {
                        destLocal = (item.isLocal() && item.getLocalFile() != null)
                                ? item.getLocalFile() : null;
                        // A remote destination is derived only when the folder has no local file.
                        destRemote = destLocal == null ? RemoteDest.fromItem(item) : null;
                    }
                    host.routeDrop(e, payload, destLocal, destRemote, pane);
                    e.consume();
                    return;
                }
                e.setDropCompleted(false);
                e.consume();
            });
        } else {
            setOnDragOver(null);
            setOnDragExited(null);
            setOnDragDropped(null);
        }
    }

    private void wireMedia(FileItem item) {
        // Single click (plain / Shift / Cmd) selects the cell and, in the
        // active pane, updates the preview; double-click opens it.
        setOnMouseClicked(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (e.getClickCount() == 2) {
                host.openMediaItem(item, pane);
                return;
            }
            int idx = pane.sorted().indexOf(item);
            host.selectFromClick(item, idx, pane, e.isShortcutDown(), e.isShiftDown());
            // The preview follows clicks only in the active pane. Selection in the other pane
            // leaves it alone.
            if (pane.id == host.activeGridPaneId()) host.showPreview(item);
        });
        setOnContextMenuRequested(e -> host.showCellMenu(this, e, item, pane, false));

        // Drag source + manual-reorder drop target.
        setOnDragOver(null); setOnDragExited(null); setOnDragDropped(null);
        dragHovered = false;
        if (!item.isParentNav() && !item.isHeader()) {
            setOnDragDetected(e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;
                List<FileItem> payload = host.dragPayloadFor(item, pane);
                if (payload.isEmpty()) return;
                host.drag().begin(pane.id, payload, e.isShortcutDown());
                Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent content = new ClipboardContent();
                host.writeDragItems(content, payload);
                db.setContent(content);
                e.consume();
            });
            setOnDragDone(e -> host.drag().end());
            // Manual reorder via drag-drop on top of a cell: MOVE only, same
            // pane only, manual sort only, never in recursive mode.
            setOnDragOver(e -> {
                // Reordering needs manual sort, a drag that started in this same pane, and a
                // non-recursive view. Otherwise the event is left unaccepted and unconsumed.
                if (pane.getSortField() != SortField.MANUAL) return;
                if (host.drag().sourcePaneId() != pane.id) return;
                if (pane.getRecursive()) return;
                e.acceptTransferModes(TransferMode.MOVE);
                if (!dragHovered) { dragHovered = true; redraw(); }
                e.consume();
            });
            setOnDragExited(e -> {
                if (dragHovered) { dragHovered = false; redraw(); }
            });
            setOnDragDropped(e -> {
                if (dragHovered) { dragHovered = false; redraw(); }
                if (pane.getSortField() != SortField.MANUAL) return;
                // A drop from another pane returns without marking the drop completed.
                if (host.drag().sourcePaneId() != pane.id) { return; }
                if (pane.getRecursive()) return;
                List<FileItem> srcItems = host.drag().sourceItems();
                if (srcItems.isEmpty()) { e.setDropCompleted(false); e.consume(); return; }
                host.reorderManually(pane, srcItems, item);
                e.setDropCompleted(true);
                e.consume();
            });
        }
    }

    /** Reason line for a stack pick's tooltip — null when there's nothing to
     *  explain (not a stack pick, or no reason on record). Runs for every
     *  cell binding, so it stays a cheap peek at the store. */
    private static String stackPickWhy(FileItem item) {
        RatingsStore store = RatingsStore.get();
        // Skips the key lookup entirely when no stack pick reasons exist.
        if (!store.hasStackPickReasons()) return null;    // common case: no stacks
        String sk = StableKey.of(item);
        if (sk == null || sk.isEmpty()) return null;
        String sid = store.getStackId(sk);
        if (sid == null || !store.isStackPick(sk)) return null;
        String code = store.getStackPickReason(sid);
        if (code == null) return null;
        return switch (code) {
            case "EYES_OPEN"      -> Messages.t("stack.reason.eyes_open");
            case "NO_CLEAN_FRAME" -> Messages.t("stack.reason.no_clean");
            // Any reason code other than the two named ones shows the sharpest-frame text.
            default               -> Messages.t("stack.reason.sharpest");
        };
    }

}
