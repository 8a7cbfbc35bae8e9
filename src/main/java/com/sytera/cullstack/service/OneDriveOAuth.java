/*
 * Signs the user in to OneDrive by running an OAuth authorization-code flow with PKCE through a
 * one-shot local HTTP listener, and later trades stored refresh tokens for new access tokens.
 * authorize generates a verifier and challenge, binds the loopback socket, opens the browser, then
 * waitForCallback reads a single request to get the code, and exchangeCodeForTokens posts it to
 * the token endpoint and looks up an account name through Graph. refreshAccessToken is independent
 * of that flow and can be called at any time. Both token calls go through postForm, which turns
 * any non-2xx reply into an IOException and parses the JSON body with
 * DropboxService.parseJsonObject.
 */
package com.sytera.cullstack.service;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public final class OneDriveOAuth {
    public static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    public static final int REDIRECT_PORT = 53683;
    /**
     * The same string is sent in the authorize URL and again in the code exchange, and the two
     * must match.
     */
    public static final String REDIRECT_URI = "http://localhost:" + REDIRECT_PORT;
    
    private static final String AUTHORIZE_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    private static final String TOKEN_URL     = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    /**
     * One scope string is sent in the authorize URL, the code exchange and every refresh;
     * offline_access is what gets the refresh token that exchangeCodeForTokens requires.
     */
    private static final String SCOPES        = "Files.ReadWrite offline_access User.Read";

    private OneDriveOAuth() {}

    /**
     * Result of a successful authorization flow — both tokens, the expiry
     * time and the account label.
     */
    public record TokenPair(String accessToken, String refreshToken, long expiresAt, String accountName) {}

    /**
     * Run the full OAuth flow: opens the browser, listens on
     * {@link #REDIRECT_PORT} for the callback, exchanges the code for tokens,
     * queries Graph for a display name, and returns everything.
     *
     * <p>Blocks until a callback arrives, the socket times out (5 min), or an
     * error occurs. Throws {@link IOException} on any failure.
     */
    public static TokenPair authorize() throws IOException {
        // The verifier stays in memory and is sent only in the code exchange; the URL carries just
        // its SHA-256 challenge, so an intercepted code cannot be redeemed without it.
        String codeVerifier = randomVerifier();
        String codeChallenge = sha256Base64Url(codeVerifier);

        // The challenge is base64url without padding, so it needs no URL encoding; scope and
        // redirect URI contain spaces, colons and slashes, so they are encoded.
        String authUrl = AUTHORIZE_URL + "?"
            + "response_type=code"
            + "&client_id=" + CLIENT_ID
            + "&response_mode=query"
            + "&scope=" + URLEncoder.encode(SCOPES, StandardCharsets.UTF_8)
            + "&code_challenge=" + codeChallenge
            + "&code_challenge_method=S256"
            + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);

        // The socket is bound before the browser opens so the redirect cannot arrive before
        // anything is listening; if the port is taken, the constructor throws and authorize fails.
        try (ServerSocket server = new ServerSocket(REDIRECT_PORT)) {
            // 5-minute socket timeout — if the user closes the tab without
            // picking, we don't want to block forever.
            server.setSoTimeout(5 * 60 * 1000);

            // Without desktop browse support the URL is only printed, but the wait below still
            // runs, so pasting it into a browser by hand completes the flow.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                System.err.println("Cannot open browser — copy this URL manually:\n" + authUrl);
            } else {
                Desktop.getDesktop().browse(URI.create(authUrl));
            }

            // Only the first connection is read; if that request carries no code, authorize fails
            // rather than waiting for another.
            String code = waitForCallback(server);

            return exchangeCodeForTokens(code, codeVerifier);
        }
    }

    /** Result of a silent token refresh — new access token + (if Microsoft
     *  rotated it) a new refresh token. */
    public record RefreshResult(String accessToken, String refreshToken) {}

    /**
     * Exchange a refresh token for a fresh access token. Microsoft MAY rotate
     * the refresh token too — when the response includes a {@code refresh_token}
     * field it is returned here so callers can persist it; otherwise the
     * returned refresh token is null.
     */
    public static RefreshResult refreshAccessToken(String refreshToken) throws IOException {
        List<BasicNameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("refresh_token", refreshToken));
        form.add(new BasicNameValuePair("client_id", CLIENT_ID));
        form.add(new BasicNameValuePair("scope", SCOPES));
        Map<String, Object> json = postForm(TOKEN_URL, form);
        // The pattern check rejects a missing key, a non-string value and an empty string in one
        // test.
        if (!(json.get("access_token") instanceof String token) || token.isEmpty()) {
            throw new IOException("OneDrive refresh failed — no access_token in response: " + json);
        }
        // Null signals that no new refresh token came back, so the caller should keep the one it
        // already has.
        String newRefresh = json.get("refresh_token") instanceof String rt && !rt.isEmpty() ? rt : null;
        return new RefreshResult(token, newRefresh);
    }

    // ---- internals ----

    private static String waitForCallback(ServerSocket server) throws IOException {
        try (Socket client = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            // A typical first line is "GET /?code=abc&session_state=xyz HTTP/1.1"; only this line
            // is parsed.
            String requestLine = in.readLine();
            // Drain the rest of the request headers — we don't care about them.
            while (in.ready()) {
                String h = in.readLine();
                if (h == null || h.isEmpty()) break;
            }

            String code = extractQueryParam(requestLine, "code");
            // Even on error, return a friendly HTML page so the user knows
            // whether to retry from the app.
            String error = extractQueryParam(requestLine, "error_description");
            // The error description is preferred because it is readable; the bare error code is
            // the fallback for the page text.
            if (error == null) error = extractQueryParam(requestLine, "error");

            String html;
            if (code != null && !code.isEmpty()) {
                html = "<!doctype html><meta charset=\"utf-8\"><title>Connected</title>"
                    + "<style>body{font:16px/1.4 -apple-system,Segoe UI,sans-serif;padding:40px;text-align:center;color:#333}"
                    + "h1{color:#0078d4}</style>"
                    + "<h1>Cullstack</h1><p>Connected to OneDrive. You can close this window.</p>";
            } else {
                html = "<!doctype html><meta charset=\"utf-8\"><title>Auth failed</title>"
                    + "<style>body{font:16px/1.4 -apple-system,Segoe UI,sans-serif;padding:40px;text-align:center;color:#333}"
                    + "h1{color:#c00}</style>"
                    + "<h1>Authorization failed</h1><p>" + escapeHtml(error == null ? "no code in callback" : error) + "</p>"
                    + "<p>Close this window and try again from the app.</p>";
            }
            // Content-Length must count UTF-8 bytes rather than characters, because the error text
            // can contain multi-byte characters.
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            String response = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(response.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();

            // The page is written before throwing so the browser always gets a response, even when
            // the flow fails.
            if (code == null || code.isEmpty()) {
                throw new IOException("OneDrive callback missing 'code': " + requestLine);
            }
            return code;
        } catch (SocketTimeoutException e) {
            throw new IOException("Authorization timed out — no callback within 5 minutes");
        }
    }

    private static TokenPair exchangeCodeForTokens(String code, String codeVerifier) throws IOException {
        List<BasicNameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("client_id", CLIENT_ID));
        form.add(new BasicNameValuePair("code", code));
        form.add(new BasicNameValuePair("grant_type", "authorization_code"));
        form.add(new BasicNameValuePair("redirect_uri", REDIRECT_URI));
        form.add(new BasicNameValuePair("code_verifier", codeVerifier));
        form.add(new BasicNameValuePair("scope", SCOPES));

        Map<String, Object> json = postForm(TOKEN_URL, form);
        String accessToken = stringOrThrow(json, "access_token");
        // The refresh token is required here, unlike in refreshAccessToken, because without it the
        // caller could not renew access later.
        String refreshToken = stringOrThrow(json, "refresh_token");
        long expiresIn = numberOr(json, "expires_in", 3600);
        // The expiry is moved 60 seconds early so a token is renewed before it runs out; with
        // expires_in 3600 this gives now + 3,540,000 ms, and if the field is missing, 3600 is
        // assumed.
        long expiresAt = System.currentTimeMillis() + (expiresIn - 60) * 1000L;

        // Fetch the account display name (or UPN); failures leave it empty.
        String account = "";
        // Any failure in the name lookup, network or parsing, leaves the account empty instead of
        // discarding tokens that were already obtained.
        try {
            account = fetchAccountName(accessToken);
        } catch (Exception ignored) {}

        return new TokenPair(accessToken, refreshToken, expiresAt, account);
    }

    /** Pull {@code displayName} or {@code userPrincipalName} from
     *  {@code GET /v1.0/me}. Returns "" on a non-2xx response or when
     *  neither field is present. */
    private static String fetchAccountName(String accessToken) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpGet get = new HttpGet("https://graph.microsoft.com/v1.0/me");
            get.setHeader("Authorization", "Bearer " + accessToken);
            try (CloseableHttpResponse resp = http.execute(get)) {
                // Dividing by 100 accepts the whole 2xx range, for example 200 gives 2, while 401
                // gives 4 and returns an empty name.
                if (resp.getStatusLine().getStatusCode() / 100 != 2) return "";
                Map<String, Object> me = DropboxService.parseJsonObject(readBody(resp));
                Object n = me.get("displayName");
                if (n == null) n = me.get("userPrincipalName");
                return n == null ? "" : n.toString();
            }
        }
    }

    private static Map<String, Object> postForm(String url, List<BasicNameValuePair> form) throws IOException {
        // A fresh client is created and closed on every call, so no connection state carries over
        // between token requests.
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = http.execute(post)) {
                int code = resp.getStatusLine().getStatusCode();
                // The body is read before the status check so an error response's JSON becomes
                // part of the exception message.
                String body = readBody(resp);
                if (code / 100 != 2) {
                    throw new IOException("OneDrive " + url + " HTTP " + code + ": " + body);
                }
                return DropboxService.parseJsonObject(body);
            }
        }
    }

    private static String readBody(CloseableHttpResponse resp) throws IOException {
        // A response with no entity is treated as an empty body.
        if (resp.getEntity() == null) return "";
        try (InputStream in = resp.getEntity().getContent()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String randomVerifier() {
        byte[] buf = new byte[32];
        // 32 random bytes encode to a 43-character base64url string, which is within the 43 to 128
        // characters PKCE allows for a verifier.
        new SecureRandom().nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    private static String sha256Base64Url(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 unavailable", e);
        }
    }

    /**
     * For "GET /?code=a%2Bb&x HTTP/1.1" the query is "code=a%2Bb&x"; name "code" returns "a+b",
     * name "x" returns "" because it has no "=", and an absent name returns null. The first
     * matching key wins, and URLDecoder also turns a literal "+" into a space.
     */
    private static String extractQueryParam(String requestLine, String name) {
        if (requestLine == null) return null;
        int q = requestLine.indexOf('?');
        if (q < 0) return null;
        // The search for the space starts after the "?" so the space between method and path is
        // skipped and the query ends before " HTTP/1.1".
        int sp = requestLine.indexOf(' ', q);
        String query = sp < 0 ? requestLine.substring(q + 1) : requestLine.substring(q + 1, sp);
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            if (k.equals(name)) return URLDecoder.decode(v, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * An empty string counts as missing, as does a value that is not a string.
     */
    private static String stringOrThrow(Map<String, Object> json, String key) throws IOException {
        Object v = json.get(key);
        if (v instanceof String s && !s.isEmpty()) return s;
        // Only the field names are reported — the response may carry tokens.
        throw new IOException("OneDrive token response missing '" + key + "': " + json.keySet());
    }

    /**
     * Accepts the value as a JSON number or a numeric string such as "3600"; anything else,
     * including "abc", yields the fallback.
     */
    private static long numberOr(Map<String, Object> json, String key, long fallback) {
        Object v = json.get(key);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) {
            try { return Long.parseLong(s); } catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }

    private static String escapeHtml(String s) {
        // "&" is replaced first so the ampersands added by the later replacements are not escaped
        // a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
