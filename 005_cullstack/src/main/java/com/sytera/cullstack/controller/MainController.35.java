package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.ImageEditService;
import com.sytera.cullstack.service.ImageEdits;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.VolumeEject;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.FullImageViewer;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public final class MainController implements CellHost {

    /** Background executor for thumbnail jobs, sized by the SFTP transfer pool size. */
    final ExecutorService thumbExecutor = com.sytera.cullstack.util.Crash.fixedPool(com.sytera.cullstack.service.SFTPService.transferPoolSize(), "fm-thumb");

    /** Worker pool for one-shot actions that run off the FX thread. */
    final ExecutorService executor = com.sytera.cullstack.util.Crash.cachedPool("fm-worker");

    File currentLocalDir;

    // WebDAV sessions, keyed by profile id. Concurrent map: accessed from the FX thread
    // and from worker threads.
    final Map<String, WebDAVService> webDAVServices = new java.util.concurrent.ConcurrentHashMap<>();
    /** As {@link #webDAVServices} but for SFTP profiles. */
    final Map<String, SFTPService> sftpServices = new java.util.concurrent.ConcurrentHashMap<>();
    /** As {@link #webDAVServices} but for Dropbox profiles. */
    final Map<String, DropboxService> dropboxServices = new java.util.concurrent.ConcurrentHashMap<>();
    /** As {@link #webDAVServices} but for OneDrive profiles. */
    final Map<String, OneDriveService> oneDriveServices = new java.util.concurrent.ConcurrentHashMap<>();

    Stage primaryStage;

    /** Both grid panes. */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    /** SplitPane that holds both grid panes when the grid is split. */
    private SplitPane gridSplit;

    /** Which pane was active most recently (1 or 2). */
    int activeGridPane = 1;
    /** Whether the split grid is currently visible. */
    boolean splitGridEnabled = false;

    private VBox leftPanel;
    private SplitPane splitPane;
    final FolderTree tree = new FolderTree(this);
    private StackPane previewMediaPane;
    private HBox previewPhotoToolbar;
    private List<FileItem> previewImageList = List.of();
    /**
     * This is -1 while no previewed item is in previewImageList.
     */
    private int previewImageIndex = -1;
    private PaneState previewSourcePane;
    /** Crop-selection overlay shown over the preview image while crop mode is active. */
    private Pane previewCropOverlay;
    /** Crop selection rectangle, in overlay coordinates. */
    private Rectangle previewCropRect;
    /** Crop toolbar shown in place of the edit toolbar while crop mode is active. */
    private HBox previewCropToolbar;
    /**
     * Set while the crop overlay is up. It blocks re-entry and makes exitPreviewCropMode a no-op
     * otherwise.
     */
    private boolean previewCropActive;
    private ImageView previewImageView;
    private VideoPlayerControl previewPlayer;
    private Label previewInfoLabel;
    private FileItem previewCommentItem;
    private ScrollPane previewScroll;
    private final FolderWatcher folderWatcher = new FolderWatcher();
    /** Separate watcher for pane 2. */
    private final FolderWatcher folderWatcher2 = new FolderWatcher();
    private File pane2WatchedDir;
    /**
     * Background executors for thumbnail loading:
     * - webdavThumbExecutor (8 threads)
     * - mobileThumbExecutor (1 thread)
     * - localThumbExecutor (4 threads)
     */
    private final java.util.concurrent.ExecutorService webdavThumbExecutor =
            com.sytera.cullstack.util.Crash.fixedPool(8, "fm-thumb-dav");
    private final java.util.concurrent.ExecutorService mobileThumbExecutor =
            com.sytera.cullstack.util.Crash.fixedPool(1, "fm-thumb-mobile");
    private final java.util.concurrent.ExecutorService localThumbExecutor =
            com.sytera.cullstack.util.Crash.fixedPool(4, "fm-thumb-local");
    /** Resume point for {@link #stopVideoForPanic()}. */
    private File panicResumeFile;
    /**
     * The position is in microseconds and is 0 when nothing is waiting to resume.
     */
    private long panicResumeUs;
    private Label previewPlaceholderText;
    private Label previewPlaceholderHint;

    /** Shows a folder chooser and opens the chosen folder. */
    void chooseDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(Messages.t("dialog.open_folder.title"));
        // The chooser opens at the current folder when one is set.
        if (currentLocalDir != null) chooser.setInitialDirectory(currentLocalDir);
        File selected = chooser.showDialog(primaryStage);
        if (selected != null) openLocalDirectory(selected);
    }

    /**
     * Reloads whichever pane is currently active. Outside a virtual view, the tree node
     * for the pane's folder is refreshed as well.
     */
    void refresh() {
        PaneState active = activePane();
        if (active == null) return;
        reloadPaneInPlace(active);
        if (active.virtualView == null) refreshTreeNodeForPane(active);
    }

    /**
     * Refreshes the tree node corresponding to whatever {@code state} is currently
     * pointing at — a remote backend or a local folder. Mobile devices are skipped.
     */
    private void refreshTreeNodeForPane(PaneState state) {
        if (state.remoteType != null && state.remoteProfileId != null) {
            com.sytera.cullstack.model.FileItem.Source src = RemoteBackends.sourceOf(state.remoteType);
            // A null remote path refreshes the backend's root "/".
            if (src != null) tree.refreshRemoteTreeNode(src, state.remoteProfileId, state.remotePath == null ? "/" : state.remotePath);
            return;
        }
        if (state.mobileDeviceId != null) {
            // No tree refresh for mobile devices.
            return;
        }
        // Plain local path.
        File dir = state.id == 2 ? state.getSourceDir() : currentLocalDir;
        if (dir != null) tree.refreshTreeNodeFor(dir);
    }

    private void setPreviewPlaceholder(String headlineKey, String hintKey) {
        if (previewPlaceholderText != null) previewPlaceholderText.setText(Messages.t(headlineKey));
        if (previewPlaceholderHint != null) previewPlaceholderHint.setText(Messages.t(hintKey));
    }

    /** Stops preview video and records what to resume on the next preview show. */
    private void stopVideoForPanic() {
        if (previewPlayer != null) {
            // The file and position are read before dispose(), so the resume point reflects what
            // was playing.
            boolean hadVideo = previewPlayer.currentFile() != null;
            panicResumeFile = previewPlayer.currentFile();
            panicResumeUs = previewPlayer.positionUs();
            previewPlayer.dispose();
            previewPlayer.setVisible(false);
            previewPlayer.setManaged(false);
            // The "video stopped" placeholder is shown only when a video was actually loaded.
            if (hadVideo) {
                setPreviewPlaceholder("preview.video_stopped", "preview.video_stopped_hint");
            }
        }
        if (FullScreenMediaViewer.isOpen()) {
            FullScreenMediaViewer.getInstance().blankVideo();
        }
    }

    /** Turns the panic blank on or off. */
    void setPanicBlank(boolean on) {
        com.sytera.cullstack.ui.PanicBlank.set(on);
    }

    /**
     * Returns where to start playback for {@code selected} if panic stopped that same file —
     * otherwise 0. The restore point is consumed on a match.
     */
    private long panicResumePositionFor(File selected) {
        // A non-matching file leaves the stored resume point in place for a later match.
        if (selected != null && panicResumeFile != null && panicResumeFile.equals(selected)) {
            long us = panicResumeUs;
            panicResumeFile = null;
            panicResumeUs = 0L;
            return us;
        }
        return 0L;
    }

    /**
     * Eject the removable volume at {@code mount}. Everything bound to it is cleared
     * first on the FX thread: preview, folder watchers, and both panes (a pane on the
     * volume falls back to Home). Then the OS eject runs on a worker thread and the
     * outcome is reported; on success the tree is rebuilt.
     */
    void ejectVolume(File mount) {
        if (mount == null) return;
        String volPath = mount.getAbsolutePath();
        // The trailing separator keeps a mount such as "/Volumes/Card" from matching a sibling
        // like "/Volumes/Card2". The mount itself is matched by the equals() test below.
        String volPrefix = volPath.endsWith(File.separator) ? volPath : volPath + File.separator;
        // True if p is the volume itself or anything beneath it.
        java.util.function.Predicate<File> onVolume = p ->
                p != null && (p.equals(mount) || p.getAbsolutePath().startsWith(volPrefix));
        File home = new File(System.getProperty("user.home"));

        // The preview is cleared before anything else so no player or image is still reading from
        // the volume when it is ejected.
        clearPreview();                       // stop using files on the volume
        if (onVolume.test(folderWatcher.watchedDir())) folderWatcher.stop();
        // pane2WatchedDir is cleared so later checks do not treat the stopped watcher as still
        // watching the volume.
        if (onVolume.test(pane2WatchedDir)) { folderWatcher2.stop(); pane2WatchedDir = null; }

        if (onVolume.test(currentLocalDir)) {
            // Plain local browsing → load Home; a remote/mobile pane only resets its local dir.
            boolean localFlavour = pane1.remoteType == null && pane1.mobileDeviceId == null;
            // Only a plain local pane 1 is reloaded. A remote or mobile pane keeps its content and
            // just gets Home as its local fallback.
            if (localFlavour) openLocalDirectory(home); else currentLocalDir = home;
        }
        if (pane2 != null && onVolume.test(pane2.getSourceDir())) {
            // A local pane 2 is reloaded at Home. A remote or mobile pane 2 only gets its source
            // dir reset.
            if (pane2.remoteType == null && pane2.mobileDeviceId == null) loadIntoPane(home, pane2);
            else pane2.setSourceDir(home);
        }

        showStatusMessage(Messages.t("eject.working", mount.getName()));
        // The OS eject blocks, so it runs on the worker pool. Its outcome is reported back on the
        // FX thread.
        executor.submit(() -> {
            VolumeEject.Result result = VolumeEject.eject(mount);
            Platform.runLater(() -> {
                if (result.ok()) {
                    showStatusMessage(Messages.t("eject.done", mount.getName()));
                    tree.rebuildFolderTree();   // drop the ejected volume from the tree
                } else {
                    showError(Messages.t("eject.failed", mount.getName(), result.message()));
                }
            });
        });
    }

    public void handleExit() {
        // Persist the active pane.
        AppPreferences.setActivePane(activeGridPane);
        // Persist the divider positions.
        ObservableList<SplitPane.Divider> dividers = splitPane.getDividers();
        // Divider 0 belongs to the left panel only while that panel is in the split. Without this
        // check, the preview divider could be saved as the left-panel position.
        if (!dividers.isEmpty() && splitPane.getItems().contains(leftPanel)) {
            AppPreferences.setDividerPosition(dividers.get(0).getPosition());
        }
        // Preview divider is the last divider when the preview pane is part of the split.
        if (!dividers.isEmpty() && splitPane.getItems().contains(previewScroll)) {
            AppPreferences.setPreviewDividerPosition(dividers.get(dividers.size() - 1).getPosition());
        }
        // gridSplit is only read while the split grid is shown, and only when it has exactly one
        // divider.
        if (splitGridEnabled && gridSplit.getDividers().size() == 1) {
            AppPreferences.setGridSplitPosition(gridSplit.getDividers().get(0).getPosition());
        }

        if (currentLocalDir != null && currentLocalDir.isDirectory()) {
            AppPreferences.setLastDirectory(currentLocalDir.getAbsolutePath());
        }
        // Persist the tree state synchronously.
        tree.saveTreeStateNow();

        // Close the window immediately.
        if (primaryStage != null) primaryStage.hide();

        // Close all remote services on a daemon thread, waiting at most 2 s, so a hung
        // close never blocks quitting.
        List<Object> closables = new ArrayList<>();
        // This copies the map values into a list now, so the closing thread works on a fixed
        // snapshot.
        closables.addAll(webDAVServices.values());
        closables.addAll(sftpServices.values());
        closables.addAll(dropboxServices.values());
        closables.addAll(oneDriveServices.values());
        Thread flush = new Thread(() -> {
            // Only services that are AutoCloseable get closed. Each failure is swallowed so one
            // bad session cannot stop the rest from closing.
            for (Object closable : closables) if (closable instanceof AutoCloseable c) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }, "exit-session-close");
        // As a daemon this thread never keeps the JVM alive. join(2000) caps the wait at 2 s, and
        // an interrupt ends the wait early.
        flush.setDaemon(true);
        flush.start();
        try { flush.join(2000); } catch (InterruptedException ignored) {}

        // Executors are stopped after the session-close attempt. shutdownNow interrupts any
        // thumbnail or worker job still running.
        thumbExecutor.shutdownNow();
        localThumbExecutor.shutdownNow();
        webdavThumbExecutor.shutdownNow();
        mobileThumbExecutor.shutdownNow();
        executor.shutdownNow();
        com.sytera.cullstack.service.ExitGuard.exit(0, Platform::exit);
    }
    void togglePreviewPane(boolean show) {
        AppPreferences.setPreviewPane(show);
        if (show) {
            // Guards against adding the preview twice when it is already shown.
            if (!splitPane.getItems().contains(previewScroll)) {
                splitPane.getItems().add(previewScroll);
                // Defer until the SplitPane has taken in the new item.
                Platform.runLater(() -> {
                    restoreSplitDividers();
                    ObservableList<SplitPane.Divider> dividers = splitPane.getDividers();
                    if (!dividers.isEmpty()) {
                        dividers.get(dividers.size() - 1).positionProperty().addListener((obs, oldV, newV) ->
                                _lambda$togglePreviewPane$1(obs, oldV, newV));
                    }
                    splitPane.applyCss();
                    splitPane.layout();
                    // Re-show the current selection now that the preview is back.
                    PaneState activePane = activePane();
                    FileItem selected = activePane.getLastSelection();
                    // The preview is re-shown only if that item is still selected and the
                    // full-screen viewer is not covering it.
                    if (selected != null && activePane.selected().contains(selected)
                            && !FullScreenMediaViewer.isOpen()) {
                        showPreview(selected);
                    }
                });
            }
        } else {
            // The preview is cleared before its pane leaves the split, so nothing keeps playing
            // while it is hidden.
            clearPreview();
            splitPane.getItems().remove(previewScroll);
        }
    }

    /**
     * Re-applies the stored divider positions to {@link #splitPane} based on which
     * panels are currently present. No-op when the splitPane hasn't been built yet.
     */
    private void restoreSplitDividers() {
        if (splitPane == null) return;
        ObservableList<SplitPane.Divider> dividers = splitPane.getDividers();
        if (dividers.isEmpty()) return;
        // Divider 0 belongs to the left panel, when it is showing.
        if (splitPane.getItems().contains(leftPanel)) {
            dividers.get(0).setPosition(AppPreferences.getDividerPosition());
        }
        // Last divider = preview pane (when present).
        if (splitPane.getItems().contains(previewScroll) && dividers.size() >= 1) {
            dividers.get(dividers.size() - 1).setPosition(AppPreferences.getPreviewDividerPosition());
        }
    }

    private void refreshPreviewImageSiblings(FileItem item) {
        PaneState pane = activePane();
        previewSourcePane = pane;
        List<FileItem> source = pane.getCurrentItems();
        // Falls back to the filtered list when the pane has no current items.
        if (source == null || source.isEmpty()) source = pane.filtered();
        List<FileItem> imageItems = new ArrayList<>();
        for (FileItem candidate : source) {
            if (candidate != null && (candidate.isImage() || candidate.isVideo())) imageItems.add(candidate);
        }
        previewImageList = imageItems;
        // This is -1 when the item is not an image or video, or is not in the list. Navigating +1
        // from -1 then lands on the first entry.
        previewImageIndex = imageItems.indexOf(item);
    }

    /**
     * Moves the preview's notion of "current item" by {@code direction} within the current
     * image/video list and updates the selection + viewer.
     */
    private void navigatePreviewImage(int direction) {
        if (previewImageList.isEmpty()) return;
        int target = previewImageIndex + direction;
        // No wrap-around — stop at either end.
        if (target < 0 || target >= previewImageList.size()) return;
        previewImageIndex = target;
        FileItem targetItem = previewImageList.get(target);
        // Move the selection AND scroll the grid to that cell in the pane that navigated.
        PaneState targetPane = previewSourcePane != null ? previewSourcePane : pane1;
        // If the target is no longer in the sorted list, the selection and scroll stay as they
        // are, but the preview still moves.
        int targetIdx = targetPane.sorted().indexOf(targetItem);
        if (targetIdx >= 0) {
            targetPane.selected().clear();
            targetPane.selected().add(targetItem);
            targetPane.setLastSelection(targetItem);
            targetPane.setLastSelectionIndex(targetIdx);
            scrollGridToItem(targetPane, targetIdx);
        }
        showPreview(targetItem);
    }

    /**
     * Fetches a Photos asset's editing image into a temp file, applies {@code edit},
     * writes it back via {@code applyEdit}, then reloads so the cell updates.
     * {@code labelKey} names the status message. No-op unless {@code item} has a Photos
     * asset id.
     */
    private void editPhotosAsset(FileItem item, String labelKey, ImageEditService.Edit edit) {
        String assetId = item.getPhotosAssetId();
        // A null or blank asset id makes this a no-op, with no status change.
        if (assetId == null || assetId.isBlank()) return;
        previewInfoLabel.setText(Messages.t(labelKey));
        executor.submit(() -> {
            File tmp = null;
            try {
                PhotosService photos = PhotosService.getShared();
                tmp = File.createTempFile("photos-edit-", ".jpg");
                photos.contentEditingImage(assetId, tmp);
                File edited = edit.apply(tmp); // may return tmp itself or a new file
                photos.applyEdit(assetId, edited);
                // The edited file is deleted only when it differs from tmp. tmp itself is always
                // removed in the finally block, even when the fetch or edit fails.
                if (!edited.equals(tmp)) edited.delete();
                Platform.runLater(() -> {
                    reloadPaneInPlace(pane1);
                    // Pane 2 is reloaded only while the split grid is visible.
                    if (splitGridEnabled && pane2 != null) reloadPaneInPlace(pane2);
                    showPreview(item);
                });
            } catch (Exception ex) {
                String detail = rootCauseMessage(ex);
                Platform.runLater(() -> previewInfoLabel.setText(Messages.t("photos.edit_failed", detail)));
            } finally {
                if (tmp != null) tmp.delete();
            }
        });
    }

    private void rotatePreviewImage(int degrees) {
        // Edits act on previewCommentItem. A null item or a non-image makes rotate a silent no-op.
        FileItem item = previewCommentItem;
        if (item == null || !item.isImage()) return;
        ImageEditService.Edit edit = original -> ImageEditService.rotateInPlace(original, degrees);
        // Photos asset → edit through the Photos service.
        if (item.isPhotos() && !item.isDirectory()) { editPhotosAsset(item, "activity.rotating", edit); return; }
        if (!previewCanEdit(item)) {
            previewInfoLabel.setText(Messages.t("viewer.image.edit_unsupported"));
            return;
        }
        runPreviewEdit(item, Messages.t("activity.rotating"),
                Messages.t("activity.rotating_photo", item.getName()), "viewer.image.rotate_failed", edit);
    }

    /** True when {@code item} is an image the preview edit tools can act on. */
    private static boolean previewCanEdit(FileItem item) {
        if (item == null || !item.isImage() || item.isDirectory()) return false;
        if (item.isPhotos()) return true;
        return ImageEdits.canEdit(item);
    }

    /**
     * Runs an {@link ImageEdits} edit off the FX thread behind an activity, then reports
     * and reloads the panes. When the edit did not replace the original, a saved-copy
     * message is shown. Used for rotate and crop.
     */
    private void runPreviewEdit(FileItem item, String labelText, String activityName,
                                String failKey, ImageEditService.Edit edit) {
        previewInfoLabel.setText(labelText);
        BackgroundActivity activity = beginActivity(activityName);
        activity.update(-1, labelText);
        executor.submit(() -> {
            try {
                ImageEdits.Outcome out = ImageEdits.apply(item, edit);
                Platform.runLater(() -> {
                    if (!out.replaced()) {
                        showStatusMessage(FullImageViewer.savedCopyText(out.item().getName()));
                    }
                    reloadPaneInPlace(pane1);
                    if (splitGridEnabled && pane2 != null) reloadPaneInPlace(pane2);
                    // This is a reference check. If the preview moved to another item while the
                    // edit ran, it is left alone. out.item() may be a saved copy rather than the
                    // original.
                    if (previewCommentItem == item) showPreview(out.item());
                });
            } catch (Exception ex) {
                Platform.runLater(() -> previewInfoLabel.setText(Messages.t(failKey, ex.getMessage())));
            } finally {
                // finish() runs in finally so the activity ends on failure too. It may run before
                // the queued FX update does.
                activity.finish();
            }
        });
    }

    /**
     * Sizes the preview image so the whole picture fits the media pane without distortion,
     * scaling both axes by the same factor. Delegates the maths to {@link #previewFitRect}.
     */
    private void updatePreviewImageFit() {
        Image image = previewImageView.getImage();
        if (image == null) return;
        double paneW = previewMediaPane.getWidth();
        double paneH = previewMediaPane.getHeight();
        // The pane has zero size until it is first laid out, so fitting is skipped then.
        if (paneW <= 0 || paneH <= 0) return;
        double[] dst = previewFitRect(paneW, paneH, image.getWidth(), image.getHeight(), previewImageView.getRotate());
        if (dst == null) return;
        // The fit size uses the unrotated natural size × scale, not dst[2]/dst[3]. ImageView
        // applies fitWidth/fitHeight before its rotate transform. For 4000×3000 at 0.15 this sets
        // 600×450, which shows as 450×600 after a 90° turn.
        double fitW = image.getWidth() * dst[4], fitH = image.getHeight() * dst[4];
        previewImageView.setFitWidth(fitW);
        previewImageView.setFitHeight(fitH);
    }

    /**
     * Letterbox-fit maths used by {@link #updatePreviewImageFit()} and the crop overlay:
     * given the pane size ({@code paneW × paneH}), the image size ({@code natW × natH})
     * and a rotation in degrees, returns {@code {dstX, dstY, fitW, fitH, fitScale}}, or
     * {@code null} when a dimension is not positive. The image box is swapped under an odd
     * 90°-multiple rotation, scaled uniformly to fit the pane and centred.
     */
    static double[] previewFitRect(double paneW, double paneH, double natW, double natH, double rotation) {
        if (paneW <= 0 || paneH <= 0 || natW <= 0 || natH <= 0) return null;
        // An odd number of quarter turns swaps width and height.
        long quarters = Math.round(rotation / 90.0);
        // Math.abs is needed because Java's % keeps the sign of the dividend. A -90° rotation
        // gives quarters = -1, and -1 % 2 == -1, so without abs() the swap would be missed.
        boolean swapped = Math.abs(quarters) % 2 == 1;
        double sx = swapped ? natH : natW, sy = swapped ? natW : natH;
        // Worked example: an 800×600 pane and a 4000×3000 image at 90°. The box swaps to
        // 3000×4000, fitScale = min(0.267, 0.15) = 0.15, and fitW×fitH = 450×600. The result is
        // {175, 0, 450, 600, 0.15}.
        double fitScale = Math.min(paneW / sx, paneH / sy);
        double fitW = sx * fitScale, fitH = sy * fitScale;
        return new double[]{(paneW - fitW) / 2.0, (paneH - fitH) / 2.0, fitW, fitH, fitScale};
    }

    /** {@link #previewFitRect} for the current preview image and pane. */
    private double[] previewDisplayedImageRect() {
        Image image = previewImageView.getImage();
        if (image == null) return null;
        return previewFitRect(previewMediaPane.getWidth(), previewMediaPane.getHeight(),
                image.getWidth(), image.getHeight(), previewImageView.getRotate());
    }

    /** Shows the crop overlay + toolbar over the preview image. */
    private void enterPreviewCropMode() {
        boolean trace = com.sytera.cullstack.util.Debug.on("crop");
        if (trace) System.out.println("[crop] enter: active=" + previewCropActive
                + " item=" + (previewCommentItem == null ? "null" : previewCommentItem.getName())
                + " isImage=" + (previewCommentItem != null && previewCommentItem.isImage())
                + " isLocal=" + (previewCommentItem != null && previewCommentItem.isLocal())
                + " ivImage=" + (previewImageView.getImage() != null)
                + " paneW=" + previewMediaPane.getWidth() + " paneH=" + previewMediaPane.getHeight());
        // Tracing is logged before this check, so repeated enter calls still show in the trace.
        if (previewCropActive) return;
        if (previewCommentItem == null || !previewCommentItem.isImage()) {
            if (trace) System.out.println("[crop] ABORT: no item, or not an image");
            return;
        }
        if (!previewCanEdit(previewCommentItem)) {
            if (trace) System.out.println("[crop] ABORT: not editable here");
            previewInfoLabel.setText(Messages.t("viewer.image.edit_unsupported"));
            return;
        }
        double[] rect = previewDisplayedImageRect();
        // A null rect means no image is loaded or the pane has no size yet.
        if (rect == null) {
            // No displayed image geometry yet — don't enter crop mode.
            if (trace) System.out.println("[crop] ABORT: displayed-image rect is null (image="
                    + (previewImageView.getImage() != null) + " paneW=" + previewMediaPane.getWidth()
                    + " paneH=" + previewMediaPane.getHeight() + ")");
            previewInfoLabel.setText(Messages.t("status.crop_not_ready"));
            return;
        }
        if (trace) System.out.println("[crop] entering: rect off=" + rect[0] + "," + rect[1]
                + " disp=" + rect[2] + "x" + rect[3]);
        previewCropActive = true;
        // previewFitRect takes no account of zoom. The view is reset so the overlay sits over the
        // geometry it was measured against.
        resetPreviewZoom();
        // Swap the edit toolbar for the crop toolbar.
        previewPhotoToolbar.setVisible(false);
        previewPhotoToolbar.setManaged(false);
        previewCropToolbar.setVisible(true);
        previewCropToolbar.setManaged(true);
        previewCropOverlay.setVisible(true);
        previewCropOverlay.toFront();
        // Default selection: the central 80 % of the displayed image.
        double dx = rect[0], dy = rect[1], dw = rect[2], dh = rect[3];
        // With a 450×600 displayed image this gives a 360×480 selection at (175+45, 0+60) = (220,
        // 60).
        double iw = dw * 0.8, ih = dh * 0.8;
        previewCropRect.setX(dx + (dw - iw) / 2.0);
        previewCropRect.setY(dy + (dh - ih) / 2.0);
        previewCropRect.setWidth(iw);
        previewCropRect.setHeight(ih);
        layoutPreviewCropHandles();
        if (trace) System.out.println("[crop] overlay vis=" + previewCropOverlay.isVisible()
                + " overlaySize=" + previewCropOverlay.getWidth() + "x" + previewCropOverlay.getHeight()
                + " parent=" + (previewCropOverlay.getParent() == null ? "NONE" : previewCropOverlay.getParent().getClass().getSimpleName())
                + " rect=" + previewCropRect.getX() + "," + previewCropRect.getY()
                + " " + previewCropRect.getWidth() + "x" + previewCropRect.getHeight()
                + " rectVis=" + previewCropRect.isVisible() + " rectInScene=" + (previewCropRect.getScene() != null));
    }

    /** Hides the crop overlay; {@code apply} commits the selection first. */
    private void exitPreviewCropMode(boolean apply) {
        if (!previewCropActive) return;
        // The selection is committed while previewCropRect still holds the drawn rectangle, before
        // the overlay is hidden.
        if (apply) applyPreviewCrop();
        previewCropActive = false;
        previewCropOverlay.setVisible(false);
        previewCropToolbar.setVisible(false);
        previewCropToolbar.setManaged(false);
        // The edit toolbar comes back only for an image item.
        if (previewCommentItem != null && previewCommentItem.isImage()) {
            previewPhotoToolbar.setVisible(true);
            previewPhotoToolbar.setManaged(true);
        }
    }

    /** Applies the drawn selection to the preview image. */
    private void applyPreviewCrop() {
        FileItem item = previewCommentItem;
        if (item == null) return;
        boolean isPhotos = item.isPhotos() && !item.isDirectory();
        if (!previewCanEdit(item)) return;
        // The selection is measured against the same fit rect the overlay was placed on when crop
        // mode was entered.
        double[] rect = previewDisplayedImageRect();
        if (rect == null) return;
        // Selection position+size normalized to the displayed image's area, clamped to [0, 1].
        double dx = rect[0], dy = rect[1], dw = rect[2], dh = rect[3];
        // Normalisation example: a displayed rect off=175,0 and size 450×600 with the selection at
        // x=220 gives nx = 45/450 = 0.1.
        double nx = Math.max(0.0, Math.min(1.0, (previewCropRect.getX() - dx) / dw));
        double ny = Math.max(0.0, Math.min(1.0, (previewCropRect.getY() - dy) / dh));
        // Width is clamped to 1 - nx, so the normalised selection never runs past the right or
        // bottom edge. A selection dragged outside the image collapses toward 0 instead of going
        // negative.
        double nw = Math.max(0.0, Math.min(1.0 - nx, previewCropRect.getWidth() / dw));
        double nh = Math.max(0.0, Math.min(1.0 - ny, previewCropRect.getHeight() / dh));
        ImageEditService.Edit edit = original -> ImageEditService.cropInPlaceNormalized(original, nx, ny, nw, nh, 0, 0);
        // Photos asset → edit through the Photos service.
        if (isPhotos) { editPhotosAsset(item, "activity.cropping", edit); return; }
        runPreviewEdit(item, Messages.t("activity.cropping"),
                Messages.t("activity.cropping_photo", item.getName()), "viewer.image.crop_failed", edit);
    }

}
