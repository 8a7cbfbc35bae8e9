/*
 * Checks CLIPDownloader.downloadOne, which takes a file from a publisher URL and falls back to a
 * mirror. Before each test a loopback HTTP server is started with publisher and mirror paths for
 * each case, and it is stopped after each test. The tests expect a mirror copy to be used only
 * when a checksum for it is known and matches. This holds when the publisher copy is missing or
 * fails its pinned checksum. When both copies fail, nothing may be left on disk. A final test
 * checks the shipped mirror checksum list against ModelDownloader.CATALOG.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelMirrorFallbackTest {

    /**
     * The genuine content, whose SHA-256 is the expected checksum for every file in the download
     * helper's map.
     */
    private static final byte[] MODEL = "the real model bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;

    @TempDir File dir;

    /**
     * Serves a publisher copy and a mirror copy of each file on a local
     * server. Paths that must fail answer 404 or 500.
     */
    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, so the real port is read back after start to
        // build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Publisher has deleted this one.
        server.createContext("/publisher/gone.onnx", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // ok.onnx has no mirror path, so a request there would get the server's default 404 and
        // only the publisher copy can succeed.
        server.createContext("/publisher/ok.onnx", exchange -> send(exchange, MODEL));
        // Publisher serves changed bytes; the mirror copy is the genuine one.
        server.createContext("/publisher/changed.onnx",
                exchange -> send(exchange, "re-exported".getBytes()));
        // The mirror holds the genuine bytes for both the removed file and the changed file.
        server.createContext("/mirror/gone.onnx", exchange -> send(exchange, MODEL));
        server.createContext("/mirror/changed.onnx", exchange -> send(exchange, MODEL));
        // The mirror copy of tampered.onnx has the wrong content, so it must fail its checksum.
        server.createContext("/mirror/tampered.onnx",
                exchange -> send(exchange, "not it".getBytes()));
        // Both copies are bad: no usable file comes back and none is written.
        server.createContext("/publisher/tampered.onnx", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server at once, so each test gets a fresh server on a new port.
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // The exact body length is declared before writing, so the response is sent with a fixed
        // length rather than chunked.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String sha(byte[] data) throws Exception {
        // Gives lower-case hex, 64 characters for the 32-byte digest, the same form the mirror
        // list is checked for below.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * All three mirrored names map to MODEL's hash. The publisher URL is base/publisher/name and
     * the mirror is given as the prefix base/mirror/.
     */
    private void download(String fileName, boolean pinned) throws Exception {
        Map<String, String> hashes = Map.of(
                "gone.onnx", sha(MODEL), "changed.onnx", sha(MODEL), "tampered.onnx", sha(MODEL));
        CLIPDownloader.downloadOne(dir, fileName, base + "/publisher/" + fileName,
                base + "/mirror/", hashes, pinned, null);
    }

    @Test
    void publisherCopyIsUsedWhenItWorks() throws Exception {
        // With no hashes and pinned false, the publisher bytes are accepted as they are.
        CLIPDownloader.downloadOne(dir, "ok.onnx", base + "/publisher/ok.onnx",
                base + "/mirror/", Map.of(), false, null);
        assertArrayEquals(MODEL, Files.readAllBytes(new File(dir, "ok.onnx").toPath()));
    }

    @Test
    void aFileThePublisherRemovedComesFromTheMirror() throws Exception {
        // The publisher answers 404, so the file must come from the mirror and match sha(MODEL).
        download("gone.onnx", false);
        assertArrayEquals(MODEL, Files.readAllBytes(new File(dir, "gone.onnx").toPath()));
    }

    @Test
    void aPinnedFileThatNoLongerMatchesComesFromTheMirror() throws Exception {
        // No 404 - the publisher content changed under us.
        download("changed.onnx", true);
        assertArrayEquals(MODEL, Files.readAllBytes(new File(dir, "changed.onnx").toPath()));
    }

    @Test
    void aMirrorCopyWithTheWrongChecksumIsNeverInstalled() {
        // The mirror is not trusted either. Both copies are bad, so nothing
        // may be installed — not even partially.
        IOException e = assertThrows(IOException.class,
                () -> download("tampered.onnx", false));
        // The thrown message must name the publisher's 500, and exactly one further failure must
        // be attached as suppressed.
        assertTrue(e.getMessage().contains("500"), e.getMessage());
        assertEquals(1, e.getSuppressed().length);
        assertFalse(new File(dir, "tampered.onnx").exists());
        // A leftover .part file would count as a partial install, so it must be gone too.
        assertFalse(new File(dir, "tampered.onnx.part").exists());
    }

    @Test
    void aFileWithNoMirrorEntryFailsAsBefore() {
        // With an empty hash map there is no mirror checksum for gone.onnx. The call must fail
        // even though the mirror serves the right bytes.
        assertThrows(IOException.class, () -> CLIPDownloader.downloadOne(dir, "gone.onnx",
                base + "/publisher/gone.onnx", base + "/mirror/", Map.of(), false, null));
        assertFalse(new File(dir, "gone.onnx").exists());
    }

    /**
     * Every fetchable catalog file not already hosted on the mirror must
     * have a mirror checksum.
     */
    @Test
    void theShippedListCoversEveryPublisherHostedModel() {
        Map<String, String> mirror = CLIPDownloader.mirrorHashes();
        for (ModelDownloader.Entry e : ModelDownloader.CATALOG) {
            // Entries that cannot be fetched are skipped.
            if (!e.fetchable()) continue;
            if (e.url().startsWith("https://downloads.vendor.example/models/")) continue; // already mirrored
            assertTrue(mirror.containsKey(e.filename()),
                    e.filename() + " has no mirror checksum");
        }
        // The SigLIP files outside the catalog too.
        for (String name : new String[] {
                "siglip2_image.onnx", "siglip2_text.onnx",
                "siglip2_tokenizer.json" }) {
            assertTrue(mirror.containsKey(name), name + " has no mirror checksum");
            // 64 hex characters is the length of a SHA-256 digest, 32 bytes at two characters
            // each.
            assertEquals(64, mirror.get(name).length());
        }
    }
}
