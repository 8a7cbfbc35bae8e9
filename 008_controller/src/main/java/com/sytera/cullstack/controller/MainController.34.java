/*
 * Manages remote connections, folder refreshes, shutdown and the in-window image preview for a
 * two-pane file grid. Slow work such as connecting, rotating and cropping runs on the worker pool,
 * and its results go back to the JavaFX thread through Platform.runLater. Connected services are
 * kept in one map per protocol, keyed by profile id, and connect, refresh and exit all read from
 * these maps. refreshPreviewImageSiblings must run before navigatePreviewImage, because navigation
 * steps through the list and index it records. Crop mode follows the order enter, handle layout
 * and drag, then exit, which applies the crop only when committing.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Controller for the main application window.
 * Manages a two-pane grid: pane1 and an optional pane2 shown when the grid is split.
 */
public final class MainController {

    // ── Thread pools ──────────────────────────────────────────────────────────

    private final ExecutorService thumbExecutor = Executors.newFixedThreadPool(4, r -> {
        // The thread is a daemon so queued thumbnail work does not keep the JVM alive, and the
        // fixed pool caps this work at four threads at once.
        Thread t = new Thread(r, "fm-thumb");
        t.setDaemon(true);
        return t;
    });

    /**
     * A cached pool grows as needed for connection, rotate and crop tasks, and its daemon threads
     * do not block JVM exit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    // ── Services ──────────────────────────────────────────────────────────────

    private File currentLocalDir;

    /**
     * Each map is concurrent because worker threads put and remove entries while the FX thread
     * iterates them in disconnectAll and handleExit.
     */
    private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();

    private final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();

    private final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();

    private final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();

    private final Map<String, GooglePhotosService> googlePhotosServices = new ConcurrentHashMap<>();

    private Stage primaryStage;

    // ── Per-pane state ────────────────────────────────────────────────────────

    /** State for each file-grid pane. */
    private final PaneState pane1 = new PaneState(1);
    /**
     * pane2 keeps its state even while unsplit; refresh consults it only when it is both active
     * and part of the split.
     */
    private final PaneState pane2 = new PaneState(2);

    // ── Grid containers ───────────────────────────────────────────────────────

    /** Split containing the two grids (when split is enabled). */
    private SplitPane gridSplit;

    /** Which pane (1 or 2) is currently active/focused. */
    private int activeGridPane = 1;

    /** Whether pane2 is currently part of the split. */
    private boolean splitGridEnabled = false;

    /** Left panel of the main split. */
    private VBox leftPanel;

    private Label statusLabel;
    private SplitPane splitPane;
    private StackPane previewMediaPane;
    private HBox previewPhotoToolbar;

    /** Image and video FileItems of the active grid at the time preview opened, for prev/next. */
    private List<FileItem> previewImageList = List.of();
    /** Index of the currently previewed item within previewImageList. */
    private int previewImageIndex = -1;
    /** The PaneState whose grid provided previewImageList. */
    private PaneState previewSourcePane;

    // In-place crop UI (overlay visible only while crop mode is active).
    private javafx.scene.layout.Pane previewCropOverlay;
    private javafx.scene.shape.Rectangle previewCropRect;
    /**
     * The index order is set by layoutPreviewCropHandles: 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right.
     */
    private javafx.scene.shape.Rectangle[] previewCropHandles; // 4 corner handles
    private HBox previewCropToolbar;
    private javafx.scene.control.Label previewCropDimsLabel;
    private boolean previewCropActive;
    /**
     * Scene coordinates of the mouse when a crop-rectangle drag began.
     */
    private double previewCropDragX, previewCropDragY;
    /**
     * The rectangle's origin when the drag began, so later moves can be computed as an offset from
     * the start rather than adding up small steps.
     */
    private double previewCropDragRectX, previewCropDragRectY;

    private ImageView previewImageView;
    private Label previewInfoLabel;
    /**
     * The item the preview shows; rotate, crop and the crop toolbar all act on it.
     */
    private FileItem previewCommentItem;

    private ScrollPane previewScroll;

    private void openOneDriveProfile(ConnectionProfile profile, boolean openFolder, Runnable onDone) {
        executor.submit(() -> {
            try {
                // Any existing service for this profile is removed and closed first, so
                // reconnecting replaces the old session instead of leaving it open.
                OneDriveService old = oneDriveServices.remove(profile.id);
                if (old != null) { try { old.close(); } catch (java.io.IOException ignored) {} }
                OneDriveService svc = new OneDriveService(profile.oneDriveAccessToken, profile.oneDriveRefreshToken, profile.id);
                // When the service refreshes its tokens, the new access token is written into the
                // profile and saved. The refresh token is replaced only when a non-null one is
                // returned, so the stored one survives refreshes that omit it.
                svc.setOnAccessTokenRefreshed((accessToken, refreshToken) -> {
                    profile.oneDriveAccessToken = accessToken;
                    if (refreshToken != null) profile.oneDriveRefreshToken = refreshToken;
                    com.sytera.cullstack.service.ConnectionStore.get().save(profile);
                });
                String accountName;
                try {
                    // If connect fails, the new service is closed before the exception is
                    // rethrown, and the outer catch then reports the error.
                    accountName = svc.connect();
                } catch (IOException ex) {
                    try { svc.close(); } catch (java.io.IOException ignored) {}
                    throw ex;
                }
                // The service is stored and registered only after connect succeeds, so a failed
                // attempt leaves no entry for the profile.
                oneDriveServices.put(profile.id, svc);
                FileResolver.registerOneDrive(profile.id, svc);
                // The account name is saved only when it is non-blank, so an empty reply does not
                // overwrite a name already stored.
                if (accountName != null && !accountName.isBlank()) {
                    profile.oneDriveAccountName = accountName;
                    com.sytera.cullstack.service.ConnectionStore.get().save(profile);
                }
                Platform.runLater(this::rebuildFolderTree);
                if (currentLocalDir != null) Platform.runLater(this::rebuildFolderTree);
                // onDone runs on the FX thread on both the success path and the error path, after
                // the status or error is shown, so callers always get their callback.
                Platform.runLater(() -> {
                    flashStatus("Connected to " + profile.displayLabel());
                    if (openFolder) openOneDriveFolder(profile.id, "/");
                    if (onDone != null) onDone.run();
                });
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    showError(Messages.t("error.connection_failed", "OneDrive", profile.displayLabel(), ex.getMessage()));
                    if (onDone != null) onDone.run();
                });
            }
        });
    }

    private void disconnectOneDriveProfile(String profileId) {
        // Passing null to registerOneDrive removes the profile from FileResolver as well as from
        // the service map.
        OneDriveService svc = oneDriveServices.remove(profileId);
        if (svc != null) {
            try { svc.close(); } catch (java.io.IOException ignored) {}
            FileResolver.registerOneDrive(profileId, null);
        }
        // Only pane1 is checked: if it was browsing this profile, the session is cleared and pane1
        // falls back to the last local directory, or to the user home when there is none.
        if (profileId != null && profileId.equals(pane1.remoteProfileId)) {
            clearActiveSession();
            openLocalDirectory(currentLocalDir != null ? currentLocalDir
                    : new java.io.File(System.getProperty("user.home")));
        }
        rebuildFolderTree();
        rebuildFolderTree();
    }

    // ── Google Photos

    private void openGooglePhotosProfile(ConnectionProfile profile, boolean openFolder, Runnable onDone) {
        // No connection is made; the callback is only scheduled on the FX thread so callers
        // waiting on it still continue.
        if (onDone != null) Platform.runLater(onDone);
    }

    private void disconnectGooglePhotosProfile(String profileId) {}

    /** Describes how to enable SSHJ debug logging, which is controlled by a JVM argument. */
    private void showSSHDebugHelp() {
        String flag = "-Dorg.slf4j.simpleLogger.log.net.schmizz.sshj=DEBUG";
        // An absent property reads as the empty default, which counts as OFF; any case of DEBUG
        // counts as ON.
        boolean active = "DEBUG".equalsIgnoreCase(
                System.getProperty("org.slf4j.simpleLogger.log.net.schmizz.sshj", ""));
        Alert alert = ownedAlert(Alert.AlertType.INFORMATION);
        alert.setTitle(Messages.t("dialog.ssh_debug.title"));
        alert.setHeaderText(active ? "SSH debug logging is ON" : "SSH debug logging is OFF");
        alert.setContentText(
            "Default level: INFO (connection summaries, auth results).\n\n"
            + "To see the full SSHJ packet / kex / auth trace on stderr, launch with:\n\n"
            + "  " + flag + "\n\n"
            + "On macOS when running as a .app, edit Info.plist's JVMOptions to add\n"
            + "the flag, or run via `mvn javafx:run -Dexec.args=\"" + flag + "\"`.\n\n"
            + "Logs go to the terminal where the app was launched.");
        alert.getDialogPane().setPrefWidth(540);
        alert.showAndWait();
    }

    private void disconnectAll() {
        // The keys are copied into a new list before looping, because each disconnect removes its
        // entry from the map being iterated.
        for (String profileId : new ArrayList<>(webDAVServices.keySet())) disconnectWebDAVProfile(profileId);
        for (String profileId : new ArrayList<>(sftpServices.keySet())) disconnectSFTPProfile(profileId);
        for (String profileId : new ArrayList<>(dropboxServices.keySet())) disconnectDropboxProfile(profileId);
        for (String profileId : new ArrayList<>(oneDriveServices.keySet())) disconnectOneDriveProfile(profileId);
        for (String profileId : new ArrayList<>(googlePhotosServices.keySet())) disconnectGooglePhotosProfile(profileId);
        statusLabel.setText(Messages.t("status.remote_all_disconnected"));
    }

    private void chooseAndOpenFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.t("dialog.open_file.title"));
        File selected = chooser.showOpenDialog(primaryStage);
        // A chosen file with no parent, such as a filesystem root, is ignored; otherwise its
        // containing folder is opened.
        if (selected != null && selected.getParentFile() != null) {
            openLocalDirectory(selected.getParentFile());
        }
    }

    private void chooseDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(Messages.t("dialog.open_folder.title"));
        // The dialog starts in the last opened local folder when there is one.
        if (currentLocalDir != null) chooser.setInitialDirectory(currentLocalDir);
        File selected = chooser.showDialog(primaryStage);
        if (selected != null) openLocalDirectory(selected);
    }

    private void refresh() {
        // pane2 is reloaded only when it is focused and visible. For example, a split view with
        // pane2 focused on a local folder reloads that folder into pane2 and returns, leaving
        // pane1 untouched.
        if (activeGridPane == 2 && splitGridEnabled) {
            if (pane2.remoteType != null && pane2.remoteProfileId != null) {
                // A null remote path means the root, "/".
                String remotePath = pane2.remotePath == null ? "/" : pane2.remotePath;
                if (pane2.remoteType == ConnectionProfile.Type.WEBDAV) {
                    openWebDAVFolder(pane2.remoteProfileId, remotePath, pane2);
                } else if (pane2.remoteType == ConnectionProfile.Type.SFTP) {
                    openSFTPFolder(pane2.remoteProfileId, remotePath, pane2);
                } else if (pane2.remoteType == ConnectionProfile.Type.ONEDRIVE) {
                    openOneDriveFolder(pane2.remoteProfileId, remotePath, pane2);
                } else {
                    openDropboxFolder(pane2.remoteProfileId, remotePath, pane2);
                }
                return;
            }
            // If pane2 has neither a remote session nor a local folder, control falls through and
            // pane1 is refreshed instead.
            File localDir = pane2.getSourceDir();
            if (localDir != null) {
                loadIntoPane(localDir, pane2);
                return;
            }
        }
        // pane1 is checked for each remote kind in turn and reloads the first active one, or else
        // the local directory when one is set.
        if (isWebDAVActive()) {
            openWebDAVFolder(pane1.remoteProfileId, activeWebDAVPath());
        } else if (isSFTPActive()) {
            openSFTPFolder(pane1.remoteProfileId, activeSFTPPath());
        } else if (isDropboxActive()) {
            openDropboxFolder(pane1.remoteProfileId, activeDropboxPath());
        } else if (isOneDriveActive()) {
            openOneDriveFolder(pane1.remoteProfileId, activeOneDrivePath());
        } else if (currentLocalDir != null) {
            openLocalDirectory(currentLocalDir);
        }
    }

    public void handleExit() {
        AppPreferences.setActivePane(activeGridPane);
        // The first divider belongs to the left panel only when that panel is an item, and the
        // last divider belongs to the preview only when the preview is an item. With items [left,
        // grid, preview] there are two dividers: index 0 is saved as the left position and index 1
        // as the preview position.
        var dividers = splitPane.getDividers();
        if (!dividers.isEmpty() && splitPane.getItems().contains(leftPanel)) {
            AppPreferences.setDividerPosition(dividers.get(0).getPosition());
        }
        if (!dividers.isEmpty() && splitPane.getItems().contains(previewScroll)) {
            AppPreferences.setPreviewDividerPosition(
                dividers.get(dividers.size() - 1).getPosition());
        }
        // The grid split position is saved only when the split is shown and has exactly one
        // divider.
        if (splitGridEnabled && gridSplit.getDividers().size() == 1) {
            AppPreferences.setGridSplitPosition(gridSplit.getDividers().get(0).getPosition());
        }
        // The last directory is stored only if it still exists as a directory at exit.
        if (currentLocalDir != null && currentLocalDir.isDirectory()) {
            AppPreferences.setLastDirectory(currentLocalDir.getAbsolutePath());
        }
        for (WebDAVService service : webDAVServices.values()) {
            try { service.close(); } catch (IOException ignored) {}
        }
        for (SFTPService service : sftpServices.values()) {
            // SFTP close failures are caught as any Exception, not only IOException, so one
            // failure cannot stop the rest of shutdown.
            try { service.close(); } catch (Exception ignored) {}
        }
        for (DropboxService service : dropboxServices.values()) {
            try { service.close(); } catch (IOException ignored) {}
        }
        for (OneDriveService service : oneDriveServices.values()) {
            try { service.close(); } catch (IOException ignored) {}
        }
        // Settings are saved and services closed before the pools are stopped; shutdownNow
        // interrupts any running tasks instead of waiting for them.
        thumbExecutor.shutdownNow();
        executor.shutdownNow();
        Platform.exit();
        System.exit(0);
    }

    // ── Preview ───────────────────────────────────────────────────────────────

    private void togglePreviewPane(boolean show) {
        // The preference is stored first, so it is recorded even when the pane is already in the
        // requested state.
        AppPreferences.setPreviewPane(show);
        if (show) {
            if (!splitPane.getItems().contains(previewScroll)) {
                splitPane.getItems().add(previewScroll);
                // After items change, re-apply positions and attach the divider listener
                Platform.runLater(() -> {
                    restoreSplitDividers();
                    var dividers = splitPane.getDividers();
                    if (!dividers.isEmpty()) {
                        dividers.get(dividers.size() - 1).positionProperty()
                            .addListener((obs, old, val) -> {
                                // Moving the preview divider is saved only when saving is not
                                // suppressed and the preview is still an item.
                                if (!suppressMainDividerSave && splitPane.getItems().contains(previewScroll))
                                    AppPreferences.setPreviewDividerPosition(val.doubleValue());
                            });
                    }
                });
            }
        } else {
            splitPane.getItems().remove(previewScroll);
        }
    }

    /**
     * Reapply {@link AppPreferences} divider positions to the live SplitPane: the left-panel
     * divider first (when the left panel is an item), the preview divider last (when
     * previewScroll is an item).
     */
    private void restoreSplitDividers() {
        if (splitPane == null) return;
        var dividers = splitPane.getDividers();
        if (dividers.isEmpty()) return;
        if (splitPane.getItems().contains(leftPanel)) {
            // The left-panel position always goes to divider 0.
            dividers.get(0).setPosition(AppPreferences.getDividerPosition());
        }
        if (splitPane.getItems().contains(previewScroll) && dividers.size() >= 1) {
            // The preview position goes to the last divider, so with [left, grid, preview] the two
            // positions land on dividers 0 and 1.
            dividers.get(dividers.size() - 1).setPosition(AppPreferences.getPreviewDividerPosition());
        }
    }

    /**
     * Snapshots the image and video FileItems of the active pane into the preview navigation
     * list, then sets the current index to the item being previewed.
     */
    private void refreshPreviewImageSiblings(FileItem item) {
        PaneState p = activePane();
        previewSourcePane = p;
        // The pane's current items are preferred; when they are null or empty, the filtered list
        // is used.
        List<FileItem> items = p.getCurrentItems();
        if (items == null || items.isEmpty()) {
            items = p.filtered();
        }
        List<FileItem> imgs = new ArrayList<>();
        for (FileItem fi : items) {
            // Only image and video items join the list, so stepping skips other files and null
            // entries.
            if (fi != null && (fi.isImage() || fi.isVideo())) imgs.add(fi);
        }
        previewImageList = imgs;
        // If the item is not in the list, the index is -1, and one step forward then lands on
        // index 0, the first previewable item.
        previewImageIndex = imgs.indexOf(item);
    }

    /**
     * Step backward or forward through the previewable images/videos snapshotted in
     * {@link #refreshPreviewImageSiblings}. Selects the target in the grid when it is shown there.
     */
    private void navigatePreviewImage(int step) {
        if (previewImageList.isEmpty()) return;
        int newIdx = previewImageIndex + step;
        // There is no wrap-around: a step past either end is ignored, so previewing the last item
        // and stepping +1 does nothing.
        if (newIdx < 0 || newIdx >= previewImageList.size()) return;
        previewImageIndex = newIdx;
        FileItem target = previewImageList.get(newIdx);
        // The grid to update is the one the list was taken from, with pane1 used when none was
        // recorded.
        PaneState p = previewSourcePane != null ? previewSourcePane : pane1;
        // The target is searched in the pane's sorted list. If it is no longer there, the grid
        // selection is left as it is, but the target is still previewed.
        int gridIdx = p.sorted().indexOf(target);
        if (gridIdx >= 0) {
            p.selected().clear();
            p.selected().add(target);
            p.setLastSelection(target);
            p.setLastSelectionIndex(gridIdx);
            scrollGridToItem(p, gridIdx);
        }
        showPreview(target);
    }

    /** Rotate the currently displayed image on a worker thread. Local only. */
    private void rotatePreviewImage(int degrees) {
        FileItem item = previewCommentItem;
        // Only images qualify, and remote images are refused with a message, because the edit
        // writes to a local file.
        if (item == null || !item.isImage()) return;
        if (!item.isLocal() || item.getLocalFile() == null) {
            previewInfoLabel.setText(Messages.t("status.rotate_local_only"));
            return;
        }
        java.io.File src = item.getLocalFile();
        previewInfoLabel.setText(Messages.t("activity.rotating"));
        var activity = beginActivity(Messages.t("activity.rotating_photo", src.getName()));
        // A progress value of -1 is passed along with the rotating message.
        activity.update(-1, Messages.t("activity.rotating"));
        executor.submit(() -> {
            try {
                java.io.File out =
                    com.sytera.cullstack.service.ImageEditService.rotateInPlace(src, degrees);
                // A returned file that differs from src means the result was written to a new file
                // instead of over the original.
                final boolean convertedHeic = !out.equals(src);
                Platform.runLater(() -> {
                    if (convertedHeic) {
                        showStatusMessage(Messages.t("viewer.image.heic_saved_copy", out.getName()));
                        // The result was written to a new file; reload the grids so it shows up.
                        reloadPaneInPlace(pane1);
                        if (splitGridEnabled && pane2 != null) reloadPaneInPlace(pane2);
                    }
                    showPreview(convertedHeic ? FileItem.ofLocal(out) : item);
                });
            } catch (Exception e) {
                Platform.runLater(() -> previewInfoLabel.setText(
                    "Rotate failed: " + e.getMessage()));
            } finally { activity.finish(); }
        });
    }

    /** Scale the preview {@link javafx.scene.image.ImageView} so the image fits the media pane
     *  while keeping its aspect ratio. */
    private void updatePreviewImageFit() {
        Image img = previewImageView.getImage();
        if (img == null) return;
        double paneW = previewMediaPane.getWidth();
        double paneH = previewMediaPane.getHeight();
        // Fitting is skipped until the pane has a real size and the image has real dimensions,
        // which avoids dividing by zero.
        if (paneW <= 0 || paneH <= 0) return;
        double iw = img.getWidth();
        double ih = img.getHeight();
        if (iw <= 0 || ih <= 0) return;
        // The smaller ratio decides the scale so both sides fit. For example, a 4000×2000 image in
        // an 800×600 pane gives min(0.2, 0.3) = 0.2, which displays at 800×400.
        double scale = Math.min(paneW / iw, paneH / ih);
        previewImageView.setFitWidth(iw * scale);
        previewImageView.setFitHeight(ih * scale);
    }

    /** Returns the on-screen rect {x, y, width, height, scale} of the currently displayed image
     *  inside the preview media pane, or null if no image / not laid out. */
    private double[] previewDisplayedImageRect() {
        Image img = previewImageView.getImage();
        if (img == null) return null;
        double paneW = previewMediaPane.getWidth();
        double paneH = previewMediaPane.getHeight();
        if (paneW <= 0 || paneH <= 0) return null;
        double iw = img.getWidth();
        double ih = img.getHeight();
        if (iw <= 0 || ih <= 0) return null;
        double scale = Math.min(paneW / iw, paneH / ih);
        double dispW = iw * scale;
        double dispH = ih * scale;
        // The image is centered, so the offsets split the spare space evenly. In the 800×600 pane
        // with an 800×400 image, offsetX is 0 and offsetY is (600−400)/2 = 100.
        double offsetX = (paneW - dispW) / 2.0;
        double offsetY = (paneH - dispH) / 2.0;
        return new double[] {offsetX, offsetY, dispW, dispH, scale};
    }

    private void enterPreviewCropMode() {
        // Entering twice does nothing, and crop needs a local image that has already been laid out
        // in the pane.
        if (previewCropActive) return;
        FileItem item = previewCommentItem;
        if (item == null || !item.isImage()) return;
        if (!item.isLocal() || item.getLocalFile() == null) {
            previewInfoLabel.setText(Messages.t("status.crop_local_only"));
            return;
        }
        double[] r = previewDisplayedImageRect();
        if (r == null) {
            previewInfoLabel.setText(Messages.t("status.crop_not_ready"));
            return;
        }
        previewCropActive = true;
        // The photo toolbar is hidden and unmanaged so the crop toolbar takes its place in the
        // layout.
        previewPhotoToolbar.setVisible(false);
        previewPhotoToolbar.setManaged(false);
        previewCropToolbar.setVisible(true);
        previewCropToolbar.setManaged(true);
        previewCropOverlay.setVisible(true);
        previewCropOverlay.toFront();
        // Start with a centered crop covering 80% of each side of the displayed image.
        double imgX = r[0];
        double imgY = r[1];
        double imgW = r[2];
        double imgH = r[3];
        // The initial crop is inset 10% on each side. For an 800×400 image at (0, 100), the crop
        // is 640×320 at (80, 140).
        double cropW = imgW * 0.8;
        double cropH = imgH * 0.8;
        previewCropRect.setX(imgX + (imgW - cropW) / 2.0);
        previewCropRect.setY(imgY + (imgH - cropH) / 2.0);
        previewCropRect.setWidth(cropW);
        previewCropRect.setHeight(cropH);
        layoutPreviewCropHandles();
    }

    private void exitPreviewCropMode(boolean commit) {
        if (!previewCropActive) return;
        // The crop is applied before the flag is cleared and the overlay is hidden; cancelling
        // skips it.
        if (commit) applyPreviewCrop();
        previewCropActive = false;
        previewCropOverlay.setVisible(false);
        previewCropToolbar.setVisible(false);
        previewCropToolbar.setManaged(false);
        // The photo toolbar comes back only when the previewed item is an image.
        if (previewCommentItem != null && previewCommentItem.isImage()) {
            previewPhotoToolbar.setVisible(true);
            previewPhotoToolbar.setManaged(true);
        }
    }

    private void applyPreviewCrop() {
        FileItem item = previewCommentItem;
        if (item == null || !item.isLocal() || item.getLocalFile() == null) return;
        double[] r = previewDisplayedImageRect();
        if (r == null) return;
        double imgX = r[0];
        double imgY = r[1];
        double imgW = r[2];
        double imgH = r[3];
        // Convert crop rect (in preview-pane coords) to normalized 0..1 within the displayed image.
        double nx = Math.max(0, Math.min(1, (previewCropRect.getX() - imgX) / imgW));
        double ny = Math.max(0, Math.min(1, (previewCropRect.getY() - imgY) / imgH));
        double nw = Math.max(0, Math.min(1 - nx, previewCropRect.getWidth() / imgW));
        double nh = Math.max(0, Math.min(1 - ny, previewCropRect.getHeight() / imgH));
        java.io.File src = item.getLocalFile();
        previewInfoLabel.setText(Messages.t("activity.cropping"));
        executor.submit(() -> {
            try {
                java.io.File out = com.sytera.cullstack.service.ImageEditService.cropInPlaceNormalized(
                    src, nx, ny, nw, nh, 0, 0);
                // As with rotate, a different returned file means the result went to a new file,
                // so the grids are reloaded and the preview switches to that file.
                final boolean convertedHeic = !out.equals(src);
                Platform.runLater(() -> {
                    if (convertedHeic) {
                        showStatusMessage(Messages.t("viewer.image.heic_saved_copy", out.getName()));
                        reloadPaneInPlace(pane1);
                        if (splitGridEnabled && pane2 != null) reloadPaneInPlace(pane2);
                    }
                    showPreview(convertedHeic ? FileItem.ofLocal(out) : item);
                });
            } catch (Exception e) {
                Platform.runLater(() -> previewInfoLabel.setText("Crop failed: " + e.getMessage()));
            }
        });
    }

    private void layoutPreviewCropHandles() {
        double x = previewCropRect.getX();
        double y = previewCropRect.getY();
        double w = previewCropRect.getWidth();
        double h = previewCropRect.getHeight();
        // Handles are 10 units square and are shifted by half their size so each one is centered
        // on its corner.
        double s = 10;
        previewCropHandles[0].setX(x - s / 2); previewCropHandles[0].setY(y - s / 2);
        previewCropHandles[1].setX(x + w - s / 2); previewCropHandles[1].setY(y - s / 2);
        previewCropHandles[2].setX(x - s / 2); previewCropHandles[2].setY(y + h - s / 2);
        previewCropHandles[3].setX(x + w - s / 2); previewCropHandles[3].setY(y + h - s / 2);
        if (previewCropDimsLabel != null) {
            double[] r = previewDisplayedImageRect();
            if (r != null) {
                double scale = r[4];
                // The displayed size is divided by the display scale to give source pixels, with a
                // minimum of 1. For example, a 640×320 rectangle at scale 0.2 reads "3200 × 1600
                // px".
                int px = (int) Math.max(1, Math.round(w / scale));
                int py = (int) Math.max(1, Math.round(h / scale));
                previewCropDimsLabel.setText(px + " × " + py + " px");
            } else {
                previewCropDimsLabel.setText("");
            }
        }
    }

    private void previewCropBeginMove(javafx.scene.input.MouseEvent e) {
        // Both the pointer and the rectangle origin are recorded here; a drag moves the rectangle
        // by the pointer's scene offset from these values.
        previewCropDragX = e.getSceneX();
        previewCropDragY = e.getSceneY();
        previewCropDragRectX = previewCropRect.getX();
        previewCropDragRectY = previewCropRect.getY();
        // Consuming the press keeps it from also being handled by nodes further up the event
        // chain.
        e.consume();
    }
}
