package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * Coordinates all panels of the main window: FolderTree (left) + FileGrid (center) + Viewer (right)
 * + FileDetails (right).
 */
public final class MainController implements CellHost {

    /** Reusable worker pool for light background tasks (file ops, thumbnails). */
    final ExecutorService executor =
        Crash.cachedPool("fm-worker");

    /** Current local directory (history / validation). */
    File currentLocalDir;

    // Active WebDAV sessions, keyed by profile id. The client in use is picked by the
    // pane's remoteProfileId — clients of all sessions are kept simultaneously.
    final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    // Active SFTP sessions.
    final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
    // Active Dropbox sessions.
    final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
    // Active OneDrive sessions.
    final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();

    // Both panes (see PaneState): 1 = left / Pane 1, 2 = right / Pane 2.
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    // Which pane holds the viewer / FS / preview actions. Always 1 if no split.
    int activeGridPane = 1;

    // Split mode: OFF by default.
    boolean splitGridEnabled = false;

    // Folder that sat in pane 1 before the current one — breaks the parent<->subfolder nav loop.
    private File lastLeftDir;
    private long lastLeftMillis;

    // Address bar — shows the current path and lets the user type a full path / URL.
    TextField addressBar;

    // Lazy folder tree — left-side navigation panel.
    final FolderTree tree = new FolderTree(this);

    // Debug output for the folder tree (hasMedia scans / dim repaints), switched by the
    // "treedebug" debug flag.
    static final boolean TREE_DEBUG = Debug.on("treedebug");

    // Live-sync for the active local directory: external changes
    // (delete through Finder, file manager, another program) reach the list and the tree.
    private final FolderWatcher folderWatcher = new FolderWatcher();

    // Mounted volume set seen by the last poll.
    private List<String> lastVolumePaths = List.of();

    // Deferred dim repaint for the hasMedia badges (to avoid repainting on every cell
    // of the first batch).
    private PauseTransition dimRepaintDebounce;

    Button forwardBtn;
    // Cloud backends gate on FeatureGate.cloudBackends(). The functional reference always
    // reflects the CURRENT tier; it is evaluated at decision time.
    private static final BooleanSupplier GATE_CLOUD = FeatureGate::cloudBackends;

    /** Profile ids reconnected IN THE BACKGROUND (e.g. from an address-bar URL) — a failure
     *  should stay quiet: at most an unreachable mark, no dialog. */
    private final Set<String> quietReconnects = new HashSet<>();

    /**
     * Polls the mount list on the FX thread every 5 seconds and refreshes the folder tree
     * when the set of mounted volumes changes.
     */
    private void startVolumePoller() {
        // Baseline for the first comparison.
        this.lastVolumePaths = listMountedVolumes().stream().map(File::getAbsolutePath).toList();

        Timeline timeline = new Timeline(
            new KeyFrame(
                Duration.seconds(5),
                (ActionEvent e) -> {
                    // List.equals is order-sensitive, so a reordered mount list also triggers a
                    // tree rebuild.
                    List<String> now = listMountedVolumes().stream().map(File::getAbsolutePath).toList();
                    if (!now.equals(lastVolumePaths)) {
                        lastVolumePaths = now;
                        tree.rebuildFolderTree();
                    }
                }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * On a mobile device attach/detach, rebuilds the folder tree so the device gets
     * or loses its node right away. Does nothing when mobile device support is unavailable.
     */
    private void installMobileDeviceListener() {
        // Without mobile support, no listener is installed and device nodes never refresh from
        // events.
        if (!MobileDevices.isAvailable()) {
            return;
        }
        // The rebuild is posted to the FX thread, whatever thread the listener fires on.
        MobileDevices.get()
            .addDeviceListener(ev -> Platform.runLater(tree::rebuildFolderTree));
    }

    /**
     * Background ".hasMedia" scan of a directory: stores the result in HasMediaCache,
     * and if the verdict is "no media" schedules the debounced dim repaint.
     * Scheduled at most once at a time per dir ({@link HasMediaCache#beginScan}).
     */
    void scheduleHasMediaScan(File dir) {
        // A false result means a scan of this dir is already in flight. Returning here keeps
        // repeated cell paints from queuing duplicate scans.
        if (!HasMediaCache.beginScan(dir)) return;
        if (TREE_DEBUG) System.out.println(
            "[treedebug] hasMedia scan scheduled: " + dir
            + " (repeats of the same dir = verdict never caches -> refresh loop)");
        executor.submit(() -> {
            boolean hasMedia = true;     // on failure: no dim rather than a phantom dim
            try {
                hasMedia = HasMediaCache.scan(dir);
            } finally {
                // endScan sits in finally, so a scan that throws still frees the dir for a later
                // attempt.
                HasMediaCache.endScan(dir);
                // Only a "no media" verdict needs a repaint, because an uncached folder is already
                // painted as not dim.
                if (!hasMedia) Platform.runLater(() -> {
                    if (TREE_DEBUG) System.out.println(
                        "[treedebug] hasMedia=false -> dim repaint queued for " + dir);
                    scheduleDimRepaint();
                });
            }
        });
    }

    /**
     * Deferred dim repaint, debounced by 150 ms because several verdicts usually
     * arrive in one burst.
     */
    private void scheduleDimRepaint() {
        // Created lazily. Both callers reach this method through Platform.runLater, so the field
        // is only touched on the FX thread.
        if (dimRepaintDebounce == null) {
            dimRepaintDebounce = new PauseTransition(Duration.millis(150));
            dimRepaintDebounce.setOnFinished(e -> { if (TREE_DEBUG) System.out.println(
                "[treedebug] dim repaint FIRED -> tree.recomputeDimAll()");
                tree.recomputeDimAll(); });
        }
        // playFromStart restarts the 150 ms window. Verdicts arriving 50 ms apart therefore
        // produce a single recompute, 150 ms after the last one.
        dimRepaintDebounce.playFromStart();
    }

    // --- Dim cell painting (the common FileGrid + FolderTree cell contract)
    // ------------------------------------------------------------------------------------------

    /**
     * Paint predicate shared by FileGrid and FolderTree cells (via {@link CellHost}):
     * a local directory whose media check has returned false = no media inside = dim.
     * Without a cached verdict the folder is NOT dim; a scan is scheduled instead
     * ({@link #scheduleHasMediaScan}), and the dim repaint follows once the verdict lands.
     */
    @Override
    public boolean isDimFolder(FileItem item) {
        // Parent-navigation entries and remote or file items are never dim.
        if (item == null || !item.isLocal() || !item.isDirectory() || item.isParentNav()) {
            return false;
        }
        File dir = item.getLocalFile();
        if (dir == null) return false;
        Boolean verdict = HasMediaCache.get(dir);
        if (verdict == null) {
            // Not cached yet: not dim for this paint, but start the scan.
            scheduleHasMediaScan(dir);
            return false;
        }
        return !verdict;
    }

    /**
     * Re-checks the cached "has media" verdicts after a change in {@code start}:
     * a background thread walks up from the directory, invalidating and rescanning
     * each folder. The walk stops at the first ancestor whose verdict is unchanged
     * (or when a scan fails); if any verdict changed, a dim repaint is scheduled.
     */
    void reverifyHasMediaAfterChange(File start) {
        if (start == null) return;
        executor.submit(() -> {
            boolean changed = false;
            // The walk can reach the filesystem root, where getParentFile returns null.
            for (File d = start; d != null; d = d.getParentFile()) {
                Boolean prev = HasMediaCache.get(d);
                // The previous verdict is read before invalidation, because the flip test below
                // needs it.
                HasMediaCache.invalidate(d);
                boolean now;
                try {
                    now = HasMediaCache.scan(d);
                } catch (Exception e) {
                    break;
                }
                // Ancestors can only be affected if this folder's verdict flipped.
                if (prev == null || prev != now) changed = true;
                else break;
            }
            if (TREE_DEBUG) System.out.println("[treedebug] hasMedia re-verify(" + start + "): "
                + (changed ? "verdict changed -> repaint" : "stable, no repaint"));
            if (changed) Platform.runLater(this::scheduleDimRepaint);
        });
    }

    /** The saved label of the {@code profileId} profile, or {@code fallback} if there is
     *  no such profile. */
    static String profileLabel(
            ConnectionStore cs,
            String profileId, String fallback) {
        ConnectionProfile p = cs.byId(profileId);
        // An unknown id gives the fallback instead of null.
        return p != null ? p.displayLabel() : fallback;
    }

    /**
     * "Home": the active pane lands on the top level of whatever location it is in —
     * a remote backend goes to its root, a mobile device to "/", Photos one level up,
     * a local pane to the user's home directory.
     */
    public void navigateToHome() {
        // Pane 2 counts as active only while split is on. activeGridPane can still be 2 after
        // split is turned off.
        boolean p2 = activeGridPane == 2 && splitGridEnabled;
        if (p2 && pane2.remoteType != null && pane2.remoteProfileId != null) {
            if (pane2.remoteType == ConnectionProfile.Type.WEBDAV)
                openWebDAVFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.SFTP)
                openSFTPFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.DROPBOX)
                openDropboxFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.ONEDRIVE)
                openOneDriveFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType != ConnectionProfile.Type.GOOGLE_PHOTOS)
                openPhotosLibrary(pane2);
            // The remote branch always returns, even when no type matched, so a remote Pane 2
            // never falls through to the local home.
            return;
        }
        if (p2 && pane2.mobileDeviceId != null) {
            openMobileFolder(pane2.mobileDeviceId, "/", pane2);
            return;
        }
        if (!p2 && isMobileActive()) {
            openMobileFolder(pane1.mobileDeviceId, "/", pane1);
            return;
        }
        if (!p2 && isWebDAVActive()) {
            openWebDAVFolder(pane1.remoteProfileId, "/");
            return;
        }
        if (!p2 && isSFTPActive()) {
            openSFTPFolder(pane1.remoteProfileId, "/");
            return;
        }
        if (!p2 && isDropboxActive()) {
            openDropboxFolder(pane1.remoteProfileId, "/");
            return;
        }
        if (!p2 && isOneDriveActive()) {
            openOneDriveFolder(pane1.remoteProfileId, "/");
            return;
        }
        if (!p2 && isGooglePhotosActive()) {
            return; // Google Photos has no top level to go to
        }
        if (!p2 && isPhotosActive()) {
            // A null Photos path is treated as the root "/".
            String photos = pane1.remotePath == null ? "/" : pane1.remotePath;
            if (!"/".equals(photos)) {
                // Step one level up in the Photos path.
                loadPhotosPath(pane1, photosParentPath(photos));
            } else {
                clearActiveSession();
                // Leaving the Photos root goes back to the last local folder, or to the home
                // directory if there is none.
                openLocalDirectory(currentLocalDir != null
                        ? currentLocalDir : new File(System.getProperty("user.home")));
            }
            return;
        }
        File home = new File(System.getProperty("user.home"));
        // Pane 2 loads home directly and leaves any Pane 1 session alone. Only Pane 1 clears the
        // active session first.
        if (p2) loadIntoPane(home, pane2);
        else {
            clearActiveSession();
            openLocalDirectory(home);
        }
    }

    /** Wires the mouse Back / Forward buttons on {@code node} to history navigation;
     *  the press is consumed so it is handled only once. */
    private void installMouseBackButton(Node node, int panel) {
        node.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.BACK) {
                navigateHistoryBack();
                e.consume();
            } else if (e.getButton() == MouseButton.FORWARD) {
                navigateHistoryForward();
                e.consume();
            }
        });
    }

    /** Back: an open card stack is closed first. Otherwise the active tab steps back in its
     *  history, skipping entries that are gone. With no usable history entry the pane climbs
     *  one level up via {@link #navigateBack()}, remembering in {@code tab.climbedFrom} the
     *  location it climbed out of; if the climb did not move the pane, that is withdrawn. */
    void navigateHistoryBack() {
        PaneState ps = activePane();
        // An open card stack takes the whole Back press; history is not touched.
        if (ps != null && ps.getOpenStackId() != null) { closeStack(ps); return; }
        TabState tab = ps == null ? null : ps.activeTab();
        // Whether the pane is at a location that is recorded in the tab history: a local folder
        // or a remote location, but not a mobile device or the trash view.
        boolean wasCloud = ps != null && (ps.getSourceDir() != null || ps.remoteType != null)
            && ps.mobileDeviceId == null
            && !(ps.virtualView != null && ps.virtualView.isTrash());
        if (tab != null) {
            if (wasCloud) {
                // Record where the pane is now, then move that entry to forward so Forward can
                // return here. With only one entry, that entry is the current location and stays
                // in history.
                tab.captureLocationFrom(ps);
                tab.recordHistory();
                if (tab.history.size() >= 2)
                    tab.forward.add(tab.history.remove(tab.history.size() - 1));
            }
            // Drop history entries that are no longer reachable.
            while (!tab.history.isEmpty()
                    && isGone(tab.history.get(tab.history.size() - 1)))
                tab.history.remove(tab.history.size() - 1);
            // The only entry left is the current location itself: nothing to go back to.
            boolean seen = wasCloud && tab.history.size() == 1
                && tab.history.get(0).sameLocation(tab);
            if (!tab.history.isEmpty() && !seen) {
                navigatePaneToTab(ps, tab.history.get(tab.history.size() - 1));
                updateHistoryButtons();
                return;
            }
            // At the top of the history → a hop up: remember where we climb from.
            if (wasCloud) tab.climbedFrom = tab.locationCopy();
        }
        // A location key taken before the climb lets a no-op climb be detected, for example at a
        // filesystem root or an external volume root.
        String before = ps == null ? null : paneLocationKey(ps);
        navigateBack();
        // The climb did not change the location: withdraw the capture.
        if (tab != null && tab.climbedFrom != null && ps != null
                && Objects.equals(before, paneLocationKey(ps)))
            tab.climbedFrom = null;
    }

    /** Forward: go forward one step in the active tab's history. */
    void navigateHistoryForward() {
        PaneState ps = activePane();
        TabState tab = ps == null ? null : ps.activeTab();
        if (tab == null) return;
        // Drop forward entries that are no longer reachable.
        while (!tab.forward.isEmpty()
                && isGone(tab.forward.get(tab.forward.size() - 1)))
            tab.forward.remove(tab.forward.size() - 1);
        // The button is refreshed even when there is nothing to go to, because pruning may have
        // emptied the forward list.
        if (tab.forward.isEmpty()) { updateHistoryButtons(); return; }
        navigatePaneToTab(ps, tab.forward.get(tab.forward.size() - 1));
    }

    /** Is this remembered location now unreachable, so Back/Forward skip it? A local entry is
     *  gone when its folder no longer exists; a Photos entry never is; a remote entry is gone
     *  when its backend is not connected and no offline pin covers its path. */
    private boolean isGone(TabState tab) {
        // A local entry with no folder counts as gone.
        if (!tab.isRemote()) return tab.sourceDir == null || !tab.sourceDir.isDirectory();
        if (tab.remoteSource == FileItem.Source.PHOTOS) {
            return false;
        }
        RemoteAdapter a = adapterFor(tab.remoteSource, tab.remoteProfileId);
        // A disconnected remote stays reachable only while an offline pin covers its path.
        if (a == null || !a.isConnected())
            return OfflinePins.get().coveringFolder(
                    tab.remoteSource, tab.remoteProfileId, tab.remotePath) == null;
        return false;
    }

    /** Enables the forward button only while the active tab has forward history. */
    void updateHistoryButtons() {
        if (forwardBtn == null) return;
        PaneState ps = activePane();
        TabState tab = ps == null ? null : ps.activeTab();
        forwardBtn.setDisable(tab == null || tab.forward.isEmpty());
    }

    /** Go up one level in the active pane. Routes to local, remote, mobile or Photos
     *  depending on the active pane's mode. In split mode with Pane 2 active, Photos steps up
     *  its path and leaves for the local tree from its root; in Pane 1, Photos and Google
     *  Photos leave for the local tree directly. */
    void navigateBack() {
        clearPreviewFor(activePane());
        // Pane 2 moves only when it is active and split is on. Otherwise Pane 1 is routed.
        boolean ps = (activeGridPane == 2 && splitGridEnabled);
        if (ps) {
            // Split mode with Pane 2 active: only Pane 2 moves.
            if (isDriveType(pane2.remoteType))
                navigateRemoteUp(pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.PHOTOS
                    && !"/".equals(pane2.remotePath == null ? "/" : pane2.remotePath))
                loadPhotosPath(pane2, photosParentPath(pane2.remotePath));
            else if (pane2.remoteType == ConnectionProfile.Type.GOOGLE_PHOTOS
                    || pane2.remoteType == ConnectionProfile.Type.PHOTOS) {
                // Top level of Photos / Google Photos: leave for the local tree.
                pane2.remoteProfileId = null; pane2.remoteType = null; pane2.remotePath = null;
                // Leaving Photos returns Pane 2 to its last local folder, or to home if it has
                // none.
                loadIntoPane(pane2.getSourceDir() != null
                        ? pane2.getSourceDir() : new File(System.getProperty("user.home")), pane2);
            }
            else if (pane2.mobileDeviceId != null) navigateMobileUp(pane2);
            else if (pane2.getSourceDir() != null) {
                if (isExternalVolumeRoot(pane2.getSourceDir())) return;
                File parent = pane2.getSourceDir().getParentFile();
                // getParentFile returns null at a filesystem root, so Back does nothing there.
                if (parent != null) loadIntoPane(parent, pane2);
            }
            return;
        }
        if (pane1.remoteProfileId != null && isDriveType(pane1.remoteType))
            navigateRemoteUp(pane1);
        else if (isGooglePhotosActive() || isPhotosActive()) {
            // Both Photos modes leave for the local tree.
            clearActiveSession();
            // Both Photos modes leave straight for the last local folder, or for home if there is
            // none.
            openLocalDirectory(currentLocalDir != null
                    ? currentLocalDir : new File(System.getProperty("user.home")));
        }
        else if (isMobileActive()) navigateMobileUp(pane1);
        else if (currentLocalDir != null) {
            // At an external volume root, Back stays put instead of climbing to the mount's parent
            // folder.
            if (isExternalVolumeRoot(currentLocalDir)) return;
            File parent = currentLocalDir.getParentFile();
            if (parent != null) openLocalDirectory(parent);
        }
    }

    /** sftp:// address-bar resolution: which saved SFTP profile belongs to {@code userHost}
     *  (typed [user@]host[:port])? The host is compared case-insensitively; if a port was
     *  typed, it must match too (a profile without a port counts as 22). Among the matches,
     *  a profile with an open session wins; otherwise the first match is returned. */
    static String sftpProfileFor(String userHost,
                                    List<ConnectionProfile> profiles,
                                    Set<String> openSessions) {
        if (userHost == null || userHost.isBlank()) return null;
        String host = userHost.substring(userHost.lastIndexOf('@') + 1);
        int port = -1;
        int colon = host.lastIndexOf(':');
        // A leading colon (colon == 0) is not treated as a port separator. A bracketed IPv6
        // literal is never split, so no port is read from it and any profile port matches.
        if (colon > 0 && !host.startsWith("[")) {   // IPv6 literal: don't split it
            // A port that does not parse leaves port at -1, so every profile port matches, but the
            // suffix is still cut from the host.
            try { port = Integer.parseInt(host.substring(colon + 1)); } catch (NumberFormatException ignored) {}
            host = host.substring(0, colon);
        }
        String fallback = null;
        for (var p : profiles) {
            if (p.type != ConnectionProfile.Type.SFTP
                    || p.sftpHost == null) continue;
            if (!p.sftpHost.trim().equalsIgnoreCase(host)) continue;
            // A profile port of 0 or less counts as 22. So "host:22" matches a profile with
            // sftpPort 0, and "host:2200" does not.
            int profilePort = p.sftpPort > 0 ? p.sftpPort : 22;
            if (port >= 0 && profilePort != port) continue;
            // A profile with a live session returns at once, even if an earlier match was already
            // held as the fallback.
            if (openSessions.contains(p.id)) return p.id;     // live session first
            if (fallback == null) fallback = p.id;
        }
        return fallback;
    }

    /**
     * Route the address bar text to the appropriate location.
     * http:// and https:// go to WebDAV, sftp://, dropbox:// and onedrive:// to their
     * backends (all gated on the cloud feature); anything else is treated as a local path.
     */
    void navigateToAddress(String text) {
        clearPreviewFor(activePane());
        boolean explicitCloudUrl = text.startsWith("http://")
            || text.startsWith("https://") || text.startsWith("sftp://")
            || text.startsWith("dropbox://") || text.startsWith("onedrive://");
        // When the cloud gate is denied, the typed text is dropped and the address bar is restored
        // before any parsing.
        if (explicitCloudUrl && !requireGate(GATE_CLOUD)) { restoreAddressBar(); return; }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            // Find the session whose base URL prefixes the typed URL; else the active one.
            String matchId = null;
            String subPath = "/";
            for (var e : webDAVServices.entrySet()) {
                if (text.startsWith(e.getValue().getBaseUrl())) {
                    matchId = e.getKey();
                    subPath = text.substring(e.getValue().getBaseUrl().length());
                    if (subPath.isEmpty()) subPath = "/";
                    break;
                }
            }
            if (matchId == null && isWebDAVActive()) matchId = pane1.remoteProfileId;
            if (matchId != null) {
                openWebDAVFolder(matchId, subPath);
            } else {
                restoreAddressBar();
            }
        } else if (text.startsWith("sftp://")) {
            // Format: sftp://[user@]host[:port][/path] — matched against the saved profiles.
            String rest = text.substring("sftp://".length());
            int slash = rest.indexOf('/');
            String pathPart = slash >= 0 ? rest.substring(slash) : "/";
            String userHost = slash >= 0 ? rest.substring(0, slash) : rest;
            List<ConnectionProfile> all =
                ConnectionStore.get().all();
            String matchId = sftpProfileFor(userHost, all, sftpServices.keySet());
            if (matchId != null && !sftpServices.containsKey(matchId)) {
                // Profile found but no open session: reconnect quietly — success opens the
                // target, failure only leaves an unreachable mark.
                final String mid = matchId, pth = pathPart;
                // The id is registered before connectProfile, so the failure path already sees
                // this reconnect as quiet.
                quietReconnects.add(mid);
                connectProfile(ConnectionStore.get()
                    .byId(mid), false, () -> {
                    // Success is judged by whether a session now exists for the id, not by a
                    // result flag.
                    if (sftpServices.containsKey(mid)) openSFTPFolder(mid, pth);
                    else { restoreAddressBar(); markUnreachable(mid,
                        ConnectionProfile.Type.SFTP); }
                });
                return;
            }
            if (matchId != null) {
                openSFTPFolder(matchId, pathPart);
            } else {
                restoreAddressBar();
            }
        } else if (text.startsWith("dropbox://")) {
            // Scheme: dropbox://<drive-name><path> — find a service that has this drive name as a prefix.
            String rest = text.substring("dropbox://".length());
            String matchId = null;
            String subPath = "/";
            var cs = ConnectionStore.get();
            for (var e : dropboxServices.entrySet()) {
                String drive = e.getKey();
                var prof = cs.byId(drive);
                String name = prof != null ? prof.displayLabel() : "Dropbox";
                // The drive name is the profile's display label, or "Dropbox" when the profile is
                // missing. Example: label "Work" and rest "Work/Docs" give "/Docs".
                if (rest.startsWith(name)) {
                    matchId = drive;
                    String afterDrive = rest.substring(name.length());
                    subPath = afterDrive.isEmpty() ? "/" : afterDrive;
                    break;
                }
            }
            if (matchId == null && isDropboxActive()) {
                matchId = pane1.remoteProfileId;
                // This fallback ignores any drive name in the text and takes the path from the
                // first '/'.
                int slash = rest.indexOf('/');
                subPath = slash >= 0 ? rest.substring(slash) : "/";
            }
            if (matchId == null && !dropboxServices.isEmpty()) {
                // Fallback: the first connected drive.
                matchId = dropboxServices.keySet().iterator().next();
                int slash = rest.indexOf('/');
                subPath = slash >= 0 ? rest.substring(slash) : "/";
            }
            if (matchId != null) {
                openDropboxFolder(matchId, subPath);
            } else {
                restoreAddressBar();
            }
        } else if (text.startsWith("onedrive://")) {
            // Similar to dropbox://.
            String rest = text.substring("onedrive://".length());
            String matchId = null;
            String subPath = "/";
            var cs = ConnectionStore.get();
            for (var e : oneDriveServices.entrySet()) {
                String drive = e.getKey();
                var prof = cs.byId(drive);
                String name = prof != null ? prof.displayLabel() : "OneDrive";
                if (rest.startsWith(name)) {
                    matchId = drive;
                    String afterDrive = rest.substring(name.length());
                    subPath = afterDrive.isEmpty() ? "/" : afterDrive;
                    break;
                }
            }
            if (matchId == null && isOneDriveActive()) {
                matchId = pane1.remoteProfileId;
                int slash = rest.indexOf('/');
                subPath = slash >= 0 ? rest.substring(slash) : "/";
            }
            if (matchId == null && !oneDriveServices.isEmpty()) {
                matchId = oneDriveServices.keySet().iterator().next();
                int slash = rest.indexOf('/');
                subPath = slash >= 0 ? rest.substring(slash) : "/";
            }
            if (matchId != null) {
                openOneDriveFolder(matchId, subPath);
            } else {
                restoreAddressBar();
            }
        } else {
            // Anything without a known scheme is a local path. A relative path resolves against
            // the process working directory.
            File dir = new File(text);
            if (dir.isDirectory()) {
                openLocalDirectory(dir);
            } else {
                restoreAddressBar();
                showError(Messages.t("error.invalid_directory", text));
            }
        }
    }

    /** Reload the current local directory into Pane 1, if it still exists. */
    void reloadCurrentLocalDirectory() {
        if (currentLocalDir != null && currentLocalDir.isDirectory()) {
            loadGridFromSource(pane1);
        }
    }

    /**
     * Navigate Pane 1 to a local directory.
     * Updates the grid, tree, and address bar in sync and watches the folder for changes.
     * Returning to the folder just left within 250 ms is ignored.
     */
    public void openLocalDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        // Supersede an in-flight recursive-search walk BEFORE the pane switches to `dir`, so a
        // still-queued batch can't paint stale results into this folder.
        supersedeRecursiveWalk(pane1);
        // Example: the pane leaves /a for /a/b at time t. A call to open /a at t+100 ms is
        // dropped, and the same call at t+300 ms goes through.
        if (dir.equals(lastLeftDir)
                && System.currentTimeMillis() - lastLeftMillis < 250) return;
        // The last-left record only updates on a real move. Reopening the same folder keeps the
        // earlier record and its timestamp.
        if (currentLocalDir != null && !dir.equals(currentLocalDir)) {
            lastLeftDir = currentLocalDir;
            lastLeftMillis = System.currentTimeMillis();
        }
        clearActiveSession();
        // Set before the grid loads, so the load does not reuse the virtual view.
        pane1.virtualView = null;   // a real directory ends the virtual (e.g. trash) view
        currentLocalDir = dir;
        pane1.setSourceDir(dir);
        clearPreview();
        localFolderOpened(dir, pane1);

        // The watcher callback is posted to the FX thread, and every check below re-reads pane
        // state at delivery time instead of at the time it was queued.
        folderWatcher.watch(dir, () -> Platform.runLater(() -> {
            // The user may have navigated away before the FS event landed.
            if (!dir.equals(currentLocalDir)) return;
            if (pane1.remoteProfileId != null || pane1.mobileDeviceId != null || pane1.virtualView != null)
                return;
            // The folder itself disappeared.
            if (!dir.isDirectory()) { leaveVanishedFolder(pane1, dir); return; }
            reverifyHasMediaAfterChange(dir);
            tree.syncTreeNodeToDisk(dir);
            // Keep a multi-selection intact.
            if (pane1.selected().size() > 1) return;
            reloadCurrentLocalDirectory();
        }));

        // Stored as an absolute path, whatever form dir was given in.
        AppPreferences.setLastDirectory(dir.getAbsolutePath());

        Platform.runLater(() -> {
            // The address bar only mirrors Pane 1 while Pane 1 is the active pane.
            if (activePane() == pane1) addressBar.setText(dir.getAbsolutePath());
        });
        loadGridFromSource(pane1);
        Platform.runLater(() -> tree.syncTreeToActivePane());
        refreshTabStrip(pane1);
    }

    /**
     * Ensure the remote file is cached locally, downloading it if necessary.
     * Must be called from a background thread.
     */
    @Override
    public File resolveRemoteFile(FileItem item) {
        // This may block on a download, so it must stay off the FX thread.
        return FileResolver.resolve(item);
    }
    @Override
    public File resolveRemoteFile(FileItem item,
                                        BooleanSupplier cancelled) {
        return FileResolver.resolve(item, cancelled);
    }

    // ---- WebDAV browsing ----

    /** Navigate the ACTIVE pane to a WebDAV folder.
     *  Listing lives in {@link #openRemoteFolder}. */
    private void openWebDAVFolder(String profileId, String remotePath) {
        openWebDAVFolder(profileId, remotePath, activePane());
    }

    /** Same, but for a given destination pane. */
    private void openWebDAVFolder(String profileId, String remotePath, PaneState pane) {
        openRemoteFolder(FileItem.Source.WEBDAV, profileId, remotePath, pane);
    }

    /**
     * Drive types have a path hierarchy that navigateRemoteUp climbs. Photos and Google Photos are
     * excluded and are handled separately.
     */
    private static boolean isDriveType(ConnectionProfile.Type t) {
        return t == ConnectionProfile.Type.WEBDAV || t == ConnectionProfile.Type.SFTP
            || t == ConnectionProfile.Type.DROPBOX || t == ConnectionProfile.Type.ONEDRIVE;
    }

}
