package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.Dimensions;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.RawPreviewExtractor;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.ui.RatingBadge;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

/**
 * Controller for the preview pane: image and video display, zoom, the crop overlay and the comment
 * field. Image loads are tagged with previewLoadEpoch and video fetches with previewVideoGen, so
 * results from a superseded selection are dropped.
 */
public final class MainController implements CellHost {

    final ExecutorService executor = Crash.cachedPool("fm-worker");
    final ExecutorService videoFetchExecutor = Crash.fixedPool(2, "fm-video-fetch");
    private StackPane previewMediaPane;
    ProgressIndicator previewSpinner;
    PauseTransition previewSpinnerDelay;
    private HBox previewPhotoToolbar;
    private Button previewRotLBtn;
    private Button previewRotRBtn;
    private Button previewCropBtn;
    private Rectangle previewCropRect;
    private Rectangle[] previewCropHandles;
    private Label previewCropDimsLabel;
    private boolean previewCropActive;
    private double previewCropDragX, previewCropDragY;
    private double previewCropDragRectX, previewCropDragRectY, previewCropDragRectW, previewCropDragRectH;
    private ImageView previewImageView;
    private VideoPlayerControl previewPlayer;
    private double previewZoom = 1.0;
    private double previewExifScaleX = 1.0;
    private double previewExifScaleY = 1.0;
    private double previewExifRotate = 0.0;
    private File previewPendingFullFile;
    private Image previewPendingFullPreview;
    /**
     * Epoch of the load that filled previewPendingFullFile. -1 means no load has stored one yet.
     */
    private int previewPendingFullEpoch = -1;
    private boolean previewFullRequested = false;
    /**
     * Bumped once per image load on the FX thread. Every async step compares its captured value
     * against this and gives up when they differ.
     */
    private final AtomicInteger previewLoadEpoch = new AtomicInteger(0);
    private Label previewInfoLabel;
    private TextArea previewCommentField;
    private FileItem previewCommentItem;
    private RatingBadge previewRatingBadge;
    private String previewCommentLastSaved = "";
    /**
     * Volatile because video fetch workers read it to abandon fetches for an item that is no
     * longer selected.
     */
    private volatile int previewVideoGen;

    /**
     * Centres each 10 px handle on a crop-rect corner (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right). The label shows the crop size in image pixels, not screen pixels.
     */
    private void layoutPreviewCropHandles() {
        double x = previewCropRect.getX(), y = previewCropRect.getY();
        double w = previewCropRect.getWidth(), h = previewCropRect.getHeight();
        double hs = 10;
        previewCropHandles[0].setX(x - hs / 2); previewCropHandles[0].setY(y - hs / 2);
        previewCropHandles[1].setX(x + w - hs / 2); previewCropHandles[1].setY(y - hs / 2);
        previewCropHandles[2].setX(x - hs / 2); previewCropHandles[2].setY(y + h - hs / 2);
        previewCropHandles[3].setX(x + w - hs / 2); previewCropHandles[3].setY(y + h - hs / 2);
        if (previewCropDimsLabel != null) {
            double[] rect = previewDisplayedImageRect();
            if (rect != null) {
                double ds = rect[4];
                // rect[4] is the display scale of the image. A 300 px-wide crop on an image shown
                // at 0.5 gives 600 px. Both values are floored at 1 px.
                int pixW = (int) Math.max(1, Math.round(w / ds));
                int pixH = (int) Math.max(1, Math.round(h / ds));
                previewCropDimsLabel.setText(pixW + " × " + pixH + " px");
            } else {
                previewCropDimsLabel.setText("");
            }
        }
    }

    /**
     * Records the drag origin in scene coordinates, so previewCropMove can work from total deltas
     * rather than per-event steps.
     */
    private void previewCropBeginMove(MouseEvent e) {
        previewCropDragX = e.getSceneX(); previewCropDragY = e.getSceneY();
        previewCropDragRectX = previewCropRect.getX(); previewCropDragRectY = previewCropRect.getY();
        e.consume();
    }

    private void previewCropMove(MouseEvent e) {
        double dx = e.getSceneX() - previewCropDragX;
        double dy = e.getSceneY() - previewCropDragY;
        double[] rect = previewDisplayedImageRect();
        if (rect == null) return;
        double minX = rect[0], minY = rect[1], maxW = rect[2], maxH = rect[3];
        // Clamps the rect so it stays fully inside the displayed image. At 800 px wide with a 200
        // px crop, x stays within [minX, minX + 600].
        double newX = Math.max(minX, Math.min(minX + maxW - previewCropRect.getWidth(), previewCropDragRectX + dx));
        double newY = Math.max(minY, Math.min(minY + maxH - previewCropRect.getHeight(), previewCropDragRectY + dy));
        previewCropRect.setX(newX);
        previewCropRect.setY(newY);
        layoutPreviewCropHandles();
        e.consume();
    }

    private void previewCropBeginResize(MouseEvent e, int h) {
        previewCropDragX = e.getSceneX(); previewCropDragY = e.getSceneY();
        previewCropDragRectX = previewCropRect.getX(); previewCropDragRectY = previewCropRect.getY();
        previewCropDragRectW = previewCropRect.getWidth(); previewCropDragRectH = previewCropRect.getHeight();
        e.consume();
    }

    /**
     * The new geometry comes from the rect saved at drag start plus the total mouse delta.
     * Repeated events therefore never accumulate rounding.
     */
    private void previewCropResize(MouseEvent e, int h) {
        double dx = e.getSceneX() - previewCropDragX, dy = e.getSceneY() - previewCropDragY;
        double[] rect = previewDisplayedImageRect();
        if (rect == null) return;
        double minX = rect[0], minY = rect[1], maxW = rect[2], maxH = rect[3];
        double minSize = 20;
        double rx = previewCropDragRectX, ry = previewCropDragRectY;
        double rw = previewCropDragRectW, rh = previewCropDragRectH;
        // Handle index: 0 top-left, 1 top-right, 2 bottom-left, otherwise bottom-right.
        switch (h) {
            case 0: rx += dx; ry += dy; rw -= dx; rh -= dy; break;
            case 1: ry += dy; rw += dx; rh -= dy; break;
            case 2: rx += dx; rw -= dx; rh += dy; break;
            default: rw += dx; rh += dy; break;
        }
        // The minimum size is applied before the bounds clamp. For left and top handles, the
        // clamped side is re-anchored so the opposite edge stays where it was when the drag
        // started.
        if (rw < minSize) { rw = minSize; if (h == 0 || h == 2) rx = previewCropDragRectX + previewCropDragRectW - minSize; }
        if (rh < minSize) { rh = minSize; if (h == 0 || h == 1) ry = previewCropDragRectY + previewCropDragRectH - minSize; }
        // Clamping to the image edge shrinks the size rather than moving the far edge.
        if (rx < minX) { rw -= (minX - rx); rx = minX; }
        if (ry < minY) { rh -= (minY - ry); ry = minY; }
        if (rx + rw > minX + maxW) { rw = minX + maxW - rx; }
        if (ry + rh > minY + maxH) { rh = minY + maxH - ry; }
        previewCropRect.setX(rx); previewCropRect.setY(ry);
        previewCropRect.setWidth(rw); previewCropRect.setHeight(rh);
        layoutPreviewCropHandles();
        e.consume();
    }

    /**
     * Hides any visible spinner and restarts the delay from zero for the new load.
     */
    private void armPreviewSpinner() {
        if (previewSpinner == null) return;
        previewSpinner.setVisible(false);
        previewSpinnerDelay.stop();
        previewSpinnerDelay.playFromStart();
    }

    private void clearPreviewSpinner(int token) {
        // A token from an older load is ignored, so a stale completion cannot hide the spinner of
        // the current load.
        if (previewSpinner == null || token != previewLoadEpoch.get()) return;
        previewSpinnerDelay.stop();
        previewSpinner.setVisible(false);
    }

    @Override
    public void showPreview(FileItem item) {
        if (!AppPreferences.isPreviewPane()) return;
        setPreviewPlaceholder("preview.placeholder", "preview.placeholder_hint");
        // Full-screen video is handed to the full-screen viewer before the source check below, and
        // the pane keeps only its placeholder.
        if (FullScreenMediaViewer.isOpen() && item != null && item.isVideo()) {
            PaneState state = activePane();
            List<FileItem> mediaList = fullscreenMediaList(state);
            showVideoWhenReady(state, item, mediaList, indexOfMediaItem(mediaList, item));
            return;
        }
        if (item == null || (!item.isLocal() && !item.isWebDAV() && !item.isSFTP() && !item.isDropbox() && !item.isOneDrive() && !item.isMobile() && !item.isPhotos())) {
            clearPreview();
            return;
        }
        // Pending comment and IPTC edits are saved before previewCommentItem switches, so they go
        // to the previously shown item.
        savePreviewCommentIfDirty();
        commitDirtyIptcFields();
        previewCommentItem = item;
        if (previewRatingBadge != null) previewRatingBadge.refresh();
        String c = RatingsStore.get().getComment(item);
        previewCommentLastSaved = c == null ? "" : c;
        previewCommentField.setText(previewCommentLastSaved);
        previewCommentField.setDisable(false);
        previewCommentField.setEditable(FeatureGate.comments());
        refreshIptcEditorFromStore();
        refreshExifPanel();
        if (item.isImage()) {
            previewPlayer.dispose();
            previewPlayer.setVisible(false);
            previewPlayer.setManaged(false);
            previewImageView.setVisible(true);
            previewImageView.setImage(null);
            previewInfoLabel.setText("");
            resetPreviewZoom();
            refreshPreviewImageSiblings(item);
            previewPhotoToolbar.setVisible(true);
            previewPhotoToolbar.setManaged(true);
            boolean canEdit = previewCanEdit(item);
            Tooltip unsupportedTt = canEdit ? null : new Tooltip(Messages.t("viewer.image.edit_unsupported_tooltip"));
            for (Button b : new Button[] { previewRotLBtn, previewRotRBtn, previewCropBtn }) {
                // The button's own tooltip is stashed once under this key. Later calls can then
                // restore it after it was replaced by the unsupported tooltip, including when it
                // was null.
                if (!b.getProperties().containsKey("cullstack.ownTooltip")) {
                    b.getProperties().put("cullstack.ownTooltip", b.getTooltip());
                }
                b.setDisable(!canEdit);
                b.setTooltip(canEdit
                        ? (Tooltip) b.getProperties().get("cullstack.ownTooltip")
                        : unsupportedTt);
            }
            // The decode size is at least 1200 on each side, so an unlaid-out or small pane still
            // gets a usable image.
            double w = Math.max(previewMediaPane.getWidth(), 1200);
            double h = Math.max(previewMediaPane.getHeight(), 1200);
            // Starting a new load invalidates any pending full-resolution swap from the previous
            // image.
            int epoch = previewLoadEpoch.incrementAndGet();
            previewPendingFullFile = null;
            previewFullRequested = false;
            armPreviewSpinner();
            executor.submit(() -> {
                File file = FileResolver.resolveForDisplay(item);
                if (file == null) {
                    Platform.runLater(() -> {
                        clearPreviewSpinner(epoch);
                        previewInfoLabel.setText(Messages.t("status.cannot_load_image"));
                    });
                    return;
                }
                // Instant low-res first paint for HEIC; the scaled decode below replaces it.
                Image instant = ImageService.loadHeicInstantPreview(file);
                if (instant != null) {
                    Platform.runLater(() -> {
                        if (epoch != previewLoadEpoch.get()) return;
                        clearPreviewSpinner(epoch);
                        // The instant preview is shown unrotated and unflipped, with the zoom
                        // only. The scaled decode below sets the EXIF transform.
                        previewExifRotate = 0;
                        previewExifScaleX = 1;
                        previewExifScaleY = 1;
                        previewImageView.setImage(instant);
                        previewImageView.setRotate(0);
                        previewImageView.setScaleX(previewZoom);
                        previewImageView.setScaleY(previewZoom);
                    });
                }
                Image img = ImageService.loadImageScaled(file, w, h);
                // Formats whose decoded pixels are already display-correct get no EXIF flip;
                // everything else applies the EXIF orientation.
                boolean forcePixels = ImageService.usesBakedOrientation(file)
                        || ImageService.isImageIoOnlyFormat(file);
                // Orientation stays 1 (no transform) when decoding falls back to loadImage or when
                // the format already bakes orientation into its pixels.
                int orientation = 1;
                if (img == null) {
                    img = ImageService.loadImage(file);
                } else if (!forcePixels) {
                    orientation = ImageService.readExifOrientation(file);
                }
                PromptMetadata meta = PromptMetadata.read(file);
                // Remote items use their reported size when it is positive. Otherwise the resolved
                // file's length is used.
                long fileSize = item.isRemote() && item.getSize() > 0 ? item.getSize() : file.length();
                int[] dims = Dimensions.of(item);
                if (dims == null && item.isLocal()) {
                    // Measuring is tried only for local files. A failure leaves dims null.
                    try { dims = Dimensions.measure(file); } catch (Exception ignored) {}
                }
                String info = (img != null)
                        ? buildPreviewInfo(item.getName(), file, fileSize, img, dims, meta)
                        : Messages.t("status.cannot_load_image");
                Image result = img;
                final ImageService.FxOrientation orient = ImageService.fxOrientation(orientation);
                Platform.runLater(() -> {
                    if (epoch != previewLoadEpoch.get()) return;
                    clearPreviewSpinner(epoch);
                    previewExifRotate = orient.rotateDeg();
                    previewExifScaleX = orient.flipX() ? -1 : 1;
                    previewExifScaleY = orient.flipY() ? -1 : 1;
                    previewImageView.setImage(result);
                    previewImageView.setRotate(previewExifRotate);
                    // The scale combines zoom with the EXIF flip sign. A horizontal flip at 2×
                    // zoom gives scaleX -2.
                    previewImageView.setScaleX(previewZoom * previewExifScaleX);
                    previewImageView.setScaleY(previewZoom * previewExifScaleY);
                    previewInfoLabel.setText(info);
                    // Keep the full-resolution file and its rendered preview so zooming can
                    // swap in full detail (the preview is scaled to the pane).
                    // RAWs get the full decode eagerly; other formats only when zoomed.
                    previewPendingFullFile = file;
                    previewPendingFullPreview = result;
                    previewPendingFullEpoch = epoch;
                    previewFullRequested = false;
                    if (previewZoom > 1.0 || RawDecoder.shouldDecode(file)) {
                        ensurePreviewFullResolution();
                    }
                });
            });
        } else if (item.isVideo()) {
            // Crop mode is left without applying, since rotate and crop are disabled for video.
            if (previewCropActive) exitPreviewCropMode(false);
            refreshPreviewImageSiblings(item);
            previewPhotoToolbar.setVisible(true);
            previewPhotoToolbar.setManaged(true);
            previewRotLBtn.setDisable(true); previewRotRBtn.setDisable(true); previewCropBtn.setDisable(true);
            previewImageView.setVisible(false);
            previewImageView.setImage(null);
            previewPlayer.setVisible(true);
            previewPlayer.setManaged(true);
            previewInfoLabel.setText(Messages.t("status.preparing_video"));
            // Incremented on the FX thread. The cancel supplier and each callback compare against
            // it to stop work for a superseded selection.
            final int gen = ++previewVideoGen;
            videoFetchExecutor.submit(() -> {
                if (gen != previewVideoGen) return;
                final AtomicBoolean early = new AtomicBoolean();
                File file = FileResolver.resolveForPlayback(
                        item,
                        () -> gen != previewVideoGen,
                        hint -> Platform.runLater(() -> {
                            // The hint callback may fire more than once. The compareAndSet loads
                            // the player only for the first hint of this generation.
                            if (gen == previewVideoGen && early.compareAndSet(false, true)) {
                                previewInfoLabel.setText(buildVideoPreviewInfo(hint));
                                previewPlayer.loadAt(hint, panicResumePositionFor(hint),
                                        VideoPlayerControl.arrivalFor(hint, item.getSize()));
                            }
                        }));
                if (gen != previewVideoGen) return;
                // Only a null result is reported here. A non-null file needs no further step in
                // this method.
                if (file == null) {
                    Platform.runLater(() -> {
                        if (gen != previewVideoGen) return;
                        previewInfoLabel.setText(Messages.t("status.cannot_load_video"));
                    });
                }
            });
        } else {
            clearPreview();
        }
    }

    private void resetPreviewZoom() {
        previewZoom = 1.0;
        // Resetting zoom keeps the EXIF flip sign, so a mirrored image stays mirrored.
        previewImageView.setScaleX(previewExifScaleX);
        previewImageView.setScaleY(previewExifScaleY);
        previewImageView.setTranslateX(0);
        previewImageView.setTranslateY(0);
    }

    /**
     * Zoom is locked while cropping, because the crop rect is laid out against the displayed
     * image.
     */
    private void applyPreviewZoom(double pivotX, double pivotY, double factor) {
        if (previewCropActive) return;
        // Zoom is clamped to 0.2–20×. f is the ratio actually applied after clamping, so at a
        // limit f is 1 and the translation is unchanged.
        double newZoom = Math.max(0.2, Math.min(20.0, previewZoom * factor));
        double f = newZoom / previewZoom;
        previewZoom = newZoom;
        // At or below 1× the image is recentred rather than panned.
        if (newZoom <= 1.0) {
            previewImageView.setTranslateX(0);
            previewImageView.setTranslateY(0);
        } else {
            double w = previewMediaPane.getWidth() / 2;
            double h = previewMediaPane.getHeight() / 2;
            double tx = previewImageView.getTranslateX();
            double ty = previewImageView.getTranslateY();
            // Keeps the point under the pivot fixed. With a pane 800 wide (centre 400), a pivot at
            // 600, tx 0 and f 2, tx becomes -200.
            previewImageView.setTranslateX((pivotX - w) * (1 - f) + f * tx);
            previewImageView.setTranslateY((pivotY - h) * (1 - f) + f * ty);
        }
        previewImageView.setScaleX(newZoom * previewExifScaleX);
        previewImageView.setScaleY(newZoom * previewExifScaleY);
        ensurePreviewFullResolution();
    }

    /** True when the file's embedded preview is smaller than the pane (or either size is
     *  unknown), so a full-resolution decode is warranted even at 1.0× zoom. */
    private boolean previewSmallerThanPane(File file) {
        RawPreviewExtractor.RawInfo raw = RawPreviewExtractor.infoOf(file);
        if (raw == null || raw.previewW() <= 0 || raw.previewH() <= 0) return true;
        double pw = previewMediaPane == null ? 0 : previewMediaPane.getWidth();
        double ph = previewMediaPane == null ? 0 : previewMediaPane.getHeight();
        if (pw <= 0 || ph <= 0) return true; // pane not laid out yet - decode to be safe
        // HiDPI: the pane is laid out in CSS pixels, so scale it to device pixels
        // before comparing with the preview size.
        double scale = previewMediaPane.getScene() != null && previewMediaPane.getScene().getWindow() != null
                ? previewMediaPane.getScene().getWindow().getOutputScaleX() : 1;
        // Compares the longest sides. A 1620 px preview in a pane 1000 CSS px wide at output scale
        // 2 (2000 device px) counts as smaller.
        return Math.max(raw.previewW(), raw.previewH()) < Math.max(pw, ph) * scale;
    }

    private void ensurePreviewFullResolution() {
        if (previewFullRequested || previewPendingFullFile == null) return;
        // At 1.0× zoom only decodable RAWs get the full decode, and with the RAW decoder
        // disabled only when their embedded preview is smaller than the pane. Once zoomed
        // in, every format does.
        boolean raw = RawDecoder.shouldDecode(previewPendingFullFile);
        if (previewZoom <= 1.0 && !raw) return;
        if (previewZoom <= 1.0 && !RawDecoder.isEnabled()
                && !previewSmallerThanPane(previewPendingFullFile)) return;
        if (previewPendingFullEpoch != previewLoadEpoch.get()) return;
        File file = previewPendingFullFile;
        Image preview = previewPendingFullPreview;
        int epoch = previewPendingFullEpoch;
        // Set before submitting, so further zoom steps during this load never queue a second full
        // decode, even if this one fails.
        previewFullRequested = true;
        Image current = previewImageView.getImage();
        // The size of the image currently shown is passed to the RAW decoder checks below. 0 means
        // nothing is shown.
        int devW = current == null ? 0 : (int) current.getWidth();
        int devH = current == null ? 0 : (int) current.getHeight();
        // A full RAW decode is slow: show the spinner meanwhile, and fall back to a plain
        // full load if it fails. Other full loads stay silent.
        final boolean spinnerNeeded = RawDecoder.shouldDecode(file, devW, devH);
        if (spinnerNeeded && previewSpinnerDelay != null) {
            previewSpinnerDelay.playFromStart();
        }
        executor.submit(() -> {
            // Every early return clears the spinner when this request armed it.
            // clearPreviewSpinner ignores the call if the epoch has moved on.
            if (epoch != previewLoadEpoch.get()) {
                if (spinnerNeeded) Platform.runLater(() -> clearPreviewSpinner(epoch));
                return;
            }
            // A RAW decode always replaces the preview; a plain full load only when it is
            // larger than the preview already shown.
            Image fxFull = null;
            boolean isDemosaic = false;
            if (spinnerNeeded) {
                BufferedImage decoded = RawDecoder.decodeFull(file);
                if (decoded != null && epoch == previewLoadEpoch.get()) {
                    fxFull = SwingFXUtils.toFXImage(decoded, null);
                    isDemosaic = true;
                }
                // When the quick preview was poor, store this full decode as the grid
                // thumbnail too.
                if (decoded != null && current != null && RawDecoder.previewIsPoor(file, devW, devH)) {
                    ImageService.refreshThumbnailFrom(file, decoded);
                }
            }
            if (fxFull == null) {
                fxFull = ImageService.loadImageFull(file);
            }
            if (fxFull == null || epoch != previewLoadEpoch.get()) {
                if (spinnerNeeded) Platform.runLater(() -> clearPreviewSpinner(epoch));
                return;
            }
            if (!isDemosaic
                    && fxFull.getWidth() <= preview.getWidth() + 1
                    && fxFull.getHeight() <= preview.getHeight() + 1) {
                if (spinnerNeeded) Platform.runLater(() -> clearPreviewSpinner(epoch));
                return;
            }
            final Image fullFinal = fxFull;
            Platform.runLater(() -> {
                if (spinnerNeeded) clearPreviewSpinner(epoch);
                if (epoch != previewLoadEpoch.get()) return;
                // Replaces only the exact preview stored by this load. If the view now shows a
                // different image, it is left as is.
                if (previewImageView.getImage() != preview) return;
                // The current pan and the zoom/flip scale are reapplied around setImage, so the
                // swap keeps the view where the user left it.
                double tx = previewImageView.getTranslateX();
                double ty = previewImageView.getTranslateY();
                previewImageView.setImage(fullFinal);
                previewImageView.setScaleX(previewZoom * previewExifScaleX);
                previewImageView.setScaleY(previewZoom * previewExifScaleY);
                previewImageView.setTranslateX(tx);
                previewImageView.setTranslateY(ty);
            });
        });
    }

    void clearPreviewFor(PaneState state) {
        if (state == null) return;
        // Clears the pane only when the given pane state is the active one, and does nothing for
        // null.
        if (state == activePane()) clearPreview();
    }

}
