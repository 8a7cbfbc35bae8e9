/*
 * Stand-in for the Cullstack update server: serves the files of a local folder (by default
 * stubs/update/) over HTTP GET. stubs/update/version.json is the version manifest UpdateChecker
 * reads; it announces the program's own version (2027.1.2), so the check finds no update and no
 * installer manifest is ever asked for.
 *
 * Run:   java stubs/UpdateServerStub.java <port> [folder]      (port 0 picks a free port)
 * Then:  start the program with -Dcullstack.update.url=http://127.0.0.1:<port>/version.json
 *        (and, if an installer manifest is ever wanted, -Dcullstack.update.manifestBase=http://127.0.0.1:<port>/)
 * It listens on 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServerStub {

    static Path root;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/UpdateServerStub.java <port> [folder]");
            System.exit(2);
        }
        root = Path.of(args.length > 1 ? args[1] : "stubs/update").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", UpdateServerStub::handle);
        server.start();
        System.out.println("UpdateServerStub listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + root);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
