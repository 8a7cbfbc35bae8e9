package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Json;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * RemoteAdapter implementation for Dropbox via the HTTP API v2.
 *
 * <p>Authentication: an OAuth access token, renewed through
 * {@link DropboxOAuth#refreshAccessToken} with the stored {@code refreshToken}.
 * A 401 triggers one refresh + retry; the new access token is reported via
 * {@link #setOnAccessTokenRefreshed}.
 *
 * <p>Path model: paths are {@code "/<a>/<b>/<n>"}; the root is {@code "/"},
 * which Dropbox spells {@code ""}. RPC calls go to the API host with a JSON
 * body; transfers go to the content host with the arguments in the
 * {@code Dropbox-API-Arg} header. Both hosts are replaced by the
 * {@code cullstack.dropbox.base_url} system property when it is set.
 */
public final class DropboxService implements Closeable, RemoteAdapter {

    /** Delays before each attempt; a 429 or 5xx reply is retried after the next delay. */
    private static final long[] RETRY_BACKOFF_MS = {0L, 500L, 1500L};

    /** Files up to this size go up in one request, larger ones in an upload session of such chunks. */
    private static final int UPLOAD_CHUNK = 32 * 1024 * 1024;

    /** Dropbox's thumbnail sizes, as width x height, smallest first. */
    private static final int[][] THUMB_SIZES = {{32, 32}, {64, 64}, {128, 128}, {256, 256},
            {480, 320}, {640, 480}, {960, 640}, {1024, 768}, {2048, 1536}};

    private final String apiBase;
    private final String contentBase;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile Consumer<String> onAccessTokenRefreshed;
    private final String profileId;
    private final CloseableHttpClient httpClient;
    private volatile boolean connected = false;
    private volatile boolean closed = false;

    /** A non-2xx answer from Dropbox, with its status and {@code error_summary}. */
    private static final class ApiError extends IOException {
        final int status;
        final String summary;

        ApiError(String op, int status, String summary) {
            super("Dropbox API " + op + " failed (HTTP " + status + "): " + summary);
            this.status = status;
            this.summary = summary;
        }

        boolean notFound() {
            return status == 409 && summary.contains("not_found");
        }
    }

    public DropboxService(String accessToken, String refreshToken, String profileId) throws IOException {
        // A refresh token alone is enough: connect() renews the access token first.
        if ((accessToken == null || accessToken.isBlank())
                && (refreshToken == null || refreshToken.isBlank())) {
            throw new IOException("Dropbox access token or refresh token is required");
        }
        this.accessToken = accessToken == null ? null : accessToken.trim();
        this.refreshToken = refreshToken == null ? null : refreshToken.trim();
        this.profileId = profileId;
        // Read per instance, so a stand-in server can be chosen before connecting.
        String base = System.getProperty("cullstack.dropbox.base_url");
        this.apiBase = (base != null ? base : "https://api.dropboxapi.com") + "/2/";
        this.contentBase = (base != null ? base : "https://content.dropboxapi.com") + "/2/";
        this.httpClient = HttpClients.createDefault();
    }

    /** Register a listener that gets the new access token after every successful refresh. */
    public void setOnAccessTokenRefreshed(Consumer<String> listener) {
        this.onAccessTokenRefreshed = listener;
    }

    @Override public boolean isConnected() { return connected; }
    @Override public String getProfileId() { return profileId; }
    @Override public FileItem.Source source() { return FileItem.Source.DROPBOX; }
    @Override public String backendName() { return "Dropbox"; }
    @Override public String urlScheme() { return "dropbox"; }
    @Override public boolean copiesFoldersNatively() { return true; }
    @Override public boolean deletesFoldersNatively() { return true; }

    @Override
    public String displayUrl(String remotePath, String profileName) {
        String profile = profileName == null || profileName.isEmpty() ? backendName() : profileName;
        return "dropbox://" + profile + (remotePath == null ? "/" : remotePath);
    }

    /** Validate the token by fetching the account; returns its display name (or e-mail). */
    public synchronized String connect() throws IOException {
        if ((accessToken == null || accessToken.isEmpty())
                && refreshToken != null && !refreshToken.isEmpty()) {
            refreshAccessTokenLocked();
        }
        Map<String, Object> account = rpc("users/get_current_account", null);
        Object name = account.get("name") instanceof Map<?, ?> n ? n.get("display_name") : null;
        if (name == null) name = account.get("email");
        connected = true;
        return name == null ? "" : name.toString();
    }

    /** Renews the access token with the refresh token. Must be called holding the monitor. */
    private void refreshAccessTokenLocked() throws IOException {
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new IOException("Dropbox access token expired and no refresh token available — reconnect via Connection Manager");
        }
        accessToken = DropboxOAuth.refreshAccessToken(refreshToken);
        Consumer<String> listener = onAccessTokenRefreshed;
        // A failing save never fails the request that needed the refresh.
        if (listener != null) {
            try { listener.accept(accessToken); } catch (Exception ignored) { }
        }
    }

    // -------- Listing and metadata --------

    @Override
    public List<FileItem> listFiles(String path) throws IOException {
        String parent = normalizePath(path);
        List<FileItem> out = new ArrayList<>();
        Map<String, Object> page = rpc("files/list_folder", Map.of("path", apiPath(parent)));
        while (true) {
            if (page.get("entries") instanceof List<?> entries) {
                for (Object o : entries) {
                    if (!(o instanceof Map<?, ?> e)) continue;
                    String tag = String.valueOf(e.get(".tag"));
                    // "deleted" entries only appear in recursive or continued listings of changes.
                    if (!"file".equals(tag) && !"folder".equals(tag)) continue;
                    String name = String.valueOf(e.get("name"));
                    String childPath = parent.equals("/") ? "/" + name : parent + "/" + name;
                    long size = e.get("size") instanceof Number n ? n.longValue() : 0L;
                    Object modified = e.get("client_modified") != null ? e.get("client_modified") : e.get("server_modified");
                    out.add(FileItem.ofDropbox(name, childPath, "folder".equals(tag), size,
                            parseTimestamp(modified), profileId));
                }
            }
            if (!Boolean.TRUE.equals(page.get("has_more"))) break;
            page = rpc("files/list_folder/continue", Map.of("cursor", String.valueOf(page.get("cursor"))));
        }
        // Folders first, then names in case-insensitive natural order.
        out.sort(Comparator.comparing((FileItem f) -> !f.isDirectory())
                .thenComparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
        return out;
    }

    /** Metadata of the item at {@code path}, or null when nothing lives there. */
    private Map<String, Object> metadata(String path) throws IOException {
        try {
            return rpc("files/get_metadata", Map.of("path", apiPath(path)));
        } catch (ApiError e) {
            if (e.notFound()) return null;
            throw e;
        }
    }

    @Override
    public boolean exists(String path) throws IOException {
        if (normalizePath(path).equals("/")) return true;
        return metadata(path) != null;
    }

    @Override
    public long sizeOf(String path) throws IOException {
        if (normalizePath(path).equals("/")) return -1;
        Map<String, Object> meta;
        try {
            meta = metadata(path);
        } catch (IOException e) {
            return -1;
        }
        // Folders and missing items report -1.
        if (meta == null || !"file".equals(meta.get(".tag"))) return -1;
        return meta.get("size") instanceof Number n ? n.longValue() : -1;
    }

    // -------- Transfers --------

    @Override
    public void downloadFile(String remotePath, File localFile) throws IOException {
        downloadFile(remotePath, localFile, () -> false);
    }

    @Override
    public void downloadFile(String remotePath, File localFile, BooleanSupplier cancelled)
            throws IOException {
        Map<String, Object> arg = Map.of("path", apiPath(remotePath));
        try (CloseableHttpResponse response = execute("download " + remotePath,
                () -> contentPost("files/download", arg, null));
             FileOutputStream out = new FileOutputStream(localFile)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) throw new IOException("Empty download response for " + remotePath);
            // The stream is left to the response: closing the response after a cancel drops the
            // connection instead of draining the rest of the file.
            Transfers.copy(entity.getContent(), out, cancelled);
        }
    }

    /** Upload, replacing any file already at {@code remotePath}; missing parent folders are created. */
    @Override
    public void uploadFile(String remotePath, File localFile) throws IOException {
        Map<String, Object> commit = commitArg(remotePath);
        if (localFile.length() <= UPLOAD_CHUNK) {
            // FileEntity is repeatable, so a retry sends the whole file again.
            try (CloseableHttpResponse response = execute("upload " + remotePath, () -> contentPost(
                    "files/upload", commit, new FileEntity(localFile, ContentType.APPLICATION_OCTET_STREAM)))) {
                EntityUtils.consume(response.getEntity());
            }
            return;
        }
        // One request takes at most 150 MB, so larger files go up in a session.
        try (RandomAccessFile in = new RandomAccessFile(localFile, "r")) {
            long size = in.length();
            Map<String, Object> started = content("upload_session/start", Map.of("close", false), readChunk(in));
            String session = String.valueOf(started.get("session_id"));
            while (size - in.getFilePointer() > UPLOAD_CHUNK) {
                Map<String, Object> cursor = Map.of("session_id", session, "offset", in.getFilePointer());
                content("upload_session/append_v2", Map.of("cursor", cursor, "close", false), readChunk(in));
            }
            Map<String, Object> cursor = Map.of("session_id", session, "offset", in.getFilePointer());
            content("upload_session/finish", Map.of("cursor", cursor, "commit", commit), readChunk(in));
        }
    }

    private static Map<String, Object> commitArg(String remotePath) {
        Map<String, Object> commit = new LinkedHashMap<>();
        commit.put("path", apiPath(remotePath));
        commit.put("mode", "overwrite");
        commit.put("autorename", false);
        commit.put("mute", true);
        return commit;
    }

    /** The next chunk of at most {@link #UPLOAD_CHUNK} bytes from the file's current position. */
    private static byte[] readChunk(RandomAccessFile in) throws IOException {
        byte[] chunk = new byte[(int) Math.min(UPLOAD_CHUNK, in.length() - in.getFilePointer())];
        in.readFully(chunk);
        return chunk;
    }

    // -------- Mutations --------

    /** Delete a file or a whole folder. */
    @Override
    public void deleteFile(String path) throws IOException {
        rpc("files/delete_v2", Map.of("path", apiPath(path)));
    }

    /** Move or rename; Dropbox never overwrites, so an existing destination fails the move. */
    @Override
    public void moveFile(String fromPath, String toPath) throws IOException {
        rpc("files/move_v2", fromTo(fromPath, toPath));
    }

    @Override
    public void copyFile(String fromPath, String toPath) throws IOException {
        rpc("files/copy_v2", fromTo(fromPath, toPath));
    }

    @Override
    public void createFolder(String path) throws IOException {
        rpc("files/create_folder_v2", Map.of("path", apiPath(path), "autorename", false));
    }

    private static Map<String, Object> fromTo(String fromPath, String toPath) {
        return Map.of("from_path", apiPath(fromPath), "to_path", apiPath(toPath), "autorename", false);
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        connected = false;
        httpClient.close();
    }

    // -------- Thumbnails and ranged reads --------

    /** A JPEG thumbnail no smaller than {@code sizePx} where Dropbox has one; null otherwise. */
    @Override
    public byte[] thumbnail(String path, int sizePx) throws IOException {
        int[] box = THUMB_SIZES[THUMB_SIZES.length - 1];
        for (int[] s : THUMB_SIZES) {
            if (s[0] >= sizePx) { box = s; break; }
        }
        Map<String, Object> arg = Map.of(
                "resource", Map.of(".tag", "path", "path", apiPath(path)),
                "format", "jpeg", "size", "w" + box[0] + "h" + box[1], "mode", "bestfit");
        try (CloseableHttpResponse response = execute("thumbnail " + path,
                () -> contentPost("files/get_thumbnail_v2", arg, null))) {
            return response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
        } catch (ApiError e) {
            // Not an image, too large, or gone: no thumbnail.
            return null;
        }
    }

    /** Seekable reads through {@code files/download} with a Range header. */
    @Override
    public RangeReader openRange(String path, long size) throws IOException {
        Map<String, Object> arg = Map.of("path", apiPath(path));
        HttpRangeReader.Exchange exchange = (from, to) -> {
            // The response stays open for the reader; its close() releases it.
            CloseableHttpResponse resp = execute("read " + path, () -> {
                HttpPost post = contentPost("files/download", arg, null);
                post.setHeader("Range", "bytes=" + from + "-" + to);
                return post;
            });
            return new HttpRangeReader.Response() {
                @Override public int status() { return resp.getStatusLine().getStatusCode(); }

                @Override public String header(String name) {
                    Header h = resp.getFirstHeader(name);
                    return h == null ? null : h.getValue();
                }

                @Override public InputStream body() throws IOException {
                    HttpEntity entity = resp.getEntity();
                    return entity == null ? InputStream.nullInputStream() : entity.getContent();
                }

                @Override public void abort() { closeQuietly(resp); }

                @Override public void close() { closeQuietly(resp); }
            };
        };
        return RangeReader.caching(new HttpRangeReader(exchange, size), RangeReader.DEFAULT_HEADER_WINDOW);
    }

    // -------- Internals --------

    /** An RPC call on the API host: JSON arguments in the body, JSON result. */
    private Map<String, Object> rpc(String route, Map<String, ?> arg) throws IOException {
        byte[] body = (arg == null ? "null" : encodeJson(arg)).getBytes(StandardCharsets.UTF_8);
        try (CloseableHttpResponse response = execute(route, () -> {
            HttpPost post = new HttpPost(apiBase + route);
            // Dropbox refuses a charset parameter other than lower-case utf-8, so none is sent.
            post.setHeader("Content-Type", "application/json");
            post.setEntity(new ByteArrayEntity(body));
            return post;
        })) {
            return parseResult(response);
        }
    }

    /** An upload-style call on the content host with a byte body and a JSON result. */
    private Map<String, Object> content(String route, Map<String, ?> arg, byte[] body) throws IOException {
        try (CloseableHttpResponse response = execute(route, () -> contentPost("files/" + route, arg,
                new ByteArrayEntity(body, ContentType.APPLICATION_OCTET_STREAM)))) {
            return parseResult(response);
        }
    }

    /** A POST to the content host with the arguments in the Dropbox-API-Arg header. */
    private HttpPost contentPost(String route, Map<String, ?> arg, HttpEntity body) {
        HttpPost post = new HttpPost(contentBase + route);
        post.setHeader("Dropbox-API-Arg", headerJson(arg));
        if (body != null) post.setEntity(body);
        return post;
    }

    /**
     * Sends a request built fresh for each attempt and returns the open 2xx response. A 401
     * refreshes the token once; 429 and 5xx are retried; other statuses throw {@link ApiError}.
     */
    private CloseableHttpResponse execute(String op, Supplier<HttpUriRequest> request) throws IOException {
        boolean refreshed = false;
        IOException lastError = null;
        for (int attempt = 0; attempt < RETRY_BACKOFF_MS.length; attempt++) {
            if (closed) throw new IOException("DropboxService closed");
            if (RETRY_BACKOFF_MS[attempt] > 0) {
                try { Thread.sleep(RETRY_BACKOFF_MS[attempt]); }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Dropbox request interrupted");
                }
            }
            HttpUriRequest req = request.get();
            req.setHeader("Authorization", "Bearer " + accessToken);
            CloseableHttpResponse response = httpClient.execute(req);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) return response;
            String body;
            try { body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8); }
            finally { response.close(); }
            if (status == 401) {
                if (refreshed || refreshToken == null || refreshToken.isEmpty()) {
                    throw new IOException("Dropbox auth rejected — token invalid or expired");
                }
                synchronized (this) { refreshAccessTokenLocked(); }
                refreshed = true;
                // The retry after a refresh does not use up an attempt.
                attempt--;
                continue;
            }
            ApiError error = new ApiError(op, status, errorSummary(body));
            if (status == 429 || status >= 500) {
                lastError = error;
                continue;
            }
            throw error;
        }
        throw lastError;
    }

    private static Map<String, Object> parseResult(CloseableHttpResponse response) throws IOException {
        String body = response.getEntity() == null ? ""
                : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        // append_v2 answers "null".
        return body.trim().startsWith("{") ? parseJsonObject(body) : Map.of();
    }

    /** The {@code error_summary} of a Dropbox error body, or the body itself when it is not JSON. */
    private static String errorSummary(String body) {
        try {
            return Json.str(parseJsonObject(body), "error_summary", body);
        } catch (RuntimeException e) {
            return body;
        }
    }

    private static void closeQuietly(CloseableHttpResponse response) {
        try { response.close(); } catch (IOException ignored) { }
    }

    /** JSON for a header, with every non-ASCII character escaped as Dropbox requires. */
    private static String headerJson(Map<String, ?> arg) {
        StringBuilder sb = new StringBuilder();
        for (char c : encodeJson(arg).toCharArray()) {
            if (c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Dropbox's spelling of a path: "" for the root, else a leading slash and no trailing one. */
    private static String apiPath(String path) {
        String p = normalizePath(path);
        return p.equals("/") ? "" : p;
    }

    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) return "/";
        String p = path.startsWith("/") ? path : "/" + path;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** Epoch millis of an ISO-8601 UTC timestamp ({@code 2015-05-12T15:50:38Z}); 0 when absent or bad. */
    private static long parseTimestamp(Object ts) {
        if (ts == null) return 0L;
        try {
            return Instant.parse(ts.toString()).toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    // -------- JSON helpers shared by the other HTTP clients --------

    /** Parses a JSON object into nested Map/List/Long/Double/Boolean/String values. */
    public static Map<String, Object> parseJsonObject(String json) {
        return Json.parseObject(json);
    }

    /** Encodes a Map, List, String, Number, Boolean or null as JSON. */
    @SuppressWarnings("unchecked")
    public static String encodeJson(Object value) {
        if (value instanceof Map<?, ?> m) return Json.object((Map<String, ?>) m, 0);
        if (value instanceof List<?> l) return Json.array(l);
        if (value instanceof String s) return Json.string(s);
        return String.valueOf(value);
    }
}
