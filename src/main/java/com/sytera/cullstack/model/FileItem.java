package com.sytera.cullstack.model;

import com.sytera.cullstack.service.RawPreviewExtractor;
import com.sytera.cullstack.service.RemoteBackends;

import java.io.File;

/**
 * Unified data model for local files and items from every remote source.
 * Instances are created through the static factory methods.
 */
public final class FileItem {

    /**
     * Each source has its own path field; every factory sets only that field, or none for the
     * local-only rows (parentNav, header, placeholder). Local files use localFile instead.
     */
    public enum Source {
        LOCAL, WEBDAV, SFTP, DROPBOX, PHOTOS, ONEDRIVE, GOOGLE_PHOTOS, MOBILE
    }

    private final Source  source;
    private final String  name;
    private final boolean directory;
    private final boolean parentNav;
    /** Non-null only for section-label rows. */
    private final String  headerLabel;
    private final long    size;
    private final long    lastModified;
    private final File    localFile;
    private final String  webdavPath;    // HTTP path for WebDAV
    private final String  sftpPath;      // SSH/SFTP path
    private final String  dropboxPath;   // API path for Dropbox
    private final String  photosAssetId; // asset identifier (or album path) for Apple Photos items
    private final String  oneDrivePath;  // API path for OneDrive
    private final String  googlePhotosId; // media item id for Google Photos items
    private final String  mobilePath;    // path on the mobile device
    private final String  profileId;
    private final String  photosAlbumKind;   // "album", "folder" or "smart" for Photos album rows
    private final String  photosParentAlbum; // album that produced a Photos leaf item

    /**
     * Shorter constructors pass null for the trailing Photos fields, so only the Photos factories
     * that pass a kind or parent album set them.
     */
    private FileItem(Source source, String name, boolean directory, boolean parentNav, String headerLabel,
                     long size, long lastModified,
                     File localFile, String webdavPath, String sftpPath, String dropboxPath,
                     String photosAssetId, String oneDrivePath, String googlePhotosId, String mobilePath,
                     String profileId) {
        this(source, name, directory, parentNav, headerLabel, size, lastModified, localFile, webdavPath,
             sftpPath, dropboxPath, photosAssetId, oneDrivePath, googlePhotosId, mobilePath, profileId, null);
    }

    private FileItem(Source source, String name, boolean directory, boolean parentNav, String headerLabel,
                     long size, long lastModified,
                     File localFile, String webdavPath, String sftpPath, String dropboxPath,
                     String photosAssetId, String oneDrivePath, String googlePhotosId, String mobilePath,
                     String profileId, String photosAlbumKind) {
        this(source, name, directory, parentNav, headerLabel, size, lastModified, localFile, webdavPath,
             sftpPath, dropboxPath, photosAssetId, oneDrivePath, googlePhotosId, mobilePath, profileId,
             photosAlbumKind, null);
    }

    /**
     * Stores arguments as given with no null or range checks; a zero size or time means the caller
     * supplied none.
     */
    private FileItem(Source source, String name, boolean directory, boolean parentNav, String headerLabel,
                     long size, long lastModified,
                     File localFile, String webdavPath, String sftpPath, String dropboxPath,
                     String photosAssetId, String oneDrivePath, String googlePhotosId, String mobilePath,
                     String profileId, String photosAlbumKind, String photosParentAlbum) {
        this.source          = source;
        this.name            = name;
        this.directory       = directory;
        this.parentNav       = parentNav;
        this.headerLabel     = headerLabel;
        this.size            = size;
        this.lastModified    = lastModified;
        this.localFile       = localFile;
        this.webdavPath      = webdavPath;
        this.sftpPath        = sftpPath;
        this.dropboxPath     = dropboxPath;
        this.photosAssetId   = photosAssetId;
        this.oneDrivePath    = oneDrivePath;
        this.googlePhotosId  = googlePhotosId;
        this.mobilePath      = mobilePath;
        this.profileId       = profileId;
        this.photosAlbumKind = photosAlbumKind;
        this.photosParentAlbum = photosParentAlbum;
    }

    // ─── Factory methods ──────────────────────────────────────────────────────

    public static FileItem ofLocal(File file) {
        // Directory flag, length and time are read once here, so later changes on disk are not
        // reflected. A missing file gives false and 0.
        return ofLocal(file, file.isDirectory(), file.length(), file.lastModified());
    }

    /** Local item from facts already read (e.g. by a directory listing), without touching the disk. */
    public static FileItem ofLocal(File file, boolean directory, long size, long lastModified) {
        // A filesystem root has an empty name; fall back to its path.
        String fileName = file.getName();
        // File.getName() is empty for a root such as "/" or "C:\", so the row is named from the
        // path instead.
        if (fileName == null || fileName.isEmpty()) {
            String path = file.getPath();
            // Strip trailing separator only if it's not the filesystem root itself
            if (path != null && path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            fileName = (path != null && !path.isEmpty()) ? path : "/";
        }
        return new FileItem(Source.LOCAL, fileName, directory, false, null,
                size, lastModified,
                file, null, null, null, null, null, null, null, null);
    }

    /** Local item shown under {@code label} instead of its file name; a null label keeps the name. */
    public static FileItem ofLocal(File file, String label) {
        FileItem item = ofLocal(file);
        if (label == null) return item;
        return new FileItem(Source.LOCAL, label, item.directory, false, null,
                item.size, item.lastModified,
                file, null, null, null, null, null, null, null, null);
    }

    /**
     * Marked as a directory so it navigates like a folder. It has no path field, and
     * isExportable() is false because parentNav is set.
     */
    public static FileItem parentNav() {
        return new FileItem(Source.LOCAL, "..", true, true, null, 0, 0, null, null, null, null, null, null, null, null, null);
    }

    /** Section-label row that is not a real file. */
    public static FileItem header(String label) {
        // A null label becomes "" rather than null, because a non-null headerLabel is what makes
        // isHeader() true.
        return new FileItem(Source.LOCAL, label == null ? "" : label, false, false, label == null ? "" : label,
                0, 0, null, null, null, null, null, null, null, null, null);
    }

    /** Message row that stands in for real items. */
    public static FileItem placeholder(String message) {
        // headerLabel stays null, so isHeader() is false for this row.
        return new FileItem(Source.LOCAL, message == null ? "" : message, false, false, null,
                0, 0, null, null, null, null, null, null, null, null, null);
    }

    /** WebDAV item with size and modification time. */
    public static FileItem ofWebDAV(String name, String webdavPath, boolean directory,
                                    long size, long lastModified, String profileId) {
        return new FileItem(Source.WEBDAV, name, directory, false, null,
                size, lastModified, null, webdavPath, null, null, null, null, null, null, profileId);
    }

    /** WebDAV item without metadata. */
    public static FileItem ofWebDAV(String name, String webdavPath, boolean directory, String profileId) {
        // Zero size and time mean the metadata is unknown, not an empty file at the epoch.
        return ofWebDAV(name, webdavPath, directory, 0, 0, profileId);
    }

    /** SFTP item with size and modification time (ms). */
    public static FileItem ofSFTP(String name, String remotePath, boolean directory,
                                  long size, long mtimeMs, String profileId) {
        return new FileItem(Source.SFTP, name, directory, false, null,
                size, mtimeMs, null, null, remotePath, null, null, null, null, null, profileId);
    }

    /** SFTP item without metadata. */
    public static FileItem ofSFTP(String name, String remotePath, boolean directory, String profileId) {
        return ofSFTP(name, remotePath, directory, 0, 0, profileId);
    }

    /** Dropbox item with full metadata. */
    public static FileItem ofDropbox(String name, String dropboxPath, boolean directory,
                                     long size, long lastModified, String profileId) {
        return new FileItem(Source.DROPBOX, name, directory, false, null,
                size, lastModified, null, null, null, dropboxPath, null, null, null, null, profileId);
    }

    /** Dropbox item without metadata. */
    public static FileItem ofDropbox(String name, String dropboxPath, boolean directory, String profileId) {
        return ofDropbox(name, dropboxPath, directory, 0, 0, profileId);
    }

    /** Apple Photos item. */
    public static FileItem ofPhotos(String filename, String assetId, boolean directory, long size, long creationDate) {
        // Photos items always carry the fixed profile "photos:default", whatever profile the
        // caller is browsing.
        return new FileItem(Source.PHOTOS, filename, directory, false, null,
                size, creationDate, null, null, null, null, assetId, null, null, null, "photos:default");
    }

    /** Photos leaf inside an album; the item records the album that produced it. */
    public static FileItem ofPhotosInAlbum(String filename, String assetId, long size, long creationDate, String parentAlbum) {
        // Leaves get no album kind, so isPhotosAlbum(), isPhotosFolder() and isPhotosSmartAlbum()
        // are all false for them.
        return new FileItem(Source.PHOTOS, filename, false, false, null,
                size, creationDate, null, null, null, null, assetId, null, null, null, "photos:default",
                null, parentAlbum);
    }

    /** Photos album/folder item. */
    public static FileItem ofPhotosAlbum(String name, String albumPath, String kind, long size) {
        // The album path is stored in the asset-id field and lastModified is 0. A kind other than
        // "album", "folder" or "smart" leaves all three kind tests false.
        return new FileItem(Source.PHOTOS, name, true, false, null,
                size, 0, null, null, null, null, albumPath, null, null, null, "photos:default", kind);
    }

    /** OneDrive item with full metadata. */
    public static FileItem ofOneDrive(String name, String oneDrivePath, boolean directory,
                                      long size, long lastModified, String profileId) {
        return new FileItem(Source.ONEDRIVE, name, directory, false, null,
                size, lastModified, null, null, null, null, null, oneDrivePath, null, null, profileId);
    }

    /** OneDrive item without metadata. */
    public static FileItem ofOneDrive(String name, String oneDrivePath, boolean directory, String profileId) {
        return ofOneDrive(name, oneDrivePath, directory, 0, 0, profileId);
    }

    /** Google Photos item. */
    public static FileItem ofGooglePhotos(String filename, String googlePhotosId, boolean directory,
                                          long size, long creationDate, String profileId) {
        // creationDate is stored as lastModified, so sorting by time uses the capture date for
        // these items.
        return new FileItem(Source.GOOGLE_PHOTOS, filename, directory, false, null,
                size, creationDate, null, null, null, null, null, null, googlePhotosId, null, profileId);
    }

    /** Mobile device item with metadata. */
    public static FileItem ofMobile(String name, String mobilePath, boolean directory,
                                   long size, long lastModified, String profileId) {
        return new FileItem(Source.MOBILE, name, directory, false, null,
                size, lastModified, null, null, null, null, null, null, null, mobilePath, profileId);
    }

    /** Mobile item without metadata. */
    public static FileItem ofMobile(String name, String mobilePath, boolean directory, String profileId) {
        return ofMobile(name, mobilePath, directory, 0, 0, profileId);
    }

    /**
     * Item of a remote source from its path, with no size or time. Photos items keep their fixed
     * profile, and LOCAL gives a local item named {@code name}.
     */
    public static FileItem ofRemote(Source source, String name, String path, boolean directory,
                                    String profileId) {
        return switch (source) {
            case WEBDAV -> ofWebDAV(name, path, directory, profileId);
            case SFTP -> ofSFTP(name, path, directory, profileId);
            case DROPBOX -> ofDropbox(name, path, directory, profileId);
            case ONEDRIVE -> ofOneDrive(name, path, directory, profileId);
            case MOBILE -> ofMobile(name, path, directory, profileId);
            case GOOGLE_PHOTOS -> ofGooglePhotos(name, path, directory, 0, 0, profileId);
            case PHOTOS -> ofPhotos(name, path, directory, 0, 0);
            case LOCAL -> ofLocal(new File(path), name);
        };
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    public Source  getSource()          { return source; }
    public String  getName()            { return name; }
    public boolean isDirectory()        { return directory; }
    public boolean isParentNav()        { return parentNav; }
    public boolean isHeader()           { return headerLabel != null; }
    public String  getHeaderLabel()     { return headerLabel; }
    public long    getSize()            { return size; }
    public long    getLastModified()    { return lastModified; }
    public File    getLocalFile()       { return localFile; }
    public String  getWebdavPath()      { return webdavPath; }
    public String  getSftpPath()        { return sftpPath; }
    public String  getDropboxPath()     { return dropboxPath; }
    public String  getPhotosAssetId()   { return photosAssetId; }
    public String  getPhotosParentAlbum() { return photosParentAlbum; }
    public String  getPhotosAlbumKind() { return photosAlbumKind; }
    /**
     * Literal-first equals stays false when photosAlbumKind is null.
     */
    public boolean isPhotosAlbum()      { return "album".equals(photosAlbumKind); }
    public boolean isPhotosFolder()     { return "folder".equals(photosAlbumKind); }
    public boolean isPhotosSmartAlbum() { return "smart".equals(photosAlbumKind); }
    public String  getOneDrivePath()     { return oneDrivePath; }
    public String  getGooglePhotosId()   { return googlePhotosId; }
    public String  getMobilePath()       { return mobilePath; }
    public String  getProfileId()        { return profileId; }

    /** Absolute path of a local item, otherwise the path within its source (null for rows without one). */
    public String path() {
        if (source == Source.LOCAL) return localFile == null ? null : localFile.getAbsolutePath();
        return RemoteBackends.pathOf(this);
    }

    /**
     * Folder holding this item: the parent's absolute path for a local item; for a remote one, the
     * path up to its last {@code /} ignoring a trailing one, and {@code /} at the top level.
     */
    public String parentPath() {
        if (source == Source.LOCAL) {
            return localFile == null ? null : localFile.getAbsoluteFile().getParent();
        }
        String p = path();
        return p == null ? null : RemoteBackends.parentOf(p);
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    public boolean isLocal()         { return source == Source.LOCAL; }
    public boolean isWebDAV()        { return source == Source.WEBDAV; }
    public boolean isSFTP()          { return source == Source.SFTP; }
    public boolean isOneDrive()      { return source == Source.ONEDRIVE; }
    public boolean isGooglePhotos()  { return source == Source.GOOGLE_PHOTOS; }
    public boolean isDropbox()       { return source == Source.DROPBOX; }
    public boolean isPhotos()        { return source == Source.PHOTOS; }
    public boolean isMobile()        { return source == Source.MOBILE; }
    /** Real file items can be exported, except those from Google Photos. */
    public boolean isExportable()    { return !directory && !parentNav && headerLabel == null && source != Source.GOOGLE_PHOTOS; }
    public boolean isRemote()        { return source != Source.LOCAL; }
    public boolean isImage()         { return isImageName(name); }
    public boolean isVideo()         { return isVideoName(name); }

    /** Extension check usable without a FileItem. */
    public static boolean isImageName(String name) {
        if (name == null) return false;
        // Checked before lowercasing and case-sensitive; "._photo.jpg" is rejected even though its
        // extension matches.
        if (name.startsWith("._")) return false; // macOS AppleDouble metadata sidecar, never a real image
        String n = name.toLowerCase();
        // matches() must cover the whole name, so the extension must be last; "tiff?" accepts both
        // tif and tiff.
        if (n.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp|tiff?|psd|hdr|ico|heic|heif)$")) return true;
        // RAW extensions
        int dot = n.lastIndexOf('.');
        // dot <= 0 rejects names with no dot and names like ".cr2" whose only dot comes first.
        if (dot <= 0) return false;
        return RawPreviewExtractor.isRawExtension(n.substring(dot + 1));
    }

    public static boolean isVideoName(String name) {
        if (name == null) return false;
        if (name.startsWith("._")) return false;
        String n = name.toLowerCase();
        // Decided by extension alone; file contents are never read.
        return n.matches(".*\\.(mp4|mov|m4v|avi|wmv|flv|webm|mkv|m2ts|ts|3gp)$");
    }

    /** Image or video. */
    public static boolean isMediaName(String name) {
        return isImageName(name) || isVideoName(name);
    }

    /**
     * Never returns null, even for an item with a null name.
     */
    @Override public String toString() { return name != null ? name : ""; }
}
