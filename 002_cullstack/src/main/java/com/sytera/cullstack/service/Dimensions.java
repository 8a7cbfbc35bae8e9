package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** File dimensions, remembered by stable key plus size and mtime, so a file that changed under the same
 *  key is a different entry here rather than a stale one. */
public final class Dimensions {

    /** Memory layer, so dimension lookups never have to touch the persisted store. */
    private static final Map<String, int[]> MEMORY = new ConcurrentHashMap<>();

    /** Probes run off the calling thread and one at a time, on a daemon thread at minimum priority so
     *  other work wins the CPU when both are queued. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dimensions");
        t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    /** Keys with a probe queued or running, so the same file is not queued over and over. */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    /** Notified with the key whenever a measure is recorded, so views that loaded before it landed can
     *  refresh. Copy-on-write because it is fired from the worker thread. */
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
    public static void addListener(Consumer<String> l) { if (l != null) LISTENERS.add(l); }
    public static void removeListener(Consumer<String> l) { LISTENERS.remove(l); }

    private Dimensions() {}

    /**
     * Example: "/a.jpg" with size 2048 and mtime 1700 gives "/a.jpg|2048|1700", so a new size or
     * mtime misses the old entry.
     */
    private static String key(String fp, long size, long mtime) { return fp + "|" + size + "|" + mtime; }

    /** Record one file's dimensions: memory (instant, no disk) + persisted store, then tell the
     *  listeners. `fp` is a StableKey. */
    public static void record(String fp, long size, long mtime, int w, int h) {
        // An empty key or a non-positive width or height is dropped, so no zero-sized entry is
        // ever stored.
        if (fp == null || fp.isEmpty() || w <= 0 || h <= 0) return;
        MEMORY.put(key(fp, size, mtime), new int[] { w, h });
        CacheStore.get().putDimensions(fp, size, mtime, w, h);
        // A throwing listener is skipped so it cannot stop the others or kill the worker thread.
        for (var l : LISTENERS) try { l.accept(fp); } catch (Exception ignored) {}
    }

    public static void ensure(FileItem item) {
        // Already in memory means no probe is queued.
        if (item == null || item.isDirectory() || of(item) != null) return;
        // PENDING.add returns false while a probe for this key is queued or running. The finally
        // below clears it even on failure, so a later call can retry.
        String fp = StableKey.of(item); if (fp.isEmpty() || !PENDING.add(fp)) return;  // already queued
        WORKER.submit(() -> {
            try {
                // Local files are probed in place; others through their cached copy.
                File f = item.isLocal() ? item.getLocalFile() : FileResolver.cachedFileFor(item);
                // A remote item with no cached copy yet is skipped, and a later ensure can try
                // again.
                if (f == null || !f.isFile()) return;
                int[] wh = Dimensions.measure(f);
                if (wh == null) return;
                // Local rows are keyed by the file's own length and mtime, the same values of() reads
                // them back under; other items use the item's size and mtime.
                if (item.isLocal()) record(fp, f.length(), f.lastModified(), wh[0], wh[1]);
                else record(fp, item.getSize(), item.getLastModified(), wh[0], wh[1]);
            } finally { PENDING.remove(fp); }
        });
    }

    /** Dimensions for `item` if already in memory, else null. */
    public static int[] of(FileItem item) {
        if (item == null || item.isDirectory()) return null;
        String fp = StableKey.of(item);
        if (fp.isEmpty()) return null;
        long size, mtime;
        if (item.isLocal()) {
            // Local size and mtime come from disk on every call, so editing the file changes the
            // key and the old entry is no longer returned.
            File f = item.getLocalFile(); if (f == null) return null;
            size = f.length(); mtime = f.lastModified();
        } else { size = item.getSize(); mtime = item.getLastModified(); }
        return MEMORY.get(key(fp, size, mtime));
    }

    /** Bulk-load everything remembered under the key prefix into memory. */
    public static void prime(String prefix, String separator) {
        if (prefix == null || prefix.isEmpty()) return;
        // The separator is appended when missing, e.g. "/a" with "/" becomes "/a/". A prefix that
        // already ends in it is used unchanged.
        String p = prefix.endsWith(separator) ? prefix : prefix + separator;
        MEMORY.putAll(CacheStore.get().dimensionsIn(p));
    }

    /** Dimensions of a file: the image decoder's header first, else the EXIF pixel dimensions;
     *  null if neither is usable. */
    public static int[] measure(File f) {
        // EXIF is only consulted when the decoder header yields nothing.
        int[] wh = ImageService.sourceDimensions(f);
        if (wh != null) return wh;
        try {
            var sub = ImageMetadataReader.readMetadata(f)
                    .getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (sub == null) return null;
            Integer w = sub.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
            Integer h = sub.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
            // Both tags must be present and positive, otherwise the file is treated as
            // unmeasurable.
            return (w != null && h != null && w > 0 && h > 0) ? new int[] { w, h } : null;
        } catch (Exception e) { return null; }
    }

}
