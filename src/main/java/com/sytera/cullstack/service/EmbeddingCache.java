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
 * Persistent cache of CLIP image embeddings keyed by file identity.
 *
 * <p>Cache key: {@code MD5(source.name | profileId | path | size | lastModified)}.
 * Same file unchanged → cache hit. File modified → key changes → automatic invalidation.
 *
 * <p>Two layers:
 * <ol>
 *   <li>L1 in-memory map (this session)</li>
 *   <li>L2 on-disk binary at {@code ~/.cullstack/embeddings/<key>.f32}</li>
 * </ol>
 *
 * <p>Disk file format: 4-byte magic {@code "CLIP"} + 4-byte version + 4-byte arr-len + N × float32.
 * Files with a different version or length than the current embedding dimension are
 * treated as missing.
 */
public final class EmbeddingCache {

    /**
     * Resolved once at class load from user.home.
     */
    public static final File DIR = new File(System.getProperty("user.home"), ".cullstack/embeddings");

    private static final byte[] MAGIC = {'C', 'L', 'I', 'P'};
    /**
     * Bumping this makes every existing disk entry read as missing.
     */
    private static final int VERSION = 3;

    /** L1 in-memory. Survives the session; lost on shutdown. */
    private static final Map<String, float[]> MEM = new ConcurrentHashMap<>();

    private EmbeddingCache() {}

    // ===== Lookup/store =====

    /** Returns cached embedding for this file, or null. */
    public static float[] get(FileItem file) {
        String key = cacheKey(file);
        if (key == null) return null;
        float[] mem = MEM.get(key);
        // The stored array itself is returned, not a copy; changing it changes the cache.
        if (mem != null) return mem;
        float[] disk = readFromDisk(key);
        if (disk != null) {
            // A disk hit is promoted so later calls skip the file.
            MEM.put(key, disk);
        }
        return disk;
    }

    /**
     * True if a cache entry exists for this file (in memory or on disk) without
     * reading the vector into memory.
     */
    public static boolean has(FileItem file) {
        // Only the 12-byte header is checked; the float payload is not read, so get can still
        // return null for a file reported here.
        String key = cacheKey(file);
        if (key == null) return false;
        if (MEM.containsKey(key)) return true;
        File diskFile = diskFile(key);
        if (!diskFile.isFile()) return false;
        try (DataInputStream dis = new DataInputStream(new FileInputStream(diskFile))) {
            byte[] m = dis.readNBytes(4);
            if (m.length < 4 || m[0] != MAGIC[0] || m[1] != MAGIC[1] || m[2] != MAGIC[2] || m[3] != MAGIC[3]) return false;
            if (dis.readInt() != VERSION) return false;
            int n = dis.readInt();
            // A change of embedding dimension turns all older entries into misses.
            return n == CLIPService.getEmbeddingDim();
        } catch (IOException e) {
            return false;
        }
    }

    /** Stores a freshly computed embedding into both layers. */
    public static void put(FileItem file, float[] vec) {
        String key = cacheKey(file);
        if (key == null || vec == null) return;
        // The caller's array is stored as is.
        MEM.put(key, vec);
        // Disk errors are swallowed; the memory entry still serves this session.
        writeToDisk(key, vec);
    }

    /** Drops the cache entry (memory + disk) for the given file. */
    public static void invalidate(FileItem file) {
        String key = cacheKey(file);
        if (key == null) return;
        MEM.remove(key);
        File f = diskFile(key);
        // The delete result is ignored.
        if (f.isFile()) f.delete();
    }

    /**
     * Wipes the entire disk cache directory and clears the in-memory map.
     *
     * @return number of files deleted (best effort — files in use may be skipped)
     */
    public static int clearAll() {
        MEM.clear();
        int deleted = 0;
        // listFiles gives null when the directory doesn't exist yet.
        File[] files = DIR.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            // Every file in the directory is removed, including leftover .part files.
            if (f.delete()) deleted++;
        }
        return deleted;
    }

    /** Total bytes occupied by files in {@link #DIR}. */
    public static long sizeOnDiskBytes() {
        long total = 0;
        File[] files = DIR.listFiles();
        if (files == null) return 0;
        // Counts every file, .part files included.
        for (File f : files) total += f.length();
        return total;
    }

    /** Number of .f32 cache entries on disk. */
    public static int countOnDisk() {
        // Only finished entries; .part files are not counted.
        File[] files = DIR.listFiles((d, n) -> n.endsWith(".f32"));
        return files == null ? 0 : files.length;
    }

    // ===== Internals =====

    private static String cacheKey(FileItem file) {
        if (file == null) return null;
        try {
            // Items without a source share the "?" prefix.
            String src = file.getSource() == null ? "?" : file.getSource().name();
            // Include the profile id so identical paths on different profiles never
            // share a vector. Local files use their absolute path; remote items use
            // their backend path, falling back to the name.
            String profile = file.getProfileId() == null ? "" : file.getProfileId();
            String path;
            if (file.isLocal() && file.getLocalFile() != null) {
                path = file.getLocalFile().getAbsolutePath();
            } else {
                path = RemoteBackends.pathOf(file);
                if (path == null) path = file.getName();
            }
            // Size and lastModified are in the key, so an edit yields a new key and the old file
            // stays until clearAll. Example: "?||photo.jpg|2048|123".
            String key = src + "|" + profile + "|" + path + "|" + file.getSize() + "|" + file.getLastModified();
            // MD5's 16 bytes become 32 hex characters, usable as a file name.
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // %02x on a negative byte prints its unsigned value, so every byte takes two
            // characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static File diskFile(String key) {
        return new File(DIR, key + ".f32");
    }

    private static float[] readFromDisk(String key) {
        File f = diskFile(key);
        if (!f.isFile()) return null;
        try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
            byte[] m = dis.readNBytes(4);
            if (m.length < 4 || m[0] != MAGIC[0] || m[1] != MAGIC[1] || m[2] != MAGIC[2] || m[3] != MAGIC[3]) return null;
            int v = dis.readInt();
            if (v != VERSION) return null;
            int n = dis.readInt();
            if (n != CLIPService.getEmbeddingDim()) return null;
            // n equals the embedding dimension here, so the allocation is bounded.
            float[] vec = new float[n];
            // A truncated file throws EOFException and reads as missing.
            for (int i = 0; i < n; i++) vec[i] = dis.readFloat();
            return vec;
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeToDisk(String key, float[] vec) {
        File f = diskFile(key);
        try {
            DIR.mkdirs();
        } catch (Exception ignored) {}
        // Written beside the final name so the rename stays within the directory and readers never
        // see a half-written .f32.
        File tmp = new File(f.getAbsolutePath() + ".part");
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(tmp))) {
            dos.write(MAGIC);
            dos.writeInt(VERSION);
            dos.writeInt(vec.length);
            for (float v : vec) dos.writeFloat(v);
        } catch (IOException e) {
            if (tmp.exists()) tmp.delete();
            return;
        }
        // Write to a temporary file first, then rename into place.
        if (!tmp.renameTo(f)) tmp.delete();
    }
}
