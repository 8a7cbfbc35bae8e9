package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.CopyNames;
import com.sytera.cullstack.service.GooglePhotosOAuth;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.ui.FullImageViewer;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the two browsing panes for local, remote, mobile and Photos sources, and opens media in
 * the fullscreen viewer.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Listings and disposal run on this pool, and their results are handed back to the FX thread
     * with Platform.runLater.
     */
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    /** Per-pane in-flight dedup for mobile loads: id -> "deviceId|path|recursive". */
    private final Map<Integer, String> mobileLoadInFlight = new HashMap<>();

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    boolean splitGridEnabled = false;
    private Label statusLabel;
    TextField addressBar;

    /** File-operation handlers. */
    final FileActions fileActions = new FileActions(this);
    /** Grid filtering. */
    final GridFilter filter = new GridFilter(this);
    private VideoPlayerControl previewPlayer;

    /**
     * Cloud, mobile and Photos sources all check this one gate.
     */
    private static final BooleanSupplier GATE_CLOUD = FeatureGate::cloudBackends;

    // =========================================================================
    //  Remote browsing – SFTP / Dropbox / OneDrive
    // =========================================================================

    private void navigateRemoteUp(PaneState state) {
        // Both the profile and the type are needed to choose the backend and reopen it.
        if (state.remoteProfileId == null || state.remoteType == null) return;
        String path = state.remotePath == null ? "/" : state.remotePath;
        if (path.equals("/") || path.isBlank()) return;
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // For example, "/a/b/" is trimmed to "/a/b" and gives "/a". Both "/a" (slash at index 0)
        // and "a" (no slash) give "/".
        int idx = path.lastIndexOf('/');
        String parent = idx > 0 ? path.substring(0, idx) : "/";
        openRemoteFolder(RemoteBackends.sourceOf(state.remoteType), state.remoteProfileId, parent, state);
    }

    private void openSFTPFolder(String profileId, String path) {
        openSFTPFolder(profileId, path, activePane());
    }

    private void openSFTPFolder(String profileId, String path, PaneState targetPane) {
        openRemoteFolder(FileItem.Source.SFTP, profileId, path, targetPane);
    }

    private void openDropboxFolder(String profileId, String path) {
        openDropboxFolder(profileId, path, activePane());
    }

    private void openDropboxFolder(String profileId, String path, PaneState targetPane) {
        openRemoteFolder(FileItem.Source.DROPBOX, profileId, path, targetPane);
    }

    private void openOneDriveFolder(String profileId, String path) {
        openOneDriveFolder(profileId, path, activePane());
    }

    private void openOneDriveFolder(String profileId, String path, PaneState targetPane) {
        openRemoteFolder(FileItem.Source.ONEDRIVE, profileId, path, targetPane);
    }

    // =========================================================================
    //  Mobile device browsing
    // =========================================================================

    private void openMobileFolder(String deviceId, String devicePath, PaneState targetPane) {
        // The tier gate is checked before anything else, so a blocked call changes no pane state.
        if (!requireGate(GATE_CLOUD)) return; // cloud/mobile sources — pro tier
        if (deviceId == null) return;

        // A device navigation leaves any virtual view.
        PaneState state = targetPane;
        // The virtual view is cleared before the dedup check, so even a skipped duplicate leaves
        // the pane out of any virtual view.
        state.virtualView = null;

        // Recursion follows the pane's recursive toggle; it is not reset here.
        String loadPath = devicePath != null && !devicePath.isEmpty() ? devicePath : "/";
        boolean recursive = state.getRecursive();

        // In-flight dedup: drop a duplicate request for the same target into the same pane.
        String dedupKey = deviceId + "|" + loadPath + "|" + recursive;
        synchronized (mobileLoadInFlight) {
            if (dedupKey.equals(mobileLoadInFlight.get(state.id))) {
                log.debug("[mobile-grid] dedup: skip in-flight " + dedupKey + " pane=" + state.id);
                return;
            }
            mobileLoadInFlight.put(state.id, dedupKey);
        }

        log.debug("[mobile-grid] openMobileFolder device=" + deviceId + " path=" + loadPath
                + " pane=" + state.id + " recursive=" + recursive);

        // Clear any local/remote session info, since we are now in device mode.
        if (state.id == 1) {
            // Status-bar / toolbar session coupling is driven by pane 1 only.
            clearActiveSession();
        } else {
            state.remoteProfileId = null;
            state.remoteType = null;
            // The path is reset to "/" rather than null for pane 2.
            state.remotePath = "/";
        }
        state.mobileDeviceId = deviceId;
        state.mobilePath = loadPath;

        // Platform.runLater runs tasks in the order they are posted, so this loading flag is set
        // before either completion task below clears it.
        Platform.runLater(() -> setGridLoading(state, true));

        executor.submit(() -> {
            List<MobileDeviceFile> files;
            try {
                files = recursive
                        ? MobileDevices.get().listFilesRecursive(deviceId, loadPath)
                        : MobileDevices.get().listFiles(deviceId, loadPath);
            } catch (Exception e) {
                Platform.runLater(() -> {
                    // The entry is cleared on failure too; otherwise every retry of the same
                    // folder into this pane would be skipped as a duplicate.
                    clearMobileInFlight(state.id, dedupKey);
                    setGridLoading(state, false);
                    showError("Failed to list device folder " + loadPath + ": " + e.getMessage());
                });
                return;
            }

            // Keep directories and media with a recognised name; hidden system names only when
            // the user opted in. Everything else is counted as skipped for the diagnostics log.
            List<FileItem> newItems = new ArrayList<>();
            if (!loadPath.equals("/")) {
                // The root has no parent entry, and every other folder starts with one.
                newItems.add(FileItem.parentNav());
            }
            int dirs = 0, media = 0, skipped = 0;
            String firstSkipped = null;
            boolean showHidden = AppPreferences.isShowHidden();
            for (MobileDeviceFile f : files) {
                // Hidden-name filtering applies only when the user has not opted in to show hidden
                // files.
                boolean hidden = !showHidden && isHiddenSystemName(f.name());
                boolean visible = !hidden && (f.isDirectory()
                        || (f.isMedia() && isVisibleMediaFilename(f.name())));
                if (visible) {
                    if (f.isDirectory()) {
                        dirs++;
                    } else {
                        media++;
                    }
                    newItems.add(FileItem.ofMobile(
                            f.name(), f.path(), f.isDirectory(), f.size(),
                            f.lastModified(), deviceId));
                } else {
                    skipped++;
                    if (firstSkipped == null) {
                        firstSkipped = f.name() + " (mime=" + f.mimeType() + ")";
                    }
                }
            }
            final List<FileItem> finalItems = newItems;
            final int mediaCount = media;
            log.debug("[mobile-grid] filter results: " + files.size() + " entries → " + (dirs + media)
                    + " kept (" + dirs + " dirs, " + media + " media), "
                    + skipped + " skipped"
                    + (firstSkipped != null ? "; first skipped: " + firstSkipped : ""));

            Platform.runLater(() -> {
                clearMobileInFlight(state.id, dedupKey);
                // This is a separate copy, so later changes to items() do not change the stored
                // current list.
                state.setCurrentItems(new ArrayList<>(finalItems)); // all items; filtering is applied afterwards
                state.items().setAll(finalItems);
                state.selected().clear();
                filter.applyGridFilter(state);
                int filteredSize = state.filtered().size();
                log.debug("[mobile-grid] grid populated: items="
                        + state.items().size() + " after-filter=" + filteredSize);

                // Status-bar session coupling + "Files: N" belong to pane 1 only.
                if (state.id == 1) updateStatusFileCount(mediaCount);
                String deviceLabel = "USB Device";
                try {
                    for (MobileDevice d : MobileDevices.get().listDevices()) {
                        if (deviceId.equals(d.id())) {
                            deviceLabel = (d.displayName() != null && !d.displayName().isEmpty())
                                    ? d.displayName()
                                    : (d.model() != null ? d.model() : "USB Device");
                            break;
                        }
                    }
                } catch (Exception ignored) {}
                statusLabel.setText(Messages.t(state.id == 2 ? "status.backend_listing_pane2" : "status.backend_listing",
                        deviceLabel, loadPath, mediaCount));
                setGridLoading(state, false);
                // Focus moves only if the pane has a grid.
                if (state.grid() != null) state.grid().requestFocus();
            });
        });
    }

    /** Clears the in-flight dedup entry, but only if it still refers to this exact request. */
    private void clearMobileInFlight(int paneId, String dedupKey) {
        synchronized (mobileLoadInFlight) {
            // A later request for another target into the same pane overwrites the entry, so a
            // finishing older request must not remove it; only a matching key is cleared.
            if (dedupKey.equals(mobileLoadInFlight.get(paneId))) {
                mobileLoadInFlight.remove(paneId);
            }
        }
    }

    private void navigateMobileUp(PaneState state) {
        if (state == null || state.mobileDeviceId == null) return;
        String path = state.mobilePath == null ? "/" : state.mobilePath;
        if (path.equals("/") || path.isBlank()) return;
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // The parent is derived as in navigateRemoteUp. For example, "/DCIM/Camera" gives "/DCIM",
        // and "/DCIM" gives "/".
        int idx = path.lastIndexOf('/');
        String parent = idx > 0 ? path.substring(0, idx) : "/";
        openMobileFolder(state.mobileDeviceId, parent, state);
    }

    /** True when running on macOS. */
    static boolean isMac() {
        // The "" default keeps a missing os.name property from causing a null dereference.
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /** Yields a usable Google Photos access token, refreshing or re-authorising as needed. */
    String ensureGooglePhotosAccessToken(Consumer<String> status) throws IOException {
        String access = AppPreferences.getGooglePhotosAccessToken();
        String refresh = AppPreferences.getGooglePhotosRefreshToken();
        if (refresh != null && !refresh.isBlank()) {
            try {
                status.accept(Messages.t("dialog.import.refreshing"));
                String fresh = GooglePhotosOAuth.refreshAccessToken(refresh);
                // The refresh call yields only an access token, so the existing refresh token and
                // account name are stored again alongside it.
                AppPreferences.setGooglePhotosTokens(fresh, refresh, AppPreferences.getGooglePhotosAccountName());
                return fresh;
            } catch (IOException e) {
                log.warn("[google-photos] refresh failed, re-authorizing: " + e.getMessage());
            }
        }
        // Reaching here with a non-null refresh token means the refresh failed or the token was
        // blank, so the stored access token is not reused and a full authorisation runs.
        if (access == null || access.isBlank() || refresh != null) {
            status.accept(Messages.t("dialog.import.authorizing"));
            GooglePhotosOAuth.TokenPair tp = GooglePhotosOAuth.authorize();
            AppPreferences.setGooglePhotosTokens(tp.accessToken(), tp.refreshToken(), tp.accountName());
            return tp.accessToken();
        }
        return access;
    }

    /** Picks a file extension from a media MIME type (fallback ".bin"). */
    static String extensionFromMime(String mime) {
        if (mime == null) return ".bin";
        // Locale.US keeps lower-casing independent of the user's locale. Unlisted or null types
        // give ".bin".
        return switch (mime.toLowerCase(Locale.US)) {
            case "image/jpeg" -> ".jpg";
            case "image/png" -> ".png";
            case "image/heic" -> ".heic";
            case "image/heif" -> ".heif";
            case "image/gif" -> ".gif";
            case "image/webp" -> ".webp";
            case "video/mp4" -> ".mp4";
            case "video/quicktime" -> ".mov";
            default -> ".bin";
        };
    }

    /** Re-derives a collision-free name against the target folder's existing entries. */
    static String uniqueName(Set<String> existing, String wanted) {
        // A free name is returned unchanged; CopyNames.next is only asked for a new name on
        // collision.
        if (!existing.contains(wanted)) return wanted;
        return CopyNames.next(wanted, false, existing);
    }

    // =========================================================================
    //  Photos (iCloud Photos)
    // =========================================================================

    /** Opens the iCloud Photos library. */
    private void openPhotosLibrary(PaneState state) {
        if (!requireGate(GATE_CLOUD)) return; // cloud/mobile sources — pro tier
        if (!PhotosService.isAvailable()) {
            showError(Messages.t("error.photos.macos_only"));
            return;
        }
        // Photos paths are "|"-joined trails; reopen the pane's current trail (root if none).
        ensurePhotosSession(state);
        // A pane with no trail reopens the Photos root.
        loadPhotosPath(state, state.remotePath == null ? "/" : state.remotePath);
    }

    /** Initialises the Photos session on the opening pane (status-bar coupling stays pane-1). */
    private void ensurePhotosSession(PaneState state) {
        // This is read before any session field is written, so it reflects the backend the pane
        // was on before this call.
        boolean alreadyPhotos = state.remoteType == ConnectionProfile.Type.PHOTOS;
        if (state.id == 1) {
            // Switching from a different backend must seed the session; re-entering an
            // already-active Photos session leaves it as is.
            if (!alreadyPhotos) setActiveSession("photos:default", ConnectionProfile.Type.PHOTOS, "/");
        } else {
            pane2.remoteProfileId = "photos:default";
            pane2.remoteType = ConnectionProfile.Type.PHOTOS;
            if (!alreadyPhotos) pane2.remotePath = "/";
        }
        Platform.runLater(() -> setGridLoading(state, true));
    }

    /**
     * Lists the Photos folder named by {@code trail} (a {@code "|"}-joined trail; {@code "/"} = root)
     * into {@code state}: the "All Photos" entry and top-level albums at the root, the whole library
     * for "all", the child albums of a folder, or the assets of a plain album. Works for any pane.
     */
    void loadPhotosPath(PaneState state, String trail) {
        if (!requireGate(GATE_CLOUD)) return;
        // A null or blank trail is treated as the root.
        String path = (trail == null || trail.isBlank()) ? "/" : trail;
        state.virtualView = null;
        state.remotePath = path;

        Platform.runLater(() -> {
            // The address bar follows pane 1 only.
            if (state.id == 1) addressBar.setText(photosTrailLabel(path, false));
            setGridLoading(state, true);
        });

        executor.submit(() -> {
            PhotosService service = PhotosService.getShared();
            // Only a DENIED status stops here; any other status goes on to list.
            if (service.ensureAuthorized() == PhotosService.AuthStatus.DENIED) {
                Platform.runLater(() -> {
                    setGridLoading(state, false);
                    showError(Messages.t("error.photos.access_denied"));
                });
                return;
            }
            try {
                List<FileItem> collections;
                String statusTrail;
                String leaf = photosLeafSegment(path);
                String kind = photosKindOf(leaf);
                String id = photosIdOf(leaf);
                if ("/".equals(path)) { // root: the "All Photos" entry + top-level albums
                    collections = new ArrayList<>();
                    collections.add(service.allPhotosEntry());
                    collections.addAll(service.listAlbums(null));
                    statusTrail = "/";
                } else if ("all".equals(kind)) { // the whole library — not an album, not a folder
                    // "All Photos" is listed from offset 0 and capped at 2000 assets, while an
                    // album lists all its assets.
                    collections = service.listAssets(2000, 0);
                    statusTrail = Messages.t("photos.all_photos");
                } else if ("folder".equals(kind)) { // a folder: list its child folders + albums
                    collections = service.listAlbums(id);
                    statusTrail = photosTrailLabel(path, false);
                } else { // a plain album: list its assets
                    collections = service.listAlbumAssets(id, Integer.MAX_VALUE, 0);
                    statusTrail = photosTrailLabel(path, false);
                }
                // Keep collections and assets with a recognised media name.
                List<FileItem> files = new ArrayList<>();
                // Collections are always kept, and assets only if their name is a recognised media
                // name.
                if (!"/".equals(path)) files.add(FileItem.parentNav());
                for (FileItem f : collections) {
                    if (f.isDirectory() || isVisibleMediaFilename(f.getName())) {
                        files.add(f);
                    }
                }
                // This count is the raw collection size, taken before the name filter and without
                // the parent entry.
                final int fileCount = collections.size();
                final String statusLabelTrail = statusTrail;
                Platform.runLater(() -> {
                    state.setCurrentItems(new ArrayList<>(files)); // all items; filtering is applied afterwards
                    state.items().setAll(files);
                    state.selected().clear();
                    filter.applyGridFilter(state);
                    if (state.id == 1) updateStatusFileCount(fileCount);
                    statusLabel.setText(Messages.t(state.id == 2 ? "status.backend_listing_pane2" : "status.backend_listing", "Photos",
                            statusLabelTrail, fileCount));
                    refreshTabStrip(state);
                    setGridLoading(state, false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setGridLoading(state, false);
                    showError(Messages.t("error.photos.list_failed", e.getMessage()));
                });
            }
        });
    }

    /**
     * Formats a Photos {@code trail} ({@code "|"}-joined segments; {@code "/"} or blank = root) as a
     * readable breadcrumb: the root label followed by the segment names joined with " › ".
     * Folder/album names are resolved via {@link PhotosService#titleOf}. With {@code leafOnly} the
     * result is just the current folder's name.
     */
    static String photosTrailLabel(String trail, boolean leafOnly) {
        String root = Messages.t("sidebar.icloud_photos");
        if (trail == null || trail.isBlank() || "/".equals(trail)) return root;
        List<String> labels = new ArrayList<>();
        for (String seg : trail.split(Pattern.quote("|"))) {
            String kind = photosKindOf(seg);
            // Segments without a '~', such as the leading "/c", have no kind and add no label.
            if (kind.isEmpty()) continue;
            if ("all".equals(kind)) {
                labels.add(Messages.t("photos.all_photos"));
                continue;
            }
            String name = PhotosService.titleOf(photosIdOf(seg));
            labels.add(name != null ? name : Messages.t(
                    "folder".equals(kind) ? "photos.new_folder.title" : "photos.new_album.title"));
        }
        if (labels.isEmpty()) return root;
        if (leafOnly) return labels.get(labels.size() - 1);
        return root + " › " + String.join(" › ", labels);
    }

    /** Returns the last {@code "|"}-joined segment of a Photos trail ("" for the root trail). */
    static String photosLeafSegment(String trail) {
        if (trail == null) return "";
        int cut = trail.lastIndexOf('|');
        // For example, "/c|folder~A" gives "folder~A", and "/" (no '|') gives "".
        return cut < 0 ? "" : trail.substring(cut + 1);
    }

    /** Returns the kind prefix of a Photos trail segment (e.g. "all" or "folder") or "". */
    static String photosKindOf(String segment) {
        if (segment == null) return "";
        int tilde = segment.indexOf('~');
        // Only the first '~' splits kind from id. For example, "folder~A" gives "folder", and
        // "all~" gives "all".
        return tilde < 0 ? "" : segment.substring(0, tilde);
    }

    /** Returns the collection id of a Photos trail segment ("" if the segment has none). */
    static String photosIdOf(String segment) {
        if (segment == null) return "";
        int tilde = segment.indexOf('~');
        return tilde < 0 ? "" : segment.substring(tilde + 1);
    }

    /** Returns the parent trail of a Photos trail ("/" if already at the root). */
    static String photosParentPath(String trail) {
        if (trail == null || "/".equals(trail)) return "/";
        int cut = trail.lastIndexOf('|');
        if (cut < 0) return "/";
        String parent = trail.substring(0, cut);
        // Trails start with the "/c" marker, so a one-level trail climbs to root. For example,
        // "/c|folder~A|album~B" gives "/c|folder~A", and "/c|folder~A" gives "/c", which maps to
        // "/".
        return parent.isEmpty() || "/c".equals(parent) ? "/" : parent;
    }

    /**
     * Builds the {@code "/c|kind~id"} trail that re-opens {@code item}: the "All Photos" library for
     * the library entry, the collection itself when it has an id, otherwise the root.
     */
    static String photosTrailFor(FileItem item) {
        String type = item.getPhotosAlbumKind();
        String id = item.getPhotosAssetId();
        // The "all" trail carries an empty id; the trailing '~' keeps its kind readable as "all".
        if ("all".equals(type)) return "/c|all~";
        // Without an id there is no collection to address → root.
        if (id == null || id.isBlank()) return "/";
        return "/c|" + type + "~" + id;
    }

    /**
     * Reconciles every Photos pane after the collections {@code albumIds} were deleted: a pane whose
     * remote path addresses one of them climbs to the Photos root; pane 1 otherwise reloads in place,
     * and pane 2 only when the split grid is enabled.
     */
    void climbOutOfDeletedPhotosCollections(Collection<String> albumIds) {
        for (PaneState paneB : new PaneState[] { pane1, pane2 }) {
            if (paneB == null || paneB.remoteType != ConnectionProfile.Type.PHOTOS) continue;
            String path = paneB.remotePath;
            // The match is on "~id" anywhere in the trail, so a pane sitting in a descendant of a
            // deleted collection also climbs to the root.
            boolean inDeletedSelection = path != null && albumIds.stream().anyMatch(id -> path.contains("~" + id));
            if (inDeletedSelection) {
                loadPhotosPath(paneB, "/");
            } else if (paneB == pane1 || splitGridEnabled) {
                // Pane 2 reloads in place only while the split grid is shown.
                reloadPaneInPlace(paneB);
            }
        }
    }

    /** Opens an iCloud Photos collection in {@code state} (called from openItem): "All Photos" or an album. */
    void openPhotosCollection(FileItem collection, PaneState state) {
        if (!requireGate(GATE_CLOUD)) return;
        if (collection == null || state == null) return;
        // Read the album kind/id before ensurePhotosSession() may reset the pane's trail.
        String kind = collection.getPhotosAlbumKind();
        String id = collection.getPhotosAssetId();
        ensurePhotosSession(state);

        if ("all".equals(kind) || (id != null && !id.isBlank())) {
            // A collection (folder/album/"All Photos"): navigate INTO it. Inside a folder extend the
            // current trail; anywhere else use the item's full ancestor trail.
            String parent = state.remotePath;
            // Inside a folder the new segment is appended. For example, parent "/c|folder~A" plus
            // album B gives "/c|folder~A|album~B".
            boolean insideFolder = parent != null && !"/".equals(parent)
                    && "folder".equals(photosKindOf(photosLeafSegment(parent)));
            loadPhotosPath(state, "all".equals(kind) ? "/c|all~" : insideFolder
                    ? parent + "|" + kind + "~" + id
                    : photosTrailWithAncestors(collection));
        } else {
            // This branch is reached for a non-"all" collection without an id.
            loadPhotosPath(state, "/"); // defensive: unknown collection → root
        }
    }

    // =========================================================================
    //  Open item / fullscreen viewer
    // =========================================================================

    void openItem(FileItem item, PaneState targetPane) {
        // A null target pane means the active pane.
        if (targetPane == null) targetPane = activePane();
        PaneState state = targetPane;

        // The parent entry always goes through navigateBack, whatever the target pane.
        if (item.isParentNav()) {
            navigateBack();
            return;
        }
        if (item.isPhotos() && item.isDirectory()) {
            openPhotosCollection(item, state);
            return;
        }
        if (item.isWebDAV() && item.isDirectory()) { openWebDAVFolder(item.getProfileId(), item.getWebdavPath(), state); return; }
        if (item.isSFTP() && item.isDirectory()) { openSFTPFolder(item.getProfileId(), item.getSftpPath(), state); return; }
        if (item.isDropbox() && item.isDirectory()) { openDropboxFolder(item.getProfileId(), item.getDropboxPath(), state); return; }
        if (item.isOneDrive() && item.isDirectory()) { openOneDriveFolder(item.getProfileId(), item.getOneDrivePath(), state); return; }
        // Google Photos folders are not browsable here; opening one does nothing.
        if (item.isGooglePhotos() && item.isDirectory()) { return; }
        if (item.isPhotos() && item.isDirectory()) { openPhotosLibrary(state); return; }
        if (item.isMobile() && item.isDirectory()) { openMobileFolder(item.getProfileId(), item.getMobilePath(), state); return; }
        if (item.isLocal() && item.isDirectory()) {
            // Pane 2 loads the folder in place, while pane 1 navigates through navigateToFolder.
            if (state.id == 2) loadIntoPane(item.getLocalFile(), state);
            else navigateToFolder(item.getLocalFile());
            return;
        }
        // Only images and videos open in the viewer; other files do nothing here.
        if (item.isImage() || item.isVideo()) openMediaItem(item, state);
    }

    /** Opens an image or video in the fullscreen viewer, with arrow-key navigation over its grid. */
    @Override
    public void openMediaItem(FileItem item, PaneState state) {
        if (item.isVideo()) openVideoViewer(item, state);
        else openImageViewer(item, state);
    }

    private void openImageViewer(FileItem item, PaneState state) {
        // A preview player that is still shown or attached is disposed on a worker thread first.
        // After a 250 ms pause the viewer opens back on the FX thread.
        if (previewPlayer != null && (previewPlayer.isVisible() || previewPlayer.getParent() != null)) {
            executor.submit(() -> {
                try { previewPlayer.dispose(); } catch (Exception ignored) {}
                // The interrupt flag is restored, and the viewer still opens.
                try { Thread.sleep(250); } catch (InterruptedException ignored2) { Thread.currentThread().interrupt(); }
                Platform.runLater(() -> openImageViewerNow(item, state));
            });
        } else {
            openImageViewerNow(item, state);
        }
    }

    private void openImageViewerNow(FileItem item, PaneState state) {
        List<FileItem> mediaList = fullscreenMediaList(state);
        int index = indexOfMediaItem(mediaList, item);
        // An item not in the pane's fullscreen media list opens nothing.
        if (index < 0) return;
        openFullscreenAt(state, mediaList, index);
    }

    private void showImageInViewer(PaneState state, List<FileItem> mediaList, int index) {
        FullScreenMediaViewer fsw = FullScreenMediaViewer.getInstance();
        FullImageViewer v = new FullImageViewer(mediaList, index, fsw.stage(), fsw::hide, executor,
                (file, afterDelete) -> fileActions.handleDelete(file, false, afterDelete),
                fileActions::handleCopy,
                fileActions::handleCopyTo,
                fileActions::handleMove,
                fileActions::handleDuplicate);
        v.setOnEdit(this::refreshBothPanes);
        v.setActivityFactory(this::beginActivity);
        // The viewer and the fullscreen window both navigate through openFullscreenAt bound to
        // this pane, so arrow keys stay within this pane's media list.
        v.setMediaNavigator((ml, i) -> openFullscreenAt(state, ml, i));
        fsw.setMediaNavigator((ml, i) -> openFullscreenAt(state, ml, i));
        fsw.setOnFreshOpen(() -> maybeShowCullHint(state, fsw));
        fsw.showImage(v);
    }

    private void showVideoInViewer(PaneState state, FileItem item, List<FileItem> mediaList, int index) {
        showVideoInViewer(state, item, mediaList, index, null);
    }
}
