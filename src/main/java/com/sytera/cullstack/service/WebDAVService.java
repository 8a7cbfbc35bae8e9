/*
 * Implements a WebDAV remote backend over Apache HttpClient and the Jackrabbit WebDAV request
 * classes, turning relative paths into encoded URLs under one base URL and turning server replies
 * into FileItems, sizes, streams or IOExceptions. The constructor builds the pooled client; most
 * public operations then wrap a single-attempt *Once method in withRetry. withRetry catches
 * connection-level failures, swaps in a new client through rebuildClientIfCurrent and runs the
 * operation one more time. The volatile httpClient, connected and closed fields are shared across
 * threads, and once close() sets closed no rebuild can happen. Listing converts PROPFIND
 * multistatus hrefs back to decoded base-relative paths with stripServerPrefix and decodePath, the
 * inverse of normalizePath plus encodePath.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.HttpCopy;
import org.apache.jackrabbit.webdav.client.methods.HttpMkcol;
import org.apache.jackrabbit.webdav.client.methods.HttpMove;
import org.apache.jackrabbit.webdav.client.methods.HttpPropfind;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebDAV connection service.
 *
 * 1. Uses preemptive Basic auth via HttpRequestInterceptor for HTTPS URLs.
 * 2. Optionally bypasses SSL certificate / hostname verification for servers
 *    with self-signed certificates.
 *
 * All HTTP operations delegate to the shared {@link CloseableHttpClient}
 * instance.
 *
 * Connection recovery:
 *   The client is held in a volatile field, operations run through
 *   {@link #withRetry}, and a broken client/pool is rebuilt
 *   ({@link #rebuildClient()}) and the operation retried once.
 */
public final class WebDAVService implements Closeable, RemoteAdapter {

    private static final Logger log = LoggerFactory.getLogger(WebDAVService.class);

    private final String baseUrl;
    private final String baseUrlPath;
    /**
     * Answers authentication challenges through the client's default credentials provider, while
     * basicCreds is also read directly by the preemptive interceptor.
     */
    private final CredentialsProvider creds;
    private final UsernamePasswordCredentials basicCreds;
    /**
     * Read by buildClient on every build, so a rebuilt client keeps the same certificate handling
     * as the first one.
     */
    private final boolean bypassSsl;
    private final String profileId;

    /** The active shared client. Swapped by {@link #rebuildClient()} during recovery. */
    private volatile CloseableHttpClient httpClient;
    /**
     * Only a flag: set after each successful build and cleared by close(); isConnected reports it
     * without contacting the server.
     */
    private volatile boolean connected = false;
    /**
     * Set once by close() and never cleared; withRetry and rebuildClient check it so a closed
     * service is not brought back to life.
     */
    private volatile boolean closed = false;

    public WebDAVService(String url, String username, String password, boolean bypassSsl, String profileId) throws IOException {
        String clean = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.baseUrl = stripDefaultPort(clean);
        this.baseUrlPath = extractPath(this.baseUrl);
        this.bypassSsl = bypassSsl;
        this.profileId = profileId;

        this.basicCreds = new UsernamePasswordCredentials(username, password);
        CredentialsProvider cp = new BasicCredentialsProvider();
        // Scope is any host and any port, so a challenge from whatever host answers is met with
        // these credentials.
        cp.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), basicCreds);
        this.creds = cp;

        // The client is built eagerly, so an SSL setup failure surfaces here as an IOException and
        // no half-built service is returned.
        this.httpClient = buildClient();
        this.connected = true;
    }

    /** Builds a fresh client + connection pool from the stored config. */
    private CloseableHttpClient buildClient() throws IOException {
        PoolingHttpClientConnectionManager cm;

        try {
            // In bypass mode any certificate chain is trusted and hostnames are not checked; both
            // schemes must be registered because a custom registry replaces the default one.
            if (bypassSsl) {
                SSLContext sslCtx = new SSLContextBuilder()
                    .loadTrustMaterial(null, TrustAllStrategy.INSTANCE)
                    .build();
                SSLConnectionSocketFactory sslFactory =
                    new SSLConnectionSocketFactory(sslCtx, NoopHostnameVerifier.INSTANCE);
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http",  PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslFactory)
                    .build();
                cm = new PoolingHttpClientConnectionManager(registry);
            } else {
                // Default JVM trust store, standard hostname verification.
                cm = new PoolingHttpClientConnectionManager();
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // Wrapping the checked security exceptions lets both the constructor and rebuildClient
            // declare only IOException.
            throw new IOException("Failed to build WebDAV HTTP client", e);
        }

        // Revalidate connections that have been idle for 2s before reuse.
        cm.setValidateAfterInactivity(2_000);
        // At most 20 pooled connections, 10 per route; since requests go to the base URL's host,
        // an eleventh concurrent request waits up to the 30 s connection request timeout for a
        // free connection.
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(10);

        // Timeouts must be long enough for large file transfers.
        RequestConfig rc = RequestConfig.custom()
            .setExpectContinueEnabled(true)
            .setConnectionRequestTimeout(30_000)
            .setConnectTimeout(30_000)
            .setSocketTimeout(120_000)
            .build();

        // Explicit keep-alive: reuse idle connections for 5s regardless of the
        // server's Keep-Alive header.
        ConnectionKeepAliveStrategy keepAlive = (response, ctx) -> 5_000L;

        // Retry handler for transient connection errors. NoHttpResponseException
        // means the server closed an idle keep-alive connection before we could
        // reuse it.
        HttpRequestRetryHandler retryHandler = (ex, executionCount, ctx) -> {
            // executionCount is 1 after the first failure. NoHttpResponseException is retried at
            // counts 1 and 2, giving up to three attempts; SocketException only at count 1, giving
            // two; anything else is not retried. This runs inside HttpClient, before withRetry
            // sees any exception.
            if (executionCount >= 3) return false;
            if (ex instanceof NoHttpResponseException) return true;
            if (ex instanceof SocketException) return executionCount < 2;
            return false;
        };

        final boolean isHttps = baseUrl.regionMatches(true, 0, "https:", 0, 6);
        HttpRequestInterceptor preemptive = (req, ctx) -> {
            if (!isHttps) return;
            // Leaves requests that already carry an Authorization header untouched, so no second
            // header is added.
            if (req.containsHeader(HttpHeaders.AUTHORIZATION)) return;
            try {
                // UTF-8 is used so non-ASCII usernames and passwords are encoded as UTF-8 bytes
                // before Base64.
                req.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(basicCreds, req, ctx));
            } catch (AuthenticationException ignore) {
                // Request goes out without the preemptive header.
            }
        };

        // The interceptor is added first, so the header is in place before the other request
        // interceptors run.
        return HttpClients.custom()
            .setConnectionManager(cm)
            .setDefaultCredentialsProvider(creds)
            .setDefaultRequestConfig(rc)
            .setKeepAliveStrategy(keepAlive)
            .setRetryHandler(retryHandler)
            .addInterceptorFirst(preemptive)
            .build();
    }

    /**
     * Tears down the broken client/pool and swaps in a fresh one. Synchronized
     * so two threads hitting the recovery path at once don't both rebuild.
     */
    private synchronized void rebuildClient() throws IOException {
        // Refusing after close keeps recovery from creating a new client that nothing would ever
        // close.
        if (closed) throw new IOException("WebDAV service has been closed");
        // The new client is assigned before the old one is closed, so a thread reading httpClient
        // in between gets the working client; closing the old one then fails any request still
        // using it.
        CloseableHttpClient dead = httpClient;
        httpClient = buildClient();
        connected = true;
        // Close the old client best-effort.
        if (dead != null) {
            try { dead.close(); } catch (IOException ignore) { /* best-effort */ }
        }
    }

    /** Rebuilds only if {@code failed} is still the current client, so a late caller doesn't close
     *  the client another thread is already retrying on. */
    private synchronized void rebuildClientIfCurrent(CloseableHttpClient failed) throws IOException {
        // Identity check. If threads A and B both fail on client C1, A rebuilds to C2, and B then
        // arrives with C1, the current client is C2, so B skips the rebuild and retries on C2.
        if (httpClient == failed) rebuildClient();
    }

    /**
     * Recognises exceptions where the client/pool itself is broken (not just a
     * server error response, which {@code withRetry} must not paper over).
     * Matches message fragments because HttpClient wraps these in several
     * layers ("Request execution failed" etc.); the top-level type alone is
     * not reliable.
     */
    private static boolean isRecoverable(Exception e) {
        if (e == null) return false;
        // String.valueOf turns a null message into "null", which matches no fragment, so such
        // exceptions depend on the type checks.
        String msg = String.valueOf(e.getMessage()).toLowerCase();
        Throwable cause = e.getCause();
        String causeMsg = cause == null ? "" : String.valueOf(cause.getMessage()).toLowerCase();
        // Only the top-level message, the immediate cause's message and the top-level type are
        // examined; deeper causes are not walked.
        return msg.contains("connection pool shut down")
            || msg.contains("socket closed")
            || msg.contains("connection reset")
            || msg.contains("connection closed")
            || msg.contains("broken pipe")
            || msg.contains("request execution failed")
            || causeMsg.contains("socket closed")
            || causeMsg.contains("connection reset")
            || e instanceof SocketException
            || e instanceof ConnectionClosedException
            || e instanceof NoHttpResponseException;
    }

    /**
     * Lets one lambda throw both IOException and DavException, so withRetry can also recover from
     * Jackrabbit errors that wrap a connection failure.
     */
    @FunctionalInterface
    private interface DavOp<T> { T run() throws IOException, DavException; }

    /**
     * Runs a single client operation, recovering once if the client/pool is
     * broken.
     */
    private <T> T withRetry(DavOp<T> op) throws IOException, DavException {
        // Snapshot of the client before the attempt, so the later identity check rebuilds only if
        // nobody has swapped the client since.
        CloseableHttpClient used = httpClient;
        try {
            return op.run();
        } catch (IOException e) {
            if (e instanceof Transfers.DownloadCancelled) throw e;  // user-initiated: never retry
            // Status errors such as "Upload failed with status 403" match no fragment and are
            // rethrown unchanged.
            if (closed || !isRecoverable(e)) throw e;
            rebuildClientIfCurrent(used);
            // The second run is not guarded, so any failure there propagates; withRetry therefore
            // makes at most two attempts on top of the handler's own retries.
            return op.run();
        } catch (DavException e) {
            Throwable cause = e.getCause();
            // A DavException counts as recoverable only when its direct cause is an IOException
            // that isRecoverable accepts.
            if (!closed && cause instanceof IOException io && isRecoverable(io)) {
                rebuildClientIfCurrent(used);
                return op.run();
            }
            throw e;
        }
    }

    @Override
    public List<FileItem> listFiles(String path) throws IOException {
        try {
            // DavException is wrapped so callers of this method see only IOException.
            return withRetry(() -> listFilesOnce(path));
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    private List<FileItem> listFilesOnce(String path) throws IOException, DavException {
        // Null or blank becomes "/", and "a//b" becomes "/a/b".
        String requestPath = normalizePath(path);
        DavPropertyNameSet props = new DavPropertyNameSet();
        props.add(DavPropertyName.DISPLAYNAME);
        props.add(DavPropertyName.RESOURCETYPE);
        props.add(DavPropertyName.GETCONTENTLENGTH);
        props.add(DavPropertyName.GETLASTMODIFIED);

        // Depth 1 returns the folder itself plus its immediate children, not deeper descendants.
        HttpPropfind propfind = new HttpPropfind(baseUrl + encodePath(requestPath), props, DavConstants.DEPTH_1);

        List<FileItem> items = new ArrayList<>();
        try (CloseableHttpResponse resp = httpClient.execute(propfind)) {
            int status = resp.getStatusLine().getStatusCode();
            // Any status other than 207 Multi-Status, including 404, becomes an IOException that
            // withRetry does not retry.
            if (status != 207) throw new IOException("Unexpected status " + status + " listing " + requestPath);

            MultiStatusResponse[] responses = propfind.getResponseBodyAsMultiStatus(resp).getResponses();
            // Compare with a trailing slash so the requested folder itself is skipped.
            String requestPathSlash = normalizePath(requestPath);
            // For request "/photos" this gives "/photos/"; the folder's own href "/dav/photos/"
            // becomes "/photos" through stripServerPrefix and then "/photos/", matches, and is
            // skipped.
            if (!requestPathSlash.endsWith("/")) requestPathSlash += "/";
            for (MultiStatusResponse r : responses) {
                String rawHref = r.getHref();
                // Decoded path relative to the base URL.
                String itemPath = stripServerPrefix(rawHref);
                String normalizedPath = itemPath;
                if (!normalizedPath.endsWith("/")) normalizedPath += "/";
                if (normalizedPath.equals(requestPathSlash)) continue;
                String name = extractName(rawHref);
                // An href with no final segment, such as "/", gives an empty name and is dropped.
                if (name.isEmpty()) continue;
                // Use the raw href for directory detection.
                boolean isDir = rawHref.endsWith("/");

                // Only properties reported with status 200 are read; a missing length or date
                // becomes 0 through davLong and davDate.
                DavPropertySet pset = r.getProperties(200);
                items.add(FileItem.ofWebDAV(name, itemPath, isDir,
                    davLong(pset, DavPropertyName.GETCONTENTLENGTH),
                    davDate(pset, DavPropertyName.GETLASTMODIFIED),
                    profileId));
            }
        }
        // !isDirectory is false for folders, and false sorts before true, so folders come first,
        // then names in case-insensitive natural order within each group.
        items.sort(Comparator.comparing((FileItem f) -> !f.isDirectory())
            .thenComparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
        return items;
    }

    /**
     * Returns 0 for a missing, null or non-numeric value, so 0 does not tell an empty file apart
     * from an unknown size.
     */
    private static long davLong(DavPropertySet pset, DavPropertyName name) {
        if (pset == null) return 0L;
        DavProperty<?> p = pset.get(name);
        if (p == null || p.getValue() == null) return 0L;
        try {
            return Long.parseLong(p.getValue().toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Returns epoch milliseconds, or 0 when the property is missing or is not a valid RFC 1123
     * date.
     */
    private static long davDate(DavPropertySet pset, DavPropertyName name) {
        if (pset == null) return 0L;
        DavProperty<?> p = pset.get(name);
        if (p == null || p.getValue() == null) return 0L;
        try {
            String s = p.getValue().toString().trim();
            // WebDAV uses RFC 1123 date format: "Mon, 03 Mar 2025 12:00:00 GMT"
            ZonedDateTime zdt = ZonedDateTime.parse(
                s, DateTimeFormatter.RFC_1123_DATE_TIME);
            // The parsed zone offset is applied before conversion, so the result is an absolute
            // instant.
            return zdt.toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public long sizeOf(String path) throws IOException {
        // Runs directly on the current client without withRetry; -1 means directory, missing,
        // unparseable or non-207, and only IOException escapes.
        String requestPath = normalizePath(path);
        DavPropertyNameSet props = new DavPropertyNameSet();
        props.add(DavPropertyName.GETCONTENTLENGTH);
        props.add(DavPropertyName.RESOURCETYPE);
        // Depth 0 asks only about the resource itself.
        HttpPropfind propfind = new HttpPropfind(baseUrl + encodePath(requestPath), props, DavConstants.DEPTH_0);
        try (CloseableHttpResponse resp = httpClient.execute(propfind)) {
            int status = resp.getStatusLine().getStatusCode();
            if (status != 207) return -1L;
            MultiStatusResponse[] responses = propfind.getResponseBodyAsMultiStatus(resp).getResponses();
            for (MultiStatusResponse r : responses) {
                DavPropertySet pset = r.getProperties(200);
                if (pset == null) continue;
                // A directory carries a resourcetype value.
                DavProperty<?> type =
                    pset.get(DavPropertyName.RESOURCETYPE);
                // Any non-null resourcetype value is treated as a directory and reported as -1.
                if (type != null && type.getValue() != null) return -1L;
                DavProperty<?> len =
                    pset.get(DavPropertyName.GETCONTENTLENGTH);
                // A response without a length is skipped; if none has one, the method ends with
                // -1.
                if (len == null || len.getValue() == null) continue;
                try {
                    return Long.parseLong(len.getValue().toString().trim());
                } catch (NumberFormatException e) {
                    return -1L;
                }
            }
        } catch (DavException e) {
            return -1L;
        }
        return -1L;
    }

    /**
     * Converts a server-returned href into a decoded path relative to this
     * service's base URL. Handles full URLs, server-relative paths that start
     * with the configured base path, and already-relative paths.
     */
    private String stripServerPrefix(String href) {
        String s = href;
        // 1) Strip the configured absolute-URL prefix.
        if (s.startsWith(baseUrl)) {
            s = s.substring(baseUrl.length());
        } else if (s.startsWith("http://") || s.startsWith("https://")) {
            // Different scheme/host/path: best-effort to keep only the path
            int idx = s.indexOf('/', s.indexOf("://") + 3);
            if (idx >= 0) s = s.substring(idx);
        }
        // 2) Strip the configured URL path prefix so it is re-appended exactly
        // once when issuing requests.
        if (!baseUrlPath.isEmpty() && s.startsWith(baseUrlPath)) {
            // A server-relative href "/dav/a" becomes "/a", matching what callers pass in.
            s = s.substring(baseUrlPath.length());
        }
        // 3) Decode percent-encoding on each segment.
        return decodePath(normalizePath(s));
    }

    /**
     * Percent-decode each '/'-separated segment in a normalized path.
     * Decode failures fall back to the raw segment.
     */
    private static String decodePath(String normalizedPath) {
        if (normalizedPath == null || normalizedPath.isEmpty()) return normalizedPath;
        // length > 1 keeps "/" alone from being treated as having a trailing slash to restore.
        boolean trailingSlash = normalizedPath.endsWith("/") && normalizedPath.length() > 1;
        // The -1 limit keeps empty leading and trailing parts: "/a%20b/" splits into "", "a%20b",
        // "" and rebuilds as "/a b/".
        String[] parts = normalizedPath.split("/", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append('/');
            String p = parts[i];
            if (p.isEmpty()) continue;
            try {
                // Pre-escaping '+' as %2B keeps a literal plus, since URLDecoder would otherwise
                // turn it into a space: "a+b" stays "a+b". A bad sequence such as "%zz" throws
                // IllegalArgumentException and falls to the catch.
                out.append(URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8));
            } catch (Exception ignore) {
                // Malformed percent sequence: keep the literal segment as-is.
                out.append(p);
            }
        }
        if (trailingSlash && out.charAt(out.length() - 1) != '/') out.append('/');
        return out.toString();
    }

    /**
     * Strips the default port (":443" for HTTPS, ":80" for HTTP) from the
     * authority of a URL. Other ports are preserved.
     */
    private static String stripDefaultPort(String url) {
        if (url == null) return null;
        if (url.startsWith("https://")) {
            int start = "https://".length();
            int slash = url.indexOf('/', start);
            String authority = url.substring(start, slash < 0 ? url.length() : slash);
            if (authority.endsWith(":443")) {
                return "https://" + authority.substring(0, authority.length() - 4)
                    + (slash < 0 ? "" : url.substring(slash));
            }
        } else if (url.startsWith("http://")) {
            int start = "http://".length();
            int slash = url.indexOf('/', start);
            String authority = url.substring(start, slash < 0 ? url.length() : slash);
            if (authority.endsWith(":80")) {
                return "http://" + authority.substring(0, authority.length() - 3)
                    + (slash < 0 ? "" : url.substring(slash));
            }
        }
        return url;
    }

    /** Path component of a URL (no scheme/host). Empty string if none. */
    private static String extractPath(String url) {
        try {
            // URI.create rejects characters such as raw spaces with IllegalArgumentException,
            // which the catch turns into "".
            URI u = URI.create(url);
            String p = u.getPath();
            if (p == null || p.isBlank() || "/".equals(p)) return "";
            return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void downloadFile(String path, File destination) throws IOException {
        // The supplier always answers false, so this download can only end by completing or
        // failing.
        downloadFile(path, destination, () -> false);
    }

    @Override
    public void downloadFile(String path, File destination, BooleanSupplier cancelled) throws IOException {
        try {
            // A retry repeats the whole GET, and FileOutputStream truncates the destination, so a
            // retried download restarts from byte 0 rather than appending.
            withRetry(() -> { downloadFileOnce(path, destination, cancelled); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    private void downloadFileOnce(String path, File destination, BooleanSupplier cancelled) throws IOException {
        HttpGet get = new HttpGet(baseUrl + encodePath(normalizePath(path)));
        try (CloseableHttpResponse resp = httpClient.execute(get)) {
            int status = resp.getStatusLine().getStatusCode();
            // A non-2xx status is thrown before the destination is opened, so an existing file is
            // not truncated in that case.
            if (status < 200 || status >= 300) {
                throw new IOException("Download failed with status " + status);
            }
            HttpEntity entity = resp.getEntity();
            try (FileOutputStream fos = new FileOutputStream(destination)) {
                // A missing entity produces an empty file; a Transfers.DownloadCancelled from the
                // copy is rethrown by withRetry without a retry.
                Transfers.copy(entity == null ? InputStream.nullInputStream() : entity.getContent(), fos, cancelled);
            }
        }
    }

    @Override
    public RangeReader openRange(String path, long size) throws IOException {
        // The URL is built once, and every range request for this reader reuses it.
        String url = baseUrl + encodePath(normalizePath(path));
        // Each call issues one ranged GET; on success the open response is handed to the returned
        // Response, which must close it to release the pooled connection.
        HttpRangeReader.Exchange exchange = (start, end) -> {
            HttpGet get = new HttpGet(url);
            // Both ends are inclusive, so start 0 and end 1023 ask for 1024 bytes.
            get.setHeader(HttpHeaders.RANGE, "bytes=" + start + "-" + end);
            // httpClient is read on each exchange, so ranges requested after a rebuild use the new
            // client.
            CloseableHttpResponse resp = httpClient.execute(get);
            int status = resp.getStatusLine().getStatusCode();
            // 200 (Range ignored, full body) and 416 (range past the end) are passed on for
            // HttpRangeReader to handle; any other status releases the response before throwing.
            if (status != 206 && status != 200 && status != 416) {
                try { resp.close(); } catch (IOException ignore) { /* best-effort */ }
                throw new IOException("Ranged download failed (HTTP " + status + ") for " + path);
            }
            return new HttpRangeReader.Response() {
                @Override public int status() { return status; }
                @Override public String header(String name) {
                    Header h = resp.getFirstHeader(name);
                    return h == null ? null : h.getValue();
                }
                @Override public InputStream body() throws IOException {
                    // A missing body is treated as empty.
                    HttpEntity entity = resp.getEntity();
                    return entity == null ? InputStream.nullInputStream() : entity.getContent();
                }
                // Aborting drops the underlying connection instead of reading the rest of the
                // body.
                @Override public void abort() { get.abort(); }
                @Override public void close() throws IOException { resp.close(); }
            };
        };
        // The raw reader is wrapped with RangeReader.caching using
        // RangeReader.DEFAULT_HEADER_WINDOW.
        return RangeReader.caching(new HttpRangeReader(exchange, size),
                                   RangeReader.DEFAULT_HEADER_WINDOW);
    }

    @Override
    public void uploadFile(String path, File file) throws IOException {
        try {
            withRetry(() -> { uploadFileOnce(path, file); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    private void uploadFileOnce(String path, File file) throws IOException {
        HttpPut put = new HttpPut(baseUrl + encodePath(normalizePath(path)));
        // FileEntity rereads the file on each send, so a retry uploads from the start; with
        // Expect: 100-continue enabled, the server can reject the PUT before the body is streamed.
        put.setEntity(new FileEntity(file, ContentType.DEFAULT_BINARY));
        try (CloseableHttpResponse resp = httpClient.execute(put)) {
            int status = resp.getStatusLine().getStatusCode();
            // Any 2xx, such as 201 Created or 204 No Content, counts as success.
            if (status < 200 || status >= 300) {
                throw new IOException("Upload failed with status " + status);
            }
        }
    }

    @Override
    public void deleteFile(String path) throws IOException {
        try {
            withRetry(() -> { deleteFileOnce(path); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    private void deleteFileOnce(String path) throws IOException {
        // A folder path deletes the whole collection in one request, which is what
        // deletesFoldersNatively reports.
        HttpDelete delete = new HttpDelete(baseUrl + encodePath(normalizePath(path)));
        try (CloseableHttpResponse resp = httpClient.execute(delete)) {
            int status = resp.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Delete failed with status " + status);
            }
        }
    }

    @Override
    public void moveFile(String sourcePath, String destPath) throws IOException {
        try {
            // overwrite true sends Overwrite: T, replacing an existing destination.
            withRetry(() -> { moveFileOnce(sourcePath, destPath, true); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void moveFileNoOverwrite(String sourcePath, String destPath) throws IOException {
        try {
            // overwrite false sends Overwrite: F, so a WebDAV server refuses the move, with 412
            // Precondition Failed, when the destination already exists.
            withRetry(() -> { moveFileOnce(sourcePath, destPath, false); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    /**
     * MOVE with the WebDAV Overwrite header controlled by the caller.
     */
    private void moveFileOnce(String sourcePath, String destPath, boolean overwrite)
            throws IOException, DavException {
        String fromUrl = baseUrl + encodePath(normalizePath(sourcePath));
        String toUrl   = baseUrl + encodePath(normalizePath(destPath));
        HttpMove move = new HttpMove(fromUrl, toUrl, overwrite);
        // Depth infinity moves a folder together with everything beneath it.
        move.setHeader("Depth", "infinity");
        try (CloseableHttpResponse resp = httpClient.execute(move)) {
            int status = resp.getStatusLine().getStatusCode();
            // Accept only 2xx.
            if (status < 200 || status >= 300) {
                // Include the (truncated) response body in the log and error.
                String body = "";
                try {
                    if (resp.getEntity() != null) {
                        body = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                        // The body is cut to 500 characters plus an ellipsis so a large error page
                        // does not flood the log or the message.
                        if (body.length() > 500) body = body.substring(0, 500) + "…";
                    }
                } catch (Exception ignore) { /* best-effort */ }
                // Newlines are replaced with spaces so the reply stays on one log line.
                log.error("[webdav] MOVE " + fromUrl + " -> " + toUrl
                    + " failed: HTTP " + status
                    + (body.isEmpty() ? "" : "\n  body: " + body.replace("\n", " ")));
                throw new IOException("Move failed with status " + status
                    + " (server reply: " + (body.isEmpty() ? "<empty>" : body.replace("\n", " ")) + ")");
            }
        }
    }

    /**
     * Encodes each path segment with URLEncoder so that spaces become %20.
     * Uses UTF-8 to match the server's expected decoding.
     */
    private static String encodePath(String path) {
        // Callers pass normalized paths, which are never empty, so this branch only covers direct
        // null or empty input.
        if (path == null || path.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        // Trace: "/a b/c+d" splits into "", "a b", "c+d" and becomes "/a%20b/c%2Bd"; a literal '+'
        // is already %2B, so only the '+' produced by a space is replaced.
        boolean trailingSlash = path.endsWith("/") && path.length() > 1;
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) result.append('/');
            String seg = segments[i];
            if (!seg.isEmpty()) {
                // URLEncoder.encode produces '+' for spaces in form encoding;
                // RFC 3986 path encoding needs %20, so replace after encoding.
                result.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        if (trailingSlash && result.charAt(result.length() - 1) != '/') result.append('/');
        return result.toString();
    }

    /**
     * Reports that one COPY request copies a whole folder tree.
     */
    @Override
    public boolean copiesFoldersNatively() { return true; }

    /**
     * Reports that one DELETE request removes a folder and its contents.
     */
    @Override
    public boolean deletesFoldersNatively() { return true; }

    @Override
    public void copyFile(String sourcePath, String destPath) throws IOException {
        try {
            withRetry(() -> { copyFileOnce(sourcePath, destPath); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    private void copyFileOnce(String sourcePath, String destPath)
            throws IOException, DavException {
        String fromUrl = baseUrl + encodePath(normalizePath(sourcePath));
        String toUrl   = baseUrl + encodePath(normalizePath(destPath));
        // Overwrite the destination; deep copy with Depth: infinity.
        HttpCopy copy = new HttpCopy(fromUrl, toUrl, true, false);
        // Arguments are overwrite true and shallow false; the explicit Depth header also asks for
        // a deep copy.
        copy.setHeader("Depth", "infinity");
        try (CloseableHttpResponse resp = httpClient.execute(copy)) {
            int status = resp.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                // Include the (truncated) response body in the log and error.
                String body = "";
                try {
                    if (resp.getEntity() != null) {
                        body = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                        if (body.length() > 500) body = body.substring(0, 500) + "…";
                    }
                } catch (Exception ignore) { /* best-effort */ }
                log.error("[webdav] COPY " + fromUrl + " -> " + toUrl
                    + " failed: HTTP " + status
                    + (body.isEmpty() ? "" : "\n  body: " + body.replace("\n", " ")));
                // Unlike the move message, this one names both URLs as well as the server reply.
                throw new IOException("Copy failed with status " + status
                    + " (" + fromUrl + " -> " + toUrl + ")"
                    + (body.isEmpty() ? "" : ": " + body.replace("\n", " ")));
            }
        }
    }

    @Override
    public void createFolder(String path) throws IOException {
        try {
            withRetry(() -> { createFolderOnce(path); return null; });
        } catch (DavException e) {
            throw new IOException(e);
        }
    }

    private void createFolderOnce(String path) throws IOException {
        // MKCOL creates one level only; per WebDAV, a missing parent gives 409 and an existing
        // resource gives 405, both thrown as IOException here.
        HttpMkcol mkcol = new HttpMkcol(baseUrl + encodePath(normalizePath(path)));
        try (CloseableHttpResponse resp = httpClient.execute(mkcol)) {
            int status = resp.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Create folder failed with status " + status);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getProfileId() {
        return profileId;
    }

    @Override
    public FileItem.Source source() {
        return FileItem.Source.WEBDAV;
    }

    @Override
    public String backendName() {
        return "WebDAV";
    }

    @Override
    public String urlScheme() {
        return "webdav";
    }

    @Override
    public String displayUrl(String requestPath, String host) {
        // Render as "<baseUrl><path>". The host argument is unused.
        return baseUrl + (requestPath == null ? "/" : requestPath);
    }

    @Override
    public void close() throws IOException {
        // closed is set before the client closes, so a concurrent withRetry that then fails sees
        // closed and rethrows instead of rebuilding.
        closed = true;
        connected = false;
        httpClient.close();
    }

    private static String normalizePath(String path) {
        // Null or blank maps to "/", so such a path addresses the base URL itself; a leading slash
        // is added and runs of slashes collapse, while a trailing slash is kept: "a//b/" becomes
        // "/a/b/".
        if (path == null || path.isBlank()) return "/";
        if (!path.startsWith("/")) path = "/" + path;
        return path.replaceAll("/+", "/");
    }

    private static String extractName(String href) {
        // Extract the final path segment and decode percent-encoding so that
        // display names are human-readable (e.g. "5.4 joyful.mp4" instead of
        // "5.4%20joyful.mp4").
        String h = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
        // For "/dav/photos/" the trailing slash is dropped and "photos" is returned; '+' is
        // pre-escaped as in decodePath, and a malformed escape returns the raw segment.
        int i = h.lastIndexOf('/');
        String raw = i >= 0 ? h.substring(i + 1) : h;
        try {
            return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return raw;
        }
    }
}
