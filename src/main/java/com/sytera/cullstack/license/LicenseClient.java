package com.sytera.cullstack.license;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * HTTP client for the Cullstack license API.
 */
public final class LicenseClient {

    // Overridable via the cullstack.license.base_url system property.
    private static final String DEFAULT_BASE_URL =
            "https://license.vendor.example/api/v1";

    private final String baseUrl;
    private final HttpClient http;

    public LicenseClient() {
        // The system property is read at construction time, so it must be set before the client is
        // built.
        this(System.getProperty("cullstack.license.base_url", DEFAULT_BASE_URL));
    }

    public LicenseClient(String baseUrl) {
        // Strips one trailing slash so that base + "/path" has a single separator. For example,
        // ".../v1/" becomes ".../v1". Only one slash is removed.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // Pin HTTP/1.1.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    // ── POST /licenses/activate ──────────────────────────────────────

    /** Result of a successful activation. */
    public record ActivateResult(Tier tier, int maxActivations, int remaining,
                                 String email, String name, String token) {
        /**
         * Factory for a successful activation. It adds no checks of its own.
         */
        static ActivateResult ok(Tier tier, int max, int remaining, String email, String name,
                                 String token) {
            return new ActivateResult(tier, max, remaining, email, name, token);
        }
    }

    /** Activates this machine without a buyer email. */
    public ActivateResult activate(String licenseKey, String machineId, String machineLabel, String os,
                                   String appVersion) {
        return activate(licenseKey, machineId, machineLabel, os, appVersion, null);
    }

    /**
     * Activates this machine. {@code email} is sent only when non-blank.
     * A non-200 response throws {@link LicenseException}.
     */
    public ActivateResult activate(String licenseKey, String machineId, String machineLabel, String os,
                                   String appVersion, String email) {
        // Two body shapes, so that a blank email omits the key rather than sending it empty.
        var req = (email == null || email.isBlank())
                ? MiniJson.obj("licenseKey", licenseKey, "machineId", machineId,
                        "machineLabel", machineLabel, "os", os, "appVersion", appVersion)
                : MiniJson.obj("licenseKey", licenseKey, "machineId", machineId,
                        "machineLabel", machineLabel, "os", os, "appVersion", appVersion, "email", email);
        HttpResponse<String> resp = send("POST", "/licenses/activate", req, null);
        // The body is parsed before the status check because both the success path and the error
        // path read it.
        Map<String, String> obj = MiniJson.parseFlat(resp.body());
        if (resp.statusCode() == 200) {
            // A missing or non-numeric maxActivations falls back to 1, and remainingActivations to
            // 0.
            return ActivateResult.ok(
                    Tier.safeParse(obj.get("tier")),
                    parseInt(obj.get("maxActivations"), 1),
                    parseInt(obj.get("remainingActivations"), 0),
                    obj.get("customerEmail"), obj.get("customerName"), obj.get("token"));
        }
        // With no reason in the body, the reason code becomes "HTTP_<status>".
        throw LicenseException.fromJson(resp.statusCode(), obj);
    }

    // ── POST /licenses/deactivate ────────────────────────────────────

    /** Frees this machine. Throws {@link LicenseException} on a non-200 response. */
    public void deactivate(String licenseKey, String machineId) {
        var req = MiniJson.obj("licenseKey", licenseKey, "machineId", machineId);
        HttpResponse<String> resp = send("POST", "/licenses/deactivate", req, null);
        if (resp.statusCode() != 200) {
            throw LicenseException.fromJson(resp.statusCode(), MiniJson.parseFlat(resp.body()));
        }
    }

    // ── POST /trials/start · GET /trials/validate ────────────────────

    /** Trial outcomes the UI must distinguish. */
    public enum TrialOutcome {
        /** New trial awaiting confirmation. */
        PENDING_CONFIRMATION,
        /** Trial already active. */
        ALREADY_ACTIVE,
        /** Trial period over. */
        EXPIRED,
        CONVERTED,
        REVOKED,
        PRODUCT_NOT_FOUND,
        /** The product has no trial. */
        PRODUCT_NO_TRIAL,
        /** No trial on file for this machine. */
        NO_TRIAL,
        /** An email is required to start the trial. */
        EMAIL_REQUIRED,
        /** That email address already took a trial. */
        EMAIL_ALREADY_USED,
        UNKNOWN;

        /**
         * Trimmed and case-insensitive. Null or an unknown name yields UNKNOWN instead of
         * throwing.
         */
        static TrialOutcome safeParse(String s) {
            if (s == null) return UNKNOWN;
            try { return valueOf(s.trim().toUpperCase()); }
            catch (IllegalArgumentException e) { return UNKNOWN; }
        }

        /** True when a trial is active for this machine. */
        public boolean isActive() { return this == ALREADY_ACTIVE; }
    }

    /** A trial start/validate response: the outcome plus the fields that accompany it. */
    public record TrialResult(TrialOutcome outcome, String status, Instant startedAt,
                              Instant expiresAt, int daysLeft, String token) {}

    /**
     * POST /trials/start, with the email only when non-blank. Failures other than
     * the known trial outcomes throw {@link LicenseException}.
     */
    public TrialResult startTrial(String product, String machineId, String email) {
        String body = (email == null || email.isBlank())
                ? MiniJson.obj("product", product, "machineId", machineId)
                : MiniJson.obj("product", product, "machineId", machineId, "email", email);
        return parseTrialResponse(send("POST", "/trials/start", body, null));
    }

    /**
     * GET /trials/validate for this machine. Failures other than the known trial
     * outcomes throw {@link LicenseException}.
     */
    public TrialResult validateTrial(String product, String machineId) {
        // Both values are URL-encoded so spaces or '&' cannot break the query string.
        String qs = "?product=" + urlEnc(product) + "&machine_id=" + urlEnc(machineId);
        return parseTrialResponse(send("GET", "/trials/validate" + qs, null, null));
    }

    private TrialResult parseTrialResponse(HttpResponse<String> resp) {
        Map<String, String> obj = MiniJson.parseFlat(resp.body());
        if (resp.statusCode() == 200) {
            // A 200 without "outcome" parses to UNKNOWN, and a missing status becomes the string
            // "UNKNOWN".
            return new TrialResult(TrialOutcome.safeParse(obj.get("outcome")),
                    obj.getOrDefault("status", "UNKNOWN"),
                    parseInstant(obj.get("started_at")), parseInstant(obj.get("expires_at")),
                    parseInt(obj.get("days_left"), 0), obj.get("token"));
        }
        // Reasons the UI renders as outcomes, not errors.
        String reason = obj.getOrDefault("reason", "TRIAL_ERROR");
        // Only these five reasons become outcomes, with no dates, 0 days left and no token. Every
        // other non-200 response throws.
        if ("PRODUCT_NO_TRIAL".equals(reason) || "NO_TRIAL".equals(reason)
                || "PRODUCT_NOT_FOUND".equals(reason) || "EMAIL_REQUIRED".equals(reason)
                || "EMAIL_ALREADY_USED".equals(reason)) {
            return new TrialResult(TrialOutcome.safeParse(reason), "UNKNOWN", null, null, 0, null);
        }
        throw LicenseException.fromJson(resp.statusCode(), obj);
    }

    // ── GET /licenses/validate ───────────────────────────────────────

    /** The result of re-validating: 200 is valid, any other status is invalid. */
    public record ValidateResult(
            boolean valid, Tier tier, int maxActivations,
            java.time.Instant validUntil, java.time.Instant termEnd,
            /** Populated when {@code valid} is false — the server's reason code. */
            String failureReason,
            String email, String name,
            String token) {
    }

    /**
     * Re-validates against the server (machine_id in the query string). A non-200
     * response yields an invalid result carrying the server's reason.
     */
    public ValidateResult validate(String licenseKey, String machineId) {
        // The license key goes in the Authorization header. Only the machine id is in the URL.
        String auth = "License " + licenseKey;
        HttpResponse<String> resp = send("GET", "/licenses/validate?machine_id=" + urlEnc(machineId), null, auth);
        Map<String, String> obj = MiniJson.parseFlat(resp.body());
        int sc = resp.statusCode();
        if (sc == 200) {
            return new ValidateResult(true, Tier.safeParse(obj.get("tier")),
                    parseInt(obj.get("maxActivations"), 1),
                    parseInstant(obj.get("validUntil")), parseInstant(obj.get("termEnd")),
                    null, obj.get("customerEmail"),
                    obj.get("customerName"), obj.get("token"));
        }
        // A non-200 response never throws here; transport failures still throw from send. An
        // invalid result reports FREE, 0 activations and no dates.
        return new ValidateResult(false, Tier.FREE, 0, null, null,
                obj.getOrDefault("reason", "VALIDATION_FAILED"),
                null, null, null);
    }

    // ── HTTP plumbing ────────────────────────────────────────────────

    /** Sends a request; converts network/IO failure to LicenseException("NETWORK_ERROR"). */
    private HttpResponse<String> send(String method, String path, String jsonBody, String authHeader) {
        try {
            // Each request is limited to 15 s, on top of the client's 10 s connect timeout.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .header("User-Agent", "Cullstack/" + appVersionTag());
            if (authHeader != null) b.header("Authorization", authHeader);
            if (jsonBody != null) {
                b.header("Content-Type", "application/json");
                // JSON bodies are sent as UTF-8 with a matching Content-Type.
                b.method(method, HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
            } else {
                b.method(method, HttpRequest.BodyPublishers.noBody());
            }
            // Any HTTP status returns normally. Only transport failures reach the catch below.
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Offline / DNS / TLS / timeout.
            throw new LicenseException("NETWORK_ERROR",
                    "Couldn't reach the license server. Check your internet connection.", e);
        }
    }

    private static String urlEnc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Returns the default for null or non-numeric input, e.g. "" or "abc".
     */
    private static int parseInt(String s, int dflt) {
        if (s == null) return dflt;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static java.time.Instant parseInstant(String s) {
        if (s == null || s.isBlank()) return null;
        // Expects an ISO-8601 instant such as "2030-01-01T00:00:00Z". Anything else yields null
        // rather than failing the call.
        try { return java.time.Instant.parse(s); } catch (Exception e) { return null; }
    }

    /** The package's implementation version, or "dev" when none is set. */
    private static String appVersionTag() {
        String v = LicenseClient.class.getPackage().getImplementationVersion();
        // Taken from the package's manifest. When there is none, the User-Agent ends in "/dev".
        return v != null ? v : "dev";
    }
}
