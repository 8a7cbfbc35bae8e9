/*
 * Routes navigation for the main window: address-bar text, local directories, remote backends and
 * attached mobile devices are each turned into a grid listing for pane 1 or pane 2. The
 * per-backend connection maps, keyed by profile id, supply profiles for the remote routes. All
 * remote routes funnel into openRemoteFolder. Local opens reset any remote session, watch the
 * folder and merge external metadata edits. Listings and device queries run on the daemon worker
 * pool, and every change to a control is handed back through Platform.runLater. Pane choice
 * depends on splitGridEnabled and activeGridPane, and mobileLoadInFlight holds one pending request
 * key per pane to drop duplicate loads.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX controller for the main window.
 */

public final class MainController {

    /**
     * Receives the mobile-listing debug traces from openMobileFolder, each tagged with the
     * "[mobile-grid]" prefix.
     */
    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Background worker pool (daemon threads). */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Cached pool: idle threads are reused and new ones are created on demand, so a slow
        // device listing does not hold back a metadata merge; every thread gets the same name.
        Thread t = new Thread(r, "fm-worker");
        // Daemon threads do not keep the JVM alive, so a listing still running at shutdown does
        // not block exit.
        t.setDaemon(true);
        return t;
    });


    // ── State ─────────────────────────────────────────────────────────────────
    private File currentLocalDir;

    /** Active WebDAV connections: profile ID → service. */
    private final Map<String, WebDAVService> webDAVServices = new java.util.concurrent.ConcurrentHashMap<>();

    /** Active SFTP connections: profile ID → service. */
    private final Map<String, com.sytera.cullstack.service.SFTPService> sftpServices = new java.util.concurrent.ConcurrentHashMap<>();

    /** Active Dropbox connections: profile ID → service. */
    private final Map<String, DropboxService> dropboxServices = new java.util.concurrent.ConcurrentHashMap<>();

    /** Active OneDrive connections: profile ID → service. */
    private final Map<String, com.sytera.cullstack.service.OneDriveService> oneDriveServices = new java.util.concurrent.ConcurrentHashMap<>();

    /** Active Google Photos connections: profile ID → service. */
    private final Map<String, com.sytera.cullstack.service.GooglePhotosService> googlePhotosServices = new java.util.concurrent.ConcurrentHashMap<>();

    /** Active mobile device id, set when a mobile folder opens in pane 1. */
    private String activeMobileDeviceId;

    /** Current browsed path on the active mobile device. */
    private String activeMobilePath = "/";

    /** Last mobile-load dispatched per pane id ("serial|path|recursive"); dedups identical
     * in-flight requests in openMobileFolder. */
    private final Map<Integer, String> mobileLoadInFlight = new java.util.HashMap<>();

    /**
     * Owner window for the import dialogs in importFromAndroidPhone, so they open attached to the
     * main window.
     */
    private Stage primaryStage;

    /** Grid panes — pane 1 (left) and pane 2 (right, used when the grid is split). */
    private final PaneState pane1 = new PaneState(1);
    /**
     * Pane 2 gets remote and mobile folders only when splitGridEnabled is true and activeGridPane
     * is 2; openLocalDirectory always loads into pane 1.
     */
    private final PaneState pane2 = new PaneState(2);

    /** Grid pane that currently has focus (1 or 2). */
    private int activeGridPane = 1;

    /** True when the grid is split into two panes. */
    private boolean splitGridEnabled = false;

    /** Directory last navigated away from and when; openLocalDirectory ignores
     *  a reopen of it within 250 ms. */
    private java.io.File lastLeftDir;
    /**
     * Set only when openLocalDirectory switches to a different directory; compared with
     * currentTimeMillis for the 250 ms window.
     */
    private long   lastLeftMillis;

    /**
     * Written only inside the runLater blocks of openMobileFolder, so it is touched on the FX
     * thread.
     */
    private Label     statusLabel;
    /**
     * openLocalDirectory updates it through Platform.runLater, so a call made off the FX thread
     * does not touch the control directly.
     */
    private javafx.scene.control.TextField addressBar;
    /** Watches the current local directory and reloads the grid on change. */
    private final FolderWatcher folderWatcher = new FolderWatcher();

    // ── Navigation ────────────────────────────────────────────────────────────

    /**
     * Best-effort navigation from the address bar.
     * Supports local paths, WebDAV URLs (http/https), SFTP URLs (sftp://),
     * Dropbox path segments (dropbox://...), and OneDrive path segments (onedrive://...).
     */
    private void navigateToAddress(String path) {
        // The prefix picks the backend: http/https, sftp, dropbox and onedrive each look for a
        // profile, and anything else is a local path; a branch that finds no profile calls
        // restoreAddressBar.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            String matchedProfileId = null;
            String remotePath = "/";
            for (var entry : webDAVServices.entrySet()) {
                // Prefix match against each profile's base URL; the rest is the remote path, so
                // base B with input B + "/photos" yields "/photos", and input equal to B yields
                // "/".
                if (path.startsWith(entry.getValue().getBaseUrl())) {
                    matchedProfileId = entry.getKey();
                    remotePath = path.substring(entry.getValue().getBaseUrl().length());
                    if (remotePath.isEmpty()) remotePath = "/";
                    break;
                }
            }
            // No base URL matched: fall back to the profile already open in pane 1, with
            // remotePath left at "/".
            if (matchedProfileId == null && isWebDAVActive()) {
                matchedProfileId = pane1.remoteProfileId;
            }
            if (matchedProfileId != null) {
                openWebDAVFolder(matchedProfileId, remotePath);
            } else {
                restoreAddressBar();
            }
        } else if (path.startsWith("sftp://")) {
            // sftp://user@host:port/path — parse remote path only
            String afterScheme = path.substring("sftp://".length());
            // User, host and port are discarded and only the part from the first slash is kept, so
            // "user@host:22/pics" gives "/pics" and "user@host" alone gives "/".
            int pathStart = afterScheme.indexOf('/');
            String remotePath = pathStart >= 0 ? afterScheme.substring(pathStart) : "/";
            // Find matching SFTP profile
            String matchedProfileId = null;
            // The SFTP profile is chosen from state, not from the host in the text: pane 1's
            // active profile first, else the first key of sftpServices, whose iteration order
            // ConcurrentHashMap does not define.
            if (isSFTPActive()) {
                matchedProfileId = pane1.remoteProfileId;
            }
            if (matchedProfileId == null && !sftpServices.isEmpty()) {
                matchedProfileId = sftpServices.keySet().iterator().next();
            }
            if (matchedProfileId != null) {
                openSFTPFolder(matchedProfileId, remotePath);
            } else {
                restoreAddressBar();
            }
        } else if (path.startsWith("dropbox://")) {
            // dropbox://account-label/path
            String afterScheme = path.substring("dropbox://".length());
            String matchedProfileId = null;
            String remotePath = "/";
            // Match by account label first (e.g. "dropbox://account-label/folder")
            com.sytera.cullstack.service.ConnectionStore connStore = com.sytera.cullstack.service.ConnectionStore.get();
            // Each Dropbox profile's display label is tried as a prefix, with "Dropbox" used when
            // the store has no profile for the id; "Work/Photos" against label "Work" gives remote
            // path "/Photos".
            for (var entry : dropboxServices.entrySet()) {
                String profId = entry.getKey();
                com.sytera.cullstack.service.ConnectionProfile prof = connStore.byId(profId);
                String label = prof != null ? prof.displayLabel() : "Dropbox";
                if (afterScheme.startsWith(label)) {
                    matchedProfileId = profId;
                    String afterLabel = afterScheme.substring(label.length());
                    if (afterLabel.isEmpty()) afterLabel = "/";
                    remotePath = afterLabel;
                    break;
                }
            }
            // With no label match the first segment is dropped as if it were a label:
            // "Other/Photos" becomes "/Photos" on pane 1's active Dropbox profile.
            if (matchedProfileId == null && isDropboxActive()) {
                matchedProfileId = pane1.remoteProfileId;
                int ps = afterScheme.indexOf('/');
                remotePath = ps >= 0 ? afterScheme.substring(ps) : "/";
            }
            // Last resort is the first connected Dropbox profile, again keeping only the part from
            // the first slash.
            if (matchedProfileId == null && !dropboxServices.isEmpty()) {
                matchedProfileId = dropboxServices.keySet().iterator().next();
                int ps = afterScheme.indexOf('/');
                remotePath = ps >= 0 ? afterScheme.substring(ps) : "/";
            }
            if (matchedProfileId != null) {
                openDropboxFolder(matchedProfileId, remotePath);
            } else {
                restoreAddressBar();
            }
        } else if (path.startsWith("onedrive://")) {
            // onedrive://account-label/path
            String afterScheme = path.substring("onedrive://".length());
            String matchedProfileId = null;
            String remotePath = "/";
            var connStore = com.sytera.cullstack.service.ConnectionStore.get();
            // Same three-step match as the Dropbox branch: label prefix, then pane 1's active
            // OneDrive profile, then the first connected one.
            for (var entry : oneDriveServices.entrySet()) {
                String profId = entry.getKey();
                var prof = connStore.byId(profId);
                String label = prof != null ? prof.displayLabel() : "OneDrive";
                if (afterScheme.startsWith(label)) {
                    matchedProfileId = profId;
                    String afterLabel = afterScheme.substring(label.length());
                    remotePath = afterLabel.isEmpty() ? "/" : afterLabel;
                    break;
                }
            }
            if (matchedProfileId == null && isOneDriveActive()) {
                matchedProfileId = pane1.remoteProfileId;
                int ps = afterScheme.indexOf('/');
                remotePath = ps >= 0 ? afterScheme.substring(ps) : "/";
            }
            if (matchedProfileId == null && !oneDriveServices.isEmpty()) {
                matchedProfileId = oneDriveServices.keySet().iterator().next();
                int ps = afterScheme.indexOf('/');
                remotePath = ps >= 0 ? afterScheme.substring(ps) : "/";
            }
            if (matchedProfileId != null) {
                openOneDriveFolder(matchedProfileId, remotePath);
            } else {
                restoreAddressBar();
            }
        } else {
            File dir = new File(path);
            // A missing path or a regular file restores the bar text and reports the input through
            // the localized error message.
            if (dir.isDirectory()) {
                openLocalDirectory(dir);
            } else {
                restoreAddressBar();
                showError(Messages.t("error.invalid_directory", path));
            }
        }
    }

    /**
     * Reload the current local directory into pane 1. Does nothing if there
     * is no current local directory.
     */
    private void reloadCurrentLocalDirectory() {
        // Guards against a directory deleted or unmounted since it was opened; the reload always
        // targets pane 1.
        if (currentLocalDir == null || !currentLocalDir.isDirectory()) return;
        loadGridFromSource(pane1);
    }

    public void openLocalDirectory(File dir) {
        // Null or non-directory input returns before any state changes.
        if (dir == null || !dir.isDirectory()) return;

        // Ignore a reopen of the directory just left within 250 ms.
        if (dir.equals(lastLeftDir)
                && System.currentTimeMillis() - lastLeftMillis < 250) {
            // A reopen of lastLeftDir within 250 ms returns here without touching state: after
            // leaving A for B at t=0, openLocalDirectory(A) at t=100 is dropped, while at t=300 it
            // proceeds.
            return;
        }
        // Recorded only on a real change, so reopening the current directory never starts the 250
        // ms window.
        if (currentLocalDir != null && !dir.equals(currentLocalDir)) {
            lastLeftDir    = currentLocalDir;
            lastLeftMillis = System.currentTimeMillis();
        }

        // Detach from any active remote session before going local.
        clearActiveSession();
        // Set after clearActiveSession and before the watcher is registered, because the watcher
        // callback compares against it to drop events for a directory already left.
        currentLocalDir = dir;
        pane1.setSourceDir(dir);
        // Reset preview state from the previous directory.
        clearPreview();

        // Merge external IPTC and rating edits off the FX thread; IPTC first.
        executor.submit(() -> {
            // Both merges run in one task, so the ratings merge starts only after the IPTC merge
            // returns; the task runs alongside the grid load below, not before it.
            IptcStore.get().mergeExternalEdits(dir);
            RatingsStore.get().mergeExternalEdits(dir);
        });

        // Reload the grid on the FX thread when the watched folder changes.
        final File watchTarget = dir;
        folderWatcher.watch(dir, () -> {
            javafx.application.Platform.runLater(() -> {
                // Stale callback: the user has moved to another directory since the event was
                // queued, so it no longer applies.
                if (!watchTarget.equals(currentLocalDir)) return;
                // Runs on every change event for the current directory, even when the reload below
                // is skipped.
                reverifyHasMediaAfterChange(watchTarget);
                // Keep an active multi-selection instead of reloading over it.
                if (pane1.selected().size() > 1) return;
                // Reached only when at most one item is selected; with two or more selected the
                // reload is skipped so the selection survives.
                reloadCurrentLocalDirectory();
            });
        });

        // The path is saved to preferences before the listing, so it is stored even if the folder
        // has no subfolders.
        AppPreferences.setLastDirectory(dir.getAbsolutePath());
        javafx.application.Platform.runLater(() -> addressBar.setText(dir.getAbsolutePath()));

        // Entries: parent nav, subfolders, mounted drives, network sources.
        List<FileItem> items = new ArrayList<>();
        // The list starts with a parent-navigation entry, followed by subdirectories only; plain
        // files are not added here.
        items.add(FileItem.parentNav());

        // children may be null, which the next check handles by skipping the subfolder entries.
        File[] children = filterVisible(dir.listFiles());
        if (children != null) {
            // Only directories are kept, sorted by name with NaturalOrder.CASE_INSENSITIVE, and
            // each becomes a local item.
            Arrays.stream(children)
                  .filter(File::isDirectory)
                  .sorted(Comparator.comparing(File::getName, com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE))
                  .map(FileItem::ofLocal)
                  .forEach(items::add);
        }
        // System Volumes section
        List<File> volumes = listMountedVolumes();
        // The drives header is added only when at least one volume is found, so no empty section
        // appears.
        if (!volumes.isEmpty()) {
            items.add(FileItem.header(Messages.t("tree.section.drives")));
            for (File vol : volumes) {
                items.add(FileItem.ofLocal(vol));
            }
        }

        // Network section: shown when any remote connection exists or Photos is available.
        boolean photosAvailable = PhotosService.isAvailable();
        // Shown unless every connection map is empty and Photos is unavailable; a single SFTP
        // connection, or Photos alone, is enough to add the section.
        if (!(webDAVServices.isEmpty() && sftpServices.isEmpty() && dropboxServices.isEmpty()
                && oneDriveServices.isEmpty() && googlePhotosServices.isEmpty() && !photosAvailable)) {
            items.add(FileItem.header(Messages.t("tree.section.network")));
            if (photosAvailable) {
                // The Photos entry comes first under the header, ahead of the per-profile entries.
                items.add(FileItem.ofPhotos(Messages.t("sidebar.icloud_photos"), null, true, 0L, 0L));
            }
            ConnectionStore connStore = ConnectionStore.get();
            // One root-level entry per connected profile, grouped by backend in a fixed order;
            // within a backend the order follows map iteration, and profileLabel gets the backend
            // name as its fallback.
            for (var entry : webDAVServices.entrySet()) {
                String profId = entry.getKey();
                items.add(FileItem.ofWebDAV(profileLabel(connStore, profId, "WebDAV"), "/", true, profId));
            }
            for (var entry : sftpServices.entrySet()) {
                String profId = entry.getKey();
                items.add(FileItem.ofSFTP(profileLabel(connStore, profId, "SFTP"), "/", true, profId));
            }
            for (var entry : dropboxServices.entrySet()) {
                String profId = entry.getKey();
                items.add(FileItem.ofDropbox(profileLabel(connStore, profId, "Dropbox"), "/", true, profId));
            }
            for (var entry : oneDriveServices.entrySet()) {
                String profId = entry.getKey();
                items.add(FileItem.ofOneDrive(profileLabel(connStore, profId, "OneDrive"), "/", true, profId));
            }
            for (var entry : googlePhotosServices.entrySet()) {
                String profId = entry.getKey();
                items.add(FileItem.ofGooglePhotos(profileLabel(connStore, profId, "Google Photos"), null, true, 0L, 0L,
                        profId));
            }
        }

        // The grid reads from pane 1's source directory, set earlier through setSourceDir.
        loadGridFromSource(pane1);
        // Deferred to the FX thread, so it runs after the address-bar update queued earlier.
        javafx.application.Platform.runLater(() -> revealTreeNodeFor(dir));

        // Paint the connections tabs above the grid.
        refreshTabStrip(pane1);
    }

    // ── WebDAV navigation ────────────────────────────────────────────────────────────────────────────────────

    /**
     * Convert a {@link FileItem} → local {@link File} via {@link FileResolver}.
     */
    private File resolveRemoteFile(FileItem item) {
        return FileResolver.resolve(item);
    }

    /** Cache key for a remote FileItem's thumbnail. */
    private static String remoteThumbKey(FileItem item) {
        return ImageService.remoteThumbKey(item);
    }

    /**
     * Pane 2 is used only when the grid is split and pane 2 has focus; with the split off, focus
     * on pane 2 is ignored.
     */
    private void openWebDAVFolder(String profileId, String remotePath) {
        // Route to pane 2 when the grid is split and pane 2 has focus.
        openWebDAVFolder(profileId, remotePath,
                activeGridPane == 2 && splitGridEnabled ? pane2 : pane1);
    }

    private void openWebDAVFolder(String profileId, String remotePath, PaneState ctx) {
        openRemoteFolder(FileItem.Source.WEBDAV, profileId, remotePath, ctx);
    }

    /**
     * True for the folder-based remote backends: WebDAV, SFTP, Dropbox and OneDrive.
     */
    private static boolean isDriveType(com.sytera.cullstack.service.ConnectionProfile.Type t) {
        return t == com.sytera.cullstack.service.ConnectionProfile.Type.WEBDAV
            || t == com.sytera.cullstack.service.ConnectionProfile.Type.SFTP
            || t == com.sytera.cullstack.service.ConnectionProfile.Type.DROPBOX
            || t == com.sytera.cullstack.service.ConnectionProfile.Type.ONEDRIVE;
    }

    /**
     * Up navigation for any remote backend: derives the parent remote path
     * and routes through openRemoteFolder.
     *
     * No-op when already at the root or not in a remote session.
     */
    private void navigateRemoteUp(PaneState ctx) {
        // Both the profile and the backend type are needed, because the type selects the Source
        // through RemoteBackends.sourceOf.
        if (ctx.remoteProfileId == null || ctx.remoteType == null) return;
        String path = ctx.remotePath != null ? ctx.remotePath : "/";
        if (path.equals("/") || path.isBlank()) return;
        // A trailing slash is dropped before finding the parent, so "/Photos/Trips/" and
        // "/Photos/Trips" both go up to "/Photos".
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int lastSlash = trimmed.lastIndexOf('/');
        // lastSlash of 0 means a top-level folder such as "/Photos", whose parent is "/"; -1 (no
        // slash at all) also gives "/".
        String parent = lastSlash > 0 ? trimmed.substring(0, lastSlash) : "/";
        openRemoteFolder(
                com.sytera.cullstack.service.RemoteBackends.sourceOf(ctx.remoteType),
                ctx.remoteProfileId, parent, ctx);
    }

    // ── SFTP navigation ──────────────────────────────────────────────────────────────────────────────────────

    private void openSFTPFolder(String profileId, String remotePath) {
        // Same pane rule as openWebDAVFolder; the three-argument form lets a caller name the pane
        // directly.
        openSFTPFolder(profileId, remotePath, activeGridPane == 2 && splitGridEnabled ? pane2 : pane1);
    }

    private void openSFTPFolder(String profileId, String remotePath, PaneState ctx) {
        openRemoteFolder(FileItem.Source.SFTP, profileId, remotePath, ctx);
    }

    // ── Dropbox navigation ───────────────────────────────────────────────────────────────────────────────────────

    private void openDropboxFolder(String profileId, String remotePath) {
        openDropboxFolder(profileId, remotePath, activeGridPane == 2 && splitGridEnabled ? pane2 : pane1);
    }

    private void openDropboxFolder(String profileId, String remotePath, PaneState ctx) {
        openRemoteFolder(FileItem.Source.DROPBOX, profileId, remotePath, ctx);
    }

    // ── OneDrive navigation ──────────────────────────────────────────────────────────────────────────────────────

    private void openOneDriveFolder(String profileId, String remotePath) {
        openOneDriveFolder(profileId, remotePath, activeGridPane == 2 && splitGridEnabled ? pane2 : pane1);
    }

    private void openOneDriveFolder(String profileId, String remotePath, PaneState ctx) {
        openRemoteFolder(FileItem.Source.ONEDRIVE, profileId, remotePath, ctx);
    }

    // ── Google Photos navigation ────

    /** No-op. */
    private void openGooglePhotosLibrary(String profileId) {
    }

    /** No-op. */
    private void openGooglePhotosLibrary(String profileId, PaneState ctx) {
    }

    // ── Mobile device navigation ──────────────────────────────────────────────────────────────────────────────

    /**
     * Active-pane entry: opens in pane 2 when the grid is split and pane 2
     * has focus, otherwise in pane 1.
     */
    private void openMobileFolder(String serial, String path) {
        openMobileFolder(serial, path,
                activeGridPane == 2 && splitGridEnabled ? pane2 : pane1);
    }

    /**
     * Per-pane core of {@link #openMobileFolder(String, String)}.
     * Lists files on a background thread and populates the pane's grid.
     */
    private void openMobileFolder(String serial, String path, PaneState ctx) {
        // A null serial aborts, and a null or empty path means the device root.
        if (serial == null) return;
        if (path == null || path.isEmpty()) path = "/";
        // Read once, so the dedup key, the listing call and the log all use the same value even if
        // the pane's toggle changes meanwhile.
        final boolean recursive = ctx.getRecursive();

        // Dedup identical in-flight requests per pane.
        final String requestKey = serial + "|" + path + "|" + recursive;
        synchronized (mobileLoadInFlight) {
            // Repeating the exact serial, path and recursive combination for this pane is skipped
            // while the first request is pending, e.g. "ABC|/DCIM|false" twice; a different path,
            // or the other pane, proceeds and replaces that pane's entry.
            if (requestKey.equals(mobileLoadInFlight.get(ctx.id))) {
                log.debug("[mobile-grid] dedup: skip in-flight " + requestKey
                        + " pane=" + ctx.id);
                return;
            }
            // Removed only through clearMobileInFlight, on both the failure and the success path,
            // so the same key can load again once this request finishes.
            mobileLoadInFlight.put(ctx.id, requestKey);
        }

        log.debug("[mobile-grid] openMobileFolder device=" + serial
                + " path=" + path + " pane=" + ctx.id
                + " recursive=" + recursive);

        // Pane 1 tracks the active mobile device + path.
        if (ctx.id == 1) {
            // Only pane 1 owns the active session: it leaves any remote session and records device
            // and path, while pane 2 loads leave this state alone.
            clearActiveSession();
            activeMobileDeviceId = serial;
            activeMobilePath = path;
        }

        String targetPath = path;
        String targetSerial = serial;
        final PaneState target = ctx;

        // Spinner is turned on from the FX thread; both exits of the worker below turn it off
        // again.
        javafx.application.Platform.runLater(() -> setGridLoading(true));

        executor.submit(() -> {
            List<com.sytera.cullstack.service.MobileDeviceFile> devFiles;
            try {
                // Recursive mode walks subfolders through listFilesRecursive; otherwise only the
                // folder's direct children are listed.
                devFiles = recursive
                        ? com.sytera.cullstack.service.MobileDevices.get()
                                .listFilesRecursive(targetSerial, targetPath)
                        : com.sytera.cullstack.service.MobileDevices.get()
                                .listFiles(targetSerial, targetPath);
            } catch (Exception e) {
                // On failure the in-flight key is cleared first so the user can retry the same
                // folder, then the spinner stops and the error is shown; the grid keeps its
                // previous content.
                javafx.application.Platform.runLater(() -> {
                    clearMobileInFlight(target.id, requestKey);
                    setGridLoading(false);
                    showError("Failed to list device folder " + targetPath
                            + ": " + e.getMessage());
                });
                return;
            }

            List<FileItem> items = new ArrayList<>();
            // No parent entry at the device root.
            if (!targetPath.equals("/")) items.add(FileItem.parentNav());

            // Keep non-hidden directories and visible media files; count the rest as skipped.
            int dirCount = 0, mediaCount = 0, skipped = 0;
            String sampleNonMedia = null;
            boolean showHidden = com.sytera.cullstack.util.AppPreferences.isShowHidden();
            for (com.sytera.cullstack.service.MobileDeviceFile f : devFiles) {
                // Hidden-system-name filter skipped when user toggled showHidden.
                boolean hidden = !showHidden && isHiddenSystemName(f.name());
                // Directories need only pass the hidden-name check; files also need isMedia and a
                // visible media name. With showHidden on, hidden-named entries face the same
                // tests.
                if (!hidden && (f.isDirectory()
                        || (f.isMedia() && isVisibleMediaFilename(f.name())))) {
                    if (f.isDirectory()) dirCount++; else mediaCount++;
                    items.add(FileItem.ofMobile(f.name(), f.path(), f.isDirectory(), f.size(), f.lastModified(), targetSerial));
                } else {
                    skipped++;
                    // Only the first rejected entry is kept, with its MIME type, for the debug
                    // line below.
                    if (sampleNonMedia == null) {
                        sampleNonMedia = f.name() + " (mime=" + f.mimeType() + ")";
                    }
                }
            }
            // Kept count: 3 folders and 10 photos with 2 rejected entries give finalCount 13 and
            // finalSkipped 2.
            final int finalCount = dirCount + mediaCount;
            final int finalDirs = dirCount;
            final int finalMedia = mediaCount;
            final int finalSkipped = skipped;
            log.debug("[mobile-grid] filter results: " + devFiles.size()
                    + " entries \u2192 " + finalCount + " kept ("
                    + finalDirs + " dirs, " + finalMedia + " media), "
                    + finalSkipped + " skipped"
                    + (sampleNonMedia != null ? "; first skipped: " + sampleNonMedia : ""));

            // Status bar — resolve a friendly label for the device.
            String deviceLabel = "USB Device";
            // Label lookup is best effort: any exception leaves "USB Device"; a matching device
            // gives displayName when non-empty, else model, else "USB Device".
            try {
                for (var d : com.sytera.cullstack.service.MobileDevices.get().listDevices()) {
                    if (targetSerial.equals(d.id())) {
                        deviceLabel = d.displayName() != null && !d.displayName().isEmpty()
                                ? d.displayName()
                                : (d.model() != null ? d.model() : "USB Device");
                        break;
                    }
                }
            } catch (Exception ignore) {}
            final String finalDeviceLabel = deviceLabel;

            javafx.application.Platform.runLater(() -> {
                // The key is released before the grid is touched; a newer request for the same
                // pane keeps its entry because clearMobileInFlight compares keys.
                clearMobileInFlight(target.id, requestKey);
                // The pane's current items get a separate copy, the observable items take the list
                // itself, and selection is cleared before the grid filter is applied.
                target.setCurrentItems(new ArrayList<>(items));
                target.items().setAll(items);
                target.selected().clear();
                applyGridFilter(target);

                int after = target.filtered().size();
                log.debug("[mobile-grid] grid populated: items="
                        + target.items().size()
                        + " after-filter=" + after);

                // File count in the status bar for pane 1 only.
                if (target.id == 1) {
                    // The count is media only, so the 13-item example above reports 10; a pane 2
                    // load leaves the file count unchanged.
                    updateStatusFileCount(finalMedia);
                }

                // Pane 2 has its own message key; both show device label, path and media count.
                statusLabel.setText(Messages.t(
                        target.id == 2 ? "status.backend_listing_pane2" : "status.backend_listing",
                        finalDeviceLabel, targetPath, finalMedia));
                setGridLoading(false);
                // grid() can be null, so focus is requested only when the pane has a grid.
                if (target.grid() != null) target.grid().requestFocus();
            });
        });
    }

    private void clearMobileInFlight(int paneId, String requestKey) {
        synchronized (mobileLoadInFlight) {
            // Removes only when the stored key still matches: if pane 1 moved from /A to /B while
            // /A was loading, /A finishing does not clear the pending /B entry.
            if (requestKey.equals(mobileLoadInFlight.get(paneId))) {
                mobileLoadInFlight.remove(paneId);
            }
        }
    }

    /** Picks an attached mobile device and bulk-imports from it. With a single
     *  device attached the chooser is skipped. Devices are listed off the FX thread. */
    private void importFromAndroidPhone() {
        // Listing devices can block, so it runs on a worker; the dialogs and the import call all
        // run on the FX thread.
        executor.submit(() -> {
            List<com.sytera.cullstack.service.MobileDevice> devices;
            try {
                devices = com.sytera.cullstack.service.MobileDevices.get().listDevices();
            } catch (Exception e) {
                javafx.application.Platform.runLater(() -> showError(
                        "Failed to list mobile devices: " + e.getMessage()));
                return;
            }
            javafx.application.Platform.runLater(() -> {
                // Zero devices shows an information alert, one device is imported at once, and two
                // or more ask the user to pick, with the first preselected.
                if (devices.isEmpty()) {
                    Alert a = new Alert(Alert.AlertType.INFORMATION);
                    a.initOwner(primaryStage);
                    a.setTitle(Messages.t("dialog.import_phone.no_devices_title"));
                    a.setHeaderText(null);
                    a.setContentText(Messages.t("dialog.import_phone.no_devices_msg"));
                    a.showAndWait();
                } else if (devices.size() == 1) {
                    bulkImportFromMobileDevice(devices.get(0));
                } else {
                    ChoiceDialog<com.sytera.cullstack.service.MobileDevice> pick =
                            new ChoiceDialog<>(devices.get(0), devices);
                    pick.initOwner(primaryStage);
                    pick.setTitle(Messages.t("dialog.import_phone.choose_title"));
                    pick.setHeaderText(null);
                    pick.setContentText(Messages.t("dialog.import_phone.choose_msg"));
                    // Show each device by its readable label (name, plus model when it differs).
                    javafx.scene.control.ComboBox<com.sytera.cullstack.service.MobileDevice> cb =
                            (javafx.scene.control.ComboBox<com.sytera.cullstack.service.MobileDevice>)
                            pick.getDialogPane().lookup(".combo-box");
                    // The combo box is found by CSS lookup; when the lookup returns null the
                    // dialog keeps its default display of each device.
                    if (cb != null) {
                        cb.setConverter(new javafx.util.StringConverter<>() {
                            @Override public String toString(com.sytera.cullstack.service.MobileDevice d) {
                                if (d == null) return "";
                                // Uses the model when there is no display name, and adds the model
                                // in brackets when it differs: name "Phone A" with model "M1"
                                // shows "Phone A (M1)".
                                String name = d.displayName() != null ? d.displayName() : d.model();
                                if (d.model() != null && !d.model().equals(name)) name += " (" + d.model() + ")";
                                return name;
                            }
                            @Override public com.sytera.cullstack.service.MobileDevice fromString(String s) { return null; }
                        });
                    }
                    // Cancelling the dialog yields an empty Optional, so nothing is imported.
                    pick.showAndWait().ifPresent(this::bulkImportFromMobileDevice);
                }
            });
        });
    }
}
