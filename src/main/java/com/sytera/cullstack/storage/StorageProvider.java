package com.sytera.cullstack.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Pluggable filesystem backend.
 *
 * Each provider serves a single root. The {@link ProviderRegistry}
 * discovers providers via {@link java.util.ServiceLoader ServiceLoader}
 * or via explicit registration.
 *
 * Errors: every IO method may throw {@link IOException}.
 */
public interface StorageProvider {

    /** Stable id, routed against {@link RemotePath#providerId()}. */
    String id();

    /** User-facing label. */
    String displayName();

    /** Icon glyph. */
    default String icon() { return "📁"; }

    /** Root path for this provider. */
    RemotePath root();

    // ---- Authentication ---------------------------------------------------

    /** True when the provider needs auth before its first list/open call. */
    default boolean requiresAuth() { return false; }

    /** True when a previous authenticate() succeeded and the session looks live. */
    default boolean isAuthenticated() { return true; }

    /**
     * Authenticate (or re-authenticate) using the creds held by this
     * provider instance. Returns a future so callers can keep the UI thread free.
     */
    default CompletableFuture<Void> authenticate() {
        // Already completed, so callers can chain on it the same way whether or not the provider
        // needs auth.
        return CompletableFuture.completedFuture(null);
    }

    /** Tear down sessions / release sockets. */
    default void close() {}

    // ---- Browse / read ----------------------------------------------------

    /**
     * List the children of {@code path}. Synchronous. Folders appear with
     * {@code directory=true}.
     */
    List<RemoteEntry> list(RemotePath path) throws IOException;

    /** Metadata for a single path. */
    RemoteEntry stat(RemotePath path) throws IOException;

    /** Lightweight existence probe (defaults to a stat call). */
    default boolean exists(RemotePath path) {
        // Any IOException, including not-found, counts as absent. A stat that returns null also
        // counts as absent.
        try { return stat(path) != null; } catch (IOException e) { return false; }
    }

    /**
     * Materialise the file at {@code path} as a local file. Implementations
     * may reuse an internal on-disk cache.
     */
    File localCopy(RemotePath path) throws IOException;

    /** Open a stream — defaults to streaming from {@link #localCopy}. */
    default InputStream open(RemotePath path) throws IOException {
        // Opens a new stream on every call; the caller must close it. Any IOException from
        // localCopy passes through.
        return new FileInputStream(localCopy(path));
    }

    /**
     * Optional fast-preview path — return a thumbnail/preview blob
     * without downloading the whole file. Default returns null
     * (callers should fall back to {@link #open}).
     */
    default InputStream thumbnail(RemotePath path, int longestEdge) throws IOException {
        // null means no preview is available. It is not an error, and the caller chooses the
        // fallback.
        return null;
    }

    // ---- Mutate -----------------------------------------------------------

    /** Overwrite (or create) the file at {@code path} with the given bytes. */
    void write(RemotePath path, InputStream source) throws IOException;

    /** Delete the file or folder. */
    void delete(RemotePath path) throws IOException;

    /** Move/rename a file or folder. */
    void move(RemotePath source, RemotePath target) throws IOException;

    /** Copy a file or folder. */
    void copy(RemotePath source, RemotePath target) throws IOException;

    /** Create a folder. */
    void mkdir(RemotePath path) throws IOException;

    // ---- Configuration ----------------------------------------------------

    /** This provider's current configuration; empty by default. */
    default ProviderConfig config() { return new ProviderConfig(); }
}
