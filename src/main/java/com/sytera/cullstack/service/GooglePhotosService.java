package com.sytera.cullstack.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Photos import through the Photos Picker API: create a picking
 * session, let the user pick in the browser at {@link Session#pickerUri()},
 * poll until the picks are set, list the picked media items, download each
 * one, and delete the session.
 *
 * <p>Every call takes the OAuth access token from {@link GooglePhotosOAuth}.
 */
public final class GooglePhotosService {

    private static final Logger log = LoggerFactory.getLogger(GooglePhotosService.class);

    private static final String API_BASE = "https://photospicker.googleapis.com/v1";

    /** Poll interval when the session does not suggest one. */
    private static final long DEFAULT_POLL_MS = 5000L;

    /** A picking session: its id, the page the user picks on, and how often to poll it. */
    public record Session(String id, String pickerUri, long pollIntervalMs) { }

    /** One picked media item; {@code baseUrl} is where its bytes are fetched from. */
    public record PickedItem(String id, String filename, String mimeType, String baseUrl) { }

    private GooglePhotosService() { }

    /** Creates a picking session. */
    public static Session createSession(String token) throws IOException {
        HttpPost post = new HttpPost(API_BASE + "/sessions");
        post.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
        Map<String, Object> s = call(token, post, "create session");
        String id = (String) s.get("id");
        String uri = (String) s.get("pickerUri");
        if (id == null || uri == null) {
            throw new IOException("Google Photos session response without id or pickerUri: " + s);
        }
        return new Session(id, uri, pollInterval(s));
    }

    /** True once the user has finished picking ({@code mediaItemsSet}). */
    public static boolean pollSession(String token, String sessionId) throws IOException {
        Map<String, Object> s = call(token, new HttpGet(API_BASE + "/sessions/" + enc(sessionId)), "poll session");
        return Boolean.TRUE.equals(s.get("mediaItemsSet"));
    }

    /** Deletes the session; a failure is only logged, since the session expires on its own. */
    public static void deleteSession(String token, String sessionId) {
        try {
            call(token, new HttpDelete(API_BASE + "/sessions/" + enc(sessionId)), "delete session");
        } catch (Exception e) {
            log.warn("[google-photos] could not delete picker session: " + e.getMessage());
        }
    }

    /** All items picked in the session, following the pages. */
    public static List<PickedItem> listPickedItems(String token, String sessionId) throws IOException {
        List<PickedItem> out = new ArrayList<>();
        String pageToken = null;
        do {
            String url = API_BASE + "/mediaItems?sessionId=" + enc(sessionId) + "&pageSize=100"
                    + (pageToken == null ? "" : "&pageToken=" + enc(pageToken));
            Map<String, Object> page = call(token, new HttpGet(url), "list picked items");
            if (page.get("mediaItems") instanceof List<?> items) {
                for (Object o : items) {
                    if (!(o instanceof Map<?, ?> item) || !(item.get("mediaFile") instanceof Map<?, ?> file)) continue;
                    out.add(new PickedItem(String.valueOf(item.get("id")), (String) file.get("filename"),
                            (String) file.get("mimeType"), (String) file.get("baseUrl")));
                }
            }
            pageToken = page.get("nextPageToken") instanceof String t && !t.isEmpty() ? t : null;
        } while (pageToken != null);
        return out;
    }

    /** Downloads the original bytes of {@code item} into {@code out}. */
    public static void downloadItem(String token, PickedItem item, File out) throws IOException {
        if (item.baseUrl() == null) throw new IOException("No download URL for " + item.filename());
        // "=dv" fetches a video's file; "=d" a photo's original with its metadata.
        boolean video = item.mimeType() != null && item.mimeType().startsWith("video/");
        HttpGet get = new HttpGet(item.baseUrl() + (video ? "=dv" : "=d"));
        get.setHeader("Authorization", "Bearer " + token);
        try (CloseableHttpClient http = HttpClients.createDefault();
             CloseableHttpResponse resp = http.execute(get)) {
            int status = resp.getStatusLine().getStatusCode();
            HttpEntity entity = resp.getEntity();
            if (status / 100 != 2 || entity == null) {
                throw new IOException("Google Photos download of " + item.filename() + " failed (HTTP " + status + ")");
            }
            try (InputStream in = entity.getContent(); FileOutputStream fos = new FileOutputStream(out)) {
                in.transferTo(fos);
            }
        }
    }

    // -------- Internals --------

    /** Sends an authorized request and returns its JSON object answer (empty for an empty body). */
    private static Map<String, Object> call(String token, HttpUriRequest req, String op) throws IOException {
        req.setHeader("Authorization", "Bearer " + token);
        try (CloseableHttpClient http = HttpClients.createDefault();
             CloseableHttpResponse resp = http.execute(req)) {
            int status = resp.getStatusLine().getStatusCode();
            String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            if (status / 100 != 2) {
                throw new IOException("Google Photos " + op + " failed (HTTP " + status + "): " + body);
            }
            return body.isBlank() ? Map.of() : DropboxService.parseJsonObject(body);
        }
    }

    /** The session's {@code pollingConfig.pollInterval} ("5s", "2.5s") in ms. */
    private static long pollInterval(Map<String, Object> session) {
        if (session.get("pollingConfig") instanceof Map<?, ?> cfg
                && cfg.get("pollInterval") instanceof String s && s.endsWith("s")) {
            try {
                return (long) (Double.parseDouble(s.substring(0, s.length() - 1)) * 1000);
            } catch (NumberFormatException ignored) { }
        }
        return DEFAULT_POLL_MS;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
