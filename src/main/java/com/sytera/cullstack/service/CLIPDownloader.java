package com.sytera.cullstack.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.LoggerFactory;

/**
 * Downloads the SigLIP 2 base model files into {@link AIService#MODELS_DIR},
 * writing each one atomically.
 * <p>
 * Every download is serialised behind a JVM-wide lock so concurrent callers
 * never fetch the same files at the same time.
 */
public final class CLIPDownloader {

    // siglip2-base-patch16-224 ONNX conversion, pinned to a full commit SHA
    // so the file bytes are immutable and verifiable.
    private static final String REPO =
            "https://huggingface.co/onnx-community/siglip2-base-patch16-224-ONNX/resolve/ba1f3b0843f24bc5417d38e19c37b287d719b2f4/";

    /**
     * Insertion order is download order: image model, then text model, then tokenizer.
     */
    private static final Map<String, String> FILES = new LinkedHashMap<>();
    static {
        FILES.put("siglip2_image.onnx",
                REPO + "onnx/vision_model.onnx");
        FILES.put("siglip2_text.onnx",
                REPO + "onnx/text_model_fp16.onnx");
        FILES.put("siglip2_tokenizer.json",
                REPO + "tokenizer.json");
    }

    /** Files from the earlier CLIP model set, deleted after a download. */
    private static final String[] RETIRED = {
            "clip_image.onnx", "clip_text.onnx", "clip_vocab.json",
            "clip_merges.txt", "clip_merges.txt.gz"
    };

    public static final long EXPECTED_TOTAL_BYTES = 972029952L;

    /**
     * Private, so only download() synchronises on it; other class locks never contend with a
     * download.
     */
    private static final Object DOWNLOAD_LOCK = new Object();

    @FunctionalInterface
    public interface ProgressListener {
        /** Called on the downloading thread. */
        void onProgress(String filename, long bytesDownloaded, long totalBytes);
    }

    private CLIPDownloader() {}

    /**
     * Downloads every model file into the models directory, then removes the
     * retired files.
     *
     * @throws IOException if a download fails.
     */
    public static boolean download(ProgressListener listener,
                                   BiConsumer<String, Throwable> ignored) throws IOException {
        // Two callers never write the same .part file at once; a second caller waits and then
        // downloads every file again.
        synchronized (DOWNLOAD_LOCK) {
            return downloadLocked(listener);
        }
    }

    private static boolean downloadLocked(ProgressListener listener) throws IOException {
        AIService.MODELS_DIR.mkdirs();
        // The first file that fails throws out of this loop. Files fetched earlier stay in place,
        // and the retired files are kept.
        for (Map.Entry<String, String> entry : FILES.entrySet()) {
            downloadOne(entry.getKey(), entry.getValue(), listener);
        }
        for (String stale : RETIRED) {
            File f = new File(AIService.MODELS_DIR, stale);
            // A file that cannot be deleted now, for example one still held open, is queued for
            // deletion when the JVM exits.
            if (f.isFile() && !f.delete()) f.deleteOnExit();
        }
        // Always true when it returns; every failure arrives as an IOException instead.
        return true;
    }

    /** True when the URL is the pinned, verifiable repo revision. */
    private static boolean pinned(String url) {
        // Every entry in FILES is built on REPO, so their hashes are checked on the first attempt.
        return url.startsWith(REPO);
    }

    /** Fallback mirror serving the same files, and their SHA-256 hashes,
     *  read once from a bundled resource ({@code <hash> <filename>} per line,
     *  {@code #} starts a comment). */
    static final String MIRROR = "https://downloads.models-mirror.example/models/";
    /**
     * Published through the volatile field. Racing first callers may each read the resource, but
     * they build equal maps. A missing resource caches an empty map for good.
     */
    private static volatile Map<String, String> mirrorHashes;

    static Map<String, String> mirrorHashes() {
        Map<String, String> cached = mirrorHashes;
        if (cached != null) return cached;
        Map<String, String> loaded = new HashMap<>();
        try (InputStream in = CLIPDownloader.class.getResourceAsStream(
                "/com/sytera/cullstack/models-mirror.sha256")) {
            if (in != null) {
                for (String line : new String(in.readAllBytes(),
                        StandardCharsets.UTF_8).split("\n")) {
                    String[] parts = line.trim().split("\\s+");
                    // Only lines with exactly two whitespace-separated fields count, hash first.
                    // Hashes are lowercased to match HexFormat.of(), which prints lowercase hex.
                    if (parts.length == 2 && !parts[0].startsWith("#"))
                        loaded.put(parts[1], parts[0].toLowerCase());
                }
            }
        } catch (IOException ignored) { /* empty map: verification degrades to size-only */ }
        // Immutable, so callers share one instance and cannot change it.
        mirrorHashes = cached = Map.copyOf(loaded);
        return cached;
    }

    /** Downloads one file from {@code url} into the models directory; the
     *  byte count must match, and for pinned sources the bundled SHA-256 too. */
    static void downloadOne(String filename, String url, ProgressListener listener)
            throws IOException {
        downloadOne(AIService.MODELS_DIR, filename, url,
                MIRROR, mirrorHashes(), pinned(url), listener);
    }

    /**
     * Fetches one file:
     * <ol>
     *   <li>The primary source is tried first; its SHA-256 is checked only
     *       when {@code hashIsAuthoritative} is set.
     *   <li>If that fails and a hash is known for the file (and the primary
     *       was not already the mirror), the file is fetched from the mirror
     *       and always verified against that hash.
     *   <li>If the mirror also fails, the primary error is thrown with the
     *       mirror error attached as suppressed.
     * </ol>
     */
    static void downloadOne(File dir, String filename, String url, String mirrorBase,
                            Map<String, String> hashes, boolean hashIsAuthoritative,
                            ProgressListener listener) throws IOException {
        // Null when the file has no bundled hash; there is then no hash check and no mirror
        // fallback.
        String expectedSha = hashes.get(filename);
        try {
            fetch(dir, filename, url, listener, hashIsAuthoritative ? expectedSha : null);
        } catch (IOException primary) {
            // A primary URL already on the mirror is not retried there, so the same source is
            // never fetched twice.
            if (expectedSha != null && !url.startsWith(mirrorBase)) {
                LoggerFactory.getLogger(CLIPDownloader.class)
                        .warn("[models] " + filename + ": publisher failed ("
                                + primary.getMessage() + "), trying the Cullstack mirror");
                try {
                    // The mirror path is the local file name, e.g. mirrorBase +
                    // "siglip2_text.onnx", not the publisher's path.
                    fetch(dir, filename, mirrorBase + filename, listener, expectedSha);
                } catch (IOException mirror) {
                    // Both sources failed: report the primary (publisher) error.
                    primary.addSuppressed(mirror);
                    throw primary;
                }
                return;
            }
            throw primary;
        }
    }

    /** One download attempt; throws on any read/size/hash/write failure.
     *  {@code expectedSha256} may be null to skip the hash check. */
    private static void fetch(File dir, String filename, String url,
                              ProgressListener listener, String expectedSha256) throws IOException {
        File dest = new File(dir, filename);
        // A sibling in the same directory, so the final move stays on one filesystem. A failed
        // attempt never leaves a partial file under the real name.
        File part = new File(dest.getAbsolutePath() + ".part");

        URLConnection conn = openWithRedirects(url);
        // -1 when the server sends no length; the size check below is then skipped.
        long total = conn.getContentLengthLong();

        long done = 0;
        byte[] buf = new byte[65536];
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            int n;
            long lastReport = 0;
            // read() returns -1 at end of stream. The 64 KiB buffer means it never returns 0 here.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // Reports at most once every 200 ms. lastReport starts at 0, so the first chunk
                // always reports.
                if (listener != null && now - lastReport >= 200) {
                    listener.onProgress(filename, done, total);
                    lastReport = now;
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        // One last report, so the listener always sees the final byte count even for downloads
        // shorter than 200 ms.
        if (listener != null) listener.onProgress(filename, done, total);
        // Runs only when the length was announced. With total -1 or 0, a truncated body passes
        // unless a hash is checked.
        if (total > 0 && done != total) {
            part.delete();
            throw new IOException(filename + ": got " + done + " of " + total
                    + " bytes from " + url);
        }
        if (expectedSha256 != null) {
            String actual = HexFormat.of().formatHex(digest.digest());
            if (!actual.equals(expectedSha256)) {
                part.delete();
                throw new IOException(filename + ": checksum mismatch from " + url);
            }
        }
        // dest is only ever replaced by a fully checked file. On a filesystem without atomic moves
        // this throws and the .part file remains.
        Files.move(part.toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** Opens {@code url}, additionally following the redirects that
     *  {@link HttpURLConnection} does not follow itself, with at most
     *  {@code MAX_REDIRECTS} requests in total. */
    static URLConnection openWithRedirects(String url) throws IOException {
        final int MAX_REDIRECTS = 8;
        String current = url;
        // hops 0 to 7: at most 8 requests, each one counting as a hop.
        for (int hops = 0; hops < MAX_REDIRECTS; hops++) {
            URL u;
            try {
                // A Location value must be absolute. A relative one fails toURL and is reported as
                // "Bad URL".
                u = URI.create(current).toURL();
            } catch (Exception e) {
                throw new IOException("Bad URL: " + current, e);
            }
            URLConnection conn = u.openConnection();
            // Non-HTTP connections, such as file: URLs, are returned unconnected and without the
            // timeouts below.
            if (!(conn instanceof HttpURLConnection http)) {
                return conn; // non-http URLs
            }
            // HttpURLConnection follows same-protocol redirects itself; only the
            // 3xx it refuses to follow (e.g. across protocols) surfaces here.
            http.setInstanceFollowRedirects(true);
            http.setRequestProperty("User-Agent", "Cullstack/1.0");
            http.setConnectTimeout(20_000);
            // The read timeout applies to each blocking read, not to the whole download.
            http.setReadTimeout(60_000);
            http.connect();
            int code = http.getResponseCode();
            // 1xx and 2xx responses are returned and 4xx/5xx responses throw; only 3xx continues
            // to the next hop.
            if (code < 300 || code >= 400) {
                if (code >= 400) {
                    http.disconnect();
                    throw new IOException("HTTP " + code + " for " + current);
                }
                return http; // final response; caller reads the body
            }
            String loc = http.getHeaderField("Location");
            // Each hop's connection is closed before the next request is opened.
            http.disconnect();
            if (loc == null) throw new IOException("Redirect without Location: " + current);
            current = loc;
        }
        throw new IOException("Too many redirects: " + current);
    }

}
