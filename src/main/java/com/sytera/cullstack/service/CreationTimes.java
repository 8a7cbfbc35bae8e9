package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/** Filesystem creation times, read once per file version and kept in memory for the session. */
public final class CreationTimes {

    private static final ConcurrentHashMap<String, Long> MEMORY = new ConcurrentHashMap<>();
    private static final int MAX = 200_000;

    private CreationTimes() {}

    /**
     * The key includes lastModified, so a modified file misses its old entry and is read again.
     * Stale entries stay until the whole map is cleared.
     */
    private static String keyOf(File f, long lastModified) {
        return f.getAbsolutePath() + "|" + lastModified;
    }

    /** Records a value computed elsewhere so later lookups need no read. */
    public static void record(File f, long lastModified, long millis) {
        if (f == null) return;
        // Coarse bound: past MAX entries the whole memo is dropped instead of evicting single
        // entries. The check and the put are not atomic, so the size can briefly exceed MAX.
        if (MEMORY.size() > MAX) MEMORY.clear();
        MEMORY.put(keyOf(f, lastModified), millis);
    }

    /** Creation millis for a local item (0 = unknown); a synchronous read is taken once and cached
     *  in memory for later comparisons. Remote items return 0. */
    public static long millis(FileItem item) {
        if (item == null || !item.isLocal()) return 0L;
        File f = item.getLocalFile();
        if (f == null) return 0L;
        String key = keyOf(f, item.getLastModified());
        Long cached = MEMORY.get(key);
        if (cached != null) return cached;
        long m = 0L;
        try {
            m = java.nio.file.Files.readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes.class)
                    .creationTime().toMillis();
        } catch (Exception ignored) { }
        if (MEMORY.size() > MAX) MEMORY.clear();
        MEMORY.put(key, m);
        return m;
    }
}
