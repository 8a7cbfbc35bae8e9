/*
 * Stand-in for the Cullstack licence server (the API LicenseClient calls) and its customer portal.
 * It NEVER grants a licence or a trial: every call gets a refusal in the form LicenseClient parses,
 * a non-200 status with a flat JSON body {"reason": ..., "message": ...}.
 *
 *   POST /licenses/activate    -> 404 LICENSE_NOT_FOUND     (LicenseException)
 *   POST /licenses/deactivate  -> 404 MACHINE_NOT_ACTIVATED (LicenseException)
 *   GET  /licenses/validate    -> 404 LICENSE_NOT_FOUND     (invalid result; the program stays FREE)
 *   POST /trials/start         -> 403 PRODUCT_NO_TRIAL      (trial outcome PRODUCT_NO_TRIAL)
 *   GET  /trials/validate      -> 404 NO_TRIAL              (trial outcome NO_TRIAL)
 *   GET  /portal, /portal/...  -> a plain page saying there are no accounts here
 *                                 (not to LicenseClient, which always sends Accept: application/json)
 *   anything else              -> 404 NOT_FOUND
 * The API routes are matched first, on the end of the path, so any base path (e.g. /api/v1,
 * even one under /portal) works and no licence or trial route ever gets a 200.
 *
 * Run:   java stubs/LicenseServerStub.java <port>      (port 0 picks a free port)
 * Then:  start the program with -Dcullstack.license.base_url=http://127.0.0.1:<port>/api/v1
 *        and -Dcullstack.portal.base_url=http://127.0.0.1:<port>/portal
 * It listens on 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/LicenseServerStub.java <port>");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        System.out.println("LicenseServerStub listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (refuses every licence and trial)");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/licenses/activate")) {
                refuse(ex, 404, "LICENSE_NOT_FOUND", "License key not recognised by the local licence server stand-in.");
            } else if (path.endsWith("/licenses/deactivate")) {
                refuse(ex, 404, "MACHINE_NOT_ACTIVATED", "This machine is not activated.");
            } else if (path.endsWith("/licenses/validate")) {
                refuse(ex, 404, "LICENSE_NOT_FOUND", "License key not recognised by the local licence server stand-in.");
            } else if (path.endsWith("/trials/start")) {
                refuse(ex, 403, "PRODUCT_NO_TRIAL", "No trial is offered by the local licence server stand-in.");
            } else if (path.endsWith("/trials/validate")) {
                refuse(ex, 404, "NO_TRIAL", "No trial on file for this machine.");
            } else if ("GET".equals(ex.getRequestMethod())
                    && (path.equals("/portal") || path.startsWith("/portal/"))
                    && !"application/json".equals(ex.getRequestHeaders().getFirst("Accept"))) {
                send(ex, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=\"utf-8\">"
                        + "<title>Licence portal stand-in</title><h1>Local licence server stand-in</h1>"
                        + "<p>There are no accounts or licences here.</p>");
            } else {
                refuse(ex, 404, "NOT_FOUND", "Unknown licence API path.");
            }
        }
    }

    static void refuse(HttpExchange ex, int status, String reason, String message) throws IOException {
        send(ex, status, "application/json",
                "{\"reason\":\"" + reason + "\",\"message\":\"" + message + "\"}");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
