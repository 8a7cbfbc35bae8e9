package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.license.Tier;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.Dimensions;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.NetworkFailure;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.ConnectionManagerDialog;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main controller of the local/remote file browser.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");

    /** WebDAV service keyed by the connection-profile id. */
    final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();

    /** SFTP service keyed by the connection-profile id. */
    final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();

    /** Dropbox service keyed by the connection-profile id. */
    final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();

    /** OneDrive service keyed by the connection-profile id. */
    final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();

    /** True until restoreSession has finished. */
    private boolean restoringSession = true;

    Stage primaryStage;
    Label pane1Connecting;
    Label pane2Connecting;

    // --- Empty-pane placeholders shown when a pane has nothing to render. ---
    private Label pane1Empty;
    private Label pane2Empty;
    /** Per-pane delay before the empty placeholder is shown. */
    private final Map<Integer, PauseTransition> emptyDelay = new HashMap<>();

    // --- Pane state ---
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    // Split grid
    boolean splitGridEnabled = false;

    private Label       statusLabel;

    final FolderTree tree = new FolderTree(this);

    // --- Cloud backend entitlement ---

    /** The entitlement a cloud backend needs. */
    private static final java.util.function.BooleanSupplier GATE_CLOUD = FeatureGate::cloudBackends;

    /**
     * Why a connect attempt didn't take, keyed by profile id, kept until the attempt's
     * outcome is handled ({@link #markUnreachable}). A non-network failure is remembered in
     * {@link #refusedProfiles}, a network failure in {@link #droppedProfiles}.
     */
    private final Map<String, Throwable> connectFailures = new HashMap<>();

    /**
     * A restored remote tab that bounced to the local home folder because cloud backends
     * were not available. Reopened by {@link #onTierRaised} if the tab is still untouched
     * within a minute.
     */
    private record BouncedTab(PaneState pane, TabState tab, FileItem.Source src,
                              String profileId, String path, long at) {}
    private final List<BouncedTab> bouncedRemoteTabs = new ArrayList<>();

    /** One live connect attempt per profile. */
    private final ConnectsInFlight connecting = new ConnectsInFlight();

    /** How many host-key prompts are on screen. */
    private final AtomicInteger hostKeyPrompts = new AtomicInteger();

    /** All remote backends whose services are kept per profile. */
    static final List<FileItem.Source> SESSION_BACKENDS = List.of(
            FileItem.Source.WEBDAV, FileItem.Source.SFTP, FileItem.Source.DROPBOX,
            FileItem.Source.ONEDRIVE, FileItem.Source.GOOGLE_PHOTOS);

    /**
     * Profiles whose connect failed on the network, keyed by id, in which backend — see
     * {@link #markUnreachable}.
     */
    final Map<String, FileItem.Source> droppedProfiles = new LinkedHashMap<>();

    /**
     * Profiles whose last connect was refused by the server rather than lost on the
     * network, keyed by id, in which backend.
     */
    final Map<String, FileItem.Source> refusedProfiles = new LinkedHashMap<>();

    /**
     * Profiles whose connect runs without the user (startup, restore): a failure is logged
     * instead of shown in an error dialog.
     */
    private final Set<String> quietReconnects = new HashSet<>();

    /** Where each pane belongs once its lost place is live again. */
    private record ReturnTo(FileItem.Source source, String profileId, String path, File home) {}
    private final Map<PaneState, ReturnTo> returnAfterReconnect = new HashMap<>();

    /** The item's location kind, for the info panel. */
    private static String describeLocation(FileItem c) {
        if (c == null) return "—";
        if (c.isLocal())   return Messages.t("dialog.info.loc_local");
        if (c.isPhotos())  return Messages.t("dialog.info.loc_photos");
        return RemoteBackends.backendName(c.getSource());
    }

    /** Path for the info panel; the Photos root has a label instead of a path. */
    static String describePath(FileItem c) {
        if (c == null) return "";
        if (c.isLocal()) return c.getLocalFile() != null ? c.getLocalFile().getAbsolutePath() : "";
        if (c.isPhotos() && c.getPhotosAssetId() == null)
            return Messages.t("dialog.info.photos_root");
        String p = RemoteBackends.pathOf(c);
        return p == null ? "" : p;
    }

    /** Reported size: a local file's size is read from disk, remote rows carry their size
     *  from listing metadata. */
    static long itemSize(FileItem c) {
        // File.length returns 0 for a missing file; remote rows and local rows without a file use
        // the listed size.
        if (c.isLocal() && c.getLocalFile() != null) return c.getLocalFile().length();
        return c.getSize();
    }

    /** Image dimensions as "W × H px", or null if unreadable or not an image. */
    static String imageDimensions(File f) {
        int[] wh = null;
        // Any exception while measuring counts as unreadable and gives null.
        try { wh = Dimensions.measure(f); } catch (Exception ignored) {}
        // For instance {4000, 3000} becomes "4000 × 3000 px".
        return wh == null ? null : wh[0] + " × " + wh[1] + " px";
    }

    /**
     * Connects each auto-connect profile in the background. Failures are quiet and mark
     * the profile unreachable.
     */
    public void autoConnectProfiles() {
        if (!FeatureGate.cloudBackends()) return;
        List<ConnectionProfile> profiles = ConnectionStore.get().autoConnectProfiles();
        if (profiles.isEmpty()) return;
        statusLabel.setText("Auto-connecting " + profiles.size() + " profile(s)…");
        for (ConnectionProfile p : profiles) {
            if (p.id != null) quietReconnects.add(p.id);
            // Runs after success and failure alike; markUnreachable returns at once when the
            // profile is live.
            connectProfile(p, false, () -> markUnreachable(p.id, p.type));
        }
    }

    /**
     * A connect did not produce a live profile: remember it as refused (the server
     * answered with a non-network failure) or as dropped, and rebuild the tree when that
     * changed anything.
     */
    private void markUnreachable(String profileId, ConnectionProfile.Type type) {
        FileItem.Source src = sourceOf(type);
        // The entry is taken out before any early return, so a failure is consumed once even when
        // the profile turned out live or has no backend.
        Throwable failure = connectFailures.remove(profileId);
        // sourceOf gives null for any type other than WebDAV, SFTP, Dropbox and OneDrive, so those
        // profiles are never marked dropped or refused.
        if (src == null || profileId == null || isProfileLive(profileId)) return;
        // A missing failure counts as a network drop, not a refusal.
        if (failure != null && !NetworkFailure.isNetworkFailure(failure)) {
            String backend = RemoteBackends.backendName(src);
            String who = profileLabel(ConnectionStore.get(), profileId, backend);
            log.warn("[network] " + backend + " " + who + " refused the connection, not retried: "
                    + rootCauseMessage(failure));
            // Non-short-circuit: both maps are always updated.
            boolean fresh = droppedProfiles.remove(profileId) != null
                    | refusedProfiles.put(profileId, src) != src;
            if (fresh) tree.rebuildFolderTree();
            return;
        }
        // Same bookkeeping the other way round: a refusal is cleared and a drop recorded.
        boolean fresh = refusedProfiles.remove(profileId) != null
                | droppedProfiles.put(profileId, src) != src;
        if (fresh) tree.rebuildFolderTree();
    }

    /**
     * A connect that did not take: record the failure, report it (logged for quiet
     * reconnects, an error dialog otherwise), then run the follow-up.
     */
    private void connectFailed(ConnectionProfile profile, String backend,
                               Exception e, Runnable onFailed) {
        // Recorded before the follow-up runs, so markUnreachable and refusedByServer see this
        // attempt's failure.
        if (profile.id != null) connectFailures.put(profile.id, e);
        try {
            // Profiles in quietReconnects get a log line, every other connect gets a dialog.
            if (quietReconnects.contains(profile.id)) {
                log.info("[network] " + backend + " connect failed for "
                        + profile.displayLabel() + ": " + rootCauseMessage(e));
            } else {
                showError(Messages.t("error.connection_failed", backend, profile.displayLabel(), e.getMessage()));
            }
        } finally {
            // In finally so the follow-up, which also ends the attempt in ConnectsInFlight, still
            // runs when showing the error throws.
            if (onFailed != null) onFailed.run();
        }
    }

    /** The server answered and said no: this connect is not worth repeating. */
    private boolean refusedByServer(String profileId) {
        // Read, not removed: markUnreachable is the one that consumes the entry.
        Throwable failure = connectFailures.get(profileId);
        return failure != null && !NetworkFailure.isNetworkFailure(failure);
    }

    private static FileItem.Source sourceOf(ConnectionProfile.Type type) {
        if (type == null) return null;
        return switch (type) {
            case WEBDAV -> FileItem.Source.WEBDAV;
            case SFTP -> FileItem.Source.SFTP;
            case DROPBOX -> FileItem.Source.DROPBOX;
            case ONEDRIVE -> FileItem.Source.ONEDRIVE;
            default -> null;
        };
    }

    // =================================================================
    //  Session restore
    // =================================================================

    /** Restore the last session: each pane's active tab, then the active pane. */
    public void restoreSession(File startupDir) {
        File home = new File(System.getProperty("user.home"));
        // Open each pane's ACTIVE tab — a tab may point at a local folder or a remote one.
        TabState tab = pane1.activeTab();
        if (tab != null && tab.isRemote()) {
            navigateRemoteTab(pane1, tab);
        } else if (tab != null && tab.sourceDir != null && tab.sourceDir.isDirectory()) {
            openLocalDirectory(tab.sourceDir);
        } else {
            openLocalDirectory(startupDir != null && startupDir.isDirectory() ? startupDir : home);
        }
        if (splitGridEnabled && pane2 != null) {
            TabState t2 = pane2.activeTab();
            if (t2 != null && t2.isRemote()) navigateRemoteTab(pane2, t2);
            else if (t2 != null && t2.sourceDir != null && t2.sourceDir.isDirectory())
                loadIntoPane(t2.sourceDir, pane2);
        }
        if (AppPreferences.getActivePane() == 2 && splitGridEnabled) {
            setActiveGridPane(2);
        }
        // Session restore is over: each pane's current location is captured into its
        // active tab.
        restoringSession = false;
        for (PaneState p : new PaneState[] { pane1, pane2 }) {
            TabState t = p.activeTab();
            // A pane with neither a local folder nor a remote type leaves its tab untouched, for
            // instance while it is still connecting.
            if (t != null && (p.getSourceDir() != null || p.remoteType != null)) {
                t.captureLocationFrom(p);
                t.recordHistory();
                refreshTabStrip(p);
            }
        }
    }

    // =================================================================
    //  Tier changed
    // =================================================================

    /**
     * Runs after a tier change. When cloud backends became available (the given tier was
     * below Pro), re-fires auto-connect and reopens remote tabs that bounced within the
     * last minute and were not moved since; a tier that includes split panes turns them
     * on from the persisted toggle.
     */
    private void onTierRaised(Tier tier) {
        // The tier passed in is compared with Pro; only a move from below Pro to a state with
        // cloud backends reopens bounced tabs.
        boolean wasPro = tier != null && tier.atLeast(Tier.PRO);
        boolean cloud = FeatureGate.cloudBackends();

        if (cloud && !wasPro) {
            autoConnectProfiles();
            long now = System.currentTimeMillis();
            File local = new File(System.getProperty("user.home"));
            // Iterates a copy because navigateRemoteTab can add to this list; the list is cleared
            // afterwards either way.
            for (BouncedTab b : List.copyOf(bouncedRemoteTabs)) {
                // Only a tab the user has not moved on from.
                if (now - b.at() > 60_000) continue;
                if (b.pane().activeTab() != b.tab()) continue;
                if (b.pane().remoteType != null) continue;        // already online
                // A bounced tab landed on the user home folder, so any other folder means the user
                // moved on.
                if (!local.equals(b.pane().getSourceDir())) continue;  // navigated elsewhere
                b.tab().remoteSource = b.src();
                b.tab().remoteProfileId = b.profileId();
                b.tab().remotePath = b.path();
                navigateRemoteTab(b.pane(), b.tab());
            }
            bouncedRemoteTabs.clear();
        }

        // Split panes open only when the persisted toggle asks for them and they are not already
        // on.
        if (FeatureGate.splitGrid() && !splitGridEnabled && AppPreferences.isSplitGrid()) {
            toggleSplitGrid(true);
        }
    }

    // =================================================================
    //  Connecting overlay + profile restore
    // =================================================================

    /** Stacked over the pane's content area so a long cloud connect is visible. */
    private Label makeConnectingOverlay() {
        Label l = new Label();
        l.setVisible(false);
        l.setMouseTransparent(true);
        l.setStyle("-fx-font-size: 1.1em; -fx-opacity: 0.7;");
        return l;
    }

    private void showConnecting(PaneState pane, String profileName) {
        Label l = pane.id == 2 ? pane2Connecting : pane1Connecting;
        if (l == null) return;
        // A blank pane — not the previous folder's stale content — while connecting.
        pane.items().clear();
        pane.setCurrentItems(List.of());
        l.setText(Messages.t("restore.connecting", profileName));
        l.setVisible(true);
    }

    /**
     * Recompute whether {@code pane} should show its empty placeholder: only when no
     * listing is in flight, the connecting overlay is not up and nothing real is listed.
     * The placeholder is hidden at once and only shown again after a 400 ms delay.
     */
    private void refreshEmptyOverlay(PaneState pane) {
        if (pane == null) return;
        Label l = pane.id == 2 ? pane2Empty : pane1Empty;
        Label connecting = pane.id == 2 ? pane2Connecting : pane1Connecting;
        if (l == null) return;
        java.util.function.BooleanSupplier visible = () ->
                !pane.listingInProgress
                && !(connecting != null && connecting.isVisible())
                && !hasContent(pane.filtered());
        PauseTransition t = emptyDelay.get(pane.id);
        // A pending show from an earlier call is cancelled before the overlay is hidden.
        if (t != null) t.stop();
        l.setVisible(false);          // drop a stale overlay immediately
        if (!visible.getAsBoolean()) return;
        if (t == null) {
            t = new PauseTransition(Duration.millis(400));
            emptyDelay.put(pane.id, t);
        }
        t.setOnFinished(e -> {
            // Checked again when the timer fires, because a listing or connect may have started
            // during the 400 ms.
            if (visible.getAsBoolean()) l.setVisible(true);
        });
        t.playFromStart();
    }

    /** True when the list holds anything real — parent-nav and header rows don't count. */
    private static boolean hasContent(List<FileItem> items) {
        for (FileItem c : items) {
            // Null entries, parent-navigation rows and header rows do not count as content.
            if (c != null && !c.isParentNav() && !c.isHeader()) return true;
        }
        return false;
    }

    private void hideConnecting(PaneState pane) {
        Label l = pane.id == 2 ? pane2Connecting : pane1Connecting;
        if (l != null) l.setVisible(false);
    }

    /**
     * Open a remote tab on a pane, reconnecting its profile when the service isn't live
     * yet. Without cloud backends the tab is remembered and the pane lands on home.
     */
    private void navigateRemoteTab(PaneState pane, TabState tab) {
        if (!FeatureGate.cloudBackends()) {
            // Keep the intention: onTierRaised may reopen it.
            bouncedRemoteTabs.add(new BouncedTab(pane, tab,
                    tab.remoteSource, tab.remoteProfileId, tab.remotePath,
                    System.currentTimeMillis()));
            hideConnecting(pane);
            openHomeInto(pane);
            return;
        }
        // Photos navigates directly, without a profile connect.
        if (tab.remoteSource == FileItem.Source.PHOTOS) {
            hideConnecting(pane);
            if (PhotosService.isAvailable()) {
                openRemoteFolder(FileItem.Source.PHOTOS, "photos:default", tab.remotePath, pane);
            } else {
                openHomeInto(pane);
            }
            return;
        }
        ConnectionProfile p = ConnectionStore.get().byId(tab.remoteProfileId);
        // A deleted profile or one without a type lands the pane on home instead of leaving it
        // blank.
        if (p == null || p.type == null) { openHomeInto(pane); return; }
        // Put the pane on a connecting/blank surface first, then (re)connect and navigate in.
        showConnecting(pane, p.name);
        attemptRestoreConnect(p, p.type, tab.remotePath, tab.remoteProfileId, pane, 1);
    }

    /** Land the pane on the local home folder instead of leaving it in the connecting state. */
    private void openHomeInto(PaneState pane) {
        File home = new File(System.getProperty("user.home"));
        hideConnecting(pane);
        // Pane 1 goes through openLocalDirectory, every other pane through loadIntoPane.
        if (pane.id == 1) openLocalDirectory(home);
        else loadIntoPane(home, pane);
    }

    /** True when this profile's live service exists. */
    private boolean isServiceConnected(ConnectionProfile.Type type, String profileId) {
        return switch (type) {
            case WEBDAV        -> webDAVServices.containsKey(profileId);
            case SFTP          -> sftpServices.containsKey(profileId);
            case DROPBOX       -> dropboxServices.containsKey(profileId);
            case ONEDRIVE      -> oneDriveServices.containsKey(profileId);
            default            -> false;
        };
    }

    /** Navigate {@code pane} into a live remote profile at the given path. */
    private void navigateRemoteInto(ConnectionProfile.Type type, String profileId,
                                    String path, PaneState pane) {
        // A pane that is now on another profile keeps it.
        String currentProfile = pane.remoteProfileId;
        // Navigation is dropped when the pane moved to another profile while connecting; a pane
        // with no profile accepts it.
        if (currentProfile != null && !currentProfile.equals(profileId)) return;
        switch (type) {
            case WEBDAV        -> openWebDAVFolder(profileId, path, pane);
            case SFTP          -> openSFTPFolder(profileId, path, pane);
            case DROPBOX       -> openDropboxFolder(profileId, path, pane);
            case ONEDRIVE      -> openOneDriveFolder(profileId, path, pane);
            default            -> { }
        }
    }

    /**
     * A (possibly retried) quiet connect for a saved-profile tab. On success the pane
     * navigates into the profile. Otherwise it retries every 3 s for up to 10 attempts
     * within 45 s, unless the server refused; on final failure the pane lands on local
     * home, remembers where to return once the profile is live, and the profile is
     * marked unreachable.
     */
    private void attemptRestoreConnect(ConnectionProfile p, ConnectionProfile.Type type,
                                       String path, String profileId, PaneState pane,
                                       int attempt) {
        // The deadline is fixed once, 45 s after the first attempt, and carried unchanged through
        // every retry. The parameter named startedAt holds this deadline.
        attemptRestoreConnect(p, type, path, profileId, pane, attempt,
                System.currentTimeMillis() + 45_000);
    }

    private void attemptRestoreConnect(ConnectionProfile p, ConnectionProfile.Type type,
                                       String path, String profileId, PaneState pane,
                                       int attempt, long startedAt) {
        // An already live service skips the connect and navigates straight in.
        if (isServiceConnected(type, profileId)) {
            hideConnecting(pane);
            navigateRemoteInto(type, profileId, path, pane);
            statusLabel.setText("");
            return;
        }
        // Quiet from the first attempt: failures are logged, not shown as dialogs.
        if (profileId != null) quietReconnects.add(profileId);
        connectProfile(p, false, () -> {
            // Stop after attempt 10, past the deadline, or when the server refused. At 3 s between
            // tries the deadline usually comes first when each connect takes more than about 1.5
            // s.
            boolean retriesDone = attempt >= 10
                    || System.currentTimeMillis() >= startedAt
                    || refusedByServer(profileId);
            boolean landed = isServiceConnected(type, profileId);
            // A late success still navigates even when no retries are left; only a failure with
            // retries spent gives up.
            if (!landed && retriesDone) {
                statusLabel.setText("");
                // Don't strand the pane on the connecting/blank surface.
                openHomeInto(pane);
                FileItem.Source src = sourceOf(type);
                if (src != null && profileId != null && !isProfileLive(profileId)) {
                    // A blank or null path is stored as "/", so the pane later returns to the
                    // profile's root.
                    returnAfterReconnect.put(pane, new ReturnTo(src, profileId,
                            path == null || path.isBlank() ? "/" : path,
                            new File(System.getProperty("user.home"))));
                    // Runs only while the profile is still not live, so a profile that came up
                    // through another attempt is neither marked nor given a return target.
                    markUnreachable(profileId, type);
                }
                return;
            }
            if (landed) {
                hideConnecting(pane);
                navigateRemoteInto(type, profileId, path, pane);
                statusLabel.setText("");
                return;
            }
            // The wait is a timer on the FX thread; no thread is blocked between attempts.
            PauseTransition t = new PauseTransition(Duration.seconds(3));
            t.setOnFinished(ev -> attemptRestoreConnect(
                    p, type, path, profileId, pane, attempt + 1, startedAt));
            t.play();
        });
    }

    /**
     * One-time promotion of legacy Preferences credentials into connection profiles.
     */
    public void migrateLegacyCredentials() {
        ConnectionStore store = ConnectionStore.get();
        // The flag is set only after both saves return; a save that throws leaves it unset and the
        // next call runs the migration again.
        if (AppPreferences.isLegacyConnectionsMigrated()) return;

        String wUrl = AppPreferences.getWebDAVUrl();
        if (wUrl != null && !wUrl.isBlank()) {
            ConnectionProfile p = new ConnectionProfile();
            p.type = ConnectionProfile.Type.WEBDAV;
            p.name = "WebDAV (migrated)";
            p.webdavUrl = wUrl;
            p.username = AppPreferences.getWebDAVUsername();
            p.password = AppPreferences.getWebDAVPassword();
            p.webdavBypassSsl = AppPreferences.isWebDAVBypassSSL();
            store.save(p);
        }
        String sHost = AppPreferences.getSFTPHost();
        if (sHost != null && !sHost.isBlank()) {
            ConnectionProfile p = new ConnectionProfile();
            p.type = ConnectionProfile.Type.SFTP;
            p.name = "SFTP (migrated)";
            p.sftpHost = sHost;
            p.sftpPort = AppPreferences.getSFTPPort();
            p.username = AppPreferences.getSFTPUsername();
            p.password = AppPreferences.getSFTPPassword();
            p.sftpKeyFile = AppPreferences.getSFTPKeyFile();
            p.sftpKeyPassphrase = AppPreferences.getSFTPKeyPassphrase();
            p.sftpAuthMode = AppPreferences.getSFTPAuthMode();
            store.save(p);
        }
        AppPreferences.setLegacyConnectionsMigrated(true);
    }

    /**
     * Ask for a server URL and hand it to the OS to open/mount, then rebuild the folder
     * tree a few seconds later.
     */
    void connectToServer() {
        TextInputDialog d = new TextInputDialog();
        d.initOwner(primaryStage);
        d.setTitle(Messages.t("dialog.connect_server.title"));
        d.setHeaderText(Messages.t("dialog.connect_server.header"));
        d.setContentText(Messages.t("dialog.connect_server.url_label"));
        d.getEditor().setPromptText(isWindows() ? "\\\\server\\share" : "smb://server/share");
        d.getEditor().setPrefColumnCount(40);
        d.showAndWait().ifPresent(url -> {
            String u = url == null ? "" : url.trim();
            if (u.isEmpty()) return;
            try {
                ProcessBuilder pb;
                if (isMac())           pb = new ProcessBuilder("open", u);
                else if (isWindows()) pb = new ProcessBuilder("cmd", "/c", "start", "", u);
                else                  pb = new ProcessBuilder("xdg-open", u);
                pb.start();
                showStatusMessage(Messages.t("status.connect_server.opened", u));
                // The mount lands later; refresh the tree after a delay.
                CompletableFuture.delayedExecutor(3, java.util.concurrent.TimeUnit.SECONDS)
                        .execute(() -> javafx.application.Platform.runLater(tree::rebuildFolderTree));
            } catch (Exception e) {
                showError(Messages.t("error.connect_server_failed", u, e.getMessage()));
            }
        });
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    // =================================================================
    //  Connection Manager
    // =================================================================

    /** The connection-manager dialog listing every saved profile. */
    void openConnectionManager() {
        if (!requireGate(FeatureGate::cloudBackends)) return;
        ConnectionManagerDialog.show(primaryStage,
                (profile, onDone) -> connectProfile(profile, onDone),
                profileId -> SESSION_BACKENDS.forEach(src -> disconnectProfile(src, profileId)),
                profileId -> SESSION_BACKENDS.stream()
                        .anyMatch(src -> servicesFor(src).containsKey(profileId)),
                this::testProfile);
    }

    /** Connect a profile at the user's request; {@code onConnected} runs afterwards. */
    private void connectProfile(ConnectionProfile p, Runnable onConnected) {
        connectProfile(p, true, onConnected);
    }

    /**
     * @param interactive true when the user asked for this connection; only then does a
     *                    missing cloud entitlement show the upgrade prompt.
     */
    private void connectProfile(ConnectionProfile p, boolean interactive, Runnable onConnected) {
        if (p == null || p.type == null) return;
        if (!FeatureGate.cloudBackends()) {
            // Only an interactive connect shows the upgrade prompt; a background one returns
            // quietly.
            if (interactive) requireGate(GATE_CLOUD);
            return;
        }
        // One connect per profile: a second request joins the attempt already running.
        ConnectsInFlight.Attempt attempt = null;
        if (p.id != null) {
            // While any host-key prompt is on screen the begin call is made with reconnect set.
            boolean reconnect = hostKeyPrompts.get() > 0;
            attempt = connecting.begin(p.id, onConnected, reconnect);
            // A null attempt means this request joined a running connect; its follow-up runs when
            // that attempt finishes.
            if (attempt == null) return;
            if (attempt.tookOverFromStale()) {
                log.warn("[network] the last connect of " + p.displayLabel()
                        + " never reported back; starting another");
            }
            // A stale failure from an earlier attempt is cleared so markUnreachable sees only this
            // attempt's outcome.
            connectFailures.remove(p.id);
            final ConnectsInFlight.Attempt own = attempt;
            onConnected = () -> {
                List<Runnable> waiting = connecting.finish(own);
                // A null result ends the callback here: no maps change, no rebuild, no queued
                // follow-ups run.
                if (waiting == null) return;
                // The next connect of this profile reports failures in a dialog again unless it is
                // marked quiet anew.
                quietReconnects.remove(p.id);
                if (isProfileLive(p.id)) {
                    connectFailures.remove(p.id);
                    droppedProfiles.remove(p.id);
                    refusedProfiles.remove(p.id);
                    returnPanesAfterReconnect(p.id);
                }
                // A failure leaves a connectFailures entry for markUnreachable to handle.
                if (!connectFailures.containsKey(p.id)) tree.rebuildFolderTree();
                // A throwing follow-up must not keep the others from running.
                for (Runnable r : waiting) {
                    try { r.run(); } catch (RuntimeException e) {
                        log.warn("[network] after connecting " + p.displayLabel() + ": " + e, e);
                    }
                }
            };
        }
        try {
        switch (p.type) {
            case WEBDAV -> openWebDAVProfile(p, interactive, onConnected, attempt);
            case SFTP -> openSFTPProfile(p, interactive, onConnected, attempt);
            case DROPBOX -> openDropboxProfile(p, interactive, onConnected, attempt);
            case ONEDRIVE -> openOneDriveProfile(p, interactive, onConnected, attempt);
            // Photos gets no attempt handle, but the wrapped callback still ends the attempt begun
            // above.
            case GOOGLE_PHOTOS -> openGooglePhotosProfile(p, interactive, onConnected);
                // Types with no connect run the callback at once, which ends the attempt and runs
                // any queued follow-ups.
                default -> { if (onConnected != null) onConnected.run(); }
            }
        } catch (RuntimeException e) {
            // Contain a synchronous failure to a failed connect.
            connectFailed(p, p.type.name(), e, onConnected);
        }
    }

    /**
     * Run a connect body on the worker pool, guarded by its attempt; a failure is reported
     * on the FX thread through {@link #connectFailed}.
     */
    private void connectOnWorker(ConnectionProfile profile, String kind, ConnectsInFlight.Attempt attempt,
                                 Runnable onConnected,
                                 ConnectsInFlight.Body body) {
        // A failure on the worker is moved to the FX thread before it is reported, because
        // connectFailed touches UI and plain maps.
        executor.submit(ConnectsInFlight.guard(attempt, body,
                e -> Platform.runLater(() -> connectFailed(profile, kind, e, onConnected))));
    }

    /** A connect opened its service: rebuild the tree, flash the status, then run the
     *  follow-ups on the FX thread. */
    private void connected(ConnectionProfile p, Runnable onConnected, Runnable reconnected) {
        // Queued before the handler, so the tree rebuild runs first on the FX thread.
        javafx.application.Platform.runLater(tree::rebuildFolderTree);
        javafx.application.Platform.runLater(() -> {
            try {
                flashStatus(Messages.t("status.connected_to", p.displayLabel()));
                if (onConnected != null) onConnected.run();
            } finally {
                // Always, even if the handler throws.
                if (reconnected != null) reconnected.run();
            }
        });
    }

}
