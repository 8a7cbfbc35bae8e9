package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PhotoKit bridge.
 *
 * The native dylib exposes the Photos library through flat JNI calls.
 * List-typed results come back as JSON array strings, parsed inside this
 * class into FileItems.
 */
public final class PhotosService {

    private static final Logger log = LoggerFactory.getLogger(PhotosService.class);

    /** True iff the dylib loaded successfully at class init — Mac only,
     *  resource present, link works. */
    private static final boolean AVAILABLE;
    static {
        boolean ok = false;
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
            try {
                Path lib = extractDylib();
                System.load(lib.toAbsolutePath().toString());
                ok = true;
                log.debug("[photos] native loaded: " + lib);
            } catch (Throwable t) {
                log.error("[photos] native load failed", t);
            }
        } else {
            log.debug("[photos] disabled — non-mac OS: " + os);
        }
        // AVAILABLE is assigned exactly once, here, so every later check sees the same answer for
        // the life of the JVM.
        AVAILABLE = ok;
    }

    /** Copy the bundled dylib out of the JAR resources to a temp file Java
     *  can {@link System#load(String)}. {@code loadLibrary} doesn't work for
     *  arbitrary resource paths. */
    private static Path extractDylib() throws Exception {
        String resource = "/native/macos/libphotos_kit.dylib";
        try (InputStream in = PhotosService.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("resource not found: " + resource);
            // A new temp name on each launch keeps concurrent JVMs from overwriting each other's
            // loaded library. deleteOnExit removes the file only on a normal JVM exit.
            Path tmp = Files.createTempFile("photos_kit", ".dylib");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            tmp.toFile().deleteOnExit();
            return tmp;
        }
    }

    /** Cheap probe — UI code can hide the Photos library section if false. */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    // ── Authorization state ──────────────────────────────────────────────

    public enum AuthStatus { DENIED, AUTHORIZED, LIMITED }

    // ── Lazy singleton ───────────────────────────────────────────────────
    private static volatile PhotosService INSTANCE;

    public static PhotosService getShared() {
        PhotosService s = INSTANCE;
        if (s == null) {
            synchronized (PhotosService.class) {
                s = INSTANCE;
                // Off macOS the constructor throws, INSTANCE stays null, and every call to
                // getShared throws IllegalStateException again.
                if (s == null) { s = new PhotosService(); INSTANCE = s; }
            }
        }
        return s;
    }

    private volatile AuthStatus cachedAuth;

    /** Refuses construction when the native dylib isn't loaded. */
    private PhotosService() {
        // This guard turns a missing native library into a clear exception instead of
        // UnsatisfiedLinkError on the first native call.
        if (!AVAILABLE) {
            throw new IllegalStateException("PhotosService unavailable on this platform");
        }
    }

    // ── JNI methods ──────────────────────────────────────────────────────

    private static native int    nativeAuthorize();
    private static native String nativeListAssets(int limit, int offset);
    private static native int    nativeAssetCount();
    private static native byte[] nativeRequestThumbnail(String assetId, int maxW, int maxH);
    private static native int    nativeExportToFile(String assetId, String targetPath, int progressToken);
    private static native void   nativeCancelExport(int progressToken);
    private static native int    nativeDeleteAssets(String[] assetIds);
    private static native String[] nativeImportAssets(String[] paths);
    private static native int    nativeCopyAssetAttributes(String sourceId, String targetId);
    // ── Edit round-trip ──────────────────────────────────────────────────
    // Writes the asset's image to {path} for editing, or applies {path}
    // back to the asset as the edited image.
    private static native int    nativeContentEditingImage(String assetId, String path);
    private static native int    nativeApplyEdit(String assetId, String path);

    // ── Albums ───────────────────────────────────────────────────────────
    private static native String nativeListAlbums(String parentId);
    private static native String nativeListAlbumAssets(String albumId, int limit, int offset);
    private static native String nativeCreateAlbum(String title, String parentId);
    /** Create a folder under parentId. */
    private static native String nativeCreateFolder(String name, String parentId);
    private static native String nativeDuplicateCollection(String collectionId);
    private static native String nativeParentCollection(String collectionId);
    private static native String nativeCollectionTitle(String collectionId);
    private static native int    nativeAlbumContainsAsset(String albumId, String assetId);
    private static native int    nativeRenameAlbum(String albumId, String title);
    private static native int    nativeDeleteAlbum(String albumId);
    private static native int    nativeAddAssetsToAlbum(String albumId, String[] assetIds);
    private static native int    nativeRemoveAssetsFromAlbum(String albumId, String[] assetIds);
    /** Set Photos' favorite flag (the ❤). Distinct from album membership. */
    private static native int    nativeSetFavorite(String[] assetIds, boolean favorite);
    private static native int    nativeSetHidden(String[] assetIds, boolean hidden);

    // ── Public API ───────────────────────────────────────────────────────

    /** Asks the native side for library authorization. The result is
     *  cached after the first resolve so subsequent calls don't re-hit
     *  the authorization machinery. */
    public synchronized AuthStatus ensureAuthorized() {
        // DENIED is cached as well, so after one refusal this process never asks the native side
        // again.
        if (cachedAuth != null) return cachedAuth;
        int code = nativeAuthorize();
        AuthStatus s;
        switch (code) {
            case 1: s = AuthStatus.AUTHORIZED; break;
            case 2: s = AuthStatus.LIMITED;    break;
            // Only code 1 means AUTHORIZED and 2 means LIMITED. Any other code, including unknown
            // ones, is treated as DENIED.
            default: s = AuthStatus.DENIED;    break;
        }
        cachedAuth = s;
        return s;
    }

    public int assetCount() { return nativeAssetCount(); }

    /** Page through all library assets. Each returned {@link FileItem}
     *  carries the asset identifier in its {@link FileItem#getPhotosAssetId()}
     *  slot. */
    public List<FileItem> listAssets(int limit, int offset) throws IOException {
        String payload = nativeListAssets(limit, offset);
        if (payload == null) return List.of();
        List<FileItem> out = new ArrayList<>();
        for (Object o : parseJsonArray(payload)) {
            if (!(o instanceof Map<?, ?> m)) continue;
            // A missing "id" becomes the string "null", not a Java null.
            String id = String.valueOf(m.get("id"));
            String filename = PhotosNaming.nameOf(m);
            // Size is always reported as 0. The creation time stays 0 when "createdMs" is absent
            // or not a number.
            long size = 0;
            long created = 0;
            Object dateObj = m.get("createdMs");
            if (dateObj instanceof Number n) created = n.longValue();
            FileItem fi = FileItem.ofPhotos(filename, id, /*dir=*/false, size, created);
            out.add(fi);
            // Seed favorites into the rating store at enumeration.
            if (Boolean.TRUE.equals(m.get("isFavorite"))) {
                seedPick(fi);
            }
        }
        return out;
    }

    /** Record a favorite ❤ as PICK for this asset, keyed on its
     *  {@link StableKey}. */
    private static void seedPick(FileItem fi) {
        RatingsStore.get().seedFromExternal(
                StableKey.of(fi), null,
                RatingsStore.Flag.PICK, null);
    }

    // ── Albums ───────────────────────────────────────────────────────────

    /** Enumerate the collections under {@code parentId}. */
    public List<FileItem> listAlbums(String parentId) {
        String payload = nativeListAlbums(parentId);
        if (payload == null) return List.of();
        List<FileItem> out = new ArrayList<>();
        for (Object o : parseJsonArray(payload)) {
            if (!(o instanceof Map<?, ?> m)) continue;
            String id = String.valueOf(m.get("id"));
            String title = String.valueOf(m.get("title"));
            String kind  = String.valueOf(m.get("kind"));
            long count = 0;
            Object cObj = m.get("count");
            if (cObj instanceof Number n) count = n.longValue();
            // Each listing overwrites a cached title, so a renamed collection shows its new title
            // once it is listed again. renameAlbum itself does not update this map.
            TITLES.put(id, title);
            out.add(FileItem.ofPhotosAlbum(title, id, kind, count));
        }
        sortCollections(out);
        return out;
    }

    /** Order: folders, then albums, then smart albums; case-insensitive
     *  natural order within each kind, so "Album 2" sits above
     *  "Album 10". */
    public static void sortCollections(List<FileItem> items) {
        items.sort(Comparator
                .comparingInt((FileItem fi) ->
                        fi.isPhotosFolder() ? 0 : fi.isPhotosSmartAlbum() ? 2 : 1)
                .thenComparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
    }

    /** In-memory id -> collection-title map populated as folders and
     *  albums enumerate. Lets {@link #titleOf} answer without a dylib
     *  round-trip for anything already listed. */
    private static final ConcurrentHashMap<String, String>
            TITLES = new ConcurrentHashMap<>();

    /** A synthetic "All Photos" entry — a {@code kind="all"} album. */
    public FileItem allPhotosEntry() {
        // The empty id marks this entry as having no real collection. Its count comes from a fresh
        // native call each time.
        return FileItem.ofPhotosAlbum(Messages.t("photos.all_photos"), "", "all", assetCount());
    }

    /** Resolve a Photos collection id to its title. Memory-first
     *  (populated by {@link #listAlbums}); falls back to a native lookup
     *  for a collection that hasn't been enumerated yet. Returns
     *  {@code null} when the native library isn't available, the lookup
     *  fails or the title is blank. */
    public static String titleOf(String collectionId) {
        if (collectionId == null || collectionId.isBlank()) return null;
        String hit = TITLES.get(collectionId);
        // Blank titles and failed lookups are not cached, so they are retried on the next call.
        if (hit != null) return hit;
        if (!isAvailable()) return null;     // native dylib not loaded here
        String t;
        try {
            t = nativeCollectionTitle(collectionId);
        } catch (Throwable e) {
            return null;
        }
        if (t != null && !t.isBlank()) TITLES.put(collectionId, t);
        return (t == null || t.isBlank()) ? null : t;
    }

    /** Photos inside one album. Same item shape as {@link #listAssets}. */
    public List<FileItem> listAlbumAssets(String albumId, int limit, int offset) {
        String payload = nativeListAlbumAssets(albumId, limit, offset);
        if (payload == null) return List.of();
        List<FileItem> out = new ArrayList<>();
        for (Object o : parseJsonArray(payload)) {
            if (!(o instanceof Map<?, ?> m)) continue;
            long created = 0;
            Object cObj = m.get("createdMs");
            if (cObj instanceof Number n) created = n.longValue();
            FileItem fi = FileItem.ofPhotosInAlbum(
                    PhotosNaming.nameOf(m), String.valueOf(m.get("id")),
                    /*size=*/0, created, albumId);
            out.add(fi);
            if (Boolean.TRUE.equals(m.get("isFavorite"))) {
                seedPick(fi);
            }
        }
        return out;
    }

    public synchronized String createAlbum(String title, String parentAlbumId) {
        if (title == null || title.isBlank()) return null;
        return nativeCreateAlbum(title, parentAlbumId);
    }

    /** Create a folder under {@code parentFolderId}. Returns the native
     *  result, or null for a blank title. */
    public synchronized String createFolder(String title, String parentFolderId) {
        if (title == null || title.isBlank()) return null;
        return nativeCreateFolder(title, parentFolderId);
    }

    /** Duplicate a collection. Returns null for a blank id. */
    public synchronized String duplicateCollection(String collectionId) {
        if (collectionId == null || collectionId.isBlank()) return null;
        return nativeDuplicateCollection(collectionId);
    }

    /** Parent collection id for a Photos collection, or null. */
    public String parentCollectionOf(String collectionId) {
        if (collectionId == null || collectionId.isBlank()) return null;
        String p = nativeParentCollection(collectionId);
        return (p == null || p.isBlank()) ? null : p;
    }

    /** Whether {@code assetId} is a member of {@code albumId}. Returns
     *  false for null ids or any native result other than 1. */
    public boolean albumContains(String albumId, String assetId) {
        if (albumId == null || assetId == null) return false;
        return nativeAlbumContainsAsset(albumId, assetId) == 1;
    }

    /** All asset ids in a Photos collection, recursing into nested
     *  folders. */
    public Set<String> assetIdsIn(String collectionId, String kind) {
        // The LinkedHashSet drops assets that sit in several albums and keeps the order they were
        // first seen.
        Set<String> out = new LinkedHashSet<>();
        collectAssetIds(collectionId, kind, out, 0);
        return out;
    }

    private void collectAssetIds(String collectionId, String kind,
                                 Set<String> out, int depth) {
        // Cap recursion depth so a parent cycle can't blow the stack.
        if (collectionId == null || collectionId.isBlank() || depth > 20) return;
        if ("folder".equals(kind)) {
            for (FileItem c : listAlbums(collectionId)) {
                collectAssetIds(c.getPhotosAssetId(), c.getPhotosAlbumKind(), out, depth + 1);
            }
        } else if (!"smart".equals(kind)) {       // leaf album; smart albums are skipped
            for (FileItem fi : listAlbumAssets(collectionId, Integer.MAX_VALUE, 0)) {
                if (fi.getPhotosAssetId() != null) out.add(fi.getPhotosAssetId());
            }
        }
    }

    public synchronized boolean renameAlbum(String albumId, String newTitle) {
        if (albumId == null || newTitle == null || newTitle.isBlank()) return false;
        // Native code 0 means success. Any other code returns false.
        return nativeRenameAlbum(albumId, newTitle) == 0;
    }

    public synchronized boolean deleteAlbum(String albumId) {
        if (albumId == null) return false;
        return nativeDeleteAlbum(albumId) == 0;
    }

    /** Add assets to an album. Returns the native result, or -1 for
     *  missing input. */
    public synchronized int addToAlbum(String albumId, List<String> assetIds) {
        // -1 is also returned for empty input, so callers cannot tell it apart from a native -1.
        if (albumId == null || assetIds == null || assetIds.isEmpty()) return -1;
        return nativeAddAssetsToAlbum(albumId, assetIds.toArray(new String[0]));
    }

    public synchronized int removeFromAlbum(String albumId, List<String> assetIds) {
        if (albumId == null || assetIds == null || assetIds.isEmpty()) return -1;
        return nativeRemoveAssetsFromAlbum(albumId, assetIds.toArray(new String[0]));
    }

    // ❤️ Heart ↔ Photos favorite — write through to the asset's favorite flag.

    /** Single daemon worker that runs favorite write-throughs off the
     *  caller's thread. */
    private static final ExecutorService WRITE_THROUGH =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "photos-flag-writer");
            t.setDaemon(true);
            return t;
        });

    /** Fire-and-forget write of the favorite flag; failures are ignored. */
    public static void setFavoriteAsync(String assetId, boolean favorite) {
        if (assetId == null || assetId.isBlank()) return;
        if (!isAvailable()) return;
        WRITE_THROUGH.submit(() -> {
            // The return code is discarded. Exceptions from getShared or the native call are
            // swallowed here too.
            try { PhotosService.getShared().setFavorite(List.of(assetId), favorite); }
            catch (Throwable ignore) { /* best-effort */ }
        });
    }

    public synchronized int setFavorite(List<String> assetIds, boolean favorite) {
        if (assetIds == null || assetIds.isEmpty()) return -1;
        return nativeSetFavorite(assetIds.toArray(new String[0]), favorite);
    }

    public synchronized int setHidden(List<String> assetIds, boolean hidden) {
        if (assetIds == null || assetIds.isEmpty()) return -1;
        return nativeSetHidden(assetIds.toArray(new String[0]), hidden);
    }

    public byte[] thumbnail(String assetId, int maxW, int maxH) {
        return nativeRequestThumbnail(assetId, maxW, maxH);
    }

    /** What happened to an {@link #deleteAssets} request. {@code DELETED}
     *  is the only success; the rest map to the native delete's return
     *  code (-2 / -1) plus a generic failure. */
    public enum DeleteOutcome { DELETED, CANCELLED, NOT_FOUND, FAILED }

    /** Result of a bulk delete, carrying the count reported by the
     *  native layer. */
    public record DeleteResult(DeleteOutcome outcome, int count) {
        public boolean deleted()   { return outcome == DeleteOutcome.DELETED; }
        public boolean cancelled() { return outcome == DeleteOutcome.CANCELLED; }
    }

    public synchronized DeleteResult deleteAssets(List<String> assetIds) {
        if (assetIds == null || assetIds.isEmpty()) {
            // Empty input reports NOT_FOUND with a count of 0, the same as a native -1.
            return new DeleteResult(DeleteOutcome.NOT_FOUND, 0);
        }
        int rc = nativeDeleteAssets(assetIds.toArray(new String[0]));
        // A non-negative code is the number of assets deleted, and it is passed through as the
        // count.
        if (rc >= 0) {
            return new DeleteResult(DeleteOutcome.DELETED, rc);
        }
        return switch (rc) {
            case -2 -> new DeleteResult(DeleteOutcome.CANCELLED, 0);
            case -1 -> new DeleteResult(DeleteOutcome.NOT_FOUND, 0);
            default -> new DeleteResult(DeleteOutcome.FAILED, 0);
        };
    }

    // ── Edit-in-Photos roundtrip ─────────────────────────────────────

    /** Import files into the Photos library. Returns the identifiers
     *  reported by the native side — empty if it returned nothing. */
    public synchronized List<String> importFiles(List<File> files) {
        if (files == null || files.isEmpty()) return List.of();
        String[] paths = files.stream()
                .filter(Objects::nonNull)
                .map(File::getAbsolutePath)
                .toArray(String[]::new);
        if (paths.length == 0) return List.of();
        String[] ids = nativeImportAssets(paths);
        // Arrays.asList gives a fixed-size list that may contain null ids. importCount filters
        // those out.
        return ids == null ? List.of() : Arrays.asList(ids);
    }

    /** Convenience around {@link #importFiles(List)} — returns the count
     *  of non-null identifiers. */
    public int importCount(List<File> files) {
        return (int) importFiles(files).stream().filter(Objects::nonNull).count();
    }

    /** Start of an edit round-trip: writes the asset's image into
     *  {@code file}. Throws IOException on failure. */
    public void contentEditingImage(String assetId, File file) throws IOException {
        // Native code 0 means the image was written. Each negative code maps to its own
        // IOException message.
        int rc = nativeContentEditingImage(assetId, file.getAbsolutePath());
        switch (rc) {
            case 0 -> { /* image written */ }
            case -1 -> throw new IOException("Photos asset not found: " + assetId);
            case -2 -> throw new IOException("Photos would not open this photo for editing");
            default -> throw new IOException("Could not read the photo for editing");
        }
    }

    /** End of an edit round-trip: applies {@code file} to the asset as the
     *  edited image. Throws IOException if Photos refuses the edit. */
    public void applyEdit(String assetId, File file) throws IOException {
        int rc = nativeApplyEdit(assetId, file.getAbsolutePath());
        switch (rc) {
            case 0 -> { /* edit applied */ }
            case -1 -> throw new IOException("Photos asset not found: " + assetId);
            case -2 -> throw new IOException("Photos would not open this photo for editing");
            case -3 -> throw new IOException("Could not write the edited photo");
            default -> throw new IOException("Photos refused the edit");
        }
    }

    /** Copy a source asset's attributes onto a target asset. Returns the
     *  native result, or -1 when either id is null. */
    public synchronized int copyAssetAttributes(String sourceAssetId, String targetAssetId) {
        if (sourceAssetId == null || targetAssetId == null) return -1;
        return nativeCopyAssetAttributes(sourceAssetId, targetAssetId);
    }

    /** Export an asset to {@code destination} without cancellation. */
    public void exportToFile(String assetId, File destination) throws IOException {
        exportToFile(assetId, destination, null);
    }

    // Cooperative cancellation: a daemon "watcher" thread polls
    // cancelRequested() and forwards through nativeCancelExport(token)
    // while the export call is outstanding.
    private static final AtomicInteger EXPORT_TOKENS = new AtomicInteger();
    public void exportToFile(String assetId, File destination,
                             BooleanSupplier cancelRequested)
            throws IOException {
        // Each call takes a fresh token, so a cancel reaches only this export and never one
        // running on another thread.
        int token = EXPORT_TOKENS.incrementAndGet();
        AtomicBoolean stopWatcher = new AtomicBoolean(false);
        if (cancelRequested != null) {
            Thread t = new Thread(() -> {
                while (!stopWatcher.get()) {
                    try { Thread.sleep(250); } catch (InterruptedException ie) { return; }
                    // Checking again after the sleep means an export that has already finished
                    // gets no cancel.
                    if (stopWatcher.get()) return;
                    // This keeps calling nativeCancelExport every 250 ms for as long as
                    // cancelRequested stays true, until the export returns.
                    if (cancelRequested.getAsBoolean()) {
                        nativeCancelExport(token);
                    }
                }
            }, "photos-export-watch");
            t.setDaemon(true);
            t.start();
        }
        try {
            int rc = nativeExportToFile(assetId, destination.getAbsolutePath(), token);
            switch (rc) {
                case 0  -> { /* success */ }
                case -1 -> throw new IOException("Photos asset not found: " + assetId);
                case -2 -> throw new IOException("Photos asset has no exportable resource");
                case -3 -> throw new IOException(
                        "Photos export failed (network or permission denied)");
                // Only native code -4 maps to cancellation. Every other nonzero code becomes an
                // IOException with its own message.
                case -4 -> throw new Transfers.DownloadCancelled();
                default -> throw new IOException("Photos export returned unexpected code " + rc);
            }
        } finally {
            // Setting this lets the watcher exit within one 250 ms poll. A watcher blocked in
            // sleep can outlive the call by that long.
            stopWatcher.set(true);
        }
    }

    // ── Manual JSON-array parser ─────────────────────────────────────────

    private static List<Object> parseJsonArray(String s) {
        List<Object> out = new ArrayList<>();
        if (s == null) return out;
        String t = s.trim();
        // Input that is blank or does not start with '[' gives an empty list, never an exception.
        if (t.isEmpty() || t.charAt(0) != '[') return out;
        // Reuse DropboxService's object parser by walking element-by-element.
        // Walk respecting brace/bracket depth + string boundaries.
        int depth = 0;       // nesting inside the outer array; the outer '[' isn't counted
        int start = 1;
        // The scan starts just past the outer '['. Only commas at depth 0 split elements. For
        // example, [{"a":1},{"b":[2,3]}] yields two elements, because the comma inside [2,3] sits
        // at depth 2.
        for (int i = 1; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '"') {
                // This skips the whole quoted string, so braces, brackets and commas inside it are
                // ignored. A backslash also skips the character after it, so \" does not end the
                // string. The for-loop's i++ then steps past the closing quote.
                i++;
                while (i < t.length() && t.charAt(i) != '"') {
                    if (t.charAt(i) == '\\') i++;
                    i++;
                }
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                // Only the outer closing ']' takes depth below zero. It emits the last element and
                // ends the parse. Without it, the trailing element is never emitted.
                if (depth < 0) {
                    String elem = t.substring(start, i).trim();
                    if (!elem.isEmpty()) out.add(DropboxService.parseJsonObject(elem));
                    return out;
                }
            } else if (c == ',' && depth == 0) {
                String elem = t.substring(start, i).trim();
                if (!elem.isEmpty()) out.add(DropboxService.parseJsonObject(elem));
                start = i + 1;
            }
        }
        return out;
    }
}
