package com.sytera.cullstack.service;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * Google OAuth for the Photos Picker, as a desktop app with PKCE (RFC 7636)
 * and a loopback redirect.
 *
 * <ol>
 *   <li>Bind a ServerSocket on a free port of 127.0.0.1; Google accepts any
 *       port for a loopback redirect URI.</li>
 *   <li>Open the browser on Google's consent page with the S256 challenge,
 *       {@code access_type=offline} and {@code prompt=consent} so a refresh
 *       token comes back.</li>
 *   <li>Capture the redirect's {@code ?code=...} and exchange it, with the
 *       verifier, at the token endpoint.</li>
 *   <li>Later, trade the refresh token for a new access token.</li>
 * </ol>
 */
public final class GooglePhotosOAuth {

    /** OAuth client id of the desktop app. Not secret. */
    public static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";

    /** Google issues desktop clients a "secret" that the token endpoint wants; it is not secret either. */
    public static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";

    private static final String AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String USERINFO_URL = "https://openidconnect.googleapis.com/v1/userinfo";

    /** Picker read access, plus the e-mail for the account label. */
    private static final String SCOPES =
            "https://www.googleapis.com/auth/photospicker.mediaitems.readonly openid email";

    /** OAuth token bundle plus the Google account's e-mail or name. */
    public record TokenPair(String accessToken, String refreshToken, String accountName) { }

    /**
     * Run the full OAuth + PKCE flow: opens the system browser, blocks until
     * the redirect arrives (5-minute timeout), exchanges the code and looks
     * up the account label.
     */
    public static TokenPair authorize() throws IOException {
        String verifier = DropboxOAuth.randomVerifier();
        String challenge = DropboxOAuth.sha256Base64Url(verifier);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5 * 60 * 1000);
            String redirectUri = "http://127.0.0.1:" + server.getLocalPort();
            String authUrl = AUTHORIZE_URL + "?response_type=code"
                    + "&client_id=" + URLEncoder.encode(CLIENT_ID, StandardCharsets.UTF_8)
                    + "&scope=" + URLEncoder.encode(SCOPES, StandardCharsets.UTF_8)
                    + "&access_type=offline"
                    + "&prompt=consent"
                    + "&code_challenge=" + challenge
                    + "&code_challenge_method=S256"
                    + "&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                System.err.println("Cannot open browser — copy this URL manually:\n" + authUrl);
            } else {
                Desktop.getDesktop().browse(URI.create(authUrl));
            }

            String code = waitForCallback(server);
            return exchangeCodeForTokens(code, verifier, redirectUri);
        }
    }

    /** Mint a new access token from a saved refresh token; Google keeps the refresh token. */
    public static String refreshAccessToken(String refreshToken) throws IOException {
        Map<String, Object> resp = postForm(List.of(
                new BasicNameValuePair("grant_type", "refresh_token"),
                new BasicNameValuePair("refresh_token", refreshToken),
                new BasicNameValuePair("client_id", CLIENT_ID),
                new BasicNameValuePair("client_secret", CLIENT_SECRET)));
        Object access = resp.get("access_token");
        if (!(access instanceof String s) || s.isEmpty()) {
            throw new IOException("Refresh failed — no access_token in response: " + resp);
        }
        return s;
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /** Accept the redirect, answer it with a small page and return its {@code code}. */
    private static String waitForCallback(ServerSocket server) throws IOException {
        try (Socket client = server.accept()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    client.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = r.readLine();
            while (r.ready()) {
                String line = r.readLine();
                if (line == null || line.isEmpty()) break;
            }
            String code = DropboxOAuth.extractQueryParam(requestLine, "code");
            String error = DropboxOAuth.extractQueryParam(requestLine, "error");

            String html = code != null && !code.isEmpty()
                    ? "<!doctype html><meta charset=\"utf-8\"><title>Connected</title>"
                      + "<style>body{font:16px/1.4 -apple-system,Segoe UI,sans-serif;padding:40px;text-align:center;color:#333}"
                      + "h1{color:#1a73e8}</style>"
                      + "<h1>Cullstack</h1><p>Connected to Google Photos. You can close this window.</p>"
                    : "<!doctype html><meta charset=\"utf-8\"><title>Auth failed</title>"
                      + "<style>body{font:16px/1.4 -apple-system,Segoe UI,sans-serif;padding:40px;text-align:center;color:#333}"
                      + "h1{color:#c00}</style>"
                      + "<h1>Authorization failed</h1><p>" + DropboxOAuth.escapeHtml(error == null ? "no code in callback" : error) + "</p>"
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
                throw new IOException("Google callback missing 'code' param: " + requestLine);
            }
            return code;
        } catch (SocketTimeoutException e) {
            throw new IOException("Authorization timed out — no callback within 5 minutes");
        }
    }

    private static TokenPair exchangeCodeForTokens(String code, String verifier, String redirectUri)
            throws IOException {
        Map<String, Object> resp = postForm(List.of(
                new BasicNameValuePair("code", code),
                new BasicNameValuePair("grant_type", "authorization_code"),
                new BasicNameValuePair("client_id", CLIENT_ID),
                new BasicNameValuePair("client_secret", CLIENT_SECRET),
                new BasicNameValuePair("code_verifier", verifier),
                new BasicNameValuePair("redirect_uri", redirectUri)));
        String accessToken = DropboxOAuth.stringOrThrow(resp, "access_token");
        String refreshToken = DropboxOAuth.stringOrThrow(resp, "refresh_token");

        String accountName = "";
        try {
            accountName = fetchAccountName(accessToken);
        } catch (Exception ignored) { /* account name is cosmetic */ }
        return new TokenPair(accessToken, refreshToken, accountName);
    }

    /** The signed-in account's e-mail, falling back to its name. */
    private static String fetchAccountName(String accessToken) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(USERINFO_URL);
            get.setHeader("Authorization", "Bearer " + accessToken);
            try (CloseableHttpResponse resp = http.execute(get)) {
                String body = DropboxOAuth.readBody(resp);
                if (resp.getStatusLine().getStatusCode() / 100 != 2) return "";
                Map<String, Object> map = DropboxService.parseJsonObject(body);
                Object label = map.get("email") != null ? map.get("email") : map.get("name");
                return label == null ? "" : label.toString();
            }
        }
    }

    /** POST a form to the token endpoint and return its parsed JSON answer. */
    private static Map<String, Object> postForm(List<BasicNameValuePair> form) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(TOKEN_URL);
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = http.execute(post)) {
                int code = resp.getStatusLine().getStatusCode();
                String body = DropboxOAuth.readBody(resp);
                if (code / 100 != 2) {
                    throw new IOException("Google " + TOKEN_URL + " HTTP " + code + ": " + body);
                }
                return DropboxService.parseJsonObject(body);
            }
        }
    }

    private GooglePhotosOAuth() { }
}
