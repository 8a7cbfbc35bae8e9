package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/**
 * Stable, filesystem-derived identity for a {@link FileItem}, built from its source, profile and
 * path (or asset id), so caches can key an item consistently.
 */
public final class StableKey {

    private StableKey() {}

    /** Stable identity for {@code item}. {@code profileId} is folded in for path-backed remote sources so two
     *  different servers with the same path don't collide in the cache.
     *  Returns {@code ""} if {@code item} is {@code null} or no identity can be derived. */
    public static String of(final FileItem item) {
        // The empty string is the shared "no identity" result.
        if (item == null) return "";
        if (item.isLocal()) {
            final java.io.File f = item.getLocalFile();
            // A local key is the bare absolute path with no prefix. It matches of(File) and
            // forPath(LOCAL, ...), and parse reads any unprefixed key as LOCAL.
            return f == null ? "" : f.getAbsolutePath();
        }
        // The first matching is* check decides the source.
        if (item.isWebDAV()) return orEmpty(forPath(FileItem.Source.WEBDAV, item.getProfileId(), item.getWebdavPath()));
        if (item.isSFTP()) return orEmpty(forPath(FileItem.Source.SFTP, item.getProfileId(), item.getSftpPath()));
        if (item.isDropbox()) return orEmpty(forPath(FileItem.Source.DROPBOX, item.getProfileId(), item.getDropboxPath()));
        if (item.isOneDrive()) return orEmpty(forPath(FileItem.Source.ONEDRIVE, item.getProfileId(), item.getOneDrivePath()));
        // PHOTOS is keyed by its bare family-prefixed asset id.
        // GOOGLE_PHOTOS folds in the profile id, when there is one, to keep two profiles from colliding.
        if (item.isPhotos()) {
            final String id = item.getPhotosAssetId();
            // A PHOTOS key never carries a profile id.
            return id == null || id.isEmpty() ? "" : "photos:" + id;
        }
        if (item.isGooglePhotos()) {
            final String id = item.getGooglePhotosId();
            if (id == null || id.isEmpty()) return "";
            final String profileId = item.getProfileId();
            // For example, profile "p1" with id "abc" gives "gphotos:p1:abc", and with no profile
            // it gives "gphotos:abc".
            return profileId == null || profileId.isEmpty() ? "gphotos:" + id : "gphotos:" + profileId + ":" + id;
        }
        if (item.isMobile()) return orEmpty(forPath(FileItem.Source.MOBILE, item.getProfileId(), item.getMobilePath()));
        return "";
    }

    /** Stable key for a path-backed source: {@code remotePath} itself for LOCAL, {@code prefix[profileId:]path}
     *  for the remote sources, or {@code null} when {@code source} or {@code remotePath} is {@code null} or the
     *  source isn't path-backed. {@code profileId} namespaces the key per configured server. */
    public static String forPath(final FileItem.Source source, final String profileId, final String remotePath) {
        if (source == null || remotePath == null) return null;
        // PHOTOS and GOOGLE_PHOTOS fall to the default branch and get null.
        final String prefix = switch (source) {
            case LOCAL -> "";
            case WEBDAV -> "webdav:";
            case SFTP -> "sftp:";
            case DROPBOX -> "dropbox:";
            case ONEDRIVE -> "onedrive:";
            case MOBILE -> "mobile:";
            // not path-backed
            default -> null;
        };
        if (prefix == null) return null;
        if (prefix.isEmpty()) return remotePath; // LOCAL stays the absolute path string (matches of(File))
        // For example, (SFTP, "srv1", "/a/b.jpg") gives "sftp:srv1:/a/b.jpg", and with no profile
        // it gives "sftp:/a/b.jpg".
        return profileId == null || profileId.isEmpty() ? prefix + remotePath : prefix + profileId + ":" + remotePath;
    }

    private static String orEmpty(final String s) { return s == null ? "" : s; }

    /** A parsed stable key: the source, the profile the key belongs to (null when the key has none), and the
     *  path or asset id. */
    public record Parsed(FileItem.Source source, String profileId, String path) {}

    /**
     * Parse a stable key back into a source + profile + path. Inverse of {@link #forPath}:
     * {@code webdav:[profileId:]/path} &#8594; {@code (WEBDAV, profileId, /path)}; a bare
     * {@code /abs/path} &#8594; {@code (LOCAL, null, path)}. Keys without a {@code <profileId>:} segment
     * parse with a null profile. Returns {@code null} for a {@code null}/empty key.
     */
    public static Parsed parse(final String key) {
        if (key == null || key.isEmpty()) return null;
        Parsed p;
        // Any key starting with one of these prefixes is read as that source before the LOCAL
        // fallback is considered.
        if ((p = pathBacked(key, "webdav:", FileItem.Source.WEBDAV)) != null) return p;
        if ((p = pathBacked(key, "sftp:", FileItem.Source.SFTP)) != null) return p;
        if ((p = pathBacked(key, "dropbox:", FileItem.Source.DROPBOX)) != null) return p;
        if ((p = pathBacked(key, "onedrive:", FileItem.Source.ONEDRIVE)) != null) return p;
        if ((p = pathBacked(key, "mobile:", FileItem.Source.MOBILE)) != null) return p;
        // PHOTOS is keyed by a family-prefixed asset id (not a path) and carries no profile.
        if (key.startsWith("photos:")) {
            // "gphotos:" does not start with "photos:", so the two checks never overlap.
            return new Parsed(FileItem.Source.PHOTOS, null, key.substring("photos:".length()));
        }
        if (key.startsWith("gphotos:")) {
            // gphotos:[profileId:]id
            final String rest = key.substring("gphotos:".length());
            // The key splits at the first colon: "gphotos:p1:abc" gives ("p1", "abc").
            final int sep = rest.indexOf(':');
            return sep < 0
                    ? new Parsed(FileItem.Source.GOOGLE_PHOTOS, null, rest)
                    : new Parsed(FileItem.Source.GOOGLE_PHOTOS, rest.substring(0, sep), rest.substring(sep + 1));
        }
        // Any key without a recognised prefix, including a relative path, is read as LOCAL.
        return new Parsed(FileItem.Source.LOCAL, null, key);
    }

    /** Strip {@code prefix}; the body is either {@code profileId:path} or an unscoped
     *  {@code /path}. {@code null} when the key isn't this family. */
    private static Parsed pathBacked(final String key, final String prefix, final FileItem.Source src) {
        if (!key.startsWith(prefix)) return null;
        final String body = key.substring(prefix.length());
        // A leading "/" means there is no profile segment: "webdav:/x" gives (WEBDAV, null, "/x"),
        // while "webdav:p1:/x" gives ("p1", "/x").
        if (body.startsWith("/")) return new Parsed(src, null, body); // unscoped: prefix + path
        final int sep = body.indexOf(':');
        // A body with neither a leading "/" nor a colon parses with a null profile and the whole
        // body as the path.
        return sep < 0
                ? new Parsed(src, null, body)
                : new Parsed(src, body.substring(0, sep), body.substring(sep + 1));
    }

    /** Key for a local file: its absolute path, or {@code ""} for {@code null}. */
    public static String of(final java.io.File f) {
        return f == null ? "" : f.getAbsolutePath();
    }
}
