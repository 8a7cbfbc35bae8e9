package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Remembers which rows the sidebar tree has left expanded, one row per
 * line in a file beside the metadata file, so they survive a restart.
 *
 * <p>Every row is addressed by a namespaced key rather than a bare path, so
 * local folders, remote profiles and offline rows live in disjoint key spaces.
 */
public final class TreeStateStore {

    /** Most rows ever remembered; older entries fall off the front. */
    public static final int CAP = 300;

    public static final String TRASH = "trash";

    /**
     * Each prefix ends in a colon, so no local key can also start with the remote or offline
     * prefix.
     */
    private static final String LOCAL = "local:";
    private static final String REMOTE = "remote:";
    /** An offline profile row. */
    private static final String OFFLINE = "offline:";

    private TreeStateStore() {}

    /** Tree-state file beside the metadata file. */
    public static File defaultFile() {
        // The file lives in the same directory as the metadata file, so the two move together.
        return new File(Database.METADATA_FILE.getParentFile(), "tree-state.txt");
    }

    // ---- key builders ----------------------------------------------------

    /** Key for a local folder, built from its absolute path. */
    public static String localKey(File dir) { return LOCAL + dir.getAbsolutePath(); }

    public static String remoteKey(String profileId) { return REMOTE + profileId; }

    public static String offlineKey(String profileId, String folderPath) {
        // For example offlineKey("p1", "/a") gives "offline:p1|/a". No decoder reads these back,
        // so they survive only as opaque keys.
        return OFFLINE + profileId + "|" + folderPath;
    }

    // ---- key decoders ----------------------------------------------------

    public static boolean isLocal(String key) { return key != null && key.startsWith(LOCAL); }

    public static boolean isRemote(String key) { return key != null && key.startsWith(REMOTE); }

    /** The folder a local key encodes, or {@code null} for any non-local key. */
    public static File localDir(String key) {
        return isLocal(key) ? new File(key.substring(LOCAL.length())) : null;
    }

    /** The profile id a remote key encodes, or {@code null} for any non-remote key. */
    public static String remoteProfile(String key) {
        return isRemote(key) ? key.substring(REMOTE.length()) : null;
    }

    // ---- storage ------------------------------------------------------------

    /** Reads the stored rows in open order, skipping blanks and {@code #} lines. */
    public static List<String> load(File file) {
        List<String> keys = new ArrayList<>();
        // absent or unreadable means no state, never an error.
        if (file == null || !file.isFile()) return keys;
        try {
            // readAllLines reads the whole file before the loop starts. An IOException, including
            // malformed UTF-8, therefore yields an empty list, never a partial one.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String key = line.trim();
                // Lines are trimmed, so surrounding whitespace is never part of a key. A repeated
                // key keeps the position of its first occurrence.
                if (!key.isEmpty() && !key.startsWith("#") && !keys.contains(key)) keys.add(key);
            }
        } catch (IOException ignore) { /* never propagate */ }
        return keys;
    }

    /** Atomic write (temp file, then rename), so a crash never leaves a torn file. */
    public static void save(File file, List<String> openKeys) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // The temp file sits in the target's own directory, so the move is a rename within one
        // filesystem. ATOMIC_MOVE throws rather than falling back to a copy.
        Path tmp = new File(parent, file.getName() + ".tmp").toPath();
        // The header starts with '#', so load skips it when reading back.
        StringBuilder sb = new StringBuilder("# Cullstack sidebar: rows left open, oldest first\n");
        for (String key : openKeys) sb.append(key).append('\n');
        Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- merging -------------------------------------------------------------

    /**
     * Folds a session's toggles into the stored rows, preserving survivor order
     * and capping at {@code cap} (oldest dropped first). A stored row no toggle
     * touched keeps its place.
     *
     * @param toggles key → open (true) / closed (false). Rows recorded as closed
     *                are removed; rows recorded as open that are not yet stored
     *                are appended at the back.
     */
    public static List<String> merge(List<String> stored, Map<String, Boolean> toggles, int cap) {
        // stored order, minus rows the session recorded as closed.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (stored != null) {
            for (String key : stored) {
                // A toggle of false drops a stored row. A toggle of true keeps it where it already
                // was.
                Boolean seen = toggles == null ? null : toggles.get(key);
                if (seen == null || seen) result.add(key);
            }
        }
        if (toggles != null) {
            // newly opened rows arrive at the back; re-adding an open row does not move it.
            for (Map.Entry<String, Boolean> toggle : toggles.entrySet()) {
                // New rows are appended in the map's iteration order, so pass an ordered map for a
                // stable result.
                if (Boolean.TRUE.equals(toggle.getValue())) result.add(toggle.getKey());
            }
        }
        // Example: stored [a,b,c] with toggles {b:false, d:true} gives [a,c,d] at cap 3 and [c,d]
        // at cap 2.
        List<String> out = new ArrayList<>(result);
        while (out.size() > cap) out.remove(0); // drop the oldest rows
        return out;
    }

    /**
     * True when {@code openKeys} holds the full ancestor chain from local
     * folder {@code leaf} up to and including {@code top}.
     */
    public static boolean chainOpen(Set<String> openKeys, File top, File leaf) {
        if (openKeys == null || top == null || leaf == null) return false;
        File want = top.getAbsoluteFile();
        // Walks upward from leaf. For top /p and leaf /p/q/r, the keys for /p/q/r, /p/q and /p
        // must all be present. When leaf equals top, only its own key is needed.
        for (File cur = leaf.getAbsoluteFile(); cur != null; cur = cur.getParentFile()) {
            // a break in the chain fails the whole check, whether or not the
            // next folder up still exists on disk.
            if (!openKeys.contains(localKey(cur))) return false;
            // File.equals compares the path strings, not the resolved folders, so "/p/../p" does
            // not match "/p".
            if (cur.equals(want)) return true;
        }
        return false; // never reached `top`: not this scope's chain
    }

    /**
     * Drops stored local rows that {@code keep} rejects. Non-local rows are
     * left untouched.
     */
    public static List<String> pruneLocal(List<String> keys, Predicate<File> keep) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            File dir = localDir(key);
            // keep is only consulted for local rows.
            if (dir == null || keep.test(dir)) out.add(key);
        }
        return out;
    }
}
