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
 * Fetches the version manifest and decides whether we should
 * offer the user an upgrade. Designed to be safe to call every launch:
 * <ul>
 *   <li>HTTP calls run off the FX application thread; only UI side effects land back on it.</li>
 *   <li>Network errors are swallowed and surface as a {@code fail} {@link CheckResult} —
 *       never as an exception that crashes the app or interrupts paint.</li>
 *   <li>Auto-checks are throttled to once per day and respect the user's setting / dismissed version.</li>
 *   <li>Manual checks always run and always notify, even when the version is unchanged.</li>
 * </ul>
 */
public final class UpdateChecker {

	private static final String MANIFEST_URL =
			System.getProperty("cullstack.update.url", "https://updates.example/version.json");

	private static final long AUTO_CHECK_INTERVAL_MS = Duration.ofDays(1).toMillis();
	private static final int CONNECT_TIMEOUT_MS = 5_000;
	private static final int READ_TIMEOUT_MS = 7_000;

	/**
	 * With a single worker, checks run one at a time in submission order. The daemon flag stops a
	 * pending check from keeping the JVM alive at exit.
	 */
	private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "cullstack-update-checker");
		t.setDaemon(true);
		return t;
	});

	private UpdateChecker() {
	}

	/**
	 * Parsed + classified manifest. {@link #isNewer()} reflects whether
	 * {@link #latestVersion()} sorts above the version this binary was built
	 * with.
	 */
	public record UpdateInfo(
			String latestVersion,
			String releasedDate,
			String downloadUrl,
			String releaseNotesUrl,
			boolean isNewer,
			/** The installer for {@link #latestVersion()} — null when the
			 *  version isn't newer, the build can't self-install, or no
			 *  installer is available. */
			UpdateInstaller.Asset installer) {
	}

	/** Outcome of a single check. Never throws — call sites can exhaustively
	 *  match on this enum to decide what (if anything) to surface. */
	public enum CheckOutcome {
		/** A newer release exists — show the banner / dialog. */
		NEW_VERSION,
		/** Manifest fetched cleanly and we're up to date. Show only on manual checks. */
		UP_TO_DATE,
		/** Network failure or non-2xx response. Caller decides how loudly to complain. */
		NETWORK_FAILED,
		/** Manifest body didn't parse / missing a {@code version} field. */
		MANIFEST_INVALID,
		/** Skipped this run because auto-checks are disabled or the throttle window hasn't elapsed yet. */
		SUPPRESSED
	}

	public record CheckResult(CheckOutcome outcome, UpdateInfo info, String error) {
		public static CheckResult of(UpdateInfo info) {
			// The outcome comes only from isNewer. Whether a NEW_VERSION result is displayed is
			// decided separately by shouldShow.
			return new CheckResult(info.isNewer() ? CheckOutcome.NEW_VERSION : CheckOutcome.UP_TO_DATE, info, null);
		}

		public static CheckResult fail(CheckOutcome outcome, String error) {
			return new CheckResult(outcome, null, error);
		}
	}

	/**
	 * Kick off an async check. {@code onDone} is invoked on the JavaFX
	 * application thread, so it's safe to touch UI state directly. {@code manual}
	 * bypasses the throttle window and disabled setting.
	 */
	public static void checkAsync(boolean manual, Consumer<CheckResult> onDone) {
		EXEC.submit(() -> {
			CheckResult result;
			try {
				result = checkSync(manual);
			} catch (Throwable t) {
				// Belt and braces: never let a runtime exception escape the worker
				// thread without reporting a result.
				result = CheckResult.fail(CheckOutcome.NETWORK_FAILED, t.getMessage());
			}
			// The lambda passed to runLater needs an effectively final copy, because result is
			// assigned in two branches.
			final CheckResult finalResult = result;
			Platform.runLater(() -> onDone.accept(finalResult));
		});
	}

	private static CheckResult checkSync(boolean manual) {
		if (!manual) {
			if (!AppPreferences.isCheckUpdates())
				return CheckResult.fail(CheckOutcome.SUPPRESSED, "auto-check disabled");
			long now = System.currentTimeMillis();
			long last = AppPreferences.getLastUpdateCheckEpochMs();
			// A non-positive stored time counts as never checked, so a first launch always
			// fetches. With the one-day window, a check 23 hours ago is suppressed and one 25
			// hours ago runs.
			if (last > 0 && now - last < AUTO_CHECK_INTERVAL_MS)
				return CheckResult.fail(CheckOutcome.SUPPRESSED, "throttled (checked within the last day)");
		}

		String body = fetchManifestBody();
		if (body == null)
			return CheckResult.fail(CheckOutcome.NETWORK_FAILED, "GET " + MANIFEST_URL + " returned no body");

		Map<String, Object> manifest;
		try {
			manifest = DropboxService.parseJsonObject(body);
		} catch (Throwable t) {
			// Any parse failure is reported as MANIFEST_INVALID, not NETWORK_FAILED, so a bad body
			// can be told apart from an unreachable server.
			return CheckResult.fail(CheckOutcome.MANIFEST_INVALID, t.getMessage());
		}

		String latest = stringValue(manifest, "version");
		String released = stringValue(manifest, "released");
		String downloadUrl = stringValue(manifest, "downloadUrl");
		String releaseNotesUrl = stringValue(manifest, "releaseNotesUrl");
		// A blank version is rejected before the check time is stored, so an invalid manifest does
		// not start the throttle window.
		if (latest == null || latest.isBlank())
			return CheckResult.fail(CheckOutcome.MANIFEST_INVALID, "missing 'version' field");

		// Remember that we checked, even if there's nothing to show — the throttle
		// window only counts checks that returned a valid manifest.
		AppPreferences.setLastUpdateCheckEpochMs(System.currentTimeMillis());

		boolean newer = compareVersions(latest, "2026.0.28") > 0;
		// Only look up an installer when there is a newer version and this build
		// can self-install.
		UpdateInstaller.Asset installer = newer && UpdateInstaller.supported()
				? UpdateInstaller.installerFor(latest) : null;
		return CheckResult.of(new UpdateInfo(latest, released, downloadUrl, releaseNotesUrl, newer, installer));
	}

	/**
	 * Whether a {@code newer} result should be surfaced to the user. Manual checks
	 * always surface; auto-checks respect the dismissed-version + remind-later
	 * window so a returning user isn't pestered.
	 */
	public static boolean shouldShow(UpdateInfo info, boolean manual) {
		// A version that isn't newer is never shown, even on a manual check. An up-to-date notice
		// has to come from the CheckOutcome instead.
		if (!info.isNewer()) return false;
		if (manual) return true;
		long now = System.currentTimeMillis();
		long remindUntil = AppPreferences.getRemindLaterUntilEpochMs();
		// The remind-later window is exclusive. Once now reaches remindUntil, the
		// dismissed-version test decides.
		if (remindUntil > now) return false;
		String dismissed = AppPreferences.getDismissedUpdateVersion();
		// With no dismissed version stored, equals returns false and the update is shown.
		return !info.latestVersion().equals(dismissed);
	}

	private static String fetchManifestBody() {
		RequestConfig cfg = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setSocketTimeout(READ_TIMEOUT_MS)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
				.build();
		// A new client is built and closed on every call, so no connection outlives a check.
		try (CloseableHttpClient client = HttpClients.custom()
				.setDefaultRequestConfig(cfg)
				.setUserAgent("Cullstack/2026.0.28 (" + System.getProperty("os.name") + ")")
				.build()) {
			try (CloseableHttpResponse resp = client.execute(new HttpGet(MANIFEST_URL))) {
				int code = resp.getStatusLine().getStatusCode();
				// Any status outside 200–299, redirects included, gives a null body, which is
				// reported as NETWORK_FAILED.
				if (code / 100 != 2) return null;
				return EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
			}
		} catch (Throwable t) {
			// Quiet by design: we never want a 404/DNS/timeout to surface as a UI
			// error on a background check.
			return null;
		}
	}

	private static String stringValue(Map<String, Object> map, String key) {
		Object v = map.get(key);
		// Non-string JSON values come back through toString, so a numeric version field still
		// yields a string.
		return v == null ? null : v.toString();
	}

	/**
	 * Compare two version strings segment-by-segment (split on '.', parse as int).
	 * Returns negative / zero / positive. Anything that fails to parse is treated
	 * as 0 — keeps the comparison total without throwing on sloppy input.
	 */
	static int compareVersions(String a, String b) {
		int[] pa = parseVersion(a);
		int[] pb = parseVersion(b);
		// The shorter version is padded with zeros, so "1.2" equals "1.2.0". Segments compare as
		// ints, so "1.10" sorts above "1.9".
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			int x = i < pa.length ? pa[i] : 0;
			int y = i < pb.length ? pb[i] : 0;
			if (x != y) return Integer.compare(x, y);
		}
		return 0;
	}

	private static int[] parseVersion(String v) {
		// A null version parses as {0}, so it compares equal to "0" rather than throwing.
		if (v == null) return new int[]{0};
		// Strip pre-release suffixes like "1.2.0-beta.1" → "1.2.0", so a beta compares
		// equal to its release. Build metadata after '+' is also dropped.
		int dash = v.indexOf('-');
		if (dash >= 0) v = v.substring(0, dash);
		int plus = v.indexOf('+');
		if (plus >= 0) v = v.substring(0, plus);
		String[] parts = v.split("\\.");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				out[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException ignore) {
				// A segment that is not a number, or that overflows int, counts as 0: "1.x" parses
				// as {1, 0}.
				out[i] = 0;
			}
		}
		return out;
	}
}
