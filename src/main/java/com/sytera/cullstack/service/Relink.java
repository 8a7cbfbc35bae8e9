package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries stored data (ratings and XMP sidecars) to a photo's new key after the
 * file was renamed or moved, or its drive was mounted elsewhere. The data is
 * keyed by {@link StableKey}; when a photo changes key the data stays under the
 * old one.
 *
 * <p>{@link #remount} re-roots a moved drive. {@link #propose} and
 * {@link #proposeRemote} match a folder's files that carry no data yet to
 * stored keys by {@link Fingerprints}; by-name matching inside one renamed
 * folder is the last resort. "Declined" is remembered per folder for the
 * session. The UI applies an answer via {@link #apply}.
 */
public final class Relink {

    /**
     * Process-wide state: the declined set below is static, so every window in this JVM shares it.
     */
    private static final Logger log = LoggerFactory.getLogger(Relink.class);

    /** Minimum number of name matches for a folder-scope match. */
    static final int MIN_NAMES = 3;

    /** Share of the old folder's rated keys that must match by name. */
    static final double MIN_SHARE = 0.80;

    /**
     * One proposed key change.
     *
     * @param from    stored key with data
     * @param to      freshly discovered key
     * @param move    whether {@code from} is believed gone, so {@link #apply}
     *                moves rather than copies
     * @param byName  matched by name inside a confidently renamed folder
     */
    public record Pair(String from, String to, boolean move, boolean byName) {}

    /**
     * Findings for one folder: pairs applied without asking and pairs the UI
     * must confirm.
     *
     * @param fromDir the most common parent of the old keys among the pairs
     *                shown to the user
     */
    public record Proposal(String folderKey, List<Pair> silent, List<Pair> ask,
                           String fromDir) {}

    /** Folders the user declined this session. */
    private static final Set<String> declined = ConcurrentHashMap.newKeySet();

    private Relink() {}

    /**
     * Detects a moved physical volume and re-keys its stored data to the
     * current mount point.
     *
     * @return the previous root, or {@code null} when nothing moved
     */
    public static String remount(File folder) {
        LocalVolumes volumes = new LocalVolumes();
        // The mount root of the folder decides which volume record is consulted.
        Path mount = volumes.mountRoot(folder.getAbsolutePath());
        String uuid = VolumeIds.of(mount);
        // Without a volume identifier there is nothing to follow across mount points.
        if (uuid == null) {
            return null;
        }
        RatingsStore store = RatingsStore.get();
        String newRoot = mount.toString();
        String oldRoot = store.volumeRoot(uuid);
        // First sighting or unchanged mount: record the current root and stop, so a later mount
        // elsewhere can be recognised as a move.
        if (oldRoot == null || oldRoot.equals(newRoot)) {
            store.putVolume(uuid, newRoot);
            return null;
        }
        // Still mounted at the old path means a second volume carries the
        // same identifier; taking over its record would strand it.
        if (volumes.mountRoot(
                new File(oldRoot, "x").getPath()) != null) {
            return null;
        }
        log.info("drive " + uuid + " moved from " + oldRoot + " to " + newRoot
                + "; re-keying");
        // The last argument is the move flag, as in apply. Data is re-keyed before the new root is
        // recorded.
        store.carry(oldRoot, newRoot, true, true);
        store.putVolume(uuid, newRoot);
        return oldRoot;
    }

    /**
     * Looks for evidence that the files in {@code folder} are photos already
     * known to the store.
     *
     * @return the findings, or {@code null} when there is nothing to do (folder
     *         already fully keyed, nothing matched) or it was declined
     */
    public static Proposal propose(File folder) {
        // Keyed the same way as decline(File), so a folder declined there is found here.
        String folderKey = StableKey.of(folder);
        if (declined.contains(folderKey)) {
            return null;
        }
        // Sidecars are not photos and must never be matched as one. File.listFiles returns null
        // when the folder cannot be listed.
        File[] files = folder.listFiles(f -> f.isFile() && !f.isHidden()
                && !f.getName().toLowerCase(Locale.ROOT).endsWith(".xmp"));
        if (files == null || files.length == 0) {
            return null;
        }
        RatingsStore store = RatingsStore.get();
        // Copied into a set for per-file lookups below.
        Set<String> stored = new HashSet<>(store.keysWithDataIn(folderKey));
        List<File> unmatched = new ArrayList<>();
        for (File f : files) {
            // A file whose current key already holds data needs no relinking.
            if (!stored.contains(StableKey.of(f))) {
                unmatched.add(f);
            }
        }
        if (unmatched.isEmpty()) {
            return null;
        }
        LocalVolumes volumes = new LocalVolumes();
        // Content matching comes first. The name sweep below runs only when this finds nothing.
        List<Pair> pairs = byFingerprint(unmatched, store, volumes);
        // Folder-scope matching only when nothing matched by content and no
        // file in this folder holds data yet.
        if (!pairs.isEmpty() || !stored.isEmpty()) {
            return pairs.isEmpty() ? null : split(folderKey, pairs);
        }
        pairs = byName(folderKey, unmatched, store, volumes);
        return pairs.isEmpty() ? null : split(folderKey, pairs);
    }

    /**
     * Remote counterpart of {@link #propose}: matches the items of a remote
     * listing against stored fingerprints.
     *
     * <p>Edges come from a stored fingerprint when its size and mtime still
     * match the item, otherwise they are read through
     * {@link RemoteAdapter#openRange}. With {@link CopySync} on, items that
     * already hold data are fingerprinted too and fresh fingerprints are
     * stored.
     */
    public static Proposal proposeRemote(RemoteAdapter adapter,
                                         String folderKey, List<FileItem> items) {
        // The null check must come first: a ConcurrentHashMap key set throws on contains(null).
        if (folderKey == null || declined.contains(folderKey)) {
            return null;
        }
        RatingsStore store = RatingsStore.get();
        LocalVolumes volumes = new LocalVolumes();
        boolean copy = CopySync.enabled();
        List<Pair> pairs = new ArrayList<>();
        for (FileItem item : items) {
            String name = item.getName();
            // Candidates are looked up by exact size, so items with unknown or zero size are
            // skipped.
            if (item.isDirectory() || name == null || item.getSize() <= 0
                    || name.toLowerCase(Locale.ROOT).endsWith(".xmp")) {
                continue;
            }
            String key = StableKey.of(item);
            if (key.isEmpty()) {
                continue;
            }
            boolean hasData = store.hasData(key);
            // Items that already hold data are fingerprinted only while CopySync is on, to keep
            // their stored fingerprint current.
            if (hasData && !copy) {
                continue;
            }
            List<RatingsStore.KeyedFingerprint> candidates = new ArrayList<>();
            for (RatingsStore.KeyedFingerprint fp
                    : store.fingerprintsWithSize(item.getSize())) {
                // With CopySync on, keys without data also count here. Their only role is to make
                // the item worth fingerprinting; they are dropped again before choose.
                if (!fp.key().equals(key)
                        && (copy || store.hasData(fp.key()))) {
                    candidates.add(fp);
                }
            }
            if (candidates.isEmpty()) {
                continue;
            }
            String edges;
            Fingerprints.Fingerprint known = store.fingerprint(key);
            // Size and mtime unchanged: reuse the stored edges and skip the remote read.
            if (known != null && known.size() == item.getSize()
                    && known.mtime() == item.getLastModified()) {
                edges = known.edges();
            } else {
                try (RangeReader reader =
                        adapter.openRange(RemoteBackends.pathOf(item), item.getSize())) {
                    // A null reader means the backend cannot read ranges. try-with-resources skips
                    // close for a null resource.
                    if (reader == null) {
                        continue;
                    }
                    edges = Fingerprints.edges(reader, item.getSize());
                } catch (Exception e) {
                    log.debug("remote fingerprint skipped for " + name
                            + ": " + e.getMessage());
                    continue;
                }
                if (copy) {
                    store.putFingerprint(key, new Fingerprints.Fingerprint(
                            item.getSize(), item.getLastModified(), edges));
                }
            }
            // Data-holding items came this far only to refresh their fingerprint.
            if (hasData) {
                continue;
            }
            // Only keys that hold data can be carried from.
            candidates.removeIf(c -> !store.hasData(c.key()));
            Pair pair = choose(candidates, edges, key, volumes);
            if (pair != null) {
                pairs.add(pair);
            }
        }
        if (pairs.isEmpty()) {
            return null;
        }
        return split(folderKey, pairs);
    }

    /**
     * Splits a batch of findings: name matches, and copies while
     * {@link CopySync} is off, are asked; the rest apply silently.
     */
    private static Proposal split(String folderKey, List<Pair> pairs) {
        List<Pair> silent = new ArrayList<>();
        List<Pair> ask = new ArrayList<>();
        boolean copy = CopySync.enabled();
        // && binds tighter than ||: a pair is asked when it is a copy while CopySync is off, or
        // when it is a name match.
        for (Pair pair : pairs) {
            (!pair.move() && !copy || pair.byName() ? ask : silent).add(pair);
        }
        // fromDir describes the asked pairs, falling back to the silent ones when nothing is
        // asked.
        return new Proposal(folderKey, silent, ask,
                commonParent(ask.isEmpty() ? silent : ask));
    }

    /**
     * Decides one key's fate from the stored fingerprints it matches: exactly
     * one matching old key that is gone from its connected local volume is a
     * move, otherwise exactly one matching old key is a copy; anything else
     * yields no pair.
     */
    private static Pair choose(List<RatingsStore.KeyedFingerprint> candidates,
                               String edges, String keyed, LocalVolumes volumes) {
        List<String> vanished = new ArrayList<>();
        List<String> stillHere = new ArrayList<>();
        for (RatingsStore.KeyedFingerprint fp : candidates) {
            // Only exact edge matches count. Equal size alone is not evidence.
            if (!fp.fingerprint().edges().equals(edges)) {
                continue;
            }
            // A key on a disconnected drive is never taken as gone, because its file cannot be
            // checked.
            boolean gone = isLocal(fp.key())
                    && volumes.isConnected(fp.key())
                    && !new File(fp.key()).exists();
            (gone ? vanished : stillHere).add(fp.key());
        }
        // One vanished source is a move even if identical copies still exist elsewhere. For
        // example, one vanished and two still here gives a move.
        if (vanished.size() == 1) {
            return new Pair(vanished.get(0), keyed, true, false);
        }
        // Two vanished, or no vanished and several still here, is ambiguous and yields nothing.
        if (vanished.isEmpty() && stillHere.size() == 1) {
            return new Pair(stillHere.get(0), keyed, false, false);
        }
        return null;
    }

    /**
     * Carries each pair's data to its new key; for local files the XMP sidecar
     * follows. Pairs whose target already holds data are skipped.
     */
    public static void apply(List<Pair> pairs) {
        RatingsStore store = RatingsStore.get();
        for (Pair p : pairs) {
            // Data already under the target is never overwritten.
            if (store.hasData(p.to())) {
                continue;
            }
            // If the ratings could not be carried, the sidecar stays where it is.
            if (!store.carry(p.from(), p.to(), false, p.move())) {
                continue;
            }
            // Sidecars are files beside the photo, so they follow only between two local keys.
            if (!isLocal(p.from()) || !isLocal(p.to())) {
                continue;
            }
            File from = new File(p.from());
            File to = new File(p.to());
            File existing = XmpSidecarService.sidecarFor(to);
            // A sidecar already at the new home is refreshed instead of being
            // replaced by the old one.
            if (existing != null && existing.isFile()) {
                XmpSidecarService.refresh(to);
            } else {
                XmpSidecarService.carry(from, to, p.move());
            }
        }
    }

    /** Remembers a declined folder for this session. */
    public static void decline(String folderKey) {
        // Held in memory only, for the life of the process.
        declined.add(folderKey);
    }

    /** Convenience overload keying the folder from its path. */
    public static void decline(File folder) {
        declined.add(StableKey.of(folder));
    }

    // ---- helpers -------------------------------------------------------------

    private static boolean isLocal(String key) {
        // An unparseable key counts as not local.
        StableKey.Parsed p = StableKey.parse(key);
        return p != null && p.source() == FileItem.Source.LOCAL;
    }

    /**
     * Fingerprint sweep over one folder's unmatched files. Read failures keep the
     * file simply unmatched.
     */
    private static List<Pair> byFingerprint(List<File> unmatched, RatingsStore store,
                                            LocalVolumes volumes) {
        List<Pair> out = new ArrayList<>();
        for (File f : unmatched) {
            String keyed = StableKey.of(f);
            List<RatingsStore.KeyedFingerprint> candidates = new ArrayList<>();
            for (RatingsStore.KeyedFingerprint fp
                    : store.fingerprintsWithSize(f.length())) {
                if (!fp.key().equals(keyed) && store.hasData(fp.key())) {
                    candidates.add(fp);
                }
            }
            if (candidates.isEmpty()) {
                continue;
            }
            try {
                // Fingerprints.edges reads the file and may throw. The catch below keeps that file
                // unmatched.
                Pair p = choose(candidates, Fingerprints.edges(f), keyed, volumes);
                if (p != null) {
                    out.add(p);
                }
            } catch (Exception e) {
                log.debug("fingerprint skipped for " + f + ": " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Folder-scope sweep: old keys under one previously-rated folder match by
     * file name to the unmatched files, but only the single confidently-rated
     * scope qualifies so two sibling folders sharing names stay unproposed.
     */
    private static List<Pair> byName(String folderKey, List<File> unmatched,
                                     RatingsStore store, LocalVolumes volumes) {
        Map<String, File> byName = new HashMap<>();
        for (File f : unmatched) {
            // Names are compared case-insensitively. Two files differing only in case collapse to
            // the last one listed.
            byName.put(f.getName().toLowerCase(Locale.ROOT), f);
        }
        Map<String, List<String>> scopes = new HashMap<>();
        Map<String, Integer> totals = new HashMap<>();
        for (String key : store.ratedKeys()) {
            StableKey.Parsed p = StableKey.parse(key);
            if (p == null || p.source() != FileItem.Source.LOCAL) {
                continue;
            }
            // Both separators are accepted. A key with no parent part cannot name a scope.
            int slash = Math.max(key.lastIndexOf('/'), key.lastIndexOf('\\'));
            if (slash <= 0) {
                continue;
            }
            String scope = key.substring(0, slash);
            // The folder being matched cannot be its own old home.
            if (scope.equals(folderKey)) {
                continue;
            }
            // Every rated key counts towards its scope's total; only keys whose name appears here
            // are kept as matches.
            totals.merge(scope, 1, Integer::sum);
            String name = key.substring(slash + 1).toLowerCase(Locale.ROOT);
            if (byName.containsKey(name)) {
                scopes.computeIfAbsent(scope, s -> new ArrayList<>()).add(key);
            }
        }
        String qualifying = null;
        for (Map.Entry<String, List<String>> e : scopes.entrySet()) {
            int names = e.getValue().size();
            // A scope needs at least 3 matches and 80% of its rated keys. With 10 rated keys it
            // needs 8 (0.80 × 10). With 3 rated keys it needs all 3.
            if (names < MIN_NAMES || names < MIN_SHARE * totals.get(e.getKey())) {
                continue;
            }
            if (qualifying != null) {
                // Two qualifying scopes are ambiguous, so nothing is proposed.
                return List.of();
            }
            qualifying = e.getKey();
        }
        if (qualifying == null) {
            return List.of();
        }
        List<Pair> out = new ArrayList<>();
        for (String key : scopes.get(qualifying)) {
            String name = key.substring(
                    Math.max(key.lastIndexOf('/'), key.lastIndexOf('\\')) + 1)
                    .toLowerCase(Locale.ROOT);
            // Never null: scopes only hold keys whose name is in byName.
            File f = byName.get(name);
            // Any old key with a stored fingerprint rules out the name match.
            if (store.fingerprint(key) != null) {
                // This rejects the whole batch, not just this key.
                return List.of();
            }
            // A move when the old path is on a connected volume but gone.
            out.add(new Pair(key, StableKey.of(f),
                    volumes.isConnected(key)
                            && !new File(key).exists(),
                    true));
        }
        return out;
    }

    /** Most-common parent folder among the proposed moves, for the dialog. */
    private static String commonParent(List<Pair> pairs) {
        Map<String, Integer> votes = new HashMap<>();
        for (Pair p : pairs) {
            StableKey.Parsed parsed = StableKey.parse(p.from());
            // Keys that do not parse are used as raw paths.
            String path = parsed != null ? parsed.path() : p.from();
            // Local parents use the platform separator. Remote keys split at the last '/', and
            // top-level items fall under "/".
            String parent = isLocal(p.from())
                    ? new File(path).getParent()
                    : (path.lastIndexOf('/') > 0
                            ? path.substring(0, path.lastIndexOf('/')) : "/");
            if (parent != null) {
                votes.merge(parent, 1, Integer::sum);
            }
        }
        // Ties go to whichever entry HashMap iteration meets first. An empty list gives null.
        return votes.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }
}
