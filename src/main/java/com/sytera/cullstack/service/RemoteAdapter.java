package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Remote folder backend: directory listing, file transfer, and simple filesystem
 * mutations.
 */
public interface RemoteAdapter {

    /** ConnectionProfile id this adapter serves. */
    String getProfileId();

    /** Source tag carried into FileItem entries listed from this backend. */
    FileItem.Source source();

    /** Human name of the backend ("WebDAV", "SFTP", ...). */
    String backendName();

    /** URI scheme of the backend; null when it has none. */
    String urlScheme();

    /** Whether the session is connected; true unless a backend says otherwise. */
    default boolean isConnected() {
        // Backends without a session notion always report connected.
        return true;
    }

    /** List direct children of {@code path}. */
    List<FileItem> listFiles(String path) throws IOException;

    /** Lists directories for a caller, possibly in several lanes at once. */
    interface Lister extends AutoCloseable {
        /** Number of listings the caller may run concurrently. */
        int lanes();

        /** Lists the direct children of {@code path}. */
        List<FileItem> list(String path) throws IOException;

        /**
         * Nothing to release by default.
         */
        @Override default void close() {
        }
    }

    /** Number of concurrent listing lanes this backend supports; 1 by default. */
    default int listingLanes() {
        return 1;
    }

    /** Listing that may run concurrently with others; defaults to {@link #listFiles}. */
    default List<FileItem> listFilesConcurrently(String path) throws IOException {
        return listFiles(path);
    }

    /** Default lister: lanes from {@link #listingLanes} (at least 1), listing via {@link #listFilesConcurrently}. */
    default Lister openLister() {
        // A zero or negative lane count still yields one lane.
        int lanes = Math.max(1, listingLanes());
        // This lister holds no resources of its own, so the inherited no-op close is enough.
        return new Lister() {
            @Override
            public int lanes() {
                return lanes;
            }

            @Override
            public List<FileItem> list(String path) throws IOException {
                return listFilesConcurrently(path);
            }
        };
    }

    /** Download remote {@code remotePath} to the local {@code dest}. */
    void downloadFile(String remotePath, File dest) throws IOException;

    /** Download with a cancellation check; the default ignores {@code cancelled}. */
    default void downloadFile(String remotePath, File dest, BooleanSupplier cancelled)
            throws IOException {
        // Without an override, a download cannot be interrupted mid-transfer.
        downloadFile(remotePath, dest);
    }

    /** Upload local {@code src} to the remote {@code remotePath}. */
    void uploadFile(String remotePath, File src) throws IOException;

    /** Delete the remote file at {@code path}. */
    void deleteFile(String path) throws IOException;

    /** Rename/move a remote file in place or across remote directories. */
    void moveFile(String fromPath, String toPath) throws IOException;

    /**
     * Move without overwriting an existing destination, where the backend
     * supports it. The default delegates to {@link #moveFile}.
     */
    default void moveFileNoOverwrite(String fromPath, String toPath) throws IOException {
        // Without an override, the no-overwrite promise is only as strong as moveFile's behaviour.
        moveFile(fromPath, toPath);
    }

    /** Create a remote folder. */
    void createFolder(String path) throws IOException;

    /** Duplicate a remote file on the backend. */
    void copyFile(String fromPath, String toPath) throws IOException;

    /**
     * Whether {@link #copyFile} copies a whole folder itself; when false,
     * callers walk the tree and copy file by file.
     */
    default boolean copiesFoldersNatively() {
        return false;
    }

    /** Whether the backend deletes a whole folder itself. */
    default boolean deletesFoldersNatively() {
        return false;
    }

    /**
     * Does anything live at {@code path}? The default scans a listing of the
     * parent; an empty path or the root counts as existing, and a failed
     * listing as absent.
     */
    default boolean exists(String path) throws IOException {
        // The root and an empty path count as existing without any listing call.
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return true;
        }
        // A trailing slash is trimmed: "/a/b/" looks up "b" in "/a".
        String clean = path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1) : path;
        int slash = clean.lastIndexOf('/');
        // "/x.jpg" and "x.jpg" both resolve to parent "/" and name "x.jpg". "/photos/x.jpg" gives
        // parent "/photos".
        String parent = slash <= 0 ? "/" : clean.substring(0, slash);
        String name = slash < 0 ? clean : clean.substring(slash + 1);
        try {
            for (FileItem child : listFiles(parent)) {
                // The name comparison is exact and case-sensitive.
                if (name.equals(child.getName())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A failed listing reports absent instead of throwing, despite the declared
            // IOException.
            return false;
        }
        return false;
    }

    /**
     * Size of the file at {@code path}, or -1 when it does not exist (or is a
     * folder). The default scans a listing of the parent.
     */
    default long sizeOf(String path) throws IOException {
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return -1;
        }
        String clean = path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1) : path;
        int slash = clean.lastIndexOf('/');
        String parent = slash <= 0 ? "/" : clean.substring(0, slash);
        String name = slash < 0 ? clean : clean.substring(slash + 1);
        try {
            for (FileItem child : listFiles(parent)) {
                if (name.equals(child.getName())) {
                    // A folder reports -1, the same as a missing file.
                    return child.isDirectory() ? -1 : child.getSize();
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Opens a {@link RangeReader} over the file at {@code path}, or null when
     * this backend cannot read ranges. The caller closes it.
     */
    default RangeReader openRange(String path, long size) throws IOException {
        // Callers must handle null, for example by skipping the file.
        return null;
    }

    /** Fetch a server-made thumbnail for {@code path}, or null when this backend has none. */
    default byte[] thumbnail(String path, int sizePx) throws IOException {
        return null;
    }

    /** URL for displaying the file at {@code path} with the given {@code mime} type. */
    String displayUrl(String path, String mime);
}
