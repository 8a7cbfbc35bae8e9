package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Disk-backed cache for CLIP embeddings, plus an in-memory map for fast lookups.
 *
 * Key: combination of (source, profileId, absoluteFilePath, size, lastModified) hashed
 * with MD5. The size + mtime make the cache invalidate automatically when the file
 * changes underneath you (rename + recreate, edit, etc.).
 *
 * Format on disk: ~/.cullstack/embeddings/<key>.f32
 *   bytes 0..3       — magic "CLIP" (4 ASCII bytes)
 *   bytes  4..7      — version (int) — bump when the embedding scheme changes
 *   bytes  8..11     — float count N (int)
 *   bytes 12..(12+4N-1) — N floats (big endian, DataOutputStream layout)
 *
 * The magic + version + dim triple lets us reject mismatched cache files: if the
 * embedding dimension changes, old cache files are silently treated as a missing
 * entry rather than producing garbage cosine similarities.
 */
public final class EmbeddingCache {

    public static final File DIR = new File(System.getProperty("user.home"), ".cullstack/embeddings");

    /** 4-byte magic header identifying a CullStack embedding cache file. */
    private static final byte[] MAGIC = {'C', 'L', 'I', 'P'};
    /** Cache file format version; bump when the on-disk layout changes. */
    private static final int VERSION = 2;

    /**
     * Shared by all threads. Entries stay until invalidate or clearAll. get and put hand out the
     * same array, so callers must not modify it.
     */
    private static final Map<String, float[]> MEM = new ConcurrentHashMap<>();

    private EmbeddingCache() {}

    /** Returns the cached embedding for this FileItem, or null if there is none. */
    public static float[] get(FileItem f) {
        String key = cacheKey(f);
        if (key == null) return null;
        float[] mem = MEM.get(key);
        if (mem != null) return mem;
        float[] disk = readFromDisk(key);
        if (disk != null) MEM.put(key, disk);
        return disk;
    }

    public static boolean has(FileItem f) {
        String key = cacheKey(f);
        if (key == null) return false;
        if (MEM.containsKey(key)) return true;
        File file = diskFile(key);
        // Also confirm magic+dim match so we don’t claim a cache file we couldn’t read.
        if (!file.isFile()) return false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] mag = in.readNBytes(4);
            if (mag.length < 4 || mag[0] != MAGIC[0] || mag[1] != MAGIC[1]
                    || mag[2] != MAGIC[2] || mag[3] != MAGIC[3]) return false;
            int ver = in.readInt();
            int dim = in.readInt();
            // Uses the same magic, version and dimension checks as readFromDisk, so has does not
            // report an entry that get would reject.
            return ver == VERSION && dim == CLIPService.getEmbeddingDim();
        } catch (IOException e) {
            return false;
        }
    }

    public static void put(FileItem f, float[] embedding) {
        String key = cacheKey(f);
        if (key == null || embedding == null) return;
        // The entry goes into memory before the disk write, so lookups in this process still hit
        // if the write fails.
        MEM.put(key, embedding);
        writeToDisk(key, embedding);
    }

    /** Drop the in-memory + on-disk entry for this FileItem, e.g. after the file changed. */
    public static void invalidate(FileItem f) {
        String key = cacheKey(f);
        if (key == null) return;
        MEM.remove(key);
        File file = diskFile(key);
        if (file.isFile()) file.delete();
    }

    /** Wipe everything on disk; returns the number of files deleted. */
    public static int clearAll() {
        MEM.clear();
        int removed = 0;
        File[] files = DIR.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            // This deletes every file in the directory, including leftover .part files, so the
            // count can exceed countOnDisk.
            if (file.delete()) removed++;
        }
        return removed;
    }

    /** Total bytes used by embedding cache files. Cheap — one pass over the dir. */
    public static long sizeOnDiskBytes() {
        long total = 0;
        File[] files = DIR.listFiles();
        if (files == null) return 0;
        for (File file : files) total += file.length();
        return total;
    }

    public static int countOnDisk() {
        // Only finished .f32 files are counted, unlike the size and clear passes.
        File[] files = DIR.listFiles((d, n) -> n.endsWith(".f32"));
        return files == null ? 0 : files.length;
    }

    // ── internals ────────────────────────────────────────────────────────

    private static String cacheKey(FileItem f) {
        if (f == null) return null;
        try {
            // Missing source and profile become fixed placeholders, so such items still get a
            // stable key.
            String src = f.getSource() == null ? "?" : f.getSource().name();
            String profile = f.getProfileId() == null ? "" : f.getProfileId();
            String path;
            if (f.isLocal() && f.getLocalFile() != null) {
                path = f.getLocalFile().getAbsolutePath();
            } else {
                String p = RemoteBackends.pathOf(f);
                path = p != null ? p : f.getName();
            }
            // Size and mtime are part of the key, so a changed file gets a new key. The old entry
            // stays on disk until it is invalidated or cleared.
            String raw = src + "|" + profile + "|" + path + "|" + f.getSize() + "|" + f.getLastModified();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // A 16-byte MD5 becomes 32 hex characters, which gives a 36-character file name with
            // ".f32".
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // A null key means "not cacheable". get returns null, has returns false, and put does
            // nothing.
            return null;
        }
    }

    private static File diskFile(String key) {
        return new File(DIR, key + ".f32");
    }

    private static float[] readFromDisk(String key) {
        File file = diskFile(key);
        if (!file.isFile()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] mag = in.readNBytes(4);
            if (mag.length < 4 || mag[0] != MAGIC[0] || mag[1] != MAGIC[1]
                    || mag[2] != MAGIC[2] || mag[3] != MAGIC[3]) return null;
            int ver = in.readInt();
            if (ver != VERSION) return null;
            int n = in.readInt();
            // The count must equal the current model dimension before the array is allocated.
            // Vectors from another model therefore read as a miss.
            if (n != CLIPService.getEmbeddingDim()) return null;
            float[] data = new float[n];
            // A truncated file raises EOFException here, which is read as a miss.
            for (int i = 0; i < n; i++) data[i] = in.readFloat();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeToDisk(String key, float[] embedding) {
        File dest = diskFile(key);
        try { DIR.mkdirs(); } catch (Exception ignored) {}
        // Write to .part then rename, so an interrupted write never leaves a
        // half-filled .f32 behind.
        File tmp = new File(dest.getAbsolutePath() + ".part");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.write(MAGIC);
            out.writeInt(VERSION);
            // The file is 12 header bytes plus 4 bytes per float. A 512-float vector takes 2060
            // bytes.
            out.writeInt(embedding.length);
            for (float v : embedding) out.writeFloat(v);
        } catch (IOException e) {
            if (tmp.exists()) tmp.delete();
            // Silently drop — losing one cache write just means we recompute later.
            return;
        }
        // If the rename fails, the entry lives only in memory for this run.
        if (!tmp.renameTo(dest)) tmp.delete();
    }
}
