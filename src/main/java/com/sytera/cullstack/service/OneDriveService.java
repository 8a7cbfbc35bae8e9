package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Json;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * RemoteAdapter implementation for Microsoft OneDrive via the Microsoft Graph
 * API.
 *
 * <p>Authentication: an OAuth access token, renewed through
 * {@link OneDriveOAuth} with the stored {@code refreshToken}. A 401 from
 * Graph triggers an automatic refresh-once + retry inside this class; the
 * renewed tokens are reported via {@link TokenRefreshListener}.
 *
 * <p>Path model: Drive paths are {@code "/<name>"} or {@code "/<a>/<b>/<n>"};
 * the root is {@code "/"} (which maps internally to Graph's {@code /me/drive/root}).
 */
public final class OneDriveService implements Closeable, RemoteAdapter {

    private static final String API_BASE = "https://graph.microsoft.com/v1.0/me/drive";

    /**
     * Called whenever the access token is refreshed so callers can persist
     * the updated tokens.
     */
    @FunctionalInterface
    public interface TokenRefreshListener {
        /** Called with the new access token and the refresh token returned by the refresh (may be null). */
        void onRefreshed(String newAccessToken, String newRefreshToken);
    }
    private static final String ACCOUNT_URL = "https://graph.microsoft.com/v1.0/me";

    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile TokenRefreshListener onAccessTokenRefreshed;
    private final String profileId;
    private volatile CloseableHttpClient httpClient;
    private volatile boolean connected = false;
    private volatile boolean closed = false;
    private volatile String accountName;

    public OneDriveService(String accessToken, String refreshToken,
                           String profileId) throws IOException {
        // Accept a refresh token alone: if the access token is blank but
        // we have a refresh token, connect() will silently renew it.
        if ((accessToken == null || accessToken.isBlank())
                && (refreshToken == null || refreshToken.isBlank())) {
            // At least one of the two tokens must be non-blank; a refresh token alone is enough.
            throw new IOException("OneDrive access token or refresh token is required");
        }
        // Trimming turns a whitespace-only token into "". connect() treats "" as missing and
        // refreshes first.
        this.accessToken = accessToken == null ? null : accessToken.trim();
        this.refreshToken = refreshToken == null ? null : refreshToken.trim();
        this.profileId = profileId;
        // Each instance owns its own client, which close() releases.
        this.httpClient = HttpClients.createDefault();
    }

    /** Register a listener that fires immediately after every successful token refresh. */
    public void setOnAccessTokenRefreshed(TokenRefreshListener listener) {
        this.onAccessTokenRefreshed = listener;
    }

    /** Return the current access token (potentially refreshed). */
    public String getAccessToken() { return accessToken; }

    /** Return the current refresh token (may have been rotated by the server). */
    public String getRefreshToken() { return refreshToken; }

    @Override public boolean isConnected() { return connected; }
    @Override public String getProfileId() { return profileId; }
    public String getAccountName() { return accountName; }
    @Override public FileItem.Source source() { return FileItem.Source.ONEDRIVE; }

    @Override public String backendName() { return "OneDrive"; }
    @Override public String urlScheme() { return "onedrive"; }

    @Override
    public String displayUrl(String remotePath, String profileName) {
        String profile = profileName == null || profileName.isEmpty()
                ? backendName() : profileName;
        // A null path shows as the root.
        return "onedrive://" + profile + (remotePath == null ? "/" : remotePath);
    }

    /**
     * Validate the token by fetching the account profile and caching the
     * display name. Throws on a non-2xx response.
     */
    public synchronized String connect() throws IOException {
        // If there is no access token yet, try a silent refresh before the
        // first API call.
        if ((accessToken == null || accessToken.isEmpty())
                && refreshToken != null && !refreshToken.isEmpty()) {
            refreshAccessTokenLocked();
        }
        // getJson itself refreshes and retries once on a 401, so an expired but present access
        // token still connects.
        Map<String, Object> me = getJson(ACCOUNT_URL);
        Object name = me.get("displayName");
        // Falls back to the principal name, and to "" when both are absent.
        if (name == null) name = me.get("userPrincipalName");
        this.accountName = name == null ? "" : name.toString();
        this.connected = true;
        return accountName;
    }

    /**
     * Silently renews the access token using the stored refresh token.
     * Must be called while holding the instance monitor.
     */
    private void refreshAccessTokenLocked() throws IOException {
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new IOException("OneDrive access token expired and no refresh token available — reconnect via Connection Manager");
        }
        OneDriveOAuth.RefreshResult result = OneDriveOAuth.refreshAccessToken(refreshToken);
        this.accessToken = result.accessToken();
        // A rotated refresh token replaces the stored one only when the server returned one.
        // Otherwise the old token stays in use.
        if (result.refreshToken() != null) {
            this.refreshToken = result.refreshToken();
        }
        if (onAccessTokenRefreshed != null) {
            // The listener gets the server's refresh token, which may be null when nothing was
            // rotated. Listener exceptions are swallowed so a failed save never fails the request
            // that needed the refresh.
            try { onAccessTokenRefreshed.onRefreshed(accessToken, result.refreshToken()); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public List<FileItem> listFiles(String path) throws IOException {
        String url = childrenUrlFor(path);
        List<FileItem> out = new ArrayList<>();
        while (url != null) {
            Map<String, Object> body = getJson(url);
            collectEntries(path, body, out);
            Object next = body.get("@odata.nextLink");
            // Graph's nextLink is a full URL and is fetched as given. Paging stops when a page has
            // none.
            url = (next instanceof String s) ? s : null;
        }
        // Folders sort first, since false orders before true. Names follow in case-insensitive
        // natural order.
        out.sort(Comparator.comparing((FileItem f) -> !f.isDirectory())
                .thenComparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
        return out;
    }

    private void collectEntries(String parentPath, Map<String, Object> body, List<FileItem> out) {
        Object valueObj = body.get("value");
        // A missing or non-list "value" adds nothing; entries that are not maps are skipped.
        if (!(valueObj instanceof List<?> value)) return;
        String parent = normalizePath(parentPath);
        for (Object o : value) {
            if (!(o instanceof Map<?, ?> e)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> entry =
                    (Map<String, Object>) e;
            String name = String.valueOf(entry.get("name"));
            // Only the presence of the folder facet matters, not its contents.
            boolean isFolder = entry.get("folder") != null;
            long size = numberOr(entry, "size", 0L);
            Object lm = entry.get("lastModifiedDateTime");
            // A missing size or timestamp becomes 0.
            long lastModified = lm == null ? 0L : parseGraphTimestamp(lm.toString());
            // Uses the normalized parent so root children become "/name" rather than "//name".
            String childPath = parent.equals("/") ? "/" + name : parent + "/" + name;
            out.add(FileItem.ofOneDrive(name, childPath, isFolder, size, lastModified, profileId));
        }
    }

    @Override
    public void downloadFile(String remotePath, File localFile) throws IOException {
        downloadFile(remotePath, localFile, () -> false);
    }

    @Override
    public void downloadFile(String remotePath, File localFile,
                             BooleanSupplier cancelled) throws IOException {
        downloadImpl(remotePath, localFile, true, cancelled);
    }

    private void downloadImpl(String remotePath, File localFile, boolean canRetry,
                              BooleanSupplier cancelled) throws IOException {
        String url = pathUrlFor(remotePath) + "/content";
        // Redirects are followed by hand: the Location is a pre-authenticated
        // download URL, which is fetched without the Authorization header.
        HttpGet firstGet = new HttpGet(url);
        authorize(firstGet);
        // Redirects are disabled so the bearer token is never sent to the Location host. The
        // redirect is followed by hand below.
        firstGet.setConfig(RequestConfig.custom()
                .setRedirectsEnabled(false).build());
        String redirectUrl;
        try (CloseableHttpResponse response = httpClient.execute(firstGet)) {
            int status = response.getStatusLine().getStatusCode();
            // Refresh and retry once only, and only when a refresh token exists. Otherwise a 401
            // falls through to the non-2xx error. The retry builds a new request, so authorize()
            // picks up the new token.
            if (status == 401 && canRetry
                    && refreshToken != null && !refreshToken.isEmpty()) {
                synchronized (this) {
                    refreshAccessTokenLocked();
                }
                downloadImpl(remotePath, localFile, false, cancelled);
                return;
            }
            if (status >= 300 && status < 400) {
                Header loc = response.getFirstHeader("Location");
                if (loc == null) {
                    throw new IOException(
                            "OneDrive download HTTP " + status
                                    + " without Location header for " + remotePath);
                }
                redirectUrl = loc.getValue();
            } else {
                if (status < 200 || status >= 300) {
                    throw new IOException(
                            "OneDrive download failed (HTTP " + status + ") for "
                                    + remotePath + ": " + readBody(response));
                }
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("Empty download response for " + remotePath);
                }
                try (InputStream in = entity.getContent();
                        FileOutputStream out = new FileOutputStream(localFile)) {
                    Transfers.copy(in, out, cancelled);
                }
                return;
            }
        }
        // Follow the redirect with a fresh GET that carries no Authorization header.
        HttpGet secondGet = new HttpGet(redirectUrl);
        try (CloseableHttpResponse response = httpClient.execute(secondGet)) {
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException(
                        "OneDrive download (redirected) HTTP " + status + " for "
                                + remotePath + ": " + readBody(response));
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("Empty redirected download for " + remotePath);
            }
            try (InputStream in = entity.getContent();
                    FileOutputStream out = new FileOutputStream(localFile)) {
                Transfers.copy(in, out, cancelled);
            }
        }
    }

    /** Upload a file with a single PUT. */
    @Override
    public void uploadFile(String remotePath, File localFile) throws IOException {
        uploadImpl(remotePath, localFile, true);
    }

    private void uploadImpl(String remotePath, File localFile, boolean canRetry)
            throws IOException {
        String url = pathUrlFor(remotePath) + "/content";
        HttpPut put = new HttpPut(url);
        authorize(put);
        // FileEntity can be re-sent, so the 401 retry uploads the whole file again from the start.
        put.setEntity(new FileEntity(
                localFile, ContentType.APPLICATION_OCTET_STREAM));
        try (CloseableHttpResponse response = httpClient.execute(put)) {
            int status = response.getStatusLine().getStatusCode();
            if (status == 401 && canRetry
                    && refreshToken != null && !refreshToken.isEmpty()) {
                synchronized (this) {
                    refreshAccessTokenLocked();
                }
                uploadImpl(remotePath, localFile, false);
                return;
            }
            if (status < 200 || status >= 300) {
                throw new IOException(
                        "OneDrive upload failed (HTTP " + status + ") for "
                                + remotePath + ": " + readBody(response));
            }
        }
    }

    /** OneDrive: DELETE {@code me/drive/root:/path:}. */
    @Override
    public void deleteFile(String remotePath) throws IOException {
        String url = pathUrlFor(remotePath);
        HttpDelete del = new HttpDelete(url);
        authorize(del);
        execNoBody(del, "delete " + remotePath);
    }

    @Override public boolean copiesFoldersNatively() { return true; }
    @Override public boolean deletesFoldersNatively() { return true; }

    @Override
    public void copyFile(String remoteSrc, String remoteDst) throws IOException {
        ParentName dst = splitPath(remoteDst);
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> parentRef = new LinkedHashMap<>();
        // This path goes inside the JSON body, so it is not URL-encoded. A parent of "/" becomes
        // plain "/drive/root:". Example: destination "/a/b/c.jpg" gives path "/drive/root:/a/b"
        // and name "c.jpg".
        parentRef.put("path", "/drive/root:" +
                (dst.parent.equals("/") ? "" : dst.parent));
        body.put("parentReference", parentRef);
        body.put("name", dst.name);
        String url = pathUrlFor(remoteSrc) + "/copy";
        HttpPost post = new HttpPost(url);
        authorize(post);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new ByteArrayEntity(
                DropboxService.encodeJson(body).getBytes(StandardCharsets.UTF_8)));
        // The copy replies with a monitor URL in `Location`; poll it until
        // the copy has finished.
        String monitor = execForLocation(post, "copy " + remoteSrc + " → " + remoteDst);
        // With no Location header there is nothing to poll, and the copy is treated as done.
        if (monitor != null) awaitCopy(monitor, remoteSrc);
    }

    /**
     * Like {@link #execNoBody(HttpUriRequest, String)} but returns the
     * {@code Location} response header (or {@code null} when absent). Used for
     * the {@code /copy} monitor URL. A 401 refreshes the token and retries once.
     */
    private String execForLocation(HttpUriRequest req, String op) throws IOException {
        if (closed) throw new IOException("OneDriveService closed");
        try (CloseableHttpResponse response = httpClient.execute(req)) {
            int status = response.getStatusLine().getStatusCode();
            // The same request object is re-sent after re-authorizing; setHeader replaces the old
            // bearer header. Its ByteArrayEntity body is repeatable, so it can be sent twice. The
            // retry path has no further 401 handling.
            if (status == 401 && refreshToken != null && !refreshToken.isEmpty()) {
                synchronized (this) { refreshAccessTokenLocked(); }
                authorize(req);
                // retry once
                return execForLocation401(req, op);
            }
            if (status < 200 || status >= 300) {
                throw new IOException("OneDrive " + op + " failed (HTTP "
                        + status + ")");
            }
            Header loc = response.getFirstHeader("Location");
            return loc == null ? null : loc.getValue();
        }
    }

    /** Single retry after a 401 in execForLocation. */
    private String execForLocation401(HttpUriRequest req, String op) throws IOException {
        try (CloseableHttpResponse r2 = httpClient.execute(req)) {
            int s = r2.getStatusLine().getStatusCode();
            if (s < 200 || s >= 300) {
                throw new IOException("OneDrive " + op + " failed (HTTP " + s + ")");
            }
            Header loc = r2.getFirstHeader("Location");
            return loc == null ? null : loc.getValue();
        }
    }

    /**
     * Wait for an asynchronous copy monitor to finish. Polls the monitor URL;
     * a {@code status: completed} or a 3xx reply ends the wait. A
     * {@code failed}/{@code cancelled}/{@code deletefailed} status throws, as
     * does still running after 15 minutes.
     */
    private void awaitCopy(String monitorUrl, String remoteSrc) throws IOException {
        // nanoTime is monotonic, so wall-clock changes cannot shorten or stretch the 15-minute
        // limit.
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit
                .MINUTES.toNanos(15);
        // The first poll happens only after a sleep. Waits then grow by 500 ms up to a 2 s cap:
        // 500, 1000, 1500, 2000, 2000, ...
        long waitMs = 500;
        while (true) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("OneDrive copy interrupted");
            }
            if (closed) throw new IOException("OneDriveService closed");
            // The monitor URL is polled with no Authorization header, so a 401 here is not
            // refreshed and ends in the non-2xx error below.
            HttpGet get = new HttpGet(monitorUrl);
            get.setConfig(RequestConfig.custom()
                    .setRedirectsEnabled(false).build());
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                if (status >= 300 && status < 400) return;
                String body = response.getEntity() == null ? ""
                        : EntityUtils
                                .toString(response.getEntity(), StandardCharsets.UTF_8);
                Map<String, Object> resp = body.isBlank()
                        ? Map.of() : Json.parseObject(body);
                // Lowercased with Locale.ROOT so "Completed" and "completed" both match, whatever
                // the default locale.
                String state = Json.str(resp, "status", "").toLowerCase(Locale.ROOT);
                if ("completed".equals(state)) return;
                if ("failed".equals(state) || "cancelled".equals(state)
                        || "deletefailed".equals(state)) {
                    throw new IOException("OneDrive copy of " + remoteSrc + " " + state);
                }
                // Any other state — keep waiting, unless the monitor
                // reported an HTTP error.
                if (status < 200 || status >= 300) {
                    throw new IOException("OneDrive copy monitor for "
                            + remoteSrc + " returned HTTP " + status);
                }
            }
            // Tested after each poll, so one more poll always runs after the last sleep. The real
            // wait can exceed 15 minutes by one interval plus one request.
            if (System.nanoTime() > deadline) {
                throw new IOException("OneDrive copy of " + remoteSrc
                        + " is still running after 15 minutes");
            }
            waitMs = Math.min(2000, waitMs + 500);
        }
    }

    @Override
    public void moveFile(String remoteSrc, String remoteDst) throws IOException {
        moveImpl(remoteSrc, remoteDst, false);
    }

    /** Conflict-checked move via Graph {@code @microsoft.graph.conflictBehavior: "fail"}. */
    @Override
    public void moveFileNoOverwrite(String remoteSrc, String remoteDst) throws IOException {
        moveImpl(remoteSrc, remoteDst, true);
    }

    private void moveImpl(String remoteSrc, String remoteDst, boolean failOnConflict)
            throws IOException {
        ParentName dst = splitPath(remoteDst);
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> parentRef = new LinkedHashMap<>();
        // Same parentReference form as copyFile: the parent is not encoded, and the root parent
        // becomes "/drive/root:".
        parentRef.put("path", "/drive/root:" +
                (dst.parent.equals("/") ? "" : dst.parent));
        body.put("parentReference", parentRef);
        body.put("name", dst.name);
        // The conflict behavior is set only for the no-overwrite variant; moveFile sends no
        // conflictBehavior.
        if (failOnConflict) body.put("@microsoft.graph.conflictBehavior", "fail");
        HttpPatch patch = new HttpPatch(pathUrlFor(remoteSrc));
        authorize(patch);
        patch.setHeader("Content-Type", "application/json");
        patch.setEntity(new ByteArrayEntity(
                DropboxService.encodeJson(body).getBytes(StandardCharsets.UTF_8)));
        execNoBody(patch, "move " + remoteSrc + " → " + remoteDst);
    }

    @Override
    public void createFolder(String remotePath) throws IOException {
        ParentName parent = splitPath(remotePath);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", parent.name);
        // `"folder": {}` marks the new item as a folder in Graph.
        body.put("folder", new LinkedHashMap<String, Object>());
        // With "fail", an existing item with the same name produces an error reply, which
        // execNoBody throws.
        body.put("@microsoft.graph.conflictBehavior", "fail");
        String url = childrenUrlFor(parent.parent);
        HttpPost post = new HttpPost(url);
        authorize(post);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new ByteArrayEntity(
                DropboxService.encodeJson(body).getBytes(StandardCharsets.UTF_8)));
        execNoBody(post, "mkdir " + remotePath);
    }

    @Override
    public synchronized void close() throws IOException {
        // Set before the client is closed. getJson, execNoBody, execForLocation and awaitCopy
        // check this flag and refuse new requests.
        closed = true;
        connected = false;
        if (httpClient != null) httpClient.close();
    }

    // -------- Thumbnails --------

    /**
     * Microsoft Graph thumbnail endpoint ({@code /thumbnails/0/{size}/content}).
     * Returns {@code null} when no thumbnail is available or the request fails.
     *
     * <p>A redirect is not followed automatically; we capture the
     * {@code Location} and GET it bare (no {@code Authorization}) — the same
     * approach the {@code /content} download uses.
     */
    @Override
    public byte[] thumbnail(String remotePath, int size) throws IOException {
        // Requested size maps to Graph's named thumbnails: up to 96 is small, 97 to 176 is medium,
        // larger is large. Example: 128 gives medium.
        String sel = size <= 96 ? "small" : (size <= 176 ? "medium" : "large");
        String url = pathUrlFor(remotePath) + "/thumbnails/0/" + sel + "/content";
        HttpGet first = new HttpGet(url);
        authorize(first);
        first.setConfig(RequestConfig.custom()
                .setRedirectsEnabled(false).build());
        String redirectUrl;
        try (CloseableHttpResponse r = httpClient.execute(first)) {
            int status = r.getStatusLine().getStatusCode();
            if (status == 404) return null;     // no thumbnail available
            if (status >= 200 && status < 300) {
                // The image may be served inline rather than via a redirect.
                return r.getEntity() == null ? null : EntityUtils.toByteArray(r.getEntity());
            }
            // Any remaining status that is not a redirect, such as another 4xx or a 5xx, yields
            // null instead of throwing.
            if (status < 300 || status >= 400) return null;
            Header loc = r.getFirstHeader("Location");
            if (loc == null) return null;
            redirectUrl = loc.getValue();
        }
        HttpGet second = new HttpGet(redirectUrl);   // no Authorization: the redirect URL is pre-authenticated
        try (CloseableHttpResponse r2 = httpClient.execute(second)) {
            int status = r2.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) return null;
            return r2.getEntity() == null ? null : EntityUtils.toByteArray(r2.getEntity());
        }
    }

    // -------- Ranged reads (media playback) --------

    /**
     * Open a seekable range reader for {@code remotePath}. {@code /content}
     * is a 302 to a pre-signed download URL; we resolve it once and GET the
     * resolved URL directly thereafter, avoiding the repeated 302 hop on
     * every mid-file seek. If the pre-signed URL is rejected it is resolved
     * again once.
     */
    @Override
    public RangeReader openRange(String remotePath, long initialHint) throws IOException {
        final String contentUrl = pathUrlFor(remotePath) + "/content";
        // The pre-signed URL, resolved on the first read and cleared when
        // the server rejects it.
        final java.util.concurrent.atomic.AtomicReference<String> resolvedUrl =
                new java.util.concurrent.atomic.AtomicReference<>();
        // Each call fetches bytes from..to inclusive. At most two passes: the first may find the
        // cached pre-signed URL rejected, drop it and resolve a fresh one. A rejection on the
        // second pass falls through to the error below.
        HttpRangeReader.Exchange exchange = (from, to) -> {
            IOException lastError = null;
            int attempt = 0;
            while (attempt < 2) {
                if (resolvedUrl.get() == null) {
                    resolvedUrl.set(resolveContentUrl(remotePath, contentUrl, true));
                }
                String presigned = resolvedUrl.get();
                HttpGet g = new HttpGet(presigned != null ? presigned : contentUrl);
                // With no pre-signed URL the original /content URL is used and needs the bearer
                // token. Redirects stay disabled, so a 3xx there is reported as a failed read.
                if (presigned == null) authorize(g);   // presigned URL is self-authed
                g.setHeader("Range", "bytes=" + from + "-" + to);
                g.setConfig(RequestConfig.custom()
                        .setRedirectsEnabled(false).build());
                // The response is not closed here because the returned Response takes ownership
                // and releases it in close(). Every error path in this loop closes it itself
                // before leaving.
                CloseableHttpResponse resp = httpClient.execute(g);
                int status = resp.getStatusLine().getStatusCode();
                // Presigned URL expired / revoked — drop it and try once more.
                if (presigned != null && attempt == 0
                        && (status == 401 || status == 403 || status == 410)) {
                    try { resp.close(); } catch (IOException ignored) {}
                    resolvedUrl.set(null);
                    lastError = new IOException(
                            "pre-signed URL rejected (HTTP " + status + ")");
                    attempt++;
                    continue;
                }
                // 416 is passed through rather than thrown, so HttpRangeReader can handle a range
                // starting past the end of the file.
                if (status != 200 && status != 206 && status != 416) {
                    String err;
                    try { err = readBody(resp); } finally { resp.close(); }
                    throw new IOException("OneDrive ranged read failed (HTTP "
                            + status + ") for " + remotePath + ": " + err);
                }
                return new HttpRangeReader.Response() {
                    @Override
                    public int status() {
                        return status;
                    }

                    @Override
                    public String header(String name) {
                        Header h = resp.getFirstHeader(name);
                        return h == null ? null : h.getValue();
                    }

                    @Override
                    public InputStream body() throws IOException {
                        HttpEntity entity = resp.getEntity();
                        return entity == null ? InputStream.nullInputStream() : entity.getContent();
                    }

                    @Override
                    public void abort() {
                        g.abort();
                    }

                    @Override
                    public void close() throws IOException {
                        resp.close();
                    }
                };
            }
            throw lastError != null ? lastError
                    : new IOException("OneDrive ranged read failed for " + remotePath);
        };
        // initialHint goes to the range reader. The caching wrapper uses the default header
        // window.
        return RangeReader.caching(new HttpRangeReader(exchange, initialHint),
                RangeReader.DEFAULT_HEADER_WINDOW);
    }

    /** Probe {@code /content} once without following redirects and return
     *  the {@code Location} target (the pre-signed URL), or {@code null} if
     *  no redirect happened (the bytes came inline — use the original URL).
     *  A 401 refreshes the token and probes again once. */
    private String resolveContentUrl(String remotePath, String contentUrl, boolean allowAuthRetry)
            throws IOException {
        HttpGet g = new HttpGet(contentUrl);
        authorize(g);
        g.setConfig(RequestConfig.custom()
                .setRedirectsEnabled(false).build());
        CloseableHttpResponse resp =
                httpClient.execute(g);
        try {
            int status = resp.getStatusLine().getStatusCode();
            if (status == 401 && allowAuthRetry
                    && refreshToken != null && !refreshToken.isEmpty()) {
                // Access token expired — refresh once and try again.
                g.abort();
                synchronized (this) { refreshAccessTokenLocked(); }
                // The second probe may not refresh again; a repeated 401 ends in the non-2xx error
                // with the server's body.
                return resolveContentUrl(remotePath, contentUrl, false);
            }
            if (status >= 300 && status < 400) {
                Header loc = resp.getFirstHeader("Location");
                if (loc == null)
                    throw new IOException(
                            "OneDrive /content HTTP " + status + " without Location for " + remotePath);
                // Drop the redirect body, then return the URL.
                g.abort();
                return loc.getValue();
            }
            if (status < 200 || status >= 300) {
                throw new IOException(
                        "OneDrive /content failed (HTTP " + status + ") for "
                                + remotePath + ": " + readBody(resp));
            }
            // No redirect — bytes are inline. Cancel; the caller uses the
            // original URL.
            g.abort();
            return null;
        } finally {
            // Runs on every path, including after abort(); failures on close are ignored.
            try { resp.close(); } catch (IOException ignored) {}
        }
    }

    /** Sets the bearer Authorization header from the current access token. */
    private void authorize(HttpUriRequest req) {
        req.setHeader("Authorization", "Bearer " + accessToken);
    }

    // -------- Internals --------

    /**
     * Execute a GET that returns a JSON object body. On HTTP 401 the access
     * token is silently refreshed using the stored refresh token and the
     * request is retried once. A second 401 propagates as an {@link IOException}.
     */
    private Map<String, Object> getJson(String url) throws IOException {
        return getJson(url, true);
    }

    /**
     * Delays before each attempt of a request; a 5xx reply from Graph is
     * retried after the next delay. After the last attempt the error is thrown.
     */
    private static final long[] RETRY_BACKOFF_MS = {0L, 500L, 1500L};

    private Map<String, Object> getJson(String url, boolean allowAuthRetry) throws IOException {
        if (closed) throw new IOException("OneDriveService closed");
        IOException lastError = null;
        // Three attempts with delays of 0, 500 and 1500 ms, so at most 2 s is spent sleeping. Only
        // 5xx replies are retried; other non-2xx codes throw at once.
        for (int attempt = 0; attempt < RETRY_BACKOFF_MS.length; attempt++) {
            if (RETRY_BACKOFF_MS[attempt] > 0) {
                try { Thread.sleep(RETRY_BACKOFF_MS[attempt]); }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("OneDrive request interrupted");
                }
            }
            // A new request is built on every attempt, so a token refreshed by another thread is
            // picked up.
            HttpGet get = new HttpGet(url);
            authorize(get);
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before any status check, so it is available for the error
                // message whichever branch is taken.
                String body = readBody(response);
                if (status == 401 && allowAuthRetry
                        && refreshToken != null && !refreshToken.isEmpty()) {
                    synchronized (this) { refreshAccessTokenLocked(); }
                    // The retry runs with allowAuthRetry false, so a second 401 throws. It still
                    // gets its own full 5xx retry loop.
                    return getJson(url, false);
                }
                // Retryable 5xx — try again shortly.
                if (status >= 500 && status < 600) {
                    lastError = new IOException("OneDrive service unavailable (HTTP "
                            + status + ") — Microsoft Graph is temporarily unreachable. "
                            + "Try again in a moment.");
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException(
                            "OneDrive GET " + url + " HTTP " + status + ": " + body);
                }
                return DropboxService.parseJsonObject(body);
            }
        }
        throw lastError != null ? lastError
                : new IOException("OneDrive request failed after retries");
    }

    /** Execute a request whose response body is not needed and fail on non-2xx. */
    private void execNoBody(HttpUriRequest req, String op)
            throws IOException {
        execNoBody(req, op, true);
    }

    /** Shared 401 refresh + retry on transient 5xx, same as {@link #getJson}. */
    private void execNoBody(HttpUriRequest req,
                            String op, boolean allowAuthRetry) throws IOException {
        if (closed) throw new IOException("OneDriveService closed");
        IOException lastError = null;
        for (int attempt = 0; attempt < RETRY_BACKOFF_MS.length; attempt++) {
            if (RETRY_BACKOFF_MS[attempt] > 0) {
                try { Thread.sleep(RETRY_BACKOFF_MS[attempt]); }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("OneDrive request interrupted");
                }
            }
            // The same request object is sent on every attempt. Its bodies here are either absent
            // or a ByteArrayEntity, which can be re-sent.
            try (CloseableHttpResponse response = httpClient.execute(req)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == 401 && allowAuthRetry
                        && refreshToken != null && !refreshToken.isEmpty()) {
                    synchronized (this) { refreshAccessTokenLocked(); }
                    // setHeader replaces the stale bearer header before the one retry.
                    authorize(req);
                    execNoBody(req, op, false);
                    return;
                }
                if (status >= 500 && status < 600) {
                    lastError = new IOException("OneDrive " + op
                            + " — service temporarily unavailable (HTTP "
                            + status + "). Try again in a moment.");
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("OneDrive " + op + " HTTP " + status
                            + ": " + readBody(response));
                }
                return;
            }
        }
        throw lastError != null ? lastError
                : new IOException("OneDrive " + op + " failed after retries");
    }

    private static String readBody(CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) return "";
        try (InputStream in = entity.getContent()) {
            byte[] data = in.readAllBytes();
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** URL of the item at {@code path}: {@code /me/drive/root} for "/" else
     *  {@code /me/drive/root:/path:} (Graph's path-based addressing). */
    private static String pathUrlFor(String path) {
        String normalized = normalizePath(path);
        if (normalized.equals("/")) return API_BASE + "/root";
        return API_BASE + "/root:" + encodePath(normalized) + ":";
    }

    /**
     * Resolve the size (in bytes) of the item at {@code path}, or {@code -1}
     * when the path is the root / does not exist / is a folder / the request fails.
     */
    @Override
    public long sizeOf(String remotePath) throws IOException {
        String normalized = normalizePath(remotePath);
        if (normalized.equals("/")) return -1;
        Map<String, Object> stat;
        try {
            // Any failure, including an auth error or 5xx after the retries, is reported as size
            // -1 rather than thrown.
            stat = getJson(API_BASE + "/root:" + encodePath(normalized));
        } catch (IOException e) {
            return -1; // request failed — size unknown
        }
        if (stat == null) return -1;
        // Folders report -1 even when Graph supplies a size for them.
        if (stat.get("folder") != null) return -1;
        return stat.get("size") instanceof Number n ? n.longValue() : -1;
    }

    private static String childrenUrlFor(String path) {
        String normalized = normalizePath(path);
        if (normalized.equals("/")) return API_BASE + "/root/children";
        return API_BASE + "/root:" + encodePath(normalized) + ":/children";
    }

    /** URL-encode each segment of {@code path} so spaces/#/? in filenames are safe. */
    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            // Empty segments are dropped, so "//a/" encodes as "/a".
            if (segment.isEmpty()) continue;
            // URLEncoder does form encoding and turns a space into "+". Path segments need "%20"
            // instead. A literal "+" is already "%2B" before the replace, so it is kept. Example:
            // "My Photo+1.jpg" becomes "/My%20Photo%2B1.jpg".
            sb.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8)
                    .replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) return "/";
        String p = path.startsWith("/") ? path : "/" + path;
        // Only one trailing slash is removed, and inner double slashes are kept. Examples: "a/b/"
        // becomes "/a/b", "/" stays "/", and null or "" becomes "/".
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private record ParentName(String parent, String name) {}

    private static ParentName splitPath(String path) {
        String p = normalizePath(path);
        int idx = p.lastIndexOf('/');
        // idx is 0 for a top-level item, so its parent is the root. Examples: "/a/b/c" gives
        // ("/a/b", "c"), "/c" gives ("/", "c"), and "/" gives ("/", "").
        String parent = idx <= 0 ? "/" : p.substring(0, idx);
        String name = p.substring(idx + 1);
        return new ParentName(parent, name);
    }

    private static long numberOr(Map<?, ?> map, String key, long fallback) {
        Object v = map.get(key);
        return v instanceof Number n ? n.longValue() : fallback;
    }

    /**
     * Parse a Graph ISO-8601 UTC timestamp ({@code yyyy-MM-dd'T'HH:mm:ss'Z'},
     * optionally with fractional seconds) into an epoch-millis value. Returns
     * {@code 0} if unparseable.
     */
    private static long parseGraphTimestamp(String ts) {
        if (ts == null || ts.isEmpty()) return 0L;
        try {
            // Strip fractional seconds so a single SimpleDateFormat pattern
            // fits both forms.
            String s = ts;
            // The fraction is cut out and the 'Z' restored so one pattern fits both forms. Without
            // a 'Z' after the fraction nothing is restored, the parse fails and 0 is returned.
            // Offsets such as "+01:00" also return 0.
            int dot = s.indexOf('.');
            if (dot >= 0) {
                int end = s.indexOf('Z', dot);
                s = end >= 0 ? s.substring(0, dot) + "Z" : s.substring(0, dot);
            }
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
            // The UTC zone matches the literal 'Z'.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }
}
