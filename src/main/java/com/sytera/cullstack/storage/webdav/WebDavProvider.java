/*
 * Adapts a WebDAVService to the StorageProvider interface under one provider id, so RemotePaths
 * carrying that id reach the service. Connection settings come from AppPreferences at construction
 * and can be replaced with configure, but the service itself is only built by authenticate. Every
 * browse, read and mutate call except mkdir checks for a live connection first and throws
 * IOException without one. Reads go through an on-disk cache keyed by the remote path. Each file
 * is downloaded to a temporary part file and moved into place, and write drops the cached copy
 * after uploading.
 */
package com.sytera.cullstack.storage.webdav;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.storage.ProviderConfig;
import com.sytera.cullstack.storage.RemoteEntry;
import com.sytera.cullstack.storage.RemotePath;
import com.sytera.cullstack.storage.StorageProvider;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * StorageProvider wrapper around the existing {@link WebDAVService}. This
 * layer exposes a uniform id()/displayName()/icon() identity and routes
 * path operations to the service.
 *
 * Provides a {@link #configure(String, String, String, boolean)} method
 * to replace the connection settings.
 */
public final class WebDavProvider implements StorageProvider {

    public static final String ID_PREFIX = "webdav";

    private final String instanceId;
    private final String displayName;
    private final File cacheDir;
    /**
     * Null until authenticate succeeds and again after close; ensureConnected relies on this.
     */
    private WebDAVService service;

    /**
     * Connection settings used by the next authenticate; the password is kept only here and is
     * left out of config().
     */
    private String baseUrl;
    private String username;
    private String password;
    private boolean bypassSsl;

    public WebDavProvider() {
        // Single global entry, configured from the saved WebDAV preferences.
        this.instanceId = ID_PREFIX;
        this.displayName = "WebDAV";
        // For example, <home>/.cullstack/cache/webdav; localCopy creates subfolders below it on
        // demand.
        this.cacheDir = new File(System.getProperty("user.home"),
                ".cullstack/cache/" + instanceId);
        cacheDir.mkdirs();
        loadSavedConfig();
    }

    /** Restore the configured URL and credentials from preferences. */
    private void loadSavedConfig() {
        baseUrl  = AppPreferences.getWebDAVUrl();
        username = AppPreferences.getWebDAVUsername();
        password = AppPreferences.getWebDAVPassword();
        bypassSsl = AppPreferences.isWebDAVBypassSSL();
    }

    @Override public String id() { return instanceId; }
    @Override public String displayName() { return displayName; }
    @Override public String icon() { return "☁"; }
    @Override public RemotePath root() { return new RemotePath(instanceId, "/"); }

    @Override public boolean requiresAuth() { return true; }
    /**
     * False before the first authenticate, after close, or when the service reports it is no
     * longer connected.
     */
    @Override public boolean isAuthenticated() { return service != null && service.isConnected(); }

    @Override
    public CompletableFuture<Void> authenticate() {
        CompletableFuture<Void> f = new CompletableFuture<>();
        try {
            // A blank URL fails the returned future instead of throwing, so callers see every
            // error through the future.
            if (baseUrl == null || baseUrl.isBlank()) {
                f.completeExceptionally(new IOException("WebDAV not configured"));
                return f;
            }
            // Closing first releases any earlier session, so re-authenticating never leaves two
            // services open; if construction then throws, service stays null and the future fails.
            close();
            service = new WebDAVService(baseUrl, username, password, bypassSsl, id());
            f.complete(null);
        } catch (Exception e) {
            f.completeExceptionally(e);
        }
        return f;
    }

    @Override public void close() {
        if (service != null) {
            // Close errors are ignored and the field is cleared anyway, so a later authenticate
            // always starts fresh.
            try { service.close(); } catch (IOException ignored) {}
            service = null;
        }
    }

    @Override
    public List<RemoteEntry> list(RemotePath path) throws IOException {
        ensureConnected();
        List<FileItem> items = service.listFiles(path.path());
        List<RemoteEntry> out = new ArrayList<>();
        for (FileItem item : items) {
            // Each child path is the path the service reports, tagged with this provider's id so
            // the registry routes it back here.
            RemotePath child = new RemotePath(instanceId, item.getWebdavPath());
            out.add(new RemoteEntry(
                    child,
                    item.getName(),
                    item.isDirectory(),
                    item.getSize(),
                    item.getLastModified(),
                    null,
                    null));
        }
        return out;
    }

    @Override
    public RemoteEntry stat(RemotePath path) throws IOException {
        // There is no direct metadata call, so stat lists the parent and matches by name. For
        // example, "/a/b.jpg" lists "/a" and returns the entry named "b.jpg". Each stat therefore
        // costs a full listing.
        for (RemoteEntry e : list(path.parent())) {
            if (Objects.equals(e.name(), path.name())) return e;
        }
        throw new IOException("Not found: " + path);
    }

    @Override
    public File localCopy(RemotePath path) throws IOException {
        ensureConnected();
        File local = cachePathFor(path);
        local.getParentFile().mkdirs();
        // Only a missing or zero-length cache file triggers a download; a non-empty cached file is
        // returned without asking the server whether it changed.
        if (!local.exists() || local.length() == 0) {
            // The part file sits in the same folder as the target, so a failed download never
            // leaves a partial file at the cache path. The finally block removes the part file
            // when the move did not happen.
            File part = File.createTempFile("webdav-", ".part", local.getParentFile());
            try {
                service.downloadFile(path.path(), part);
                Files.move(part.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                part.delete();
            }
        }
        return local;
    }

    @Override
    public InputStream open(RemotePath path) throws IOException {
        return new FileInputStream(localCopy(path));
    }

    @Override
    public void write(RemotePath path, InputStream source) throws IOException {
        ensureConnected();
        // The service uploads from a file, so the stream is spooled to a temp file first; that
        // file is deleted whether or not the upload succeeds.
        File tmp = File.createTempFile("webdav-", ".bin");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                source.transferTo(out);
            }
            service.uploadFile(path.path(), tmp);
            // Dropping the cached copy makes the next localCopy download the new content.
            cachePathFor(path).delete();
        } finally {
            tmp.delete();
        }
    }

    @Override
    public void delete(RemotePath path) throws IOException {
        ensureConnected();
        service.deleteFile(path.path());
    }

    @Override
    public void move(RemotePath source, RemotePath target) throws IOException {
        ensureConnected();
        service.moveFile(source.path(), target.path());
    }

    @Override
    public void copy(RemotePath source, RemotePath target) throws IOException {
        ensureConnected();
        // Copy as download+upload through a temp file.
        File tmp = File.createTempFile("webdav-copy-", ".bin");
        try {
            service.downloadFile(source.path(), tmp);
            service.uploadFile(target.path(), tmp);
        } finally {
            tmp.delete();
        }
    }

    @Override
    public void mkdir(RemotePath path) throws IOException {
        throw new UnsupportedOperationException("WebDAV mkdir not yet wired through the SPI");
    }

    @Override
    public ProviderConfig config() {
        // Null settings appear as empty strings, so every key is always present.
        ProviderConfig c = new ProviderConfig();
        c.put("url", baseUrl == null ? "" : baseUrl);
        c.put("username", username == null ? "" : username);
        c.put("bypassSsl", Boolean.toString(bypassSsl));
        return c;
    }

    /** Replace this provider's configuration — does NOT reconnect by itself. */
    public void configure(String baseUrl, String username, String password, boolean bypassSsl) {
        // The new values only apply at the next authenticate; an open service keeps the old
        // connection until then.
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.bypassSsl = bypassSsl;
    }

    private void ensureConnected() throws IOException {
        if (service == null || !service.isConnected()) {
            throw new IOException("WebDAV not authenticated");
        }
    }

    private File cachePathFor(RemotePath p) {
        // Flatten the WebDAV path into a filesystem-safe relative subpath
        // under the cache dir. Slashes become separators; each segment is
        // percent-encoded, and "." / ".." segments have their dots encoded
        // so the result stays under the cache dir.
        String safe = p.path();
        // The -1 limit keeps empty segments, so "/a/b" splits into "", "a", "b" and rejoins as
        // "/a/b", which File(cacheDir, ...) places under cacheDir.
        String[] parts = safe.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            // URLEncoder turns spaces into "+" and leaves "*" unchanged, so "*" is encoded by
            // hand. For example, "my pic*.jpg" becomes "my+pic%2A.jpg".
            parts[i] = URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace("*", "%2A");
            if (".".equals(parts[i]) || "..".equals(parts[i])) {
                // "." becomes "%2E" and ".." becomes "%2E%2E". For example, "/../x" maps to "/%2E%2E/x".
                parts[i] = parts[i].replace(".", "%2E");
            }
        }
        safe = String.join("/", parts);
        return new File(cacheDir, safe);
    }
}
