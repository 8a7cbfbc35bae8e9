package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;

public final class MainController implements CellHost {
    final FileOperationsService fileOps = new FileOperationsService();
    File currentLocalDir;
    final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
    final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
    final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();
    final Map<String, GooglePhotosService> googlePhotosServices = new ConcurrentHashMap<>();
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    final FolderTree tree = new FolderTree(this);

    /**
     * True if a pane can't be written into: a missing pane, a pane showing
     * a mobile device, or a pane showing a remote backend that isn't writable.
     */
    boolean isReadOnlyPane(PaneState state) {
        if (state == null) return true;
        // The mobile check comes before the remote check, so a device pane is read-only whatever
        // remoteType holds.
        if (state.mobileDeviceId != null) return true;
        // A remote type without a profile id, such as a Photos pane, reaches the final return and
        // counts as writable.
        if (state.remoteType != null && state.remoteProfileId != null) {
            return !RemoteBackends.isWritable(RemoteBackends.sourceOf(state.remoteType));
        }
        return false;
    }

    boolean isSFTPActive() {
        return pane1.remoteType == ConnectionProfile.Type.SFTP && pane1.remoteProfileId != null;
    }
    boolean isDropboxActive() {
        return pane1.remoteType == ConnectionProfile.Type.DROPBOX && pane1.remoteProfileId != null;
    }
    boolean isPhotosActive() {
        // Unlike the other checks, Photos needs no profile id. It has no profile-scoped service in
        // adapterFor.
        return pane1.remoteType == ConnectionProfile.Type.PHOTOS;
    }
    boolean isOneDriveActive() {
        return pane1.remoteType == ConnectionProfile.Type.ONEDRIVE && pane1.remoteProfileId != null;
    }
    private boolean isGooglePhotosActive() {
        return pane1.remoteType == ConnectionProfile.Type.GOOGLE_PHOTOS && pane1.remoteProfileId != null;
    }

    /** True when pane 1 is showing a connected mobile device. */
    private boolean isMobileActive() {
        return pane1.mobileDeviceId != null;
    }

    /**
     * Photos albums are deletable, the Photos root and Smart Albums are not;
     * Photos assets only while the Photos service is available.
     */
    boolean canDeleteItem(FileItem item) {
        if (item == null) return false;
        // Directories are tested first, so albums follow the collection rule and only assets
        // depend on service availability.
        if (item.isPhotos() && item.isDirectory()) return isPhotosCollection(item);
        if (item.isPhotos()) return PhotosService.isAvailable();
        return !isReadOnlyItem(item);
    }

    boolean canDuplicateItem(FileItem item) {
        if (item == null || item.isParentNav() || item.isHeader()) return false;
        // Photos items are always duplicable.
        if (item.isPhotos()) return true;
        return !isReadOnlyItem(item);
    }

    /** Photos folders and albums are renamable; Photos assets and Smart
     *  Albums are not. */
    boolean canRenameItem(FileItem item) {
        if (item == null || item.isParentNav() || item.isHeader()) return false;
        // A smart album is a Photos directory, so this must come before the isPhotos line or it
        // would count as renamable.
        if (item.isPhotosSmartAlbum()) return false;
        if (item.isPhotos()) return item.isDirectory();
        return !isReadOnlyItem(item);
    }

    /**
     * Glyph for a directory item: a camera for the Photos root and other
     * Photos entries, a folder for Photos folders with an id and everything else.
     */
    static String directoryGlyph(FileItem item) {
        if (item == null) return "📁";
        if (item.isPhotos()) {
            String id = item.getPhotosAssetId();
            // A Photos folder with no id is the Photos root, so it gets the camera.
            if (item.isPhotosFolder() && (id == null || id.isBlank())) return "📷";
            if (item.isPhotosFolder()) return "📁";
            return "📷";
        }
        return "📁";
    }

    boolean canCopyItem(FileItem item) {
        if (item == null || item.isParentNav() || item.isHeader()) return false;
        if (item.isPhotos() && item.isDirectory()) {
            // Only a Photos directory backed by a collection id can be copied.
            String id = item.getPhotosAssetId();
            return id != null && !id.isBlank();
        }
        return true;
    }

    /**
     * Whether the clipboard can be pasted into the selected folder or,
     * without one, into the pane's current directory.
     */
    boolean canPasteInto(FileItem item, PaneState pane) {
        boolean validTarget;
        boolean photosDest;
        // Parent-nav and header tiles are not destinations; they fall through to the pane's
        // current directory.
        if (item != null && item.isDirectory() && !item.isParentNav() && !item.isHeader()) {
            // An explicitly selected folder is the destination.
            if (item.isLocal()) {
                validTarget = item.getLocalFile() != null;
                photosDest = false;
            } else if (item.isPhotos()) {
                // Smart albums are not directly writable.
                validTarget = !item.isPhotosSmartAlbum();
                photosDest = true;
            } else {
                // Remote folder: valid iff it resolves to a RemoteDest.
                validTarget = RemoteDest.fromItem(item) != null;
                photosDest = false;
            }
        } else {
            // No eligible selection: fall back to the pane's current directory.
            validTarget = paneAcceptsImports(pane);
            photosDest = pane != null && pane.remoteType == ConnectionProfile.Type.PHOTOS;
        }
        if (!validTarget) return false;
        if (!photosDest) return true;
        // Photos destinations also check the clipboard items against the destination kind.
        return photosDestAccepts(
                (item != null && item.isPhotos()) ? photosTrailFor(item)
                        : (pane.remotePath == null ? "/" : pane.remotePath),
                fileOps.getClipboardItems());
    }

    @Override
    public boolean acceptsDrop(FileItem hovered, PaneState pane, List<FileItem> items) {
        if (items == null || items.isEmpty()) return false;
        // Drops into the trash are refused before any other check, including on the parent tile.
        if (dropLandsInTrash(pane == null ? null : pane.virtualView, hovered)) return false;
        if (hovered != null && hovered.isParentNav()) {
            // No drops onto the parent tile of a Photos pane.
            if (pane != null && pane.remoteType == ConnectionProfile.Type.PHOTOS) return false;
            // A drop on the parent tile is valid only when the pane actually has a parent.
            return resolveParentNavDest(pane) != null;
        }

        final boolean validTarget;
        final boolean photosDest;

        // If a folder is hovered, use it as the destination.
        if (hovered != null && hovered.isDirectory() && !hovered.isHeader()) {
            if (hovered.isLocal()) {
                validTarget = hovered.getLocalFile() != null;
                photosDest = false;
            } else if (hovered.isPhotos()) {
                // Smart albums are not directly writable.
                validTarget = !hovered.isPhotosSmartAlbum();
                photosDest = true;
            } else {
                // Remote folder: valid iff it resolves to a RemoteDest.
                validTarget = RemoteDest.fromItem(hovered) != null;
                photosDest = false;
            }
        } else {
            // No folder hovered: use the pane's current dir as destination.
            var dest = resolveDropDest(pane);
            validTarget = dest != null;
            // A local File destination is never a Photos destination.
            photosDest = dest instanceof RemoteDest r && r.source() == FileItem.Source.PHOTOS;
        }

        if (!validTarget) return false;
        if (!photosDest) return true;

        // Photos destinations also check the dragged items against the destination kind.
        return photosDestAccepts(
                (hovered != null && hovered.isPhotos()) ? photosTrailFor(hovered)
                        : (pane.remotePath == null ? "/" : pane.remotePath),
                items);
    }

    /**
     * Whether the Photos destination named by the trail accepts the items:
     * a smart album takes nothing, a folder takes only folders, anything else
     * takes media files and folders.
     */
        static boolean photosDestAccepts(String trail, Collection<FileItem> items) {
        String kind = photosKindOf(photosLeafSegment(trail));
        // A smart album rejects every item. Any kind other than "smart" or "folder" uses the album
        // or root rule.
        if ("smart".equals(kind)) return false;
        return "folder".equals(kind)
                ? itemsCanEnterPhotosFolder(items) : itemsCanEnterPhotos(items);
    }

    /** Items eligible to land in a Photos folder: only directories that are not Photos or Google Photos items. */
    static boolean itemsCanEnterPhotosFolder(Collection<FileItem> items) {
        // An empty clipboard or drag has nothing to place, so it is refused.
        if (items == null || items.isEmpty()) return false;
        for (FileItem i : items) {
            // One ineligible item rejects the whole batch.
            if (i == null || i.isParentNav() || i.isHeader()) return false;
            if (!i.isDirectory()) return false; // media cannot be added into folders
            if (i.isPhotos() || i.isGooglePhotos()) return false;
        }
        return true;
    }

    /** Items eligible to go into an album or the Photos root: directories, images or videos that are not Photos directories or Google Photos items. */
    static boolean itemsCanEnterPhotos(Collection<FileItem> items) {
        if (items == null || items.isEmpty()) return false;
        for (FileItem i : items) {
            if (i == null || i.isParentNav() || i.isHeader()) return false;
            // Photos assets (non-directories) are allowed through, so existing media can be added
            // to another album.
            if (i.isPhotos() && i.isDirectory()) return false;
            if (i.isGooglePhotos()) return false;
            if (!i.isDirectory() && !i.isImage() && !i.isVideo()) return false;
        }
        return true;
    }

    /**
     * Whether an item is a real user Photos album: a Photos directory with a
     * collection id that is not a Smart Album.
     */
    static boolean isPhotosCollection(FileItem item) {
        return item != null && item.isPhotos() && item.isDirectory()
                && !item.isPhotosSmartAlbum()
                && item.getPhotosAssetId() != null && !item.getPhotosAssetId().isBlank();
    }

    boolean isReadOnlyItem(FileItem item) {
        // A null item is not read-only here. Callers that take null reject it before reaching
        // this.
        if (item == null) return false;
        // Mobile, Photos, and Google Photos items are read-only.
        return item.isMobile() || item.isPhotos() || item.isGooglePhotos();
    }

    private WebDAVService activeWebDAV() {
        // ConcurrentHashMap rejects null keys, so get(null) would throw. The null check returns
        // null for a pane with no profile instead.
        return pane1.remoteProfileId == null ? null : webDAVServices.get(pane1.remoteProfileId);
    }
    private SFTPService activeSFTP() {
        return pane1.remoteProfileId == null ? null : sftpServices.get(pane1.remoteProfileId);
    }
    private DropboxService activeDropbox() {
    	return pane1.remoteProfileId == null ? null : dropboxServices.get(pane1.remoteProfileId);
    }
    private OneDriveService activeOneDrive() {
    	return pane1.remoteProfileId == null ? null : oneDriveServices.get(pane1.remoteProfileId);
    }
    
    /**
     * Live service for a source and profile id, independent of what pane 1
     * currently shows. Null for sources without a profile-scoped service.
     */
    RemoteAdapter adapterFor(FileItem.Source src, String profileId) {
        // The null checks come before the switch because the maps are ConcurrentHashMaps, which
        // throw on a null key.
        if (src == null || profileId == null) return null;
        return switch (src) {
            case WEBDAV  -> webDAVServices.get(profileId);
            case SFTP    -> sftpServices.get(profileId);
            case DROPBOX -> dropboxServices.get(profileId);
            case ONEDRIVE -> oneDriveServices.get(profileId);
            // Photos, Google Photos, local and mobile sources land here. Google Photos services
            // sit in their own map but are never returned as an adapter.
            default -> null;
        };
    }

    /**
     * All connected WebDAV, SFTP, Dropbox and OneDrive services.
     */
    List<RemoteAdapter> allRemoteAdapters() {
        // A new list built on each call: later connects or disconnects don't change it. Order is
        // WebDAV, SFTP, Dropbox, then OneDrive.
        List<RemoteAdapter> all = new ArrayList<>();
        all.addAll(webDAVServices.values());
        all.addAll(sftpServices.values());
        all.addAll(dropboxServices.values());
        all.addAll(oneDriveServices.values());
        return all;
    }

    /** Adapter for an item's own service; null for items without one. */
        RemoteAdapter adapterFor(FileItem item) {
        return item == null ? null : adapterFor(item.getSource(), item.getProfileId());
    }

    @Override
    public Object resolveParentNavDest(PaneState pane) {
        // Where the pane's parent tile leads: the parent of the remote path
        // (null at the remote root) or the parent of the local directory.
        if (pane.id == 1) {
            FileItem.Source src = RemoteBackends.sourceOf(pane1.remoteType);
            if (src != null && pane1.remoteProfileId != null) {
                String parentPath = parentOfRemotePath(pane1.remotePath);
                String norm = pane1.remotePath == null ? "/" : stripTrailingSlash(pane1.remotePath);
                // Both "/" and an empty string count as the remote root, where the parent tile
                // leads nowhere. For example, "/a/b/" is stripped to "/a/b" and gets a RemoteDest
                // for its parent.
                return norm.equals("/") || norm.isEmpty() ? null
                        : new RemoteDest(src, pane1.remoteProfileId, parentPath);
            }
            return currentLocalDir == null ? null : currentLocalDir.getParentFile();
        }
        // A remote type that maps to no source falls through to the local branch below.
        if (pane2.remoteType != null && pane2.remoteProfileId != null) {
            FileItem.Source src = RemoteBackends.sourceOf(pane2.remoteType);
            if (src != null) {
                String norm = pane2.remotePath == null ? "/" : stripTrailingSlash(pane2.remotePath);
                return norm.equals("/") || norm.isEmpty() ? null
                        : new RemoteDest(src, pane2.remoteProfileId, parentOfRemotePath(pane2.remotePath));
            }
        }

                File sourceDir = pane.getSourceDir();
                // getParentFile is null at a filesystem root, so the tile has no destination
                // there.
                return sourceDir == null ? null : sourceDir.getParentFile();
    }

    private GooglePhotosService activeGooglePhotos()  {
        return pane1.remoteProfileId == null ? null : googlePhotosServices.get(pane1.remoteProfileId);
    }

    /**
     * Makes the given remote session active in pane 1 and syncs the folder tree to it.
     */
    private void setActiveSession(String profileId, ConnectionProfile.Type type, String path) {
    	
    	pane1.remoteProfileId = profileId;
    	pane1.remoteType = type;
    	pane1.remotePath = path == null ? "/" : path;
    	// The mobile fields must be cleared. isReadOnlyPane and isMobileActive check
    	// mobileDeviceId first and would still treat the pane as a device.
    	pane1.mobileDeviceId = null;
    	pane1.mobilePath = "/";
    	// All pane1 fields are set before the sync is queued. The tree, updated later on the
    	// JavaFX thread, then sees the complete new session.
    	Platform.runLater(() -> tree.syncTreeToActivePane());
    }

    private void clearActiveSession() {
    	
    	// Unlike setActiveSession, this does not queue a tree sync.
    	pane1.remoteProfileId = null;
        pane1.remoteType = null;
        pane1.remotePath = "/";
        pane1.mobileDeviceId = null;
        pane1.mobilePath = "/";
    }


    // Per-pane view mode from preferences; GRID when the stored value
    // is missing or invalid.
    private static PaneViewMode loadPaneViewMode(int paneId) {
        try {
            // Enum valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for a null one. Catching Exception turns both into GRID, so a
            // bad preference can't stop the panes from being built.
            return PaneViewMode.valueOf(AppPreferences.getPaneViewMode(paneId));
        } catch (Exception e) {
            return PaneViewMode.GRID;
        }
    }

} // MainController
