/*
 * Drives the preview side pane: showPreview sends the selected item to an image view or a video
 * player, resolving and decoding files on a daemon worker pool and applying results on the FX
 * thread. An atomic load epoch is bumped on each target change, and every background callback
 * compares its captured epoch against it, so results for an earlier selection are dropped. The
 * image load stashes the file and scaled decode in the pending fields, which
 * ensurePreviewFullResolution consumes once zoom exceeds 1×. Crop handlers edit one rectangle
 * clamped to the displayed image, and the comment and IPTC editors are saved before the target
 * changes or is cleared.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

public final class MainController {

    // Background worker pool for file resolution and image decoding.
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        // Daemon threads, so resolves or decodes still in flight never keep the JVM running at
        // shutdown.
        t.setDaemon(true);
        return t;
    });
    private StackPane previewMediaPane;
    private ProgressIndicator previewSpinner;
    private PauseTransition previewSpinnerDelay;
    private HBox previewPhotoToolbar;
    private Button previewRotLBtn;
    private Button previewRotRBtn;
    private Button previewCropBtn;
    /**
     * clearPreview resets these to an empty list and -1, where -1 means no current position in the
     * list.
     */
    private List<FileItem> previewImageList = List.of();
    private int previewImageIndex = -1;
    private Rectangle previewCropRect;
    private boolean previewCropActive;
    /**
     * Drag anchor: the pointer's scene position and the rectangle's geometry when the drag began.
     * Move and resize compute new geometry from these plus the total pointer offset, not step by
     * step, so each mouse event is independent of the ones before it.
     */
    private double previewCropDragX;
    private double previewCropDragY;
    private double previewCropDragRectX;
    private double previewCropDragRectY;
    private double previewCropDragRectW;
    private double previewCropDragRectH;
    private ImageView previewImageView;
    private VideoPlayerControl previewPlayer;
    /**
     * User zoom factor, kept apart from the orientation transform below. The view's scale is set
     * to zoom times the EXIF scale, which is -1 for a flipped axis, so a flip survives any zoom.
     */
    private double previewZoom = 1.0;
    private double previewExifScaleX = 1.0;
    private double previewExifScaleY = 1.0;
    private double previewExifRotate = 0.0;
    /**
     * Handoff from the image load to the full-resolution upgrade: the resolved file, the scaled
     * image on screen, and the epoch they belong to. previewFullRequested stops a second full
     * decode for the same target.
     */
    private File previewPendingFullFile;
    private Image previewPendingFullPreview;
    private int previewPendingFullEpoch = -1;
    private boolean previewFullRequested = false;
    /**
     * Atomic because worker threads read it while the FX thread increments it.
     */
    private final AtomicInteger previewLoadEpoch = new AtomicInteger(0);
    private Label previewInfoLabel;
    private TextArea previewCommentField;
    private FileItem previewCommentItem;
    /**
     * Text last loaded from or written to the store for previewCommentItem. The comment counts as
     * dirty only when the field differs from it.
     */
    private String previewCommentLastSaved = "";
    private final Map<IptcStore.Field, TextField> iptcFieldEditors = new EnumMap<>(IptcStore.Field.class);
    private final Map<IptcStore.Field, Label> iptcFieldCounters = new EnumMap<>(IptcStore.Field.class);
    private Label iptcKeywordsLabel;
    /**
     * Number of selected items. The IPTC apply-to-selection buttons show only while it exceeds 1.
     */
    private final IntegerProperty activeSelectionCountProperty = new SimpleIntegerProperty(0);

    /**
     * Moves the crop rectangle by the pointer's total offset since the drag anchor, clamping its
     * origin so the whole rectangle stays inside the displayed image. Example: image at x 100 with
     * width 400, rectangle width 150 anchored at x 300, pointer moved +100: 400 exceeds the limit
     * 100+400−150 = 350, so x becomes 350.
     */
    private void previewCropMove(MouseEvent e) {
        double dx = e.getSceneX() - previewCropDragX;
        double dy = e.getSceneY() - previewCropDragY;
        double[] imgBounds = previewDisplayedImageRect();
        // With no displayed image rectangle, the rectangle is unchanged and the event is left
        // unconsumed.
        if (imgBounds == null) return;
        double ix = imgBounds[0], iy = imgBounds[1], iw = imgBounds[2], ih = imgBounds[3];
        double newX = Math.max(ix, Math.min(ix + iw - previewCropRect.getWidth(), previewCropDragRectX + dx));
        double newY = Math.max(iy, Math.min(iy + ih - previewCropRect.getHeight(), previewCropDragRectY + dy));
        previewCropRect.setX(newX);
        previewCropRect.setY(newY);
        layoutPreviewCropHandles();
        e.consume();
    }

    /**
     * Snapshots pointer and rectangle at the press, so previewCropResize can work from fixed start
     * values for the whole drag.
     */
    private void previewCropBeginResize(MouseEvent e, int handleIdx) {
        previewCropDragX = e.getSceneX();
        previewCropDragY = e.getSceneY();
        previewCropDragRectX = previewCropRect.getX();
        previewCropDragRectY = previewCropRect.getY();
        previewCropDragRectW = previewCropRect.getWidth();
        previewCropDragRectH = previewCropRect.getHeight();
        e.consume();
    }

    /**
     * Resizes from the drag anchor according to the handle: 0 is top-left, 1 top-right, 2
     * bottom-left, and any other index bottom-right. Edges the handle does not own stay fixed.
     */
    private void previewCropResize(MouseEvent e, int handleIdx) {
        double dx = e.getSceneX() - previewCropDragX;
        double dy = e.getSceneY() - previewCropDragY;
        double[] imgBounds = previewDisplayedImageRect();
        if (imgBounds == null) return;
        double ix = imgBounds[0], iy = imgBounds[1], iw = imgBounds[2], ih = imgBounds[3];
        double minSize = 20;
        double rx = previewCropDragRectX, ry = previewCropDragRectY;
        double rw = previewCropDragRectW, rh = previewCropDragRectH;
        switch (handleIdx) {
            case 0 -> { // top-left: move origin
                rx += dx; ry += dy; rw -= dx; rh -= dy;
            }
            case 1 -> { // top-right: move y, resize width
                ry += dy; rw += dx; rh -= dy;
            }
            case 2 -> { // bottom-left: move x, resize height
                rx += dx; rw -= dx; rh += dy;
            }
            default -> { // bottom-right: resize both
                rw += dx; rh += dy;
            }
        }
        // Enforces a 20-pixel minimum. For handles on the left or top edge the origin is pinned so
        // the opposite edge stays put. Example: anchor x 100 with width 50, top-left dragged dx
        // +40 gives x 140 and width 10; width becomes 20 and x becomes 100+50−20 = 130, keeping
        // the right edge at 150.
        if (rw < minSize) { rw = minSize; if (handleIdx == 0 || handleIdx == 2) rx = previewCropDragRectX + previewCropDragRectW - minSize; }
        if (rh < minSize) { rh = minSize; if (handleIdx == 0 || handleIdx == 1) ry = previewCropDragRectY + previewCropDragRectH - minSize; }
        // Clamp to image bounds
        if (rx < ix) { rw -= (ix - rx); rx = ix; }
        if (ry < iy) { rh -= (iy - ry); ry = iy; }
        if (rx + rw > ix + iw) rw = ix + iw - rx;
        if (ry + rh > iy + ih) rh = iy + ih - ry;
        previewCropRect.setX(rx);
        previewCropRect.setY(ry);
        previewCropRect.setWidth(rw);
        previewCropRect.setHeight(rh);
        layoutPreviewCropHandles();
        e.consume();
    }

    /**
     * Hides the spinner and restarts its delay from the beginning, so each new load waits the full
     * delay before the spinner can appear. Does nothing before the pane has built the spinner.
     */
    private void armPreviewSpinner() {
        if (previewSpinner == null) return;
        previewSpinner.setVisible(false);
        previewSpinnerDelay.stop();
        previewSpinnerDelay.playFromStart();
    }

    private void clearPreviewSpinner(int epoch) {
        if (previewSpinner == null) return;
        // Only act on the latest request — older clears would hide a still-loading image.
        if (epoch != previewLoadEpoch.get()) return;
        previewSpinnerDelay.stop();
        previewSpinner.setVisible(false);
    }

    /**
     * Entry point for a new selection. Order matters: pending edits are saved for the old target
     * before previewCommentItem is rebound, then the media branch bumps the epoch so earlier
     * background work is ignored. A null item, an unsupported source, or an item that is neither
     * image nor video clears the pane.
     */
    private void showPreview(FileItem item) {
        if (!AppPreferences.isPreviewPane()) return;
        // While the full-screen viewer is open, a video goes there and the pane is left as it was,
        // including the comment binding.
        if (FullScreenMediaViewer.isOpen() && item != null && item.isVideo()) {
            FullScreenMediaViewer.getInstance().showVideo(item); return; }
        // Only sources the resolver can fetch get a preview.
        if (item == null || !(item.isLocal() || item.isWebDAV() || item.isSFTP()
                || item.isDropbox() || item.isOneDrive() || item.isMobile())) {
            clearPreview(); return;
        }

        // Save partially-typed comment + IPTC fields before switching targets.
        savePreviewCommentIfDirty();
        commitDirtyIptcFields();
        // Bind comment field to the new target and load its stored value.
        previewCommentItem = item;
        String stored = RatingsStore.get().getComment(item);
        // A missing stored comment becomes "", so the dirty check compares against empty text.
        previewCommentLastSaved = stored == null ? "" : stored;
        previewCommentField.setText(previewCommentLastSaved);
        previewCommentField.setDisable(false);
        refreshIptcEditorFromStore();
        refreshExifPanel();

        if (item.isImage()) {
            previewPlayer.dispose();
            previewPlayer.setVisible(false);
            previewPlayer.setManaged(false);
            previewImageView.setVisible(true);
            resetPreviewZoom();
            refreshPreviewImageSiblings(item);
            // Show the photo toolbar with rotate and crop enabled.
            previewPhotoToolbar.setVisible(true); previewPhotoToolbar.setManaged(true);
            previewRotLBtn.setDisable(false); previewRotRBtn.setDisable(false);
            previewCropBtn.setDisable(false);
            // The decode target is at least 1200 in each dimension, which also covers a pane not
            // yet laid out that reports 0. Larger panes use their own size.
            final double tw = Math.max(previewMediaPane.getWidth(), 1200);
            final double th = Math.max(previewMediaPane.getHeight(), 1200);
            // Bump epoch so any in-flight tasks for previous targets become stale.
            final int epoch = previewLoadEpoch.incrementAndGet();
            // Reset full-res pipeline state for new target.
            previewPendingFullFile = null;
            previewFullRequested = false;
            // Spinner shows only after a delay — quick loads stay invisible.
            armPreviewSpinner();
            // Worker steps: resolve the file, show an embedded preview if there is one, then
            // decode scaled, read orientation and metadata, and hand everything to the FX thread.
            // Each runLater re-checks the epoch first, so the latest selection wins even if this
            // task finishes last.
            executor.submit(() -> {
                java.io.File f = FileResolver.resolve(item);
                if (f == null) {
                    Platform.runLater(() -> {
                    if (epoch != previewLoadEpoch.get()) return;
                    clearPreviewSpinner(epoch); previewInfoLabel.setText(Messages.t("status.cannot_load_image"));
                    });
                    return;
                }
                // Fast embedded preview first, where the format provides one.
                javafx.scene.image.Image heicInstant = ImageService.loadHeicInstantPreview(f);
                // The embedded preview is shown at once, and the scaled decode below still runs
                // and replaces it.
                if (heicInstant != null) {
                    Platform.runLater(() -> {
                        if (epoch != previewLoadEpoch.get()) return;
                        clearPreviewSpinner(epoch);
                        // No EXIF rotation applied to the embedded preview.
                        previewExifRotate = 0;
                        previewExifScaleX = 1; previewExifScaleY = 1;
                        previewImageView.setImage(heicInstant);
                        previewImageView.setRotate(0);
                        previewImageView.setScaleX(previewZoom);
                        previewImageView.setScaleY(previewZoom);
                    });
                }
                // Scaled decode; files whose orientation is already baked into the
                // pixels are not rotated again.
                Image original = ImageService.loadImageScaled(f, tw, th);
                boolean baked = ImageService.usesBakedOrientation(f);
                // Code 1 leaves the image untransformed. It is kept when orientation is baked into
                // the pixels, or when the scaled decode failed and the plain loadImage fallback
                // was used.
                int orientationCode = 1;
                if (original == null) {
                    original = ImageService.loadImage(f);
                } else if (!baked) {
                    orientationCode = ImageService.readExifOrientation(f);
                }
                // Read the embedded prompt metadata for the info line.
                PromptMetadata meta = PromptMetadata.read(f);
                // If both decodes failed, original is null: the info line shows the error and the
                // view is given a null image.
                String info = original != null
                    ? buildPreviewInfo(item.getName(), f, original, meta)
                    : Messages.t("status.cannot_load_image");
                final Image preRotated = original;
                final int orient = orientationCode;
                ImageService.FxOrientation tx = ImageService.fxOrientation(orient);
                Platform.runLater(() -> {
                    if (epoch != previewLoadEpoch.get()) return;
                    clearPreviewSpinner(epoch);
                    // The orientation maps to a rotation plus flips. Flips are stored as −1 scale
                    // factors and multiplied into the zoom.
                    previewExifRotate = tx.rotateDeg();
                    previewExifScaleX = tx.flipX() ? -1 : 1;
                    previewExifScaleY = tx.flipY() ? -1 : 1;
                    previewImageView.setImage(preRotated);
                    previewImageView.setRotate(previewExifRotate);
                    previewImageView.setScaleX(previewZoom * previewExifScaleX);
                    previewImageView.setScaleY(previewZoom * previewExifScaleY);
                    previewInfoLabel.setText(info);
                    // Stash for zoom-driven full-res upgrade.
                    previewPendingFullFile = f;
                    previewPendingFullPreview = preRotated;
                    previewPendingFullEpoch = epoch;
                    // If the user is already zoomed in, go to full resolution immediately.
                    previewFullRequested = false;
                    if (previewZoom > 1.0) ensurePreviewFullResolution();
                });
            });
        } else if (item.isVideo()) {
            // Crop applies only to images, so crop mode is left. The toolbar stays visible with
            // rotate and crop disabled.
            if (previewCropActive) exitPreviewCropMode(false);
            refreshPreviewImageSiblings(item);
            previewPhotoToolbar.setVisible(true); previewPhotoToolbar.setManaged(true);
            previewRotLBtn.setDisable(true); previewRotRBtn.setDisable(true);
            previewCropBtn.setDisable(true);
            previewImageView.setVisible(false);
            previewImageView.setImage(null);
            previewPlayer.setVisible(true);
            previewPlayer.setManaged(true);
            // Bump epoch so any in-flight tasks for previous targets become stale.
            final int epoch = previewLoadEpoch.incrementAndGet();
            // Clearing with the fresh epoch hides any spinner still armed by an earlier image
            // load. Video loading shows only the status text.
            clearPreviewSpinner(epoch);
            previewInfoLabel.setText(Messages.t("status.preparing_video"));
            executor.submit(() -> {
                java.io.File f = FileResolver.resolve(item);
                if (f == null) {
                    Platform.runLater(() -> {
                        if (epoch != previewLoadEpoch.get()) return;
                        previewInfoLabel.setText(Messages.t("status.cannot_load_video"));
                    });
                    return;
                }
                Platform.runLater(() -> {
                    if (epoch != previewLoadEpoch.get()) return;
                    previewInfoLabel.setText(buildVideoPreviewInfo(f));
                    // The player receives the file on the FX thread, and only after the epoch
                    // check passes.
                    previewPlayer.load(f);
                });
            });
        } else {
            clearPreview();
        }
    }

    /**
     * Returns to 1× with no pan. The rotation is left as it is.
     */
    private void resetPreviewZoom() {
        previewZoom = 1.0;
        // Apply EXIF flips immediately so the image stays visually correct.
        previewImageView.setScaleX(previewExifScaleX);
        previewImageView.setScaleY(previewExifScaleY);
        previewImageView.setTranslateX(0);
        previewImageView.setTranslateY(0);
    }

    /**
     * Zooms by factor delta about the point (mx, my), measured against the pane's centre, with
     * zoom clamped to 0.2–20. The translate is rescaled by s so the point under the pointer stays
     * fixed. Example: pane width 800 (centre 400), mx 600, translate 0, zoom 2 → 4: s = 2 and the
     * new translate is (600−400)(1−2) + 0 = −200. At the 20 limit s is 1 and the pan is unchanged.
     */
    private void applyPreviewZoom(double mx, double my, double delta) {
        double oldZoom = previewZoom;
        double newZoom = Math.max(0.2, Math.min(20.0, oldZoom * delta));
        double s = newZoom / oldZoom;
        previewZoom = newZoom;
        if (newZoom <= 1.0) {
            // At or below 1× the view is a full-image fit — no pan.
            previewImageView.setTranslateX(0);
            previewImageView.setTranslateY(0);
        } else {
            double cx = previewMediaPane.getWidth() / 2;
            double cy = previewMediaPane.getHeight() / 2;
            double tx = previewImageView.getTranslateX();
            double ty = previewImageView.getTranslateY();
            previewImageView.setTranslateX((mx - cx) * (1 - s) + s * tx);
            previewImageView.setTranslateY((my - cy) * (1 - s) + s * ty);
        }
        previewImageView.setScaleX(newZoom * previewExifScaleX);
        previewImageView.setScaleY(newZoom * previewExifScaleY);
        // Once the user zooms past 1×, swap in a higher-resolution decode so the zoom
        // doesn't just enlarge the scaled preview.
        ensurePreviewFullResolution();
    }

    /**
     * Loads the full-resolution image only when the viewer wants detail — i.e. once zoomed past
     * 1×. {@link #previewFullRequested} ensures it is requested at most once per target. The decode
     * happens on the worker pool, off the FX thread; the swap onto the image view is epoch-guarded
     * so a slow decode never lands on the wrong target. Keeps the current translate/rotate/flip and
     * only changes the backing pixels.
     */
    private void ensurePreviewFullResolution() {
        // Nothing to do at or below 1×, after a request has already been made for this target, or
        // before the scaled decode has stashed its file.
        if (previewZoom <= 1.0 || previewFullRequested || previewPendingFullFile == null) return;
        // The stash can outlive its target, for example after switching to a video, which does not
        // clear it. This epoch check stops a decode for a stale stash.
        if (previewPendingFullEpoch != previewLoadEpoch.get()) return;
        java.io.File f = previewPendingFullFile;
        Image preview = previewPendingFullPreview;
        int epoch = previewPendingFullEpoch;
        previewFullRequested = true;
        executor.submit(() -> {
            Image full = ImageService.loadImageFull(f);
            if (full == null || epoch != previewLoadEpoch.get()) return;
            // Full ≤ preview → nothing to upgrade to.
            if (full.getWidth() <= preview.getWidth() + 1 && full.getHeight() <= preview.getHeight() + 1) return;
            Image upgrade = full;
            Platform.runLater(() -> {
                if (epoch != previewLoadEpoch.get()) return;          // target changed while decoding
                // Identity check: the view must still hold the exact scaled image this upgrade was
                // meant to replace, not a newer image set since.
                if (previewImageView.getImage() != preview) return;   // image was replaced meanwhile
                // The translate is captured and restored, so the current pan survives the image
                // swap.
                double tx = previewImageView.getTranslateX(), ty = previewImageView.getTranslateY();
                previewImageView.setImage(upgrade);
                previewImageView.setScaleX(previewZoom * previewExifScaleX);
                previewImageView.setScaleY(previewZoom * previewExifScaleY);
                previewImageView.setTranslateX(tx);
                previewImageView.setTranslateY(ty);
            });
        });
    }

    /**
     * Empties the pane. The epoch is bumped before the view is cleared so late callbacks from
     * earlier loads cannot repopulate it. Pending edits are saved before previewCommentItem is
     * nulled, because the save needs the item. resetPreviewZoom uses the image view without a null
     * check, so the pane must already be built.
     */
    private void clearPreview() {
        resetPreviewZoom();
        if (previewCropActive) exitPreviewCropMode(false);
        if (previewPlayer != null) { previewPlayer.dispose(); previewPlayer.setVisible(false); previewPlayer.setManaged(false); }
        if (previewPhotoToolbar != null) { previewPhotoToolbar.setVisible(false); previewPhotoToolbar.setManaged(false); }
        // Bump epoch so in-flight loads for the previous target are dropped.
        clearPreviewSpinner(previewLoadEpoch.incrementAndGet());
        previewImageList = List.of();
        previewImageIndex = -1;
        previewImageView.setImage(null);
        previewImageView.setVisible(false);
        previewInfoLabel.setText("");
        // Save pending comment and IPTC edits for the outgoing target.
        savePreviewCommentIfDirty();
        commitDirtyIptcFields();
        previewCommentItem = null;
        previewCommentLastSaved = "";
        if (previewCommentField != null) {
            previewCommentField.setText("");
            previewCommentField.setDisable(true);
        }
        refreshIptcEditorFromStore();
        refreshExifPanel();
    }

    private void commitDirtyIptcFields() {
        // Save every dirty IPTC editor field of the outgoing target so a selection change
        // never loses an unsaved edit.
        for (IptcStore.Field f : iptcFieldEditors.keySet()) saveIptcFieldIfDirty(f);
    }

    /**
     * Writes the comment only when the text differs from the last saved value, with null field
     * text counted as "". Updating previewCommentLastSaved afterwards makes repeated calls do
     * nothing until the text changes again.
     */
    private void savePreviewCommentIfDirty() {
        if (previewCommentItem == null || previewCommentField == null) return;
        String current = previewCommentField.getText();
        if (current == null) current = "";
        if (current.equals(previewCommentLastSaved)) return;
        RatingsStore.get().setComment(previewCommentItem, current);
        previewCommentLastSaved = current;
    }

    /** Builds the collapsible IPTC editor pane. */
    private TitledPane buildIptcEditorPane() {
        // Three columns: a right-aligned label, a growing input with a character counter under it,
        // and a per-field apply button. There is one row per IptcStore.Field in declaration order,
        // then the keywords and template rows.
        GridPane grid = new GridPane();
        grid.setHgap(8); grid.setVgap(6);
        grid.setPadding(new Insets(8, 12, 8, 12));
        ColumnConstraints c0 = new ColumnConstraints();
        c0.setMinWidth(80); c0.setPrefWidth(90);
        c0.setHalignment(HPos.RIGHT);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.ALWAYS); c1.setFillWidth(true);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.NEVER);
        grid.getColumnConstraints().addAll(c0, c1, c2);

        int row = 0;
        for (IptcStore.Field f : IptcStore.Field.values()) {
            // The message key comes from the lowercase enum name.
            String key = "iptc.field." + f.name().toLowerCase();
            Label lab = new Label(Messages.t(key));
            lab.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");

            TextField tf = new TextField();
            tf.setStyle("-fx-font-size: 0.85em;");
            // Losing focus saves the field, so clicking away commits the edit.
            tf.focusedProperty().addListener((o, was, now) -> { if (was && !now) saveIptcFieldIfDirty(f); });
            // Shortcut+S saves in place. Consuming the event keeps the key from reaching other
            // handlers.
            tf.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.isShortcutDown() && e.getCode() == javafx.scene.input.KeyCode.S) {
                    saveIptcFieldIfDirty(f);
                    e.consume();
                }
            });
            // This registration is how commitDirtyIptcFields and the refresh find the editor.
            // Before this method runs the map is empty, and commits do nothing.
            iptcFieldEditors.put(f, tf);

            Label counter = new Label();
            counter.setStyle("-fx-text-fill: #666; -fx-font-size: 0.85em;");
            iptcFieldCounters.put(f, counter);

            // Text changes update the counter beneath the input.
            tf.textProperty().addListener((o, prev, cur) -> updateIptcFieldCounter(f, cur == null ? 0 : cur.length()));
            VBox inputBox = new VBox(2, tf, counter);

            Button apply = new Button("⇲");
            apply.setTooltip(new Tooltip(Messages.t("iptc.apply_to_selection")));
            apply.setStyle("-fx-padding: 2 6 2 6; -fx-font-size: 0.85em;");
            apply.setOnAction(e -> applyIptcFieldToSelection(f));
            // Shown only while more than one item is selected. managed is bound to visible, so the
            // hidden button takes no column space.
            apply.visibleProperty().bind(activeSelectionCountProperty.greaterThan(1));
            apply.managedProperty().bind(apply.visibleProperty());

            grid.add(lab,      0, row);
            grid.add(inputBox, 1, row);
            grid.add(apply,    2, row);
            row++;
        }

        // Keywords row — summary label + Manage Tags button.
        Label kwLab = new Label(Messages.t("iptc.field.keywords"));
        kwLab.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        iptcKeywordsLabel = new Label("");
        iptcKeywordsLabel.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em;");
        iptcKeywordsLabel.setWrapText(true);
        Button manageTagsBtn = new Button(Messages.t("iptc.manage_tags"));
        manageTagsBtn.setStyle("-fx-padding: 2 6 2 6; -fx-font-size: 0.85em;");
        manageTagsBtn.setOnAction(e -> openManageTagsDialog());
        grid.add(kwLab,    0, row);
        grid.add(iptcKeywordsLabel, 1, row);
        grid.add(manageTagsBtn, 2, row);
        row++;

        // Template row — Apply Template + Save Template.
        Label tpLab = new Label(Messages.t("iptc.field.template"));
        tpLab.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        Button applyTpl = new Button(Messages.t("iptc.template.apply"));
        applyTpl.setStyle("-fx-padding: 2 8 2 8; -fx-font-size: 0.85em;");
        applyTpl.setOnAction(e -> openApplyIptcTemplateMenu(applyTpl));
        Button saveTpl  = new Button(Messages.t("iptc.template.save"));
        saveTpl.setStyle("-fx-padding: 2 8 2 8; -fx-font-size: 0.85em;");
        saveTpl.setOnAction(e -> saveCurrentAsIptcTemplate());
        HBox tplBox = new HBox(6, applyTpl, saveTpl);
        grid.add(tpLab, 0, row);
        grid.add(tplBox, 1, row);

        TitledPane pane = new TitledPane(Messages.t("iptc.section_title"), grid);
        pane.setExpanded(false);
        pane.setStyle("-fx-text-fill: #ccc;");
        VBox.setMargin(pane, new Insets(0, 8, 8, 8));
        // The preference is read only once, when the pane is built.
        boolean showIptcEditor = AppPreferences.isShowIptcEditor();
        pane.setVisible(showIptcEditor);
        pane.setManaged(showIptcEditor);

        // Repaint the editor when the store changes for the current item.
        IptcStore.get().addChangeListener(k -> {
            if (previewCommentItem == null) return;
            if (!k.equals(StableKey.of(previewCommentItem))) return;
            Platform.runLater(this::refreshIptcEditorFromStore);
        });
        return pane;
    }

}
