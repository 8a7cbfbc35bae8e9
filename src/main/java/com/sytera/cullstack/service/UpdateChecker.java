package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Queries the release manifest for the latest published version and decides whether to
 * offer an update dialog.
 *
 * <p><b>Contract.</b> {@link #checkAsync(boolean, Consumer)} executes off the FX thread and
 * fires the callback on the FX thread. Unless the manual flag is set, it respects the
 * auto-check preference and the 24-hour throttle; {@link #shouldShow} applies the
 * dismissed-version and remind-later filters.
 *
 * <p><b>Manifest.</b> The URL can be overridden with the system property
 * {@code -Dcullstack.update.url=…}. The manifest is a single JSON object with the fields
 * {@code version}, {@code released}, {@code downloadUrl}, {@code releaseNotesUrl} and
 * {@code label}; only {@code version} is required.
 */
public final class UpdateChecker {

    /** The “what's the newest version?” endpoint. Override with -Dcullstack.update.url=… */
    private static final String MANIFEST_URL =
            System.getProperty("cullstack.update.url", "https://updates.example/version.json");

    /** 24h auto-check throttle in milliseconds. */
    private static final long AUTO_CHECK_INTERVAL_MS = Duration.ofDays(1).toMillis();

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS    = 7000;

    /** Single-thread executor so update checks never block the JavaFX thread. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so a check still in flight never keeps the JVM from exiting. With one
        // thread, checks run one at a time in submit order.
        Thread t = new Thread(r, "cullstack-update-checker");
        t.setDaemon(true);
        return t;
    });

    private UpdateChecker() {}

    /**
     * Result of a successful version-check.
     *
     * @param latestVersion     the version string the manifest advertised
     * @param releasedDate      the manifest's release date, or null
     * @param downloadUrl       download URL from the manifest, or null
     * @param releaseNotesUrl   release notes URL, or null
     * @param isNewer           true when latestVersion is strictly newer than the running version
     * @param installer         the installer asset for this platform, or null
     * @param label             display label, or null
     */
    public record UpdateInfo(
            String latestVersion,
            String releasedDate,
            String downloadUrl,
            String releaseNotesUrl,
            boolean isNewer,
            UpdateInstaller.Asset installer,
            String label
    ) {
        public String displayName() {
            return (label != null && !label.isBlank())
                    ? label
                    : latestVersion;
        }
    }

    /** Non-null outcome of {@link #checkAsync}. Lets the UI distinguish "no newer version" from "network down." */
    public enum CheckOutcome { NEW_VERSION, UP_TO_DATE, NETWORK_FAILED, MANIFEST_INVALID, SUPPRESSED }

    /** Wrapper so the async callback can report a non-null outcome along with optional info. */
    public record CheckResult(CheckOutcome outcome, UpdateInfo info, String error) {
        public static CheckResult of(UpdateInfo info) {
            CheckOutcome o = info.isNewer() ? CheckOutcome.NEW_VERSION : CheckOutcome.UP_TO_DATE;
            return new CheckResult(o, info, null);
        }
        public static CheckResult fail(CheckOutcome outcome, String error) {
            return new CheckResult(outcome, null, error);
        }
    }

    /**
     * Runs an update check on the background executor. The callback fires on the JavaFX
     * thread so the UI can mutate directly.
     *
     * @param manual  true when triggered by the user. Skips the auto-check preference and
     *                the 24h throttle.
     * @param cb      called on the FX thread with the result.
     */
    public static void checkAsync(boolean manual, Consumer<CheckResult> cb) {
        EXEC.submit(() -> {
            CheckResult r;
            try {
                r = checkSync(manual);
            } catch (Throwable t) {
                // Every failure inside checkSync, not just I/O, is reported as NETWORK_FAILED. The
                // callback always receives a result.
                r = CheckResult.fail(CheckOutcome.NETWORK_FAILED, t.getMessage());
            }
            final CheckResult finalR = r;
            // Needs the JavaFX toolkit to be running, or the callback is never delivered.
            Platform.runLater(() -> cb.accept(finalR));
        });
    }

    /** Blocking variant — runs on the background executor, never on the FX thread. */
    private static CheckResult checkSync(boolean manual) {
        if (!manual) {
            if (!AppPreferences.isCheckUpdates()) {
                return CheckResult.fail(CheckOutcome.SUPPRESSED, "auto-check disabled");
            }
            long now = System.currentTimeMillis();
            long last = AppPreferences.getLastUpdateCheckEpochMs();
            // A stored 0 means never checked and always proceeds. Example: an auto-check 23h after
            // the last one is suppressed, and one at 24h runs. If the clock goes backwards, now -
            // last is negative and checks stay suppressed until it catches up.
            if (last > 0 && now - last < AUTO_CHECK_INTERVAL_MS) {
                return CheckResult.fail(CheckOutcome.SUPPRESSED, "throttled (checked within the last day)");
            }
        }
        String body = fetchManifestBody();
        if (body == null) {
            return CheckResult.fail(CheckOutcome.NETWORK_FAILED, "GET " + MANIFEST_URL + " returned no body");
        }
        Map<String, Object> m;
        try {
            m = DropboxService.parseJsonObject(body);
        } catch (Throwable t) {
            return CheckResult.fail(CheckOutcome.MANIFEST_INVALID, t.getMessage());
        }
        String latest      = stringValue(m, "version");
        String releasedStr = stringValue(m, "released");
        String downloadUrl = stringValue(m, "downloadUrl");
        String notesUrl    = stringValue(m, "releaseNotesUrl");
        String label       = stringValue(m, "label");
        if (latest == null || latest.isBlank()) {
            return CheckResult.fail(CheckOutcome.MANIFEST_INVALID, "missing 'version' field");
        }
        // Stamp the check time so the 24h throttle kicks in even on repeat no-op checks.
        AppPreferences.setLastUpdateCheckEpochMs(System.currentTimeMillis());

        // The running version is this literal. Keep it in step with the one in the user agent
        // below.
        boolean newer = compareVersions(latest, "2027.1.2") > 0;

        UpdateInstaller.Asset asset = null;
        // The installer lookup is skipped when there is nothing newer, leaving installer null.
        if (newer && UpdateInstaller.supported()) {
            asset = UpdateInstaller.installerFor(latest);
        }
        UpdateInfo info = new UpdateInfo(
                latest,
                releasedStr,
                downloadUrl,
                notesUrl,
                newer,
                asset,
                label);
        return CheckResult.of(info);
    }

    /**
     * True when we should actually paint the update dialog for the given info and the current
     * remind/dismiss state. Centralized so the UI can reuse the same policy.
     */
    public static boolean shouldShow(UpdateInfo info, boolean manual) {
        if (!info.isNewer()) return false;
        // A manual check ignores remind-later and dismissal, but never shows an older or equal
        // version.
        if (manual) return true;
        long now = System.currentTimeMillis();
        if (AppPreferences.getRemindLaterUntilEpochMs() > now) return false;
        String dismissed = AppPreferences.getDismissedUpdateVersion();
        // Dismissal matches the exact version string, so any later release is offered again.
        return !info.latestVersion().equals(dismissed);
    }

    private static String fetchManifestBody() {
        RequestConfig cfg = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(READ_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .build();
        try (CloseableHttpClient http = HttpClients.custom()
                .setDefaultRequestConfig(cfg)
                .setUserAgent("Cullstack/2027.1.2"
                        + " (" + System.getProperty("os.name") + ")")
                .build()) {
            HttpGet req = new HttpGet(MANIFEST_URL);
            try (CloseableHttpResponse resp = http.execute(req)) {
                int code = resp.getStatusLine().getStatusCode();
                // Any non-2xx status, including redirects the client did not follow, yields null
                // and is reported as NETWORK_FAILED.
                if (code / 100 != 2) return null;
                // UTF-8 is only the fallback. A charset declared in the response's content type
                // takes precedence.
                return EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static String stringValue(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Non-string JSON values are turned into text with toString.
        return v == null ? null : v.toString();
    }

    // ===== Version comparison =====

    /**
     * Compare two dotted-numeric versions. Negative if {@code a < b}, zero if equal,
     * positive if {@code a > b}. Handles shapes like "25.12.1" / "2026.3" / "25.13.0-rc1";
     * anything after a '-' or '+' is ignored, and non-numeric parts count as 0.
     */
    static int compareVersions(String a, String b) {
        int[] va = parseVersion(a);
        int[] vb = parseVersion(b);
        // The shorter version is padded with zeros, so "25.12" equals "25.12.0" and "25.13.0-rc1"
        // equals "25.13.0".
        int n = Math.max(va.length, vb.length);
        for (int i = 0; i < n; i++) {
            int x = i < va.length ? va[i] : 0;
            int y = i < vb.length ? vb[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int[] parseVersion(String v) {
        if (v == null) return new int[]{ 0 };
        int dash = v.indexOf('-');
        if (dash >= 0) v = v.substring(0, dash);
        int plus = v.indexOf('+');
        if (plus >= 0) v = v.substring(0, plus);
        String[] parts = v.split("\\.");
        int[] nums = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a number, or is too large for an int, counts as 0. So "2026.x"
            // compares as 2026.0.
            try { nums[i] = Integer.parseInt(parts[i].trim()); }
            catch (NumberFormatException e) { nums[i] = 0; }
        }
        return nums;
    }
}
