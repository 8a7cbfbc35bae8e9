package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/**
 * Backend facts about remote sources, independent of any live adapter
 * instance.
 */
public final class RemoteBackends {

    private RemoteBackends() {
    }

    /** A file's remote address in its backend; {@code null} for a local file. */
    public static String pathOf(FileItem item) {
        if (item == null) {
            return null;
        }
        // A switch expression over the enum with no default: adding a Source constant forces this
        // to be updated. A null source throws.
        return switch (item.getSource()) {
            case WEBDAV -> item.getWebdavPath();
            case SFTP -> item.getSftpPath();
            case DROPBOX -> item.getDropboxPath();
            case ONEDRIVE -> item.getOneDrivePath();
            case PHOTOS -> item.getPhotosAssetId();
            case GOOGLE_PHOTOS -> item.getGooglePhotosId();
            case MOBILE -> item.getMobilePath();
            case LOCAL -> null;
        };
    }

    /** Parent directory of a normalised remote path. */
    public static String parentOf(String path) {
        // Normalising first means "photos//a.jpg" gives "/photos". A top-level path or "/" gives
        // "/".
        String safe = normalise(path);
        int slash = safe.lastIndexOf('/');
        return slash <= 0 ? "/" : safe.substring(0, slash);
    }

    /** Exact remote directory membership, without descending into child folders. */
    public static boolean isDirectlyIn(String remotePath, String folder) {
        if (remotePath == null || folder == null) {
            return false;
        }
        // Both sides are normalised, so "/a/b.jpg" is directly in "a/" but not in "/".
        return parentOf(remotePath).equals(normalise(folder));
    }

    /** Collapses duplicate separators, makes the path absolute and drops a trailing slash. */
    public static String normalise(String path) {
        // Null or empty becomes the root. The regex collapses runs of '/' into one.
        String safe = (path == null || path.isEmpty()
                ? "/" : path.replaceAll("/+", "/"));
        if (!safe.startsWith("/")) {
            safe = "/" + safe;
        }
        // The length check keeps "/" itself intact.
        if (safe.length() > 1 && safe.endsWith("/")) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe;
    }

    /** Human-readable backend name. */
    public static String backendName(FileItem.Source source) {
        if (source == null) {
            // Placeholder text for display when there is no source.
            return "—";
        }
        return switch (source) {
            case WEBDAV -> "WebDAV";
            case SFTP -> "SFTP";
            case DROPBOX -> "Dropbox";
            case ONEDRIVE -> "OneDrive";
            case PHOTOS -> "Photos";
            case GOOGLE_PHOTOS -> "Google Photos";
            case MOBILE -> "USB Device";
            case LOCAL -> "Local";
        };
    }

    /** URI scheme for the source; null when it has none. */
    public static String urlScheme(FileItem.Source source) {
        if (source == null) {
            return null;
        }
        // Only these four sources have a scheme. Every other source gives null.
        return switch (source) {
            case WEBDAV -> "webdav";
            case SFTP -> "sftp";
            case DROPBOX -> "dropbox";
            case ONEDRIVE -> "onedrive";
            default -> null;
        };
    }

    /** Source for a URI scheme; null for unsupported schemes. */
    public static FileItem.Source sourceFromScheme(String scheme) {
        if (scheme == null) {
            return null;
        }
        // Scheme matching ignores case.
        return switch (scheme.toLowerCase()) {
            case "webdav" -> FileItem.Source.WEBDAV;
            case "sftp" -> FileItem.Source.SFTP;
            case "dropbox" -> FileItem.Source.DROPBOX;
            case "onedrive" -> FileItem.Source.ONEDRIVE;
            default -> null;
        };
    }

    /** Whether imports into this source are accepted. */
    public static boolean acceptsImports(FileItem.Source source) {
        if (source == null) {
            return false;
        }
        // No default branch, so each new source must be classified explicitly.
        return switch (source) {
            case WEBDAV, SFTP, DROPBOX, ONEDRIVE,
                 PHOTOS, LOCAL -> true;
            case GOOGLE_PHOTOS, MOBILE -> false;
        };
    }

    /** Whether the source supports mutations (rename/delete/move/upload/copy-to). */
    public static boolean isWritable(FileItem.Source source) {
        if (source == null) {
            return false;
        }
        return switch (source) {
            case WEBDAV, SFTP, DROPBOX, ONEDRIVE, LOCAL -> true;
            case PHOTOS, GOOGLE_PHOTOS, MOBILE -> false;
        };
    }

    /** Item form of {@link #isWritable(FileItem.Source)}; false for a null item. */
    public static boolean isWritable(FileItem item) {
        return item != null && isWritable(item.getSource());
    }

    /** Connection-profile type for a backend; null when there is none. */
    public static ConnectionProfile.Type typeOf(FileItem.Source source) {
        if (source == null) {
            return null;
        }
        return switch (source) {
            case WEBDAV -> ConnectionProfile.Type.WEBDAV;
            case SFTP -> ConnectionProfile.Type.SFTP;
            case DROPBOX -> ConnectionProfile.Type.DROPBOX;
            case ONEDRIVE -> ConnectionProfile.Type.ONEDRIVE;
            default -> null;
        };
    }

    /** Source for a connection-profile type; null for the other types. */
    public static FileItem.Source sourceOf(ConnectionProfile.Type type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            case WEBDAV -> FileItem.Source.WEBDAV;
            case SFTP -> FileItem.Source.SFTP;
            case DROPBOX -> FileItem.Source.DROPBOX;
            case ONEDRIVE -> FileItem.Source.ONEDRIVE;
            default -> null;
        };
    }
}
