package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Single source of truth for a file's date: its own mtime, or a date carried
 * over to it and stored in the cache under its stable key and size.
 */
public final class FileDates {

    /** In-memory mirror of the cache's carried dates keyed by {@code stableKey|size}.
     *  Primed from the cache per folder and updated on every write, so
     *  {@link #modified} never touches the DB. */
    private static final ConcurrentHashMap<String, Long> MEM =
            new ConcurrentHashMap<>();

    private FileDates() {}

    /** Memory key: the stable key plus the file size, so a carried date only applies
     *  to the file version it was recorded against. */
    private static String mk(String key, long size) { return key + "|" + size; }

    /** Prime the in-memory carried-date mirror with the cache's carried dates for a folder.
     *  {@code folderKey} is appended to {@code folderPath} unless it already ends with it. */
    public static void prime(String folderPath, String folderKey) {
        if (folderPath == null || folderPath.isEmpty()) return;
        String key = folderPath.endsWith(folderKey) ? folderPath : folderPath + folderKey;
        // Adds to the mirror and never removes from it. Entries from folders primed earlier stay
        // in it.
        try { MEM.putAll(CacheStore.get().carriedDatesIn(key)); } catch (Exception e) { /* best-effort */ }
    }

    /** Last-modified to use for {@code item}: its carried date when one is known for its
     *  stable key and size, otherwise the file's own mtime. */
    public static long modified(FileItem item) {
        if (item == null) return 0L;
        long own = own(item);
        long size = item.getSize();
        // A file with no known size always uses its own mtime.
        if (size <= 0L) return own;
        Long c = MEM.get(mk(StableKey.of(item), size));
        return (c != null && c > 0) ? c : own;
    }

    /** Whether {@code item} has a carried date in the cache that differs from its own mtime. */
    public static boolean isCarried(FileItem item) {
        if (item == null || item.getSize() <= 0L) return false;
        try {
            // Reads the cache directly, not MEM, so an unprimed folder still reports correctly.
            long c = CacheStore.get().carriedDate(StableKey.of(item), item.getSize());
            return c > 0 && c != own(item);
        } catch (Exception e) { return false; /* never over-warn on a cache blip */ }
    }

    /** The file's own (carry-free) mtime — the local file's when present, else the item's. */
    public static long own(FileItem item) {
        return (item.isLocal() && item.getLocalFile() != null) ? item.getLocalFile().lastModified()
                                                               : item.getLastModified();
    }

    /** Store the file's current {@link #modified} date as a carried date under {@code key}.
     *  No-op when {@code key} is blank or the date or size isn't positive. */
    public static void record(FileItem item, String key) {
        if (item == null || key == null || key.isEmpty()) return;
        // modified() may already be a carried date, so recording under a new key passes the carry
        // along.
        long d = modified(item);
        long size = item.getSize();
        if (d <= 0 || size <= 0) return;
        try {
            // The cache is written first, so MEM changes only if that write succeeds.
            CacheStore.get().putCarriedDate(key, size, d);
            MEM.put(mk(key, size), d);
        } catch (Exception e) { /* a missed carry is harmless */ }
    }

}
