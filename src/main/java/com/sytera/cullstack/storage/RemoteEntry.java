package com.sytera.cullstack.storage;

/**
 * One file or folder in a remote source. {@link #mtime} is the number of
 * millis since the epoch; {@link #size} is bytes (0 for folders).
 * {@link #stableId} and {@link #etag} are provider-specific and may be null.
 */
public record RemoteEntry(
        RemotePath path,
        String name,
        boolean directory,
        long size,
        long mtime,
        String stableId,
        String etag
) {

    /**
     * The name comes from the path's last segment, so "/a/b.jpg" gives "b.jpg". stableId and etag
     * are null.
     */
    public static RemoteEntry of(RemotePath path, boolean directory, long size, long mtime) {
        return new RemoteEntry(path, path.name(), directory, size, mtime, null, null);
    }
}
