package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The companion extensions present beside each file, as recorded from folder
 * listings. Only recorded folders are known; callers treat an unknown folder
 * as "no companions".
 *
 * <p>Local folders are keyed by their absolute path, remote folders by
 * {@link StableKey#forPath} of the folder.
 */
public final class CompanionIndex {

    private CompanionIndex() {}

    /** folder key → lowercased stem → companion extensions ("XMP", "CSV"). */
    private static final Map<String, Map<String, Set<String>>> folders = new ConcurrentHashMap<>();

    /** Local listing snapshot of a folder (nulls tolerated). */
    public static void recordLocal(File dir, File[] children) {
        if (dir == null || children == null) return;
        Map<String, Set<String>> index = new ConcurrentHashMap<>();
        // Directories and non-companion names are dropped in add.
        for (File child : children) add(index, child.getName(), child.isDirectory());
        folders.put(dir.getAbsolutePath(), index);
    }

    /** Local listing snapshot of a folder from headless {@link LocalListing} entries. */
    public static void recordLocal(File dir, List<LocalListing.Entry> children) {
        if (dir == null || children == null) return;
        Map<String, Set<String>> index = new ConcurrentHashMap<>();
        for (LocalListing.Entry child : children) add(index, child.name(), child.directory());
        folders.put(dir.getAbsolutePath(), index);
    }

    /** Full snapshot of a folder's companions, as returned by a remote listing. */
    public static void recordRemote(String folderKey, Collection<FileItem> children) {
        if (folderKey == null || children == null) return;
        Map<String, Set<String>> index = new ConcurrentHashMap<>();
        for (FileItem child : children) add(index, child.getName(), child.isDirectory());
        folders.put(folderKey, index);
    }

    /**
     * Companions of one file, without ever touching a remote: every source
     * answers from what its listings already recorded.
     */
    public static Set<String> of(FileItem file) {
        if (file == null || file.isDirectory() || file.getName() == null) return Set.of();
        String key = folderKeyOf(file);
        Map<String, Set<String>> index = key == null ? null : folders.get(key);
        if (index == null) return Set.of();
        // For example, IMG_1.JPG looks up "img_1".
        Set<String> found = index.get(Companions.stemOf(file.getName()).toLowerCase(Locale.ROOT));
        return found == null ? Set.of() : found;
    }

    private static void add(Map<String, Set<String>> index, String name, boolean isDirectory) {
        if (isDirectory || name == null || !Companions.isCompanion(name)) return;
        // Stems are lowercased and extensions uppercased, so lookups ignore case and callers can
        // test "XMP" or "CSV". The TreeSet keeps the extensions sorted.
        index.computeIfAbsent(Companions.stemOf(name).toLowerCase(Locale.ROOT),
                        k -> new TreeSet<>())
                .add(Companions.extensionOf(name).toUpperCase(Locale.ROOT));
    }

    /** The containing folder's key, for either locality. */
    private static String folderKeyOf(FileItem file) {
        if (file.isLocal()) {
            // The parent's absolute path matches the key used by recordLocal.
            File parent = file.getLocalFile() == null ? null : file.getLocalFile().getParentFile();
            return parent == null ? null : parent.getAbsolutePath();
        }
        String path = RemoteBackends.pathOf(file);
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        // A path with no slash, or only a leading one, maps to "/". For example, /a.jpg gives "/"
        // and /p/a.jpg gives "/p".
        String folder = slash <= 0 ? "/" : path.substring(0, slash);
        return StableKey.forPath(file.getSource(), file.getProfileId(), folder);
    }
}
