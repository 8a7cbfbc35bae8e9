/*
 * Connects the file manager's panes to local folders and to remote backends (WebDAV, SFTP,
 * Dropbox, OneDrive, Google Photos) from the JavaFX UI. Connected clients live in per-backend
 * concurrent maps keyed by profile id. The WebDAV, SFTP and Dropbox connect methods build a client
 * on the shared daemon executor, store it in its map and in FileResolver, then post to the FX
 * thread with Platform.runLater to rebuild the folder tree, flash a status, optionally open the
 * root and run a completion callback. Session restore reopens each pane's active tab; a remote tab
 * is reconnected up to ten times, three seconds apart, before the pane falls back to the home
 * folder. Disconnect removes and closes the client and moves pane 1 back to a local folder if it
 * was showing that profile.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.ConnectionManagerDialog;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * State is shared between the FX thread and executor workers; worker code posts every UI change
 * through Platform.runLater, and the worker threads only read currentLocalDir and write the
 * service maps directly.
 */
public final class MainController {

    // Background executor for blocking I/O
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Last local folder; connect workers read it, and it is the fallback folder when the profile
     * shown in pane 1 is disconnected.
     */
    private File currentLocalDir;
    /**
     * One live client per profile id per backend. Concurrent maps are used because workers put and
     * remove entries while FX-thread code calls containsKey; an id present in a map is what
     * isServiceConnected and the Connection Manager treat as connected.
     */
    private final Map<String, WebDAVService> webDAVServices      = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, SFTPService>   sftpServices        = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, DropboxService> dropboxServices    = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, OneDriveService>    oneDriveServices    = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, GooglePhotosService> googlePhotosServices = new java.util.concurrent.ConcurrentHashMap<>();
    /** True until {@link #restoreSession} has finished. */
    private boolean restoringSession = true;

    private Stage primaryStage;
    /** "Connecting…" overlays shown over a pane during a cold remote reconnect. */
    private Label pane1Connecting;
    private Label pane2Connecting;

    /**
     * The pane id picks which connecting overlay is used, and pane 1 is the pane reset to a local
     * folder when its profile is disconnected.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    /**
     * While false, restoreSession restores only pane 1 and ignores a saved active pane of 2.
     */
    private boolean splitGridEnabled = false;

    private Label statusLabel;

    /**
     * Checks run in order, so a directory is reported as a folder before isImage or isVideo are
     * asked; anything matching none gets the generic file label.
     */
    private static String describeType(FileItem item) {
        if (item.isDirectory()) return Messages.t("dialog.info.type_folder");
        if (item.isImage())     return Messages.t("dialog.info.type_image");
        if (item.isVideo())     return Messages.t("dialog.info.type_video");
        return Messages.t("dialog.info.type_file");
    }

    /**
     * A null item gives an em dash placeholder; remote items take their backend's display name
     * from RemoteBackends using the item's source.
     */
    private static String describeLocation(FileItem item) {
        if (item == null) return "—";
        if (item.isLocal()) return Messages.t("dialog.info.loc_local");
        if (item.isPhotos()) return Messages.t("dialog.info.loc_photos");
        return RemoteBackends.backendName(item.getSource());
    }

    /**
     * Returns an empty string, never null: for a null item, a local item without a file, or a
     * remote path that resolves to null. A Photos item with no asset id gets a translated root
     * label instead of a path.
     */
    private static String describePath(FileItem item) {
        if (item == null) return "";
        if (item.isLocal()) {
            return item.getLocalFile() != null ? item.getLocalFile().getAbsolutePath() : "";
        }
        if (item.isPhotos() && item.getPhotosAssetId() == null) {
            return Messages.t("dialog.info.photos_root");
        }
        String p = RemoteBackends.pathOf(item);
        return p == null ? "" : p;
    }

    /** Best-effort size: local disk or the FileItem's recorded size. */
    private static long itemSize(FileItem item) {
        // For local items the disk is read, so a file changed since listing reports its current
        // length; File.length gives 0 for a file that no longer exists.
        if (item.isLocal() && item.getLocalFile() != null) return item.getLocalFile().length();
        return item.getSize();
    }

    /**
     * Asks the first ImageIO reader that recognises the stream for the size of image 0; a 4000 by
     * 3000 picture gives "4000 × 3000 px". Returns null when no stream can be opened, no reader
     * matches, or reading fails in any way.
     */
    private static String imageDimensions(File f) {
        try (javax.imageio.stream.ImageInputStream in =
                     javax.imageio.ImageIO.createImageInputStream(f)) {
            if (in == null) return null;
            java.util.Iterator<javax.imageio.ImageReader> it =
                    javax.imageio.ImageIO.getImageReaders(in);
            if (!it.hasNext()) return null;
            javax.imageio.ImageReader r = it.next();
            try {
                // seekForwardOnly and ignoreMetadata tell the reader it need not keep earlier data
                // or parse metadata, which the size query does not use.
                r.setInput(in, true, true);
                return r.getWidth(0) + " × " + r.getHeight(0) + " px";
            } finally {
                // dispose runs even when getWidth or getHeight throws; the stream itself is closed
                // by try-with-resources.
                r.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    // Auto-connect on startup
    // =========================================================================

    /**
     * Silently connects to all profiles flagged for auto-connect.
     * Each successful connection rebuilds the folder tree.
     */
    public void autoConnectProfiles() {
        List<ConnectionProfile> profiles = ConnectionStore.get().autoConnectProfiles();
        // Returns before touching statusLabel, so nothing is shown when no profile is flagged.
        if (profiles.isEmpty()) return;
        statusLabel.setText("Auto-connecting " + profiles.size() + " profile(s)…");
        for (ConnectionProfile p : profiles) {
            // openRoot false keeps the pane's current folder and no callback is passed, so each
            // failure shows only as that backend's error dialog; each call returns at once because
            // the connect work is submitted to the executor.
            connectProfile(p, false, null);
        }
    }

    /** Reopens each pane's active tab (local or remote), falling back to the given
     *  directory or Home for pane 1. */
    public void restoreSession(File lastDir) {
        File home = new File(System.getProperty("user.home"));
        // Pane 1 always ends up with a folder: its remote tab, else its saved local folder if it
        // still exists, else lastDir if it is a directory, else home.
        TabState tab1 = pane1.activeTab();
        if (tab1 != null && tab1.isRemote()) {
            navigateRemoteTab(pane1, tab1);
        } else if (tab1 != null && tab1.sourceDir != null && tab1.sourceDir.isDirectory()) {
            openLocalDirectory(tab1.sourceDir);
        } else {
            openLocalDirectory(lastDir != null && lastDir.isDirectory() ? lastDir : home);
        }
        // Pane 2 is restored only in split mode, and unlike pane 1 it is left as it is when there
        // is no tab or its saved folder is gone.
        if (splitGridEnabled && pane2 != null) {
            TabState tab2 = pane2.activeTab();
            if (tab2 != null && tab2.isRemote()) {
                navigateRemoteTab(pane2, tab2);
            } else if (tab2 != null && tab2.sourceDir != null && tab2.sourceDir.isDirectory()) {
                loadIntoPane(tab2.sourceDir, pane2);
            }
        }
        // A saved active pane of 2 is honoured only when split mode is on.
        if (AppPreferences.getActivePane() == 2 && splitGridEnabled) {
            setActiveGridPane(2);
        }
        // Cleared as soon as the reconnects have been started; remote tabs may still be connecting
        // in the background at this point.
        restoringSession = false;
    }

    /**
     * Mouse-transparent so clicks pass to the pane beneath; it stays hidden until showConnecting
     * sets its text.
     */
    private Label makeConnectingOverlay() {
        Label overlay = new Label();
        overlay.setVisible(false);
        overlay.setMouseTransparent(true);
        overlay.setStyle("-fx-font-size: 1.1em; -fx-opacity: 0.7;");
        return overlay;
    }

    /** Empties the pane and shows its "Connecting…" overlay for the given profile name. */
    private void showConnecting(PaneState pane, String profileName) {
        // Pane id 2 selects the second overlay and any other id the first; a null overlay means
        // none was created, so the pane is left untouched.
        Label overlay = pane.id == 2 ? pane2Connecting : pane1Connecting;
        if (overlay == null) return;
        // The pane is emptied before the overlay appears, so entries from the previous folder
        // aren't shown while connecting.
        pane.items().clear();
        pane.setCurrentItems(List.of());
        overlay.setText(Messages.t("restore.connecting", profileName));
        overlay.setVisible(true);
    }

    private void hideConnecting(PaneState pane) {
        Label overlay = pane.id == 2 ? pane2Connecting : pane1Connecting;
        if (overlay != null) overlay.setVisible(false);
    }

    /** Reconnects a restored remote tab's profile, or opens Home when the profile is gone. */
    private void navigateRemoteTab(PaneState pane, TabState tab) {
        // A tab whose profile no longer exists in the store, or has no type, cannot be reconnected
        // and goes to the home folder.
        ConnectionProfile profile = ConnectionStore.get().byId(tab.remoteProfileId);
        if (profile != null && profile.type != null) {
            showConnecting(pane, profile.name);
            // Attempt numbering starts at 1; attemptRestoreConnect counts up from here to its
            // limit of 10.
            attemptRestoreConnect(profile, profile.type, tab.remotePath, tab.remoteProfileId, pane, 1);
            return;
        }
        openHomeInto(pane);
    }

    private void openHomeInto(PaneState pane) {
        File home = new File(System.getProperty("user.home"));
        hideConnecting(pane);
        // Pane 1 goes through openLocalDirectory while pane 2 is loaded with loadIntoPane; the
        // overlay is hidden first so it doesn't cover the home listing.
        if (pane.id == 1) {
            openLocalDirectory(home);
        } else {
            loadIntoPane(home, pane);
        }
    }

    /**
     * Only WebDAV, SFTP, Dropbox and OneDrive maps are consulted; any other type reports false.
     */
    private boolean isServiceConnected(ConnectionProfile.Type type, String profileId) {
        switch (type) {
            case WEBDAV:   return webDAVServices.containsKey(profileId);
            case SFTP:     return sftpServices.containsKey(profileId);
            case DROPBOX:  return dropboxServices.containsKey(profileId);
            case ONEDRIVE: return oneDriveServices.containsKey(profileId);
            default:       return false;
        }
    }

    /**
     * Navigates only a pane that has no remote profile or already shows this one; types without a
     * case do nothing.
     */
    private void navigateRemoteInto(ConnectionProfile.Type type, String profileId, String path, PaneState pane) {
        // If this pane is already pinned to another remote, a late reconnect must not move it.
        if (pane.remoteProfileId != null && !pane.remoteProfileId.equals(profileId)) return;
        switch (type) {
            case WEBDAV:   openWebDAVFolder(profileId, path, pane); break;
            case SFTP:     openSFTPFolder(profileId, path, pane); break;
            case DROPBOX:  openDropboxFolder(profileId, path, pane); break;
            case ONEDRIVE: openOneDriveFolder(profileId, path, pane); break;
            default:       break;
        }
    }

    /** Connects the profile and navigates the pane to the restored path, retrying every
     *  3 seconds up to 10 attempts before falling back to Home. */
    private void attemptRestoreConnect(ConnectionProfile profile, ConnectionProfile.Type type, String remotePath,
                                       String profileId, PaneState pane, int attempt) {
        // A client already in its map, for example from autoConnectProfiles, is used without
        // connecting again.
        if (isServiceConnected(type, profileId)) {
            hideConnecting(pane);
            navigateRemoteInto(type, profileId, remotePath, pane);
            statusLabel.setText("");
            return;
        }
        // With openRoot false the pane isn't moved to the root, and the callback runs on the FX
        // thread after success or failure, so the map is checked again rather than assuming the
        // connect worked.
        connectProfile(profile, false, () -> {
            if (isServiceConnected(type, profileId)) {
                hideConnecting(pane);
                navigateRemoteInto(type, profileId, remotePath, pane);
                statusLabel.setText("");
            } else if (attempt < 10) {
                // PauseTransition runs its handler on the FX thread without blocking it while
                // waiting, so the retry can touch pane state directly.
                PauseTransition retry = new PauseTransition(Duration.seconds(3.0));
                retry.setOnFinished(e -> attemptRestoreConnect(profile, type, remotePath, profileId, pane, attempt + 1));
                retry.play();
            } else {
                statusLabel.setText("");
                openHomeInto(pane);
            }
        });
    }

    // =========================================================================
    // Legacy single-credential migration
    // =========================================================================

    /**
     * Promotes any legacy single-credential WebDAV or SFTP settings into the
     * ConnectionStore. Sets the {@link AppPreferences#setLegacyConnectionsMigrated} flag
     * regardless so subsequent launches skip the migration.
     */
    public void migrateLegacyCredentials() {
        ConnectionStore store = ConnectionStore.get();
        // Once the flag has been set this returns at once, so a completed migration does not save
        // a second copy of the profiles.
        if (AppPreferences.isLegacyConnectionsMigrated()) return;

        String webUrl = AppPreferences.getWebDAVUrl();
        // A missing or blank URL means there are no WebDAV settings to copy and no profile is
        // made.
        if (webUrl != null && !webUrl.isBlank()) {
            ConnectionProfile p = new ConnectionProfile();
            p.type           = ConnectionProfile.Type.WEBDAV;
            p.name           = "WebDAV (migrated)";
            p.webdavUrl      = webUrl;
            p.username       = AppPreferences.getWebDAVUsername();
            p.password       = AppPreferences.getWebDAVPassword();
            p.webdavBypassSsl = AppPreferences.isWebDAVBypassSSL();
            store.save(p);
        }

        String sftpHost = AppPreferences.getSFTPHost();
        // Same rule for SFTP, keyed on the host; port, key file, passphrase and auth mode are
        // copied as stored, so the new profile uses the same login method.
        if (sftpHost != null && !sftpHost.isBlank()) {
            ConnectionProfile p = new ConnectionProfile();
            p.type           = ConnectionProfile.Type.SFTP;
            p.name           = "SFTP (migrated)";
            p.sftpHost       = sftpHost;
            p.sftpPort       = AppPreferences.getSFTPPort();
            p.username       = AppPreferences.getSFTPUsername();
            p.password       = AppPreferences.getSFTPPassword();
            p.sftpKeyFile    = AppPreferences.getSFTPKeyFile();
            p.sftpKeyPassphrase = AppPreferences.getSFTPKeyPassphrase();
            p.sftpAuthMode   = AppPreferences.getSFTPAuthMode();
            store.save(p);
        }

        AppPreferences.setLegacyConnectionsMigrated(true);
    }

    /**
     * Hands a typed share address to the operating system's opener rather than mounting it here;
     * the app then only waits and refreshes the folder tree.
     */
    private void connectToServer() {
        TextInputDialog input = new TextInputDialog();
        input.initOwner(primaryStage);
        input.setTitle(Messages.t("dialog.connect_server.title"));
        input.setHeaderText(Messages.t("dialog.connect_server.header"));
        input.setContentText(Messages.t("dialog.connect_server.url_label"));
        input.getEditor().setPromptText(
                isWindows() ? "\\\\server\\share" : "smb://server/share");
        input.getEditor().setPrefColumnCount(40);

        input.showAndWait().ifPresent(raw -> {
            // Null or whitespace-only input is trimmed to empty and dropped without starting a
            // process.
            String target = raw == null ? "" : raw.trim();
            if (target.isEmpty()) return;

            try {
                ProcessBuilder pb;
                if (isMac()) {
                    // macOS: hand the URL to "open".
                    pb = new ProcessBuilder("open", target);
                } else if (isWindows()) {
                    // Windows: hand the URL to "start".
                    pb = new ProcessBuilder("cmd", "/c", "start", "", target);
                } else {
                    // Linux: xdg-open hands the URL to the user's file manager.
                    pb = new ProcessBuilder("xdg-open", target);
                }
                // start() doesn't wait for the opener, so success here means the command was
                // launched, not that the share was mounted; a launch failure goes to the catch
                // below.
                pb.start();
                showStatusMessage(Messages.t("status.connect_server.opened", target));
                // Rebuild the folder tree a few seconds later so a freshly mounted
                // share shows up.
                java.util.concurrent.CompletableFuture
                        .delayedExecutor(3, java.util.concurrent.TimeUnit.SECONDS)
                        .execute(() -> Platform.runLater(this::rebuildFolderTree));
            } catch (Exception e) {
                showError(Messages.t("error.connect_server_failed", target, e.getMessage()));
            }
        });
    }

    private static boolean isWindows() {
        // A missing os.name defaults to empty, which is not Windows; the check matches any name
        // containing "win" in any case.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Opens the Connection Manager dialog.
     */
    private void openConnectionManager() {
        // Does nothing unless FeatureGate reports cloud backends as enabled.
        if (!FeatureGate.cloudBackends()) return;
        // The dialog gets four callbacks: connect through the two-argument overload (which opens
        // the root), disconnect, an is-connected check across all five maps, and a test
        // round-trip.
        ConnectionManagerDialog.show(
                primaryStage,
                this::connectProfile,
                profileId -> {
                    // Only the id is passed in, so each backend's disconnect is called in turn;
                    // for WebDAV, SFTP and Dropbox an id not in the map skips the close.
                    disconnectWebDAVProfile(profileId);
                    disconnectSFTPProfile(profileId);
                    disconnectDropboxProfile(profileId);
                    disconnectOneDriveProfile(profileId);
                    disconnectGooglePhotosProfile(profileId);
                },
                profileId -> webDAVServices.containsKey(profileId)
                        || sftpServices.containsKey(profileId)
                        || dropboxServices.containsKey(profileId)
                        || oneDriveServices.containsKey(profileId)
                        || googlePhotosServices.containsKey(profileId),
                this::testProfile);
    }

    /** Connects to a saved profile and opens its root. */
    private void connectProfile(ConnectionProfile profile, Runnable onStatus) {
        // Connects started from the dialog always open the profile's root.
        connectProfile(profile, true, onStatus);
    }

    /**
     * Opens a saved connection profile and optionally loads its root directory.
     *
     * @param profile    connection to open
     * @param openRoot   when false, only authenticates/populates the folder tree; the active
     *                   pane keeps its current folder after success
     * @param onStatus   optional callback run on the UI thread after the connection attempt
     *                   finishes (success OR failure)
     */
    private void connectProfile(ConnectionProfile profile, boolean openRoot, Runnable onStatus) {
        // A null profile or type returns without running onStatus, so a caller waiting on that
        // callback gets none.
        if (profile == null || profile.type == null) return;
        switch (profile.type) {
            case WEBDAV      -> openWebDAVProfile(profile, openRoot, onStatus);
            case SFTP        -> openSFTPProfile(profile, openRoot, onStatus);
            case DROPBOX     -> openDropboxProfile(profile, openRoot, onStatus);
            case ONEDRIVE    -> openOneDriveProfile(profile, openRoot, onStatus);
            case GOOGLE_PHOTOS -> openGooglePhotosProfile(profile, openRoot, onStatus);
            default          -> { }
        }
    }

    /** Runs a non-mutating round-trip against a profile and reports the result.
     *  Doesn't register the client in any cache — just construct, list root, close. */
    private void testProfile(ConnectionProfile profile,
                             java.util.function.BiConsumer<Boolean, String> onResult) {
        // Unlike connectProfile, a missing profile still answers, here straight away on the
        // caller's thread.
        if (profile == null || profile.type == null) {
            onResult.accept(false, "No profile");
            return;
        }
        // Each test builds its own client in try-with-resources, so it is closed after listing and
        // is never stored in the maps or FileResolver.
        executor.submit(() -> {
            boolean ok = false;
            String detail;
            try {
                int count;
                switch (profile.type) {
                    case WEBDAV -> {
                        try (WebDAVService s = new WebDAVService(
                                profile.webdavUrl, profile.username, profile.password,
                                profile.webdavBypassSsl, profile.id)) {
                            // Listing "/" checks login and read access; the entry count becomes
                            // the success detail.
                            count = s.listFiles("/").size();
                        }
                    }
                    case SFTP -> {
                        // The key file is used only in "key" mode with a non-blank path; otherwise
                        // null is passed, the same rule openSFTPProfile applies.
                        File keyFile = "key".equals(profile.sftpAuthMode)
                                && profile.sftpKeyFile != null && !profile.sftpKeyFile.isBlank()
                                ? new File(profile.sftpKeyFile) : null;
                        try (SFTPService s = new SFTPService(
                                profile.sftpHost, profile.sftpPort, profile.username,
                                profile.password, keyFile, profile.sftpKeyPassphrase,
                                makeHostKeyPrompt(), profile.id)) {
                            count = s.listFiles("/").size();
                        }
                    }
                    case DROPBOX -> {
                        try (DropboxService s = new DropboxService(
                                profile.dropboxAccessToken, profile.dropboxRefreshToken,
                                profile.id)) {
                            count = s.listFiles("/").size();
                        }
                    }
                    case ONEDRIVE -> {
                        try (OneDriveService s = new OneDriveService(
                                profile.oneDriveAccessToken, profile.oneDriveRefreshToken,
                                profile.id)) {
                            count = s.listFiles("/").size();
                        }
                    }
                    // Types without a case report "unsupported" and return early, skipping the
                    // shared result post below.
                    default -> {
                        // Other types have no test path.
                        Platform.runLater(() -> onResult.accept(false, Messages.t("dialog.connection_manager.test_unsupported")));
                        return;
                    }
                }
                ok = true;
                detail = Messages.t("dialog.connection_manager.test_ok_detail", String.valueOf(count));
            } catch (Throwable t) {
                detail = rootCauseMessage(t);
            }
            // Copied to effectively final locals because the lambda cannot capture the reassigned
            // ok and detail.
            final boolean okFinal = ok;
            final String detailFinal = detail;
            Platform.runLater(() -> onResult.accept(okFinal, detailFinal));
        });
    }

    // =========================================================================
    // WebDAV multi-connection
    // =========================================================================

    private void openWebDAVProfile(ConnectionProfile profile, boolean openRoot, Runnable onStatus) {
        executor.submit(() -> {
            try {
                // Close any existing connection for this profile before reconnecting.
                WebDAVService old = webDAVServices.remove(profile.id);
                // A failure while closing the old client is ignored so it does not stop the
                // reconnect.
                if (old != null) try { old.close(); } catch (IOException ignored) {}

                // If this throws, the profile stays out of the map, since any old client was
                // already removed above.
                WebDAVService svc = new WebDAVService(
                        profile.webdavUrl, profile.username, profile.password,
                        profile.webdavBypassSsl, profile.id);
                // Both registrations happen before anything is posted to the FX thread, so the
                // callback below already sees the profile as connected.
                webDAVServices.put(profile.id, svc);
                FileResolver.registerWebDAV(profile.id, svc);
                Platform.runLater(this::rebuildFolderTree);
                if (currentLocalDir != null) {
                    Platform.runLater(this::rebuildFolderTree);
                }
                // Status, root navigation and onStatus run in one FX task, so onStatus runs after
                // the root open has been started.
                Platform.runLater(() -> {
                    flashStatus("Connected to " + profile.displayLabel());
                    if (openRoot) openWebDAVFolder(profile.id, "/");
                    if (onStatus != null) onStatus.run();
                });
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    showError(Messages.t("error.connection_failed", "WebDAV", profile.displayLabel(), ex.getMessage()));
                    if (onStatus != null) onStatus.run();
                });
            }
        });
    }

    private void disconnectWebDAVProfile(String profileId) {
        // Removed before closing, so lookups in the map stop finding the client before it is shut
        // down.
        WebDAVService svc = webDAVServices.remove(profileId);
        if (svc != null) {
            try { svc.close(); } catch (IOException ignored) {}
            FileResolver.registerWebDAV(profileId, null);
        }
        // If pane 1 was browsing this profile, fall back to a local folder.
        if (profileId != null && profileId.equals(pane1.remoteProfileId)) {
            clearActiveSession();
            openLocalDirectory(currentLocalDir != null ? currentLocalDir : new File(System.getProperty("user.home")));
        }
        rebuildFolderTree();
        rebuildFolderTree();
    }

    // =========================================================================
    // SFTP multi-connection
    // =========================================================================

    /**
     * Builds a host-key prompt that asks the user on the FX thread whether to trust an
     * unknown host key, blocking the calling thread until answered.
     *
     * <p>Returns {@code true} only when the user explicitly trusted the host.
     */
    private SFTPService.HostKeyPrompt makeHostKeyPrompt() {
        return (host, port, keyType, fingerprint) -> {
            // This runs on the thread creating the SFTP client, an executor worker here; it must
            // not run on the FX thread, because answer.get() would wait for a runLater task that
            // could never start.
            CompletableFuture<Boolean> answer = new CompletableFuture<>();
            Platform.runLater(() -> {
                Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION,
                        "The authenticity of host '" + host + ":" + port + "' cannot be established.\n\n" + keyType
                        + " key fingerprint is:\n" + fingerprint + "\n\nTrust this host key and save it to ~/.ssh/known_hosts?",
                        ButtonType.YES, ButtonType.NO);
                alert.setTitle(Messages.t("dialog.unknown_host.title"));
                alert.setHeaderText(null);
                alert.getDialogPane().setPrefWidth(520.0);
                Optional<ButtonType> choice = alert.showAndWait();
                // Closing the dialog without choosing counts as No.
                answer.complete(choice.isPresent() && choice.get() == ButtonType.YES);
            });
            try {
                return answer.get();
            } catch (Exception e) {
                // An interrupted or failed wait is treated as not trusting the host.
                return false;
            }
        };
    }

    private void openSFTPProfile(ConnectionProfile profile, boolean openRoot, Runnable onStatus) {
        executor.submit(() -> {
            try {
                SFTPService old = sftpServices.remove(profile.id);
                // Any Exception from closing the old SFTP client is ignored, a wider catch than
                // the WebDAV path uses.
                if (old != null) try { old.close(); } catch (Exception ignored) {}

                File keyFile = null;
                // Password mode, or key mode with a blank path, passes null for the key file.
                if ("key".equals(profile.sftpAuthMode) && profile.sftpKeyFile != null && !profile.sftpKeyFile.isBlank()) {
                    keyFile = new File(profile.sftpKeyFile);
                }
                // Building the client can block this worker on makeHostKeyPrompt until the user
                // answers the trust dialog.
                SFTPService svc = new SFTPService(
                        profile.sftpHost, profile.sftpPort, profile.username,
                        profile.password, keyFile, profile.sftpKeyPassphrase,
                        makeHostKeyPrompt(), profile.id);
                sftpServices.put(profile.id, svc);
                FileResolver.registerSFTP(profile.id, svc);
                Platform.runLater(this::rebuildFolderTree);
                if (currentLocalDir != null) {
                    Platform.runLater(this::rebuildFolderTree);
                }
                Platform.runLater(() -> {
                    flashStatus("Connected to " + profile.displayLabel());
                    if (openRoot) openSFTPFolder(profile.id, "/");
                    if (onStatus != null) onStatus.run();
                });
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    showError(Messages.t("error.connection_failed", "SFTP", profile.displayLabel(), ex.getMessage()));
                    if (onStatus != null) onStatus.run();
                });
            }
        });
    }

    /**
     * Same teardown as WebDAV: remove from the map, close while ignoring any Exception, clear
     * FileResolver, and move pane 1 to a local folder if it showed this profile.
     */
    private void disconnectSFTPProfile(String profileId) {
        SFTPService svc = sftpServices.remove(profileId);
        if (svc != null) {
            try { svc.close(); } catch (Exception ignored) {}
            FileResolver.registerSFTP(profileId, null);
        }
        if (profileId != null && profileId.equals(pane1.remoteProfileId)) {
            clearActiveSession();
            openLocalDirectory(currentLocalDir != null ? currentLocalDir : new File(System.getProperty("user.home")));
        }
        rebuildFolderTree();
        rebuildFolderTree();
    }

    // =========================================================================
    // Dropbox multi-connection
    // =========================================================================

    private void openDropboxProfile(ConnectionProfile profile, boolean openRoot, Runnable onStatus) {
        executor.submit(() -> {
            try {
                DropboxService old = dropboxServices.remove(profile.id);
                if (old != null) try { old.close(); } catch (IOException ignored) {}

                DropboxService svc = new DropboxService(
                        profile.dropboxAccessToken, profile.dropboxRefreshToken, profile.id);
                // Refreshed access tokens are written back into the profile and saved, so the
                // stored profile keeps the latest token; this runs on whichever thread the service
                // refreshes on.
                svc.setOnAccessTokenRefreshed(newToken -> {
                    profile.dropboxAccessToken = newToken;
                    ConnectionStore.get().save(profile);
                });
                String accountName;
                try {
                    // connect() is called right away, so bad tokens fail before the client is
                    // stored; its result is the account name.
                    accountName = svc.connect();
                } catch (IOException ex) {
                    // A failed connect closes the new client before rethrowing, so no open client
                    // is left outside the map.
                    try { svc.close(); } catch (java.io.IOException ignored) {}
                    throw ex;
                }
                dropboxServices.put(profile.id, svc);
                FileResolver.registerDropbox(profile.id, svc);
                // A null or blank account name leaves the saved name unchanged and skips the extra
                // save.
                if (accountName != null && !accountName.isBlank()) {
                    profile.dropboxAccountName = accountName;
                    ConnectionStore.get().save(profile);
                }
                Platform.runLater(this::rebuildFolderTree);
                if (currentLocalDir != null) {
                    Platform.runLater(this::rebuildFolderTree);
                }
                Platform.runLater(() -> {
                    flashStatus("Connected to " + profile.displayLabel());
                    if (openRoot) openDropboxFolder(profile.id, "/");
                    if (onStatus != null) onStatus.run();
                });
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    showError(Messages.t("error.connection_failed", "Dropbox", profile.displayLabel(), ex.getMessage()));
                    if (onStatus != null) onStatus.run();
                });
            }
        });
    }

    /**
     * Same teardown as the other backends; pane 1 returns to the last local folder, or home, when
     * it was showing this Dropbox profile.
     */
    private void disconnectDropboxProfile(String profileId) {
        DropboxService svc = dropboxServices.remove(profileId);
        if (svc != null) {
            try { svc.close(); } catch (IOException ignored) {}
            FileResolver.registerDropbox(profileId, null);
        }
        if (profileId != null && profileId.equals(pane1.remoteProfileId)) {
            clearActiveSession();
            openLocalDirectory(currentLocalDir != null ? currentLocalDir : new File(System.getProperty("user.home")));
        }
        rebuildFolderTree();
        rebuildFolderTree();
    }

}
