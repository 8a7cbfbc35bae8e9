package com.sytera.cullstack.storage;

/**
 * Identifies a file or folder inside a {@link StorageProvider}.
 * {@code providerId} routes the operation (e.g. "local", "webdav");
 * {@code path} is the provider-specific path under that provider's root.
 * A null path becomes "/". Paths use forward slashes.
 */
public record RemotePath(String providerId, String path) {

    public RemotePath {
        if (providerId == null || providerId.isBlank()) throw new IllegalArgumentException("providerId must not be blank");
        if (path == null) path = "/";
    }

    /**
     * Joins with exactly one slash: "/a" and "/a/" both resolve "b" to "/a/b". A null or empty
     * child returns this path.
     */
    public RemotePath resolve(String child) {
        if (child == null || child.isEmpty()) return this;
        String base = path.endsWith("/") ? path : path + "/";
        return new RemotePath(providerId, base + child);
    }

    /**
     * The root returns itself. "/a/b" gives "/a", and "/a" gives "/". A path with no slash, such
     * as "a", also gives "/".
     */
    public RemotePath parent() {
        if (path.isEmpty() || "/".equals(path)) return this;
        int idx = path.lastIndexOf('/');
        if (idx <= 0) return new RemotePath(providerId, "/");
        return new RemotePath(providerId, path.substring(0, idx));
    }

    /**
     * Text after the last slash. "/" and any path ending in "/" give an empty name.
     */
    public String name() {
        int idx = path.lastIndexOf('/');
        return idx < 0 ? path : path.substring(idx + 1);
    }

    @Override public String toString() { return providerId + ":" + path; }
}
