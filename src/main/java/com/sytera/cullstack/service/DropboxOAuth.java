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
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * PKCE OAuth flow for desktop apps (RFC 7636).
 *
 * <ol>
 *   <li>Generate a random 43-char code_verifier.</li>
 *   <li>Compute the corresponding code_challenge = base64url(SHA256(verifier)).</li>
 *   <li>Open the browser to Dropbox's /authorize with the challenge + our
 *       loopback redirect_uri.</li>
 *   <li>Spin up a tiny ServerSocket on {@link #REDIRECT_PORT} that captures
 *       the redirect's {@code ?code=...} query and renders a "you can
 *       close this window" page.</li>
 *   <li>POST {@code grant_type=authorization_code} +
 *       {@code code_verifier} + {@code client_id} to
 *       {@code /oauth2/token}; receive {@code access_token}
 *       + {@code refresh_token}.</li>
 *   <li>Later, POST {@code grant_type=refresh_token} +
 *       {@code refresh_token} + {@code client_id} to
 *       {@code /oauth2/token} to mint a new access token without
 *       re-prompting the user.</li>
 * </ol>
 *
 * <p>Returns the access token + refresh token + expiry.</p>
 */
public final class DropboxOAuth {

    /** PKCE client_id. Not secret. */
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /** Loopback redirect port. Must match the app's Redirect URI in
     *  https://www.dropbox.com/developers/apps → your app → Redirect
     *  URIs. */
    public static final int REDIRECT_PORT = 53682;

    /** Loopback redirect URI sent with the authorize and token requests. */
    public static final String REDIRECT_URI = "http://localhost:" + REDIRECT_PORT;

    private static final String AUTHORIZE_URL = "https://www.dropbox.com/oauth2/authorize";
    private static final String TOKEN_URL = "https://api.dropboxapi.com/oauth2/token";

    /** OAuth token bundle plus the Dropbox account's display name. */
    public record TokenPair(String accessToken, String refreshToken, long expiresAt, String accountName) { }

    /**
     * Run the full OAuth + PKCE flow. Opens the system browser, blocks
     * while waiting for the redirect, exchanges the code for tokens,
     * and pulls the user's account name as a confirmation we have a
     * working connection. 5-minute timeout on the browser leg.
     */
    public static TokenPair authorize() throws IOException {
        String verifier = randomVerifier();
        String challenge = sha256Base64Url(verifier);
        StringBuilder authUrl = new StringBuilder(AUTHORIZE_URL).append('?');
        authUrl.append("response_type=code")
               .append("&client_id=").append(APP_KEY)
               .append("&token_access_type=offline")          // ask for refresh_token
               .append("&code_challenge=").append(challenge)
               .append("&code_challenge_method=S256")
               .append("&redirect_uri=").append(URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8));

        try (ServerSocket server = new ServerSocket(REDIRECT_PORT)) {
            server.setSoTimeout(5 * 60 * 1000); // 5 minutes
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                System.err.println("Cannot open browser — copy this URL manually:\n" + authUrl);
            } else {
                Desktop.getDesktop().browse(URI.create(authUrl.toString()));
            }

            String code = waitForCallback(server);
            return exchangeCodeForTokens(code, verifier);
        }
    }

    /**
     * Mint a new access token from a previously-saved refresh token.
     */
    public static String refreshAccessToken(String refreshToken) throws IOException {
        Map<String, Object> resp = postForm(TOKEN_URL, List.of(
                new BasicNameValuePair("grant_type", "refresh_token"),
                new BasicNameValuePair("refresh_token", refreshToken),
                new BasicNameValuePair("client_id", APP_KEY)));
        Object access = resp.get("access_token");
        if (!(access instanceof String s) || s.isEmpty()) {
            throw new IOException("Refresh failed — no access_token in response: " + resp);
        }
        return s;
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /** Accept on the callback ServerSocket, parse the {@code ?code=...}
     *  query parameter, render a small result HTML page, close the
     *  socket, and return the code. Throws {@link IOException} on
     *  timeout or when the callback carries no code. */
    private static String waitForCallback(ServerSocket server) throws IOException {
        try (Socket client = server.accept()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    client.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = r.readLine();
            // Drain the rest of the headers.
            while (r.ready()) {
                String line = r.readLine();
                if (line == null || line.isEmpty()) break;
            }
            String code = extractQueryParam(requestLine, "code");
            String error = extractQueryParam(requestLine, "error");

            String html = code != null && !code.isEmpty()
                    ? "<!doctype html><meta charset=\"utf-8\"><title>Connected</title>"
                      + "<style>body{font:16px/1.4 -apple-system,Segoe UI,sans-serif;padding:40px;text-align:center;color:#333}"
                      + "h1{color:#0061fe}</style>"
                      + "<h1>Cullstack</h1><p>Connected to Dropbox. You can close this window.</p>"
                    : "<!doctype html><meta charset=\"utf-8\"><title>Auth failed</title>"
                      + "<style>body{font:16px/1.4 -apple-system,Segoe UI,sans-serif;padding:40px;text-align:center;color:#333}"
                      + "h1{color:#c00}</style>"
                      + "<h1>Authorization failed</h1><p>" + escapeHtml(error == null ? "no code in callback" : error) + "</p>"
                      + "<p>Close this window and try again from the app.</p>";
            byte[] html8 = html.getBytes(StandardCharsets.UTF_8);
            String response = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + html8.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(response.getBytes(StandardCharsets.UTF_8));
            out.write(html8);
            out.flush();

            if (code == null || code.isEmpty()) {
                throw new IOException("Dropbox callback missing 'code' param: " + requestLine);
            }
            return code;
        } catch (SocketTimeoutException e) {
            throw new IOException("Authorization timed out — no callback within 5 minutes");
        }
    }

    /** Exchange the auth code + verifier for an access+refresh token pair. */
    private static TokenPair exchangeCodeForTokens(String code, String verifier) throws IOException {
        Map<String, Object> resp = postForm(TOKEN_URL, List.of(
                new BasicNameValuePair("code", code),
                new BasicNameValuePair("grant_type", "authorization_code"),
                new BasicNameValuePair("client_id", APP_KEY),
                new BasicNameValuePair("code_verifier", verifier),
                new BasicNameValuePair("redirect_uri", REDIRECT_URI)));

        String accessToken = stringOrThrow(resp, "access_token");
        String refreshToken = stringOrThrow(resp, "refresh_token");
        long expiresInSeconds = numberOr(resp, "expires_in", 4 * 3600L);
        long expiresAt = System.currentTimeMillis() + (expiresInSeconds - 60L) * 1000L; // 60s buffer

        String accountName = "";
        try {
            accountName = fetchAccountName(accessToken);
        } catch (Exception ignored) { /* account name is cosmetic */ }
        return new TokenPair(accessToken, refreshToken, expiresAt, accountName);
    }

    /** Look up the authenticated user's display name, falling back to
     *  the e-mail address. */
    private static String fetchAccountName(String accessToken) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpPost post = new HttpPost("https://api.dropboxapi.com/2/users/get_current_account");
            post.setHeader("Authorization", "Bearer " + accessToken);
            post.setHeader("Content-Type", "application/json");
            post.setEntity(new StringEntity("null", StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = http.execute(post)) {
                String body = readBody(resp);
                if (resp.getStatusLine().getStatusCode() / 100 != 2) return "";
                Map<String, Object> map = DropboxService.parseJsonObject(body);
                Object name = map.get("name") instanceof Map<?, ?> n ? n.get("display_name") : null;
                if (name != null) return name.toString();
                Object email = map.get("email");
                return email == null ? "" : email.toString();
            }
        }
    }

    /** POST a form-encoded body (the OAuth token endpoint expects this
     *  shape, not JSON). Returns the parsed JSON response. */
    private static Map<String, Object> postForm(String url, List<BasicNameValuePair> form) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = http.execute(post)) {
                int code = resp.getStatusLine().getStatusCode();
                String body = readBody(resp);
                if (code / 100 != 2) {
                    throw new IOException("Dropbox " + url + " HTTP " + code + ": " + body);
                }
                return DropboxService.parseJsonObject(body);
            }
        }
    }

    static String readBody(CloseableHttpResponse resp) throws IOException {
        if (resp.getEntity() == null) return "";
        try (InputStream in = resp.getEntity().getContent()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String randomVerifier() {
        // Per RFC 7636, between 43 and 128 chars; we use 32 random bytes
        // base64url-encoded, which yields a 43-char string with no padding.
        byte[] buf = new byte[32];
        new SecureRandom().nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    static String sha256Base64Url(String input) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hashed = sha256.digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hashed);
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 unavailable", e);
        }
    }

    /** Parse a single {@code ?key=value&key2=value2} request-line query
     *  and return the value for {@code key}. URL-decodes the result. */
    static String extractQueryParam(String requestLine, String key) {
        if (requestLine == null) return null;
        int q = requestLine.indexOf('?');
        if (q < 0) return null;
        int end = requestLine.indexOf(' ', q);
        String queryString = end < 0 ? requestLine.substring(q + 1) : requestLine.substring(q + 1, end);
        for (String pair : queryString.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (k.equals(key)) {
                return URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String stringOrThrow(Map<String, Object> map, String key) throws IOException {
        Object v = map.get(key);
        if (!(v instanceof String s) || s.isEmpty()) {
            throw new IOException("Token response missing '" + key + "': " + map);
        }
        return s;
    }

    private static long numberOr(Map<String, Object> map, String key, long fallback) {
        Object v = map.get(key);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) {
            try { return Long.parseLong(s); } catch (NumberFormatException ignored) { return fallback; }
        }
        return fallback;
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private DropboxOAuth() { }
}
