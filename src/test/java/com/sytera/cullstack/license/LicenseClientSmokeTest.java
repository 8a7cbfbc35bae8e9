/*
 * Starts a loopback HttpServer on a free port and points LicenseClient at its /api/v1 base URL.
 * For each client call, the test checks the method, path, query, headers and JSON body it sends,
 * and how the reply becomes a result or an exception. Each test first sets a canned status and
 * body with respondJson. The handler then records the incoming request into lastRequest and
 * answers with that canned pair. Error replies split two ways: activate throws LicenseException
 * carrying the reason code, while validate and startTrial return a result holding the failure
 * reason or outcome.
 */
package com.sytera.cullstack.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * In-process smoke test for {@link LicenseClient}. Spins a tiny HttpServer,
 * points the client at it, and asserts request shape + JSON parsing for each
 * method.
 */
class LicenseClientSmokeTest {

    /**
     * A new server is created and stopped around every test, so canned replies never leak between
     * tests.
     */
    private HttpServer server;
    private String baseUrl;
    /**
     * The handler writes this on a server thread and the test reads it on its own thread, hence
     * the atomic reference.
     */
    private final AtomicReference<CapturedRequest> lastRequest = new AtomicReference<>();
    /**
     * Zero means no status was set, and the handler then answers 200.
     */
    private int nextStatus;
    private String nextBody;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at /api/v1/ catches every endpoint below it, so one handler records all
        // calls.
        server.createContext("/api/v1/", new RecordingHandler());
        server.start();
        int port = server.getAddress().getPort();
        // There is no trailing slash. The client appends paths such as /licenses/activate, as the
        // path assertions show.
        baseUrl = "http://127.0.0.1:" + port + "/api/v1";
    }

    @AfterEach
    void stopServer() {
        // The null guard covers a failed start. A delay of 0 stops at once without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    // ── activate (personal, no email) ───────────────────────────────────

    @Test
    void activatePersonalSendsExpectedBodyAndParsesResponse() {
        respondJson(200, """
            {"status":"ok","tier":"PRO","maxActivations":3,"remainingActivations":2}
            """);

        // The five-argument activate has no email parameter, so the body must not carry an email
        // key at all.
        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.activate(
            "CSCK-AAAAA-BBBBB-CCCCC-DDDDD",
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef",
            "Alex's MacBook", "macos", "1.0.0");

        // The handler stores the request before it replies, and the client has already parsed that
        // reply, so the request is recorded by now.
        CapturedRequest req = lastRequest.get();
        assertEquals("POST", req.method);
        assertEquals("/api/v1/licenses/activate", req.path);
        assertTrue(req.body.contains("\"licenseKey\":\"CSCK-AAAAA-BBBBB-CCCCC-DDDDD\""),
            "license key missing: " + req.body);
        assertTrue(req.body.contains("\"machineId\":\"0123456789abcdef"),
            "machine id missing: " + req.body);
        assertFalse(req.body.contains("\"email\""),
            "personal activate should omit email: " + req.body);

        assertEquals(Tier.PRO, result.tier());
        assertEquals(3, result.maxActivations());
        // The JSON field remainingActivations surfaces as remaining().
        assertEquals(2, result.remaining());
    }

    // ── activate (team, with email) ─────────────────────────────────────

    @Test
    void activateVolumeIncludesTeamEmail() {
        respondJson(200, """
            {"status":"ok","tier":"PRO","maxActivations":10,"remainingActivations":6}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        // The six-argument overload adds a trailing email, which must appear in the body.
        client.activate("CSCK-EEEEE-FFFFF-GGGGG-HHHHH",
            "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210",
            "Alex Pro", "macos", "1.0.0", "alex@team.example");

        String body = lastRequest.get().body;
        assertTrue(body.contains("\"email\":\"alex@team.example\""),
            "volume activate should send email: " + body);
    }

    // ── activate → NEED_EMAIL / server error path ───────────────────────

    @Test
    void activateNeedEmailThrowsLicenseExceptionWithReasonCode() {
        // A 403 with reason NEED_EMAIL makes activate throw. The reason string is copied into
        // reasonCode() and classed as a team-license issue.
        respondJson(403, """
            {"reason":"NEED_EMAIL","message":"This license is owned by an organization."}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        LicenseException ex = assertThrows(LicenseException.class, () ->
            client.activate("CSCK-XXXXX-XXXXX-XXXXX-XXXXX",
                "0000000000000000000000000000000000000000000000000000000000000000",
                "Test", "macos", "1.0.0"));
        assertEquals("NEED_EMAIL", ex.reasonCode());
        assertTrue(ex.isTeamLicenseIssue(), "NEED_EMAIL should classify as team-license issue");
    }

    // ── deactivate ──────────────────────────────────────────────────────

    @Test
    void deactivateSendsKeyAndMachineId() {
        respondJson(200, """
            {"status":"ok","tier":"PRO","maxActivations":3,"remainingActivations":3}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        // Only the request shape is checked here. The parsed reply is ignored.
        client.deactivate("CSCK-AAAAA-BBBBB-CCCCC-DDDDD",
            "1111111111111111111111111111111111111111111111111111111111111111");

        CapturedRequest req = lastRequest.get();
        assertEquals("POST", req.method);
        assertEquals("/api/v1/licenses/deactivate", req.path);
        assertTrue(req.body.contains("\"licenseKey\":\"CSCK-AAAAA-BBBBB-CCCCC-DDDDD\""));
        assertTrue(req.body.contains("\"machineId\":\"1111111111"));
    }

    // ── validate (GET with Authorization header) ────────────────────────

    @Test
    void validateUsesAuthorizationHeaderAndMachineIdQuery() {
        // The key goes in the Authorization header with a "License " prefix, and the machine id
        // goes in the machine_id query parameter.
        respondJson(200, """
            {"status":"ok","tier":"STANDARD","maxActivations":1,"validUntil":"2026-06-01T00:00:00Z"}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.validate("CSCK-AAAAA-BBBBB-CCCCC-DDDDD",
            "2222222222222222222222222222222222222222222222222222222222222222");

        CapturedRequest req = lastRequest.get();
        assertEquals("GET", req.method);
        assertEquals("/api/v1/licenses/validate", req.path);
        assertEquals("License CSCK-AAAAA-BBBBB-CCCCC-DDDDD", req.headers.get("Authorization"));
        // The raw query is matched by substring on a prefix of the id only.
        assertTrue(req.query.contains("machine_id=2222"), "machine_id query missing: " + req.query);

        assertTrue(result.valid());
        assertEquals(Tier.STANDARD, result.tier());
        assertNotNull(result.validUntil());
    }

    @Test
    void validateLicenseNotFoundReturnsInvalidResult() {
        // Unlike activate, a 401 from validate does not throw. It returns an invalid result whose
        // failureReason is the JSON reason.
        respondJson(401, """
            {"reason":"LICENSE_NOT_FOUND","message":"License key not recognized."}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.validate("CSCK-WRONG-WRONG-WRONG-WRONG",
            "3333333333333333333333333333333333333333333333333333333333333333");

        assertFalse(result.valid());
        assertEquals("LICENSE_NOT_FOUND", result.failureReason());
    }

    // ── startTrial ──────────────────────────────────────────────────────

    @Test
    void startTrialSendsProductAndMachineAndParsesPending() {
        // Trial replies use snake_case fields. There is no token field here, so token() stays
        // null.
        respondJson(200, """
            {"outcome":"PENDING_CONFIRMATION","status":"PENDING","started_at":"2026-05-01T00:00:00Z","expires_at":"2026-05-31T00:00:00Z","days_left":30}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        // A null email leaves the email key out of the body.
        var result = client.startTrial("cullstack",
            "4444444444444444444444444444444444444444444444444444444444444444",
            null);

        CapturedRequest req = lastRequest.get();
        assertEquals("POST", req.method);
        assertEquals("/api/v1/trials/start", req.path);
        assertTrue(req.body.contains("\"product\":\"cullstack\""));
        assertTrue(req.body.contains("\"machineId\":\"4444"));
        assertFalse(req.body.contains("\"email\""));

        assertEquals(LicenseClient.TrialOutcome.PENDING_CONFIRMATION, result.outcome());
        // A pending confirmation is not an active trial.
        assertFalse(result.outcome().isActive());
        assertNull(result.token());
        assertNotNull(result.expiresAt());
    }

    @Test
    void startTrialProductNoTrialReturnsSoftResultNotException() {
        // Even a 403 yields an outcome here instead of an exception, unlike activate.
        respondJson(403, """
            {"reason":"PRODUCT_NO_TRIAL","message":"This product doesn't offer a trial."}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.startTrial("cullstack",
            "5555555555555555555555555555555555555555555555555555555555555555",
            null);

        assertEquals(LicenseClient.TrialOutcome.PRODUCT_NO_TRIAL, result.outcome());
        assertFalse(result.outcome().isActive());
    }

    @Test
    void startTrialWithEmailIncludesEmailField() {
        respondJson(200, """
            {"outcome":"PENDING_CONFIRMATION","status":"PENDING","started_at":"2026-05-01T00:00:00Z","expires_at":"2026-05-31T00:00:00Z","days_left":30}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        client.startTrial("cullstack",
            "7777777777777777777777777777777777777777777777777777777777777777",
            "alex@example.com");

        String body = lastRequest.get().body;
        assertTrue(body.contains("\"email\":\"alex@example.com\""),
            "trial start with email should include the field: " + body);
    }

    @Test
    void startTrialEmailRequiredReturnsSoftResult() {
        // A 400 likewise maps straight to an outcome.
        respondJson(400, """
            {"reason":"EMAIL_REQUIRED","message":"Email is required to start a trial."}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.startTrial("cullstack",
            "8888888888888888888888888888888888888888888888888888888888888888",
            null);

        assertEquals(LicenseClient.TrialOutcome.EMAIL_REQUIRED, result.outcome());
        assertFalse(result.outcome().isActive());
    }

    @Test
    void startTrialEmailAlreadyUsedReturnsSoftResult() {
        // A 409 maps to EMAIL_ALREADY_USED without throwing.
        respondJson(409, """
            {"reason":"EMAIL_ALREADY_USED","message":"This email has already used its free trial."}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.startTrial("cullstack",
            "9999999999999999999999999999999999999999999999999999999999999999",
            "burned@example.com");

        assertEquals(LicenseClient.TrialOutcome.EMAIL_ALREADY_USED, result.outcome());
        assertFalse(result.outcome().isActive());
    }

    // ── validateTrial ───────────────────────────────────────────────────

    @Test
    void validateTrialUsesGetWithQueryParams() {
        // validateTrial sends product and machine_id as query parameters on a GET. days_left is
        // parsed into daysLeft().
        respondJson(200, """
            {"outcome":"ALREADY_ACTIVE","status":"ACTIVE","started_at":"2026-05-01T00:00:00Z","expires_at":"2026-05-31T00:00:00Z","days_left":15}
            """);

        LicenseClient client = new LicenseClient(baseUrl);
        var result = client.validateTrial("cullstack",
            "6666666666666666666666666666666666666666666666666666666666666666");

        CapturedRequest req = lastRequest.get();
        assertEquals("GET", req.method);
        assertEquals("/api/v1/trials/validate", req.path);
        assertTrue(req.query.contains("product=cullstack"));
        assertTrue(req.query.contains("machine_id=6666"));

        assertEquals(LicenseClient.TrialOutcome.ALREADY_ACTIVE, result.outcome());
        assertEquals(15, result.daysLeft());
    }

    // ── HttpServer plumbing ─────────────────────────────────────────────

    private record CapturedRequest(
        String method,
        String path,
        String query,
        Map<String, String> headers,
        String body
    ) {}

    /**
     * Java strips a text block's indentation itself. trim() drops the newline left before the
     * closing delimiter.
     */
    private void respondJson(int status, String body) {
        this.nextStatus = status;
        this.nextBody = body.trim();
    }

    /**
     * This is an inner class, so it reads and writes the enclosing test's fields.
     */
    private class RecordingHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The whole body is read before replying.
            byte[] bodyBytes = exchange.getRequestBody().readAllBytes();
            var headerCopy = new HashMap<String, String>();
            // Only the first value of each header is kept. HttpServer normalizes header names to
            // an initial capital, so get("Authorization") matches.
            exchange.getRequestHeaders().forEach((k, vs) -> {
                if (!vs.isEmpty()) headerCopy.put(k, vs.get(0));
            });
            lastRequest.set(new CapturedRequest(
                exchange.getRequestMethod(),
                exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery(),
                headerCopy,
                new String(bodyBytes, StandardCharsets.UTF_8)
            ));

            // A test that set no body still gets a valid JSON object.
            byte[] out = (nextBody == null ? "{}" : nextBody).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The content length is the exact byte count of the reply.
            exchange.sendResponseHeaders(nextStatus == 0 ? 200 : nextStatus, out.length);
            exchange.getResponseBody().write(out);
            // Closing the response body completes the exchange.
            exchange.getResponseBody().close();
        }
    }
}
