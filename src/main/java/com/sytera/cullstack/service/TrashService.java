package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Json;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trashes files into a per-volume {@code .cullstack-trash} folder and restores them,
 * with a sidecar manifest so each trashed item remembers where it came from.
 *
 * <p>The trash lives on the file's own volume (a {@link TrashRoot} per device), so moving a
 * picture into it is a same-filesystem rename rather than a cross-device copy. The sidecar info
 * files are also what the age-based purge scans.
 */
public final class TrashService {

    private static final Logger log = LoggerFactory.getLogger(TrashService.class);

    /** The name of the trash folder placed at the root of a volume or remote base. */
    public static final String TRASH_DIR_NAME = ".cullstack-trash";

    /** Cull Stack's own hidden namespace prefix; a configured remote trash folder must start with it
     *  (see {@link #configuredTrashFolder} and {@link #checkTrashFolder}). */
    public static final String NAMESPACE = ".cullstack";

    /** Server-side list of the trash folders ever used on a connection. */
    public static final String INDEX_FILE = "/.cullstack-trash-index";

    /** Whether the last segment of {@code path} starts with the Cull Stack namespace prefix. */
    public static boolean isNamespaced(String path) {
        if (path == null) return false;
        // Example: "/a/.cullstack-bin/" normalises to "/a/.cullstack-bin", and its last segment
        // ".cullstack-bin" is namespaced. ".cullstack-trash" is namespaced as well.
        String normalised = normalisePath(path);
        String name = normalised.substring(normalised.lastIndexOf('/') + 1);
        return name.startsWith(NAMESPACE);
    }

    public static final String FILES       = "files";
    public static final String INFO        = "info";
    private static final String INFO_SUFFIX = ".json";

    private TrashService() {}

    /**
     * Best-effort creation of a local {@code folder} (and parents) that stays silent
     * when it can't be made. True if it is a directory once we're done.
     */
    static boolean ensureFolder(File folder) {
        // A null folder counts as available, and so does one that already exists.
        if (folder == null || folder.isDirectory()) return true;
        try {
            Files.createDirectories(folder.toPath());
        } catch (IOException | RuntimeException ignored) {
            // can't create it — caller treats a non-directory as unavailable
        }
        // Something that isn't a directory at this path, such as a file, makes the result false.
        return folder.isDirectory();
    }

    /** Why a move into a trash didn't happen, with the underlying cause and the location name. */
    public static final class TrashUnavailableException extends IOException {
        public final String location;
        public TrashUnavailableException(String location, String message, Throwable cause) {
            super(message, cause);
            this.location = location;
        }
    }

    /**
     * One trash location: a {@code basePath} on a {@link FileItem.Source}, whose
     * {@link #trashPath()} is the trash folder, with {@code files/} (the items) and {@code info/}
     * (their sidecars) beneath it. {@link #label} is the on-screen name.
     */
    public record TrashRoot(FileItem.Source source, String profileId,
                            String basePath, String trashPath, String label) {
        public boolean isLocal() { return source == FileItem.Source.LOCAL; }
        public File dir()       { return new File(trashPath); }
        public File filesDir()  { return new File(dir(), FILES); }
        public File infoDir()   { return new File(dir(), INFO); }
    }

    /**
     * The trash root for a local path: the dedicated {@code ~/.cullstack/trash} when the file is on
     * the same file store as the home folder, otherwise a trash at the mount point of the file's
     * volume (or the filesystem root when that can't be determined). Always local.
     */
    public static TrashRoot rootFor(File file) {
        File home = new File(System.getProperty("user.home"));
        // Files on the home volume always go to ~/.cullstack/trash, never to a trash at the volume
        // root.
        if (sameStore(file, home)) return homeRoot(home);
        File mount = mountPointOf(file);
        // When no mount point is found, the filesystem root given by File.separator is used.
        File base = mount != null ? mount : new File(File.separator);
        // A root folder has an empty name, so its absolute path is shown instead.
        String label = base.getName().isEmpty() ? base.getAbsolutePath() : base.getName();
        return new TrashRoot(FileItem.Source.LOCAL, null, base.getAbsolutePath(),
                new File(base, TRASH_DIR_NAME).getAbsolutePath(), label);
    }

    /** The dedicated root used for files on the home volume: {@code ~/.cullstack/trash}. */
    static TrashRoot homeRoot(File home) {
        File trash = new File(new File(home, NAMESPACE), "trash");
        Path rootPath = home.toPath().toAbsolutePath().getRoot();
        String root = rootPath == null ? File.separator : rootPath.toString();
        return new TrashRoot(FileItem.Source.LOCAL, null, root, trash.getAbsolutePath(),
                bootVolumeLabel(home, root));
    }

    /**
     * The friendly name of the boot volume, or the root path when it can't be found. Matches
     * {@code /} (by canonical path) against {@code /Volumes} entries. {@code home} is not consulted.
     */
    static String bootVolumeLabel(File home, String rootPath) {
        // Where /Volumes is absent, listFiles returns null and the path label is used.
        File[] mounts = new File("/Volumes").listFiles(File::isDirectory);
        if (mounts != null) {
            try {
                File root = new File("/").getCanonicalFile();
                for (File mount : mounts) {
                    try {
                        if (mount.getCanonicalFile().equals(root)) return mount.getName();
                    } catch (IOException ignored) {
                        // unreadable mount entry — keep looking
                    }
                }
            } catch (IOException ignored) {
                // couldn't canonicalise "/" — fall through to the path label
            }
        }
        // No boot volume found: fall back to the raw path with any trailing separator stripped, keeping
        // a lone "/" as is.
        String label = rootPath;
        // Example: "C:\\" becomes "C:". A lone "/" stays as it is.
        while (label.length() > 1 && (label.endsWith("/") || label.endsWith("\\"))) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

    /** Whether two paths live on the same file store (same mounted volume).
     *  Falls back to false if the store can't be determined. */
    static boolean sameStore(File a, File b) {
        try {
            File na = nearestExisting(a);
            File nb = nearestExisting(b);
            // A path with no existing ancestor can't be placed on a store and is treated as a
            // different volume.
            if (na == null || nb == null) return false;
            return Files.getFileStore(na.toPath()).equals(Files.getFileStore(nb.toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    /** The closest existing ancestor of {@code f}, or null if none resolves. */
    private static File nearestExisting(File f) {
        File cur = f == null ? null : f.getAbsoluteFile();
        while (cur != null && !cur.exists()) cur = cur.getParentFile();
        return cur;
    }

    /** The connection-root remote trash: {@code /.cullstack-trash} on the server. */
    public static TrashRoot remoteRoot(FileItem.Source source, String profileId, String label) {
        return new TrashRoot(source, profileId, "/", "/" + TRASH_DIR_NAME, label);
    }

    /**
     * The trash root whose {@code filesDir} contains {@code file}, or null when it isn't inside any
     * known trash.
     */
    public static TrashRoot trashRootContaining(File file, List<File> extraBases) {
        if (file == null) return null;
        String path = file.getAbsolutePath();
        for (TrashRoot root : knownRoots(extraBases)) {
            String files = root.filesDir().getAbsolutePath();
            // The separator test keeps a sibling like files2 from matching files.
            if (path.equals(files) || path.startsWith(files + File.separator)) return root;
        }
        return null;
    }

    /**
     * The sidecar record for a trashed {@code file}, or null when the file is not inside a trash's
     * {@code files/} area (or is that area itself).
     */
    public static Entry entryAt(File file, List<File> extraBases) {
        TrashRoot root = trashRootContaining(file, extraBases);
        if (root == null) return null;
        String rel = relativize(root.filesDir().getAbsolutePath(), file.getAbsolutePath());
        // An empty rel means the files/ folder itself, which has no sidecar.
        if (rel == null || rel.isEmpty()) return null;
        return readManifest(root, rel);
    }

    /**
     * Whether {@code item} can be put in a trash at all. Navigation rows, section headers, and the
     * pseudo-locations (Apple Photos, Google Photos) cannot.
     */
    public static boolean canBeTrashed(FileItem item) {
        if (item == null || item.isParentNav() || item.isHeader()) return false;
        if (item.isPhotos() || item.isGooglePhotos()) return false; // not real files
        // Beyond the excluded rows, eligibility depends only on the item's source.
        return needsManagedTrash(item.getSource());
    }

    /**
     * Whether every real entry in {@code items} can be trashed. False for an empty or
     * all-ineligible selection.
     */
    public static boolean allCanBeTrashed(List<FileItem> items) {
        if (items == null) return false;
        boolean any = false;
        for (FileItem item : items) {
            // Rows that are not real files are skipped and don't count toward any. A selection of
            // only such rows gives false.
            if (item == null || item.isParentNav() || item.isHeader()
                    || item.isPhotos() || item.isGooglePhotos()) continue;
            any = true;
            if (!canBeTrashed(item)) return false;
        }
        return any;
    }

    /** Whether items from {@code source} go into one of our managed trashes. */
    public static boolean needsManagedTrash(FileItem.Source source) {
        return source == FileItem.Source.LOCAL || source == FileItem.Source.SFTP || source == FileItem.Source.WEBDAV
                || source == FileItem.Source.DROPBOX || source == FileItem.Source.ONEDRIVE;
    }

    /**
     * The local trash roots with contents — the default root for the home folder plus one per extra
     * base. An extra base whose trash path equals the default one is not added again; empty roots are
     * dropped.
     */
    public static List<TrashRoot> knownRoots(List<File> extraBases) {
        List<TrashRoot> roots = new ArrayList<>();
        // Home is on its own store, so this resolves to the ~/.cullstack/trash root.
        TrashRoot def = rootFor(new File(System.getProperty("user.home")));
        if (hasContents(def)) roots.add(def);
        if (extraBases != null) {
            for (File base : extraBases) {
                TrashRoot r = new TrashRoot(FileItem.Source.LOCAL, null, base.getAbsolutePath(),
                        new File(base, TRASH_DIR_NAME).getAbsolutePath(),
                        base.getName().isEmpty() ? base.getAbsolutePath() : base.getName());
                // An extra base whose trash path matches the default one is skipped, so the home
                // trash is listed once.
                if (hasContents(r) && !r.trashPath().equals(def.trashPath())) roots.add(r);
            }
        }
        return roots;
    }

    /** The mount-point directory of the volume containing {@code f} (its topmost ancestor on the
     *  same file store), or null if it can't be determined. */
    static File mountPointOf(File f) {
        if (f == null) return null;
        File cur = f.getAbsoluteFile();
        while (cur != null && !cur.exists()) cur = cur.getParentFile();
        if (cur == null) return null;
        try {
            FileStore store = Files.getFileStore(cur.toPath());
            File mount = cur;
            File parent = cur.getParentFile();
            // Keeps climbing while the parent is on the same store. Example: /Volumes/X/a stops at
            // /Volumes/X when /Volumes sits on another store.
            while (parent != null) {
                try {
                    if (Files.getFileStore(parent.toPath()).equals(store)) {
                        mount = parent;
                        parent = parent.getParentFile();
                    } else break;
                } catch (IOException e) {
                    break;
                }
            }
            return mount;
        } catch (IOException e) {
            return null;
        }
    }

    /** A trashed item's sidecar: the trash root it lives in, its position there, and where, what
     *  and when it came from. */
    public record Entry(TrashRoot root,
                        String relPath, String originalPath, String name, boolean directory,
                        long size, long deletedAt) {
        /**
         * relPath always uses '/' and is converted to the local separator here.
         */
        public File trashedFile() { return new File(root.filesDir(), relPath.replace('/', File.separatorChar)); }
        public File infoFile()    { return new File(root.infoDir(),  relPath.replace('/', File.separatorChar) + INFO_SUFFIX); }
    }

    /** Announces each physical move of a remote merge, so a caller can re-key its rows per child. */
    interface MergeListener { void moved(String fileAbs, String dstAbs, boolean isDir); }

    /**
     * Move {@code file} into the trash of the volume it lives on, recording its origin.
     * Throws {@link IOException} if it doesn't exist or can't be moved.
     */
    public static Entry trash(File file) throws IOException {
        if (file == null || !file.exists()) {
            throw new IOException("Nothing to trash: " + file);
        }
        return trash(file, rootFor(file));
    }

    /**
     * Move {@code file} into {@code root}'s trash at its path relative to the root's base, and
     * write its sidecar. A failed sidecar write is only logged, since the item is already moved.
     */
    public static Entry trash(File file, TrashRoot root) throws IOException {
        if (file == null || !file.exists()) {
            throw new IOException("Nothing to trash: " + file);
        }
        // Null when the file is not under the root's base path. Trashing there would have no
        // relative place.
        String rel = relativize(root.basePath(), file.getAbsolutePath());
        if (rel == null) {
            throw new IOException("Not under its own volume root: " + file.getAbsolutePath());
        }
        String trashAbs = root.trashPath();
        // A prefix test on the absolute path, bounded by a separator, stops the trash folder, or
        // anything already under it, from being moved into itself.
        if (file.getAbsolutePath().equals(trashAbs)
                || file.getAbsolutePath().startsWith(trashAbs + File.separator)) {
            throw new IOException("Already in the trash: " + file.getAbsolutePath());
        }

        boolean directory = file.isDirectory();
        long size = directory ? sizeOfTree(file) : file.length();
        // The item keeps its place under the root's base. For example, base /Volumes/X and file
        // /Volumes/X/a/b.jpg give rel "a/b.jpg", so dest is <trash>/files/a/b.jpg.
        File dest = new File(root.filesDir(), rel.replace('/', File.separatorChar));
        File destParent = dest.getParentFile();
        // Read before ensureFolder runs, because that call creates the trash folder. The folder is
        // then hidden only when this call made it.
        boolean dirWasNew = !root.dir().exists();

        // Silent on failure so a read-only volume surfaces as a trash-unavailable error.
        if (!ensureFolder(destParent)) {
            throw new TrashUnavailableException(root.label(), "Could not create trash folder: " + destParent, null);
        }
        // Runs only for a trash folder this call created, so an existing folder's attributes are
        // left as they are.
        if (dirWasNew) hideOnWindows(root.dir());

        boolean merged = false;
        if (dest.exists()) {
            // Symbolic links on either side are left out of the merge, so children are never moved
            // through a link. A link collision takes the copy-name branch instead.
            if (directory && dest.isDirectory() && !Files.isSymbolicLink(dest.toPath())
                    && !Files.isSymbolicLink(file.toPath())) {
                // Two directories meet: merge the children into the directory already there rather
                // than putting a suffixed sibling beside it.
                try {
                    mergeInto(file, dest);
                } catch (IOException e) {
                    // Some children may already sit in the trash: carry their data and write a
                    // sidecar so the partial state is visible, then report the failure.
                    dataIntoTrash(file, dest, true);
                    try {
                        writeManifest(new Entry(root, rel, file.getAbsolutePath(), file.getName(), true, sizeOfTree(dest),
                                System.currentTimeMillis()));
                    } catch (IOException ignored) {
                        // best effort on the partial state — the real failure is more useful
                    }
                    throw e;
                }
                merged = true;
                // Sidecars of earlier trashings inside this folder are replaced by the one written below.
                deleteRecursive(new File(root.infoDir(), rel.replace('/', File.separatorChar)));
                // Measured after the merge, so the size covers both what was already in the trash
                // and what was just added.
                size = sizeOfTree(dest);
            } else {
                // A file (or kind-different) collision: put it beside the one already there under a
                // free copy name, so the occupant and its manifest stay intact.
                String[] siblings = destParent == null ? null : destParent.list();
                // The current names in the destination folder are passed, so the copy name avoids
                // every existing sibling.
                String collision = CopyNames.next(file.getName(), directory,
                        siblings == null ? null : Arrays.asList(siblings));
                dest = new File(destParent, collision);
                // Recomputed from the renamed dest so the sidecar and Entry point at the copy
                // name. Because dest lies under filesDir, this keeps the same "a/b.jpg" shape as
                // before.
                rel  = relativize(root.filesDir().getAbsolutePath(), dest.getAbsolutePath());
            }
        }

        // Move the item into the trash as a unit, retrying a few times if the move is briefly refused.
        if (!merged) moveRetryingWhileInUse(file.toPath(), dest.toPath());
        dataIntoTrash(file, dest, directory);

        // originalPath is the item's path before the move, and name is its original name, even
        // when dest got a copy name.
        Entry entry = new Entry(root, rel, file.getAbsolutePath(), file.getName(), directory, size, System.currentTimeMillis());
        try {
            writeManifest(entry);
        } catch (IOException e) {
            // The item is in the trash without restore info — report it, don't throw.
            log.warn("[trash] " + file + " moved to " + dest + " but its manifest could not be written: " + e.getMessage());
        }
        return entry;
    }

    /** Trash every file in {@code files}, each into the trash of its own volume. */
    public static IOException trashBatch(List<File> files, List<Entry> entries) {
        return trashBatch(files, null, entries);
    }

    /**
     * Trash every file in {@code files} into {@code root} (or each file's own root when null).
     * Every file is attempted even after a failure.
     *
     * @param entries if non-null, receives a record per file trashed
     * @return the first failure, or null on full success
     */
    public static IOException trashBatch(List<File> files, TrashRoot root, List<Entry> entries) {
        IOException firstFailure = null;
        for (File f : files) {
            try {
                Entry e = root == null ? trash(f) : trash(f, root);
                // Only files that were trashed get an entry. Failed files leave no trace in
                // entries.
                if (entries != null) entries.add(e);
            } catch (IOException ex) {
                if (firstFailure == null) firstFailure = ex;
            }
        }
        return firstFailure;
    }

    public static Entry trashRemote(RemoteAdapter adapter, FileItem item) throws IOException {
        return trashRemote(adapter, item, false);
    }

    /**
     * Trash a remote entry {@code item} over {@code adapter}'s connection. The configured trash
     * folder is tried first (unless it already failed for this part of the tree), then a
     * {@code .cullstack-trash} under each candidate base from {@link #basesToTry}. When none can
     * hold the item, a {@link TrashUnavailableException} is thrown.
     *
     * @throws IOException when the item can't be trashed on any candidate location
     */
    public static Entry trashRemote(RemoteAdapter adapter, FileItem item, boolean carryRatings) throws IOException {
        if (adapter == null) throw new IOException("Not connected");
        String path = normalisePath(RemoteBackends.pathOf(item));
        if (path == null || path.isEmpty()) throw new IOException("No remote path");
        // Used only to refuse the connection root. The root's trash paths are derived from path
        // itself.
        String rel = path.startsWith("/") ? path.substring(1) : path;
        if (rel.isEmpty()) throw new IOException("Refusing to trash the connection root");
        // Never double-trash: something already under a known trash is restored, not trashed again.
        if (trashContaining(adapter.getProfileId(), path) != null) {
            throw new IOException("Already in the trash: " + path);
        }
        IOException last = null;

        // 1. The configured folder, unless it is already known to fail for this part of the tree.
        String configured = configuredTrashFolder(adapter.getProfileId());
        // After a failure is remembered, every item under that parent or its subfolders goes
        // straight to the per-base trashes. This avoids retrying the configured folder for each
        // one.
        if (configured != null && !configuredKnownToFail(adapter.getProfileId(), path)) {
            try {
                Entry entry = trashAt(adapter, item, path, parentOf(configured), configured, carryRatings);
                // The configured folder's parent counts as the working base, so later items under
                // it also try a trash there.
                rememberWorking(adapter, parentOf(configured), configured);
                return entry;
            } catch (IOException e) {
                // The item's parent is recorded rather than the item, so siblings trashed in the
                // same batch skip the configured folder too.
                rememberConfiguredFailed(adapter.getProfileId(), path);
                log.info("[trash] " + adapter.backendName() + ": configured folder " + configured
                        + " cannot hold " + path + " (" + e.getMessage() + "); using one beside the photos instead");
                last = e;
            }
        }

        // 2. A trash under each candidate base in turn.
        for (String base : basesToTry(adapter.getProfileId(), path)) {
            try {
                Entry entry = trashUnder(adapter, item, path, base, carryRatings);
                rememberWorking(adapter, base, entry.root().trashPath());
                return entry;
            } catch (IOException e) {
                last = e;
            }
        }
        throw new TrashUnavailableException(adapter.backendName(),
                "No writable trash on the same filesystem as " + path
                        + (last == null ? "" : ": " + last.getMessage()), last);
    }

    /**
     * The candidate bases for trashing {@code path}: the bases that worked before for this
     * connection and contain the path (longest first), then {@code "/"}, then every ancestor of the
     * path's parent from the root down.
     */
    static List<String> basesToTry(String profileId, String path) {
        List<String> bases = new ArrayList<>();
        Set<String> known = WORKING_BASES.get(profileId);
        // Longest-prefix first, so `/a/b` is tried before `/a` for a file under `/a/b`.
        if (known != null) known.stream()
                .filter(b -> path.startsWith("/".equals(b) ? "/" : b + "/"))
                .sorted(Comparator.<String>comparingInt(String::length).reversed())
                .forEach(bases::add);
        // The connection root is always a candidate, even when no earlier trash worked.
        if (!bases.contains("/")) bases.add("/");
        StringBuilder prefix = new StringBuilder();
        // Only the parent's segments are used, so the item itself is never a base. This matters
        // because trashAt refuses to trash a base.
        for (String seg : parentOf(path).split("/")) {
            if (seg.isEmpty()) continue;
            prefix.append('/').append(seg);
            String p = prefix.toString();
            if (!bases.contains(p)) bases.add(p);
        }
        return bases;
    }

    /** Per connection: the base paths under which a trash worked before in this session. */
    private static final Map<String, Set<String>> WORKING_BASES = new ConcurrentHashMap<>();

    private static void rememberWorking(RemoteAdapter adapter, String base, String trashPath) {
        // The base is normalised before storing, so "/a/" and "/a" are one entry.
        WORKING_BASES.computeIfAbsent(adapter.getProfileId(), id -> ConcurrentHashMap.newKeySet())
                .add(normalisePath(base));
        AppPreferences.rememberTrashPath(adapter.getProfileId(), trashPath);
        // Record the trash in the server-side index as well. Best effort.
        addToIndex(adapter, trashPath);
    }

    /** Per connection: parent folders under which the configured trash folder already failed. */
    private static final Map<String, Set<String>> CONFIGURED_FAILS_UNDER = new ConcurrentHashMap<>();

    /** Whether the configured folder already failed for a path under the parent of {@code path}. */
    private static boolean configuredKnownToFail(String profileId, String path) {
        if (profileId == null) return false;
        Set<String> parents = CONFIGURED_FAILS_UNDER.get(profileId);
        if (parents == null) return false;
        String parent = parentOf(normalisePath(path));
        for (String t : parents)
            if (parent.equals(t) || parent.startsWith("/".equals(t) ? "/" : t + "/")) return true;
        return false;
    }

    private static void rememberConfiguredFailed(String profileId, String path) {
        if (profileId == null) return;
        CONFIGURED_FAILS_UNDER.computeIfAbsent(profileId, id -> ConcurrentHashMap.newKeySet())
                .add(parentOf(normalisePath(path)));
    }

    /** Forget the session memory for a connection (working bases and configured-folder failures). */
    public static void forgetSession(String profileId) {
        if (profileId == null) return;
        WORKING_BASES.remove(profileId);
        CONFIGURED_FAILS_UNDER.remove(profileId);
    }

    /** Where the configured trash folder of a profile is looked up; replaceable in tests. */
    static java.util.function.Function<String, String> configuredFolderSource =
            TrashService::configuredFolderFromStore;

    private static String configuredFolderFromStore(String profileId) {
        try {
            ConnectionProfile profile = ConnectionStore.get().byId(profileId);
            return profile == null ? null : profile.trashFolder;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The trash folder configured for a connection, normalised to an absolute path, or null when
     * none is set or it is not inside the {@code .cullstack} namespace.
     */
    static String configuredTrashFolder(String profileId) {
        if (profileId == null) return null;
        String raw = configuredFolderSource.apply(profileId);
        if (raw == null || raw.isBlank()) return null;
        String s = raw.strip();
        // A relative setting is anchored at the root, for example ".cullstack-bin" becomes
        // "/.cullstack-bin".
        if (!s.startsWith("/")) s = "/" + s;
        String folder = normalisePath(s);
        // Enforced here too, since a stored value may not have passed the settings check.
        if ("/".equals(folder) || !isNamespaced(folder)) {
            log.warn("[trash] ignoring configured trash folder " + raw
                    + ": its name must start with " + NAMESPACE);
            return null;
        }
        return folder;
    }

    /** The configured trash folder plus every trash path remembered for this connection. */
    static LinkedHashSet<String> knownTrashPaths(String profileId) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String configured = configuredTrashFolder(profileId);
        if (configured != null) out.add(configured);
        if (profileId != null) {
            for (String p : AppPreferences.getKnownTrashPaths(profileId)) {
                out.add(normalisePath(p));
            }
        }
        return out;
    }

    /**
     * The deepest known trash folder that {@code path} is or lies in, falling back to any
     * {@code .cullstack-trash} segment in the path; null when it belongs to none. Deepest, because a
     * known trash may be nested inside another.
     */
    public static String trashContaining(String profileId, String path) {
        if (path == null || path.isEmpty()) return null;
        String needle = normalisePath(path);
        String deepest = null;
        for (String trash : knownTrashPaths(profileId)) {
            // The trash must be the whole path or followed by "/", so /.cullstack-trash does not
            // claim /.cullstack-trash-old. When several known trashes match, the longest one wins.
            if ((needle.equals(trash) || needle.startsWith(trash + "/"))
                    && (deepest == null || trash.length() > deepest.length())) {
                deepest = trash;
            }
        }
        if (deepest != null) return deepest;
        // Not a known location, but the folder name still marks a trash.
        String marker = "/" + TRASH_DIR_NAME + "/";
        int at = needle.indexOf(marker);
        // The path is cut just after the marker's folder name. Example:
        // "/x/.cullstack-trash/files/a.jpg" has the marker at index 2, so the result is
        // substring(0, 2 + 1 + 16) = "/x/.cullstack-trash".
        if (at >= 0) return needle.substring(0, at + 1 + TRASH_DIR_NAME.length());
        if (needle.endsWith("/" + TRASH_DIR_NAME)) return needle;
        return null;
    }

    /** The remote trash that contains {@code item}, described as a root, or null. */
    public static TrashRoot remoteTrashRootContaining(FileItem item) {
        if (item == null || item.isLocal()) return null;
        String trash = trashContaining(item.getProfileId(), RemoteBackends.pathOf(item));
        if (trash == null) return null;
        String parent = parentOf(trash);
        return new TrashRoot(item.getSource(), item.getProfileId(), parent, trash,
                RemoteBackends.backendName(item.getSource()));
    }

    /**
     * Trash {@code item} beneath {@code base} using {@code base + TRASH_DIR_NAME} as the trash root.
     */
    private static Entry trashUnder(RemoteAdapter adapter, FileItem item, String path,
                                    String base, boolean carryRatings) throws IOException {
        String nb = normalisePath(base);
        // At the root the trash is "/.cullstack-trash" rather than "//.cullstack-trash".
        String trashParent = "/".equals(nb) ? "" : nb;
        return trashAt(adapter, item, path, nb, trashParent + "/" + TRASH_DIR_NAME, carryRatings);
    }

    private static Entry trashAt(RemoteAdapter adapter, FileItem item, String path, String base,
                                 String trashPath, boolean carryRatings) throws IOException {
        String nb = normalisePath(base);
        String p = normalisePath(path);
        String trash = normalisePath(trashPath);
        String prefix = "/".equals(nb) ? "/" : nb + "/";
        if (!p.startsWith(prefix)) throw new IOException("Not under " + nb);
        String rel = p.substring(prefix.length());
        // An empty rel means path is the base itself, which can't be moved into a trash inside it.
        if (rel.isEmpty()) throw new IOException("Refusing to trash a base itself");
        TrashRoot root = new TrashRoot(item.getSource(), adapter.getProfileId(), nb, trash,
                adapter.backendName());

        String destTrash = trash + "/" + FILES;
        String destAbs = destTrash + "/" + rel;
        // The created folders are kept so a failed move can prune the ones left empty.
        List<String> created = mkdirsRemote(adapter, parentOf(destAbs));

        if (adapter.exists(destAbs)) {
            // remoteIsDir gives null when it can't tell. Only a confirmed folder is merged; an
            // unknown kind takes the free-name path.
            if (item.isDirectory() && Boolean.TRUE.equals(remoteIsDir(adapter, destAbs))) {
                // Merge into the folder already in the trash, then replace the sidecars below it
                // with one for the whole folder.
                mergeRemote(adapter, p, destAbs, (from, fAbs, dirx) ->
                        remoteDataIntoTrash(item, from, fAbs, dirx, carryRatings));
                String r = destAbs.substring(destTrash.length() + 1);
                String info = trash + "/" + INFO + "/" + r;
                try {
                    if (adapter.exists(info)) {
                        // Sidecars of earlier trashings inside the merged folder are removed. The
                        // folder-level sidecar written next replaces them.
                        deleteRemoteTree(adapter, info, () -> false, null);
                    }
                } catch (IOException ignored) {
                    // stale sidecars are left in place
                }
                // -1 marks a size that was not measured. weigh counts it as zero.
                Entry entry = new Entry(root, r, p, item.getName(), true, -1, System.currentTimeMillis());
                writeRemoteManifest(adapter, entry);
                return entry;
            }
            destAbs = nextFreeRemoteName(adapter, destAbs, item.getName(), item.isDirectory());
        }

        // Never overwrite whatever is at the destination.
        try {
            // The created list is only pruned when the move fails. After a successful move the
            // folders hold the item.
            adapter.moveFileNoOverwrite(p, destAbs);
        } catch (IOException e) {
            pruneCreatedQuietly(adapter, created);
            throw e;
        }
        remoteDataIntoTrash(item, p, destAbs, item.isDirectory(), carryRatings);
        // Taken from destAbs after any renaming, so the sidecar path matches where the item
        // actually sits.
        String rel2 = destAbs.substring(destTrash.length() + 1);

        // A folder's size is not walked here.
        Entry entry = new Entry(root, rel2, p, item.getName(), item.isDirectory(),
                item.isDirectory() ? -1 : item.getSize(), System.currentTimeMillis());
        writeRemoteManifest(adapter, entry);
        return entry;
    }

    /**
     * Best-effort cleanup of the destination parents created for a move that then failed, deepest
     * first, stopping at the first one that isn't empty. Never throws.
     */
    private static void pruneCreatedQuietly(RemoteAdapter adapter, List<String> created) {
        // created is root-first, so walking it backwards removes the deepest folder first. The
        // first non-empty folder stops the loop, since everything above it holds that folder.
        for (int i = created.size() - 1; i >= 0; i--) {
            String dir = created.get(i);
            try {
                if (!adapter.listFiles(dir).isEmpty()) return; // occupied — stop, ancestors are shared
                adapter.deleteFile(dir);
            } catch (IOException ignored) {
                return; // best-effort — leave whatever's left in place
            }
        }
    }

    /**
     * Create {@code path} and every missing ancestor, from the nearest existing ancestor down.
     * A failed create is tolerated when the folder exists afterwards.
     *
     * @return each directory handled, root-first — what {@link #pruneCreatedQuietly} may remove
     */
    private static List<String> mkdirsRemote(RemoteAdapter adapter, String path) throws IOException {
        List<String> missing = new ArrayList<>();
        List<String> created = new ArrayList<>();
        if (path == null || path.isEmpty() || "/".equals(path)) return created;
        String cur = path;
        // Climbs until an existing ancestor is found. Example: with only /t present, /t/files/a/b
        // gives missing = [/t/files, /t/files/a, /t/files/a/b].
        while (cur != null && !cur.isEmpty() && !"/".equals(cur) && !adapter.exists(cur)) {
            missing.add(0, cur); // ancestors first, so they are created before their children
            cur = parentOf(cur);
        }
        for (String dir : missing) {
            try {
                adapter.createFolder(dir);
                created.add(dir);
            } catch (IOException mkdirFailure) {
                // Another client, or an earlier attempt, may have made the folder meanwhile. Only
                // a folder that is still missing is an error.
                if (!adapter.exists(dir)) {
                    throw new TrashUnavailableException(adapter.backendName(),
                            "Could not create the trash folder on the server ("
                                    + dir + "): " + mkdirFailure.getMessage(), mkdirFailure);
                }
                // It exists anyway — proceed.
                created.add(dir);
            }
        }
        return created;
    }

    /**
     * Whether the remote {@code path} is a directory, resolved from its parent's listing. Null means
     * it can't be told (not listed, or the listing failed).
     */
    static Boolean remoteIsDir(RemoteAdapter adapter, String path) {
        // The name is matched in the parent's listing. A path ending in "/" has an empty name and
        // matches nothing.
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            for (FileItem c : adapter.listFiles(parentOf(path))) {
                if (name.equals(c.getName())) return c.isDirectory();
            }
            return null; // the parent's listing omits the object
        } catch (IOException notListed) {
            return null;
        }
    }

    static void mergeRemote(RemoteAdapter adapter, String src, String dst) throws IOException {
        mergeRemote(adapter, src, dst, null);
    }

    /** Merge the remote folder {@code src} into the existing folder {@code dst}: children move
     *  individually without overwrite, a folder meeting a folder merges recursively, and any other
     *  collision gets a free copy name. Afterwards {@code src} is removed. */
    static void mergeRemote(RemoteAdapter adapter, String src, String dst,
                            MergeListener onMoved) throws IOException {
        // Seeded from dst's listing and updated after each move, so a later collision in the same
        // pass avoids the names just used.
        Map<String, Boolean> used = new LinkedHashMap<>();
        for (FileItem c : adapter.listFiles(dst)) used.put(c.getName(), c.isDirectory());
        for (FileItem c : adapter.listFiles(src)) {
            String name = c.getName();
            String cAbs = src + "/" + name;
            Boolean dstKind = used.get(name);
            if (dstKind == null) {
                adapter.moveFileNoOverwrite(cAbs, dst + "/" + name);
                used.put(name, c.isDirectory());
                if (onMoved != null) onMoved.moved(cAbs, dst + "/" + name, c.isDirectory());
            } else if (c.isDirectory() && dstKind) {
                mergeRemote(adapter, cAbs, dst + "/" + name, onMoved);
            } else {
                String fresh = CopyNames.next(name, c.isDirectory(), used.keySet());
                adapter.moveFileNoOverwrite(cAbs, dst + "/" + fresh);
                used.put(fresh, c.isDirectory());
                if (onMoved != null) onMoved.moved(cAbs, dst + "/" + fresh, c.isDirectory());
            }
        }
        // src's contents moved out one by one, so the folder is (normally) empty
        deleteRemoteTree(adapter, src, () -> false, null);
    }

    /**
     * Remove a remote trash folder itself when {@link #removableWhenEmpty} allows it, and drop it
     * from the server-side index.
     *
     * @return true when the folder was removed
     */
    public static boolean removeRemoteIfEmpty(RemoteAdapter adapter, TrashRoot root) {
        if (!removableWhenEmpty(adapter, root)) return false;
        String folder = normalisePath(root.trashPath());
        try {
            deleteRemoteTree(adapter, folder, () -> false, null);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        // The index entry is dropped only after the folder itself is gone.
        removeFromIndex(adapter, folder);
        return true;
    }

    /**
     * Whether {@code root}'s remote trash folder may be removed: it is not the configured trash
     * folder, it exists, and it holds no file at any depth. False when that can't be determined.
     */
    public static boolean removableWhenEmpty(RemoteAdapter adapter, TrashRoot root) {
        if (adapter == null || root == null || root.isLocal()) return false;
        String folder = normalisePath(root.trashPath());
        String configured = configuredTrashFolder(adapter.getProfileId());
        // The configured trash folder is never removed, even when empty, since it is the
        // connection's chosen destination.
        if (configured != null && normalisePath(configured).equals(folder)) return false;
        try {
            return adapter.exists(folder) && !holdsAnyFile(adapter, folder);
        } catch (IOException | RuntimeException probeFailed) {
            return false; // cannot say -> do not remove
        }
    }

    /** True when {@code dir} holds a file at any depth. A listing failure is thrown to the caller. */
    private static boolean holdsAnyFile(RemoteAdapter adapter, String dir) throws IOException {
        List<String> pending = new ArrayList<>();
        for (FileItem it : adapter.listFiles(dir)) {
            // Files at this level are checked before any subfolder is listed. A tree that holds
            // only empty folders counts as empty.
            if (!it.isDirectory()) return true;
            pending.add(dir + "/" + it.getName());
        }
        for (String child : pending) {
            if (holdsAnyFile(adapter, child)) return true;
        }
        return false;
    }

    /** A free path beside {@code path} for an item called {@code name}, by {@link CopyNames}. */
    private static String nextFreeRemoteName(RemoteAdapter adapter, String path, String name,
                                             boolean directory) throws IOException {
        String parent = parentOf(path);
        List<String> taken = new ArrayList<>();
        try {
            for (FileItem c : adapter.listFiles(parent)) taken.add(c.getName());
        } catch (IOException ignored) {
            // an unlistable parent offers no names to avoid
        }
        return parent + "/" + CopyNames.next(name, directory, taken);
    }

    /** Upload the sidecar of a remote entry. Upload failures are swallowed. */
    private static void writeRemoteManifest(RemoteAdapter adapter, Entry entry) throws IOException {
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("originalPath", entry.originalPath());
        manifest.put("name", entry.name());
        manifest.put("directory", entry.directory());
        manifest.put("size", entry.size());
        manifest.put("deletedAt", entry.deletedAt());
        manifest.put("source", entry.root().source().name());
        if (entry.root().profileId() != null) manifest.put("profileId", entry.root().profileId());
        // The sidecar mirrors the item's path under info/. Example:
        // /.cullstack-trash/files/a/b.jpg has its sidecar at /.cullstack-trash/info/a/b.jpg.json.
        String remote = entry.root().trashPath() + "/" + INFO + "/" + entry.relPath() + INFO_SUFFIX;
        // Created outside the try, so only a failure to make the temp file leaves this method.
        // Formatting, folder creation and upload failures return quietly.
        File tmp = File.createTempFile("cullstack-trash", INFO_SUFFIX);
        try {
            Files.writeString(tmp.toPath(), Json.object(manifest, 0) + "\n", StandardCharsets.UTF_8);
            mkdirsRemote(adapter, parentOf(remote));
            adapter.uploadFile(remote, tmp);
        } catch (IOException e) {
            return;
        } finally {
            tmp.delete();
        }
    }

    /** Collapse repeated slashes and drop trailing ones; null or empty becomes {@code "/"}. */
    public static String normalisePath(String path) {
        if (path == null || path.isEmpty()) return "/";
        // A relative path stays relative: "a//b/" becomes "a/b".
        String p = path.replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? "/" : p;
    }

    /** The parent of a remote path; {@code "/"} for top-level entries. */
    public static String parentOf(String path) {
        if (path == null) return null;
        // Examples: "/a/b/" gives "/a", "/a" gives "/", and "a" (no slash) gives "/".
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        return slash <= 0 ? "/" : p.substring(0, slash);
    }

    public static List<TrashRoot> remoteTrashRoots(RemoteAdapter adapter) {
        return remoteTrashRoots(adapter, List.of());
    }

    /**
     * The remote trash roots with something in {@code files/}: those in the server-side index, those
     * remembered for this connection, and a {@code .cullstack-trash} at every ancestor of each of
     * {@code hintPaths}.
     */
    public static List<TrashRoot> remoteTrashRoots(RemoteAdapter adapter, List<String> hintPaths) {
        List<TrashRoot> roots = new ArrayList<>();
        if (adapter == null) return roots;
        Set<String> seen = new LinkedHashSet<>();
        // Index entries come first, then paths remembered locally. seen removes duplicates by
        // normalised path.
        LinkedHashSet<String> candidates = new LinkedHashSet<>(readIndex(adapter));
        candidates.addAll(AppPreferences.getKnownTrashPaths(adapter.getProfileId()));
        for (String trash : candidates) addIfOccupied(adapter, trash, seen, roots);
        for (String hint : hintPaths) {
            if (hint == null || hint.isEmpty()) continue;
            for (String ancestor : ancestorsOf(hint)) {
                // For the root ancestor this gives "/.cullstack-trash", not "//.cullstack-trash".
                addIfOccupied(adapter, ("/".equals(ancestor) ? "" : ancestor) + "/" + TRASH_DIR_NAME, seen, roots);
            }
        }
        return roots;
    }

    private static void addIfOccupied(RemoteAdapter adapter, String trash, Set<String> seen, List<TrashRoot> roots) {
        if (trash == null || trash.isEmpty()) return;
        if (!seen.add(normalisePath(trash))) return;
        try {
            // An empty or unreadable files/ area is skipped and not remembered. Only an occupied
            // trash is recorded in preferences.
            if (adapter.listFiles(trash + "/" + FILES).isEmpty()) return;
            roots.add(rootAt(adapter, trash));
            AppPreferences.rememberTrashPath(adapter.getProfileId(), trash);
        } catch (IOException ignored) {
            // no readable files/ area — not a trash worth showing
        }
    }

    /** {@code path} and each of its ancestors, deepest first, ending with {@code "/"}. */
    static List<String> ancestorsOf(String path) {
        List<String> out = new ArrayList<>();
        // Example: "/a/b" gives ["/a/b", "/a", "/"].
        for (String cur = normalisePath(path); cur != null && !cur.isEmpty() && !"/".equals(cur); cur = parentOf(cur)) {
            out.add(cur);
        }
        out.add("/");
        return out;
    }

    private static TrashRoot rootAt(RemoteAdapter adapter, String trash) {
        String folder = normalisePath(trash);
        String base = parentOf(folder);
        return new TrashRoot(adapter.source(), adapter.getProfileId(), base, folder,
                adapter.backendName() + ("/".equals(base) ? "" : " " + base));
    }

    /** The trash folders listed in the server-side index; empty when it is missing or unreadable. */
    static List<String> readIndex(RemoteAdapter adapter) {
        List<String> out = new ArrayList<>();
        File tmp = null;
        try {
            if (!adapter.exists(INDEX_FILE)) return out;
            tmp = File.createTempFile("cullstack-trash-index", ".txt");
            // The empty placeholder made by createTempFile is removed, so the download writes to
            // that path afresh.
            tmp.delete();
            adapter.downloadFile(INDEX_FILE, tmp);
            for (String line : Files.readAllLines(tmp.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Blank lines and lines that don't start with "/" are dropped.
                if (!trimmed.isEmpty() && trimmed.startsWith("/")) out.add(normalisePath(trimmed));
            }
        } catch (IOException | RuntimeException e) {
            return out;
        } finally {
            if (tmp != null) tmp.delete();
        }
        return out;
    }

    /** Add {@code trash} to the server-side index. Best effort. */
    static void addToIndex(RemoteAdapter adapter, String trash) {
        String folder = normalisePath(trash);
        File tmp = null;
        try {
            LinkedHashSet<String> index = new LinkedHashSet<>(readIndex(adapter));
            // Already listed: nothing is uploaded, which saves a round trip on every trash.
            if (!index.add(folder)) return;
            tmp = File.createTempFile("cullstack-trash-index", ".txt");
            Files.writeString(tmp.toPath(), String.join("\n", index) + "\n", StandardCharsets.UTF_8);
            adapter.uploadFile(INDEX_FILE, tmp);
        } catch (IOException | RuntimeException ignored) {
            // best effort
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Check a trash folder chosen in the settings: it must be inside the {@code .cullstack}
     * namespace, be creatable, and accept a probe file. Null when fine (or nothing is set), otherwise
     * a short reason.
     */
    public static String checkTrashFolder(RemoteAdapter adapter, String folder) {
        if (adapter == null) return "not connected";
        if (folder == null || folder.isBlank()) return null;
        String path = folder.startsWith("/") ? folder : "/" + folder;
        // The root, or a name outside the namespace, is refused before anything is created on the
        // server.
        if ("/".equals(normalisePath(path)) || !isNamespaced(path)) {
            return "the name must start with .cullstack, so Cullstack can never empty a folder it did not make";
        }
        File probe = null;
        try {
            if (!adapter.exists(path)) {
                try {
                    mkdirsRemote(adapter, path);
                } catch (IOException e) {
                    return shortReason(e);
                }
                if (!adapter.exists(path)) return "could not be created";
            }
            probe = File.createTempFile("cullstack-write-probe", ".tmp");
            Files.writeString(probe.toPath(), "cullstack", StandardCharsets.UTF_8);
            // The probe's name is itself inside the namespace, so a probe left behind is still a
            // Cull Stack file.
            String remoteProbe = path.endsWith("/") ? path + ".cullstack-write-probe" : path + "/.cullstack-write-probe";
            adapter.uploadFile(remoteProbe, probe);
            try {
                adapter.deleteFile(remoteProbe);
                return null;
            } catch (IOException e) {
                // Reported apart from an upload failure, since the folder did accept writes.
                return "writable, but the probe file could not be removed";
            }
        } catch (IOException e) {
            return shortReason(e);
        } finally {
            if (probe != null) probe.delete();
        }
    }

    /** The last part of the root cause's message, or "not writable" when there is none. */
    private static String shortReason(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String message = cause.getMessage();
        if (message == null || message.isBlank()) return "not writable";
        int colon = message.lastIndexOf(": ");
        // Keeps the text after the last ": ". Example: "/x: Permission denied" gives "Permission
        // denied". A message ending in ": " is returned whole.
        return (colon >= 0 && colon + 2 < message.length() ? message.substring(colon + 2) : message).trim();
    }

    /** Whether a local file is in the home trash or under any {@code .cullstack-trash} folder. */
    public static boolean isInLocalTrash(File file) {
        if (file == null) return false;
        String path = file.getAbsolutePath();
        File home = new File(System.getProperty("user.home"));
        String homeTrash = new File(new File(home, NAMESPACE), "trash").getAbsolutePath();
        // Matches the home trash itself or anything under it.
        if (path.equals(homeTrash) || path.startsWith(homeTrash + File.separator)) return true;
        // Any ancestor named .cullstack-trash counts, including the trash folder itself and its
        // info/ area.
        for (File cur = file.getAbsoluteFile(); cur != null; cur = cur.getParentFile()) {
            if (TRASH_DIR_NAME.equals(cur.getName())) return true;
        }
        return false;
    }

    /** Whether {@code path} lies inside the {@code files/} area of a remote trash. */
    public static boolean isInRemoteTrash(String profileId, String path) {
        String trash = trashContaining(profileId, path);
        // True only inside files/, not for files/ itself or the info/ area.
        return trash != null && normalisePath(path).startsWith(trash + "/" + FILES + "/");
    }

    public static boolean isInRemoteTrash(FileItem item) {
        return item != null && !item.isLocal() && isInRemoteTrash(item.getProfileId(), RemoteBackends.pathOf(item));
    }

    /** Whether {@code item} is the {@code files/} folder of a remote trash itself. */
    public static boolean isRemoteTrashFilesRoot(FileItem item) {
        if (item == null || item.isLocal()) return false;
        String path = RemoteBackends.pathOf(item);
        String trash = trashContaining(item.getProfileId(), path);
        return trash != null && normalisePath(path).equals(trash + "/" + FILES);
    }

    public static boolean isInRemoteTrash(String path) {
        return isInRemoteTrash(null, path);
    }

    /** For a path under a remote trash's {@code files/} area: the path it came from, derived from its
     *  position under the trash's parent folder. Null outside such an area. */
    public static String originalPathOf(String profileId, String path) {
        String trash = trashContaining(profileId, path);
        if (trash == null) return null;
        String p = normalisePath(path);
        String files = trash + "/" + FILES + "/";
        // Paths in info/, and the trash folder itself, are not trashed items.
        if (!p.startsWith(files)) return null;
        String rel = p.substring(files.length());
        if (rel.isEmpty()) return null;
        String parent = parentOf(trash);
        // The trash's parent stands in for the base. Example: /a/.cullstack-trash/files/b/c.jpg
        // comes from /a/b/c.jpg, and /.cullstack-trash/files/x.jpg comes from /x.jpg.
        return (parent.equals("/") ? "" : parent) + "/" + rel;
    }

    public static String originalPathOf(FileItem item) {
        return item != null && !item.isLocal() ? originalPathOf(item.getProfileId(), RemoteBackends.pathOf(item)) : null;
    }

    public static String originalPathOf(String path) {
        return originalPathOf(null, path);
    }

    /** What a remote restore would run into: an occupied original path, or a missing parent folder. */
    public record RestorePreflight(boolean anyOccupied, boolean anyMissingParent) {}

    /** Told of each remote file removed while emptying or deleting a tree. */
    public interface EmptyListener {
        void removed(String path);
    }

    /** Check the original locations of trashed remote {@code items} before restoring them. */
    public static RestorePreflight restorePreflight(RemoteAdapter adapter, List<FileItem> items) {
        boolean occupied = false;
        boolean missingParent = false;
        if (adapter == null || items == null) return new RestorePreflight(false, false);
        for (FileItem item : items) {
            String original = originalPathOf(adapter.getProfileId(), RemoteBackends.pathOf(item));
            if (original == null) continue;
            try {
                if (adapter.exists(original)) {
                    // a folder meeting a folder merges, so it doesn't count as occupied
                    if (item.isDirectory() && Boolean.TRUE.equals(remoteIsDir(adapter, original))) continue;
                    occupied = true;
                    continue;
                }
                // The parent is checked only when the original path is free. An occupied path
                // implies its parent exists.
                if (!adapter.exists(parentOf(original))) missingParent = true;
            } catch (IOException ignored) {
                // unknown — leave it to the restore itself
            }
        }
        return new RestorePreflight(occupied, missingParent);
    }

    /**
     * Restore a trashed remote {@code item} to where it came from and remove its sidecar.
     *
     * @param recreateParent recreate the original folder when it no longer exists
     * @param renameOnConflict put the item beside an occupant under a free name instead of failing
     * @return the path it was restored to
     */
    public static String restoreRemote(RemoteAdapter adapter, FileItem item, boolean recreateParent,
                                       boolean renameOnConflict) throws IOException {
        if (adapter == null) throw new IOException("Not connected");
        String path = normalisePath(RemoteBackends.pathOf(item));
        String original = originalPathOf(adapter.getProfileId(), path);
        if (original == null) throw new IOException("Not in a trash: " + path);
        String parent = parentOf(original);
        if (!adapter.exists(parent)) {
            if (!recreateParent) throw new IOException("Original folder no longer exists: " + parent);
            mkdirsRemote(adapter, parent);
        }
        boolean merged = false;
        if (adapter.exists(original)) {
            if (item.isDirectory() && Boolean.TRUE.equals(remoteIsDir(adapter, original))) {
                mergeRemote(adapter, path, original, (from, to, dir) -> remoteDataOutOfTrash(item, from, to, dir));
                merged = true;
            } else {
                if (!renameOnConflict) throw new IOException("Already exists: " + original);
                original = nextFreeRemoteName(adapter, original, item.getName(), item.isDirectory());
            }
        }
        if (!merged) {
            adapter.moveFileNoOverwrite(path, original);
            remoteDataOutOfTrash(item, path, original, item.isDirectory());
        }
        String trash = trashContaining(adapter.getProfileId(), path);
        // The sidecar is found from the item's path inside the trash, not from where it was
        // restored to.
        String info = trash + "/" + INFO + "/" + path.substring((trash + "/" + FILES + "/").length());
        try {
            if (adapter.exists(info + INFO_SUFFIX)) adapter.deleteFile(info + INFO_SUFFIX);
            // A folder can also have sidecars for earlier trashings of its children under
            // info/<rel>/.
            if (item.isDirectory() && adapter.exists(info)) deleteRemoteTree(adapter, info, () -> false, null);
        } catch (IOException ignored) {
            // a leftover sidecar is harmless
        }
        return original;
    }

    public static void emptyRemote(RemoteAdapter adapter, TrashRoot root) throws IOException {
        emptyRemote(adapter, root, null, null);
    }

    /** Delete everything in a remote trash's {@code files/} and {@code info/} areas. */
    public static void emptyRemote(RemoteAdapter adapter, TrashRoot root, BooleanSupplier cancelled,
                                   EmptyListener listener) throws IOException {
        if (adapter == null) throw new IOException("Not connected");
        // No cancellation signal means it never cancels.
        if (cancelled == null) cancelled = () -> false;
        for (String area : new String[]{FILES, INFO}) {
            String dir = root.trashPath() + "/" + area;
            List<FileItem> children;
            try {
                children = adapter.listFiles(dir);
            } catch (IOException e) {
                // A missing or unlistable area is skipped, so emptying a half-made trash still
                // clears the other area.
                continue;
            }
            for (FileItem child : children) {
                if (cancelled.getAsBoolean()) throw new Transfers.Cancelled();
                String childPath = dir + "/" + child.getName();
                if (child.isDirectory()) {
                    deleteRemoteTree(adapter, childPath, cancelled, listener);
                } else {
                    adapter.deleteFile(childPath);
                    if (listener != null) listener.removed(childPath);
                }
                // Cached data is dropped for each top-level item in files/ after it is deleted.
                // Entries in info/ carry none.
                if (FILES.equals(area)) forgetRemoteData(root.source(), root.profileId(), childPath);
            }
        }
    }

    /** Remove {@code trash} from the server-side index, deleting the index when it becomes empty. */
    static void removeFromIndex(RemoteAdapter adapter, String trash) {
        String folder = normalisePath(trash);
        File tmp = null;
        try {
            LinkedHashSet<String> index = new LinkedHashSet<>(readIndex(adapter));
            if (!index.remove(folder)) return;
            tmp = File.createTempFile("cullstack-trash-index", ".txt");
            // When the last entry goes, the index file is deleted instead of being uploaded empty.
            if (index.isEmpty()) {
                adapter.deleteFile(INDEX_FILE);
                return;
            }
            Files.writeString(tmp.toPath(), String.join("\n", index) + "\n", StandardCharsets.UTF_8);
            adapter.uploadFile(INDEX_FILE, tmp);
        } catch (IOException | RuntimeException ignored) {
            // best effort
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /** Delete a remote file or folder tree; an unlistable {@code path} is deleted as a file. */
    public static void deleteRemoteTree(RemoteAdapter adapter, String path, BooleanSupplier cancelled,
                                        EmptyListener listener) throws IOException {
        List<FileItem> children;
        try {
            children = adapter.listFiles(path);
        } catch (IOException e) {
            adapter.deleteFile(path);
            return;
        }
        for (FileItem child : children) {
            // Checked before each child, so a cancel leaves a partly deleted tree and the
            // remaining siblings in place.
            if (cancelled.getAsBoolean()) throw new Transfers.Cancelled();
            String childPath = path.endsWith("/") ? path + child.getName() : path + "/" + child.getName();
            try {
                if (child.isDirectory()) {
                    deleteRemoteTree(adapter, childPath, cancelled, listener);
                    continue;
                }
                adapter.deleteFile(childPath);
                if (listener != null) listener.removed(childPath);
            } catch (Transfers.Cancelled c) {
                // Rethrown as is, so callers can tell a cancel apart from a failed delete.
                throw c;
            } catch (IOException e) {
                throw new IOException("Could not remove " + childPath + ": " + e.getMessage(), e);
            }
        }
        // The folder itself goes last, after its children.
        adapter.deleteFile(path);
    }

    /**
     * Restore a local trash entry to its original path and remove its sidecar.
     *
     * @param recreateParent recreate the original folder when it no longer exists
     * @param renameOnConflict put the item beside an occupant under a free name instead of failing
     * @return where it was restored to
     */
    public static File restore(Entry entry, boolean recreateParent, boolean renameOnConflict) throws IOException {
        File trashed = entry.trashedFile();
        if (!trashed.exists()) throw new IOException("Gone from the trash: " + trashed);
        File target = new File(entry.originalPath());
        File parent = target.getParentFile();
        // A target with no parent, such as a filesystem root, skips this check.
        if (parent != null && !parent.isDirectory()) {
            if (!recreateParent) throw new IOException("Original folder no longer exists: " + parent);
            if (!ensureFolder(parent)) throw new IOException("Could not recreate: " + parent);
        }
        boolean merged = false;
        if (target.exists()) {
            // A link at the target is never merged into. It counts as a collision and takes the
            // rename or fail branch.
            if (entry.directory() && target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
                mergeInto(trashed, target);
                merged = true;
            } else {
                if (!renameOnConflict) throw new IOException("Already exists: " + target);
                String[] siblings = parent == null ? null : parent.list();
                target = new File(parent, CopyNames.next(target.getName(), entry.directory(),
                        siblings == null ? null : Arrays.asList(siblings)));
            }
        }
        if (!merged) Files.move(trashed.toPath(), target.toPath());
        // Also runs after a merge, so data under the trashed folder's key moves to the target
        // either way.
        dataOutOfTrash(trashed, target, entry.directory());
        deleteQuietly(entry.infoFile());
        if (entry.directory()) {
            deleteRecursive(new File(entry.root().infoDir(), entry.relPath().replace('/', File.separatorChar)));
        }
        // Pruning stops at infoDir and filesDir, so the two areas stay while the now empty
        // subfolders inside them go.
        pruneEmptyParents(entry.infoFile().getParentFile(), entry.root().infoDir());
        pruneEmptyParents(trashed.getParentFile(), entry.root().filesDir());
        return target;
    }

    /** Whether restoring would collide with something at the original path (a folder onto a folder
     *  merges and doesn't count). */
    public static boolean originalPathOccupied(Entry entry) {
        File original = new File(entry.originalPath());
        // Occupied means something is there, except when a folder would be restored onto a folder.
        return original.exists() && (!entry.directory() || !original.isDirectory());
    }

    public static boolean originalParentMissing(Entry entry) {
        File parent = new File(entry.originalPath()).getParentFile();
        return parent != null && !parent.isDirectory();
    }

    /** Permanently delete a trash entry, its data rows and its sidecar. */
    public static void purge(Entry entry) throws IOException {
        // The item is deleted before its cached data is dropped, so a failed delete leaves that
        // data in place.
        deleteRecursive(entry.trashedFile());
        forgetData(entry.trashedFile());
        deleteQuietly(entry.infoFile());
        if (entry.directory()) {
            deleteRecursive(new File(entry.root().infoDir(), entry.relPath().replace('/', File.separatorChar)));
        }
        pruneEmptyParents(entry.infoFile().getParentFile(), entry.root().infoDir());
        pruneEmptyParents(entry.trashedFile().getParentFile(), entry.root().filesDir());
    }

    /**
     * Permanently delete whatever is at {@code file} inside a local trash, refusing paths reached
     * through a symbolic link and the {@code files/} folder itself.
     *
     * @return the trash root it was in
     */
    public static TrashRoot purgeAt(File file, List<File> extraBases) throws IOException {
        if (file == null) throw new IOException("Not in a trash: null");
        // Normalised first, so a path like files/../info resolves before the containment check.
        File target = file.toPath().toAbsolutePath().normalize().toFile();
        TrashRoot root = trashRootContaining(target, extraBases);
        if (root == null) throw new IOException("Not in a trash: " + target);
        String rel = relativize(root.filesDir().getAbsolutePath(), target.getAbsolutePath());
        // An empty rel means the files/ folder itself. Emptying all of it is left to empty().
        if (rel == null || rel.isEmpty()) throw new IOException("Use Empty Trash to empty the whole bin");
        Path cur = root.filesDir().toPath().toAbsolutePath().normalize();
        String[] segments = rel.split("/");
        // Every folder between files/ and the target is checked. A link there would point outside
        // the trash.
        for (int i = 0; i < segments.length - 1; i++) {
            cur = cur.resolve(segments[i]);
            if (Files.isSymbolicLink(cur)) throw new IOException("Not in a trash (through a link): " + target);
        }
        // purge is used only when the item has its own sidecar. Without one, the item and any
        // sidecars nested under its path are removed directly.
        Entry entry = new File(root.infoDir(), rel.replace('/', File.separatorChar) + INFO_SUFFIX).isFile()
                ? readManifest(root, rel) : null;
        if (entry != null) {
            purge(entry);
        } else {
            deleteRecursive(target);
            forgetData(target);
            deleteRecursive(new File(root.infoDir(), rel.replace('/', File.separatorChar)));
        }
        return root;
    }

    /** Whether {@code file} is the {@code files/} folder of a known local trash. */
    public static boolean isBin(File file, List<File> extraBases) {
        TrashRoot root = trashRootContaining(file, extraBases);
        return root != null && root.filesDir().getAbsolutePath().equals(file.getAbsolutePath());
    }

    /** Purge the entries of {@code root} trashed at least {@code days} days ago.
     *  @return how many were purged */
    public static int purgeOlderThan(TrashRoot root, int days) {
        // Zero or negative days purges nothing.
        if (days <= 0) return 0;
        // The L suffix keeps this in long arithmetic. For 30 days that is 30 × 86,400,000 =
        // 2,592,000,000 ms, which is beyond the int range.
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        int purged = 0;
        for (Entry entry : deletionRoots(root)) {
            // The cutoff is inclusive: an entry deleted exactly days × 24 h ago is purged.
            if (entry.deletedAt() > cutoff) continue;
            try {
                purge(entry);
                purged++;
            } catch (IOException ignored) {
                // left for the next run
            }
        }
        return purged;
    }

    /** The entries of {@code root} trashed at least {@code days} days ago. */
    public static List<Entry> expiredBy(TrashRoot root, int days) {
        List<Entry> out = new ArrayList<>();
        if (days <= 0) return out;
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        for (Entry entry : deletionRoots(root)) {
            if (entry.deletedAt() <= cutoff) out.add(entry);
        }
        return out;
    }

    /** Delete everything in a local trash. @return the first failure, or null */
    public static IOException empty(TrashRoot root) {
        IOException firstFailure = null;
        for (File area : new File[]{root.filesDir(), root.infoDir()}) {
            File[] children = area.listFiles();
            if (children == null) continue;
            for (File child : children) {
                try {
                    deleteRecursive(child);
                } catch (IOException e) {
                    if (firstFailure == null) firstFailure = e;
                }
            }
        }
        // deleteRecursive ignores failed deletes inside folders, so anything still left in files/
        // is reported as a failure here.
        String[] left = root.filesDir().list();
        if (firstFailure == null && left != null && left.length > 0) {
            firstFailure = new IOException("Could not delete everything in " + root.filesDir().getAbsolutePath());
        }
        // Cached data is dropped only when everything was deleted. After a partial failure the
        // remaining items keep theirs.
        if (firstFailure == null) forgetData(root.filesDir());
        return firstFailure;
    }

    /** How many entries a trash holds and their total size. */
    public record Weight(int count, long bytes) {}

    /** The weight of a local trash; without sidecars, the top-level items of {@code files/} are counted. */
    public static Weight weigh(TrashRoot root) {
        List<Entry> entries = deletionRoots(root);
        long bytes = 0L;
        // Negative sizes, such as the -1 of an unmeasured folder, count as zero.
        for (Entry entry : entries) bytes += Math.max(0L, entry.size());
        int count = entries.size();
        // Without sidecars, the top-level items of files/ are counted instead, and bytes stays 0.
        if (count == 0) {
            String[] names = root.filesDir().list();
            count = names == null ? 0 : names.length;
        }
        return new Weight(count, bytes);
    }

    /** Every entry with a sidecar in {@code root}, newest first. */
    public static List<Entry> deletionRoots(TrashRoot root) {
        List<Entry> entries = new ArrayList<>();
        File info = root.infoDir();
        if (!info.isDirectory()) return entries;
        try (Stream<Path> stream = Files.walk(info.toPath())) {
            for (Path path : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(INFO_SUFFIX)) continue;
                String rel = info.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                // The name without .json is the item's path under files/. readManifest returns
                // null for a sidecar whose item is gone, so it is left out.
                Entry entry = readManifest(root, rel.substring(0, rel.length() - INFO_SUFFIX.length()));
                if (entry != null) entries.add(entry);
            }
        } catch (IOException ignored) {
            // partial listing
        }
        // Newest first by the recorded deletion time.
        entries.sort(Comparator.comparingLong(Entry::deletedAt).reversed());
        return entries;
    }

    /**
     * The entries of all {@code roots} whose items still exist, newest first. Roots that contribute
     * nothing but still hold files are added to {@code withoutSidecars} when given.
     */
    public static List<Entry> overviewEntries(List<TrashRoot> roots, List<TrashRoot> withoutSidecars) {
        List<Entry> out = new ArrayList<>();
        for (TrashRoot root : roots) {
            List<Entry> entries = deletionRoots(root);
            int before = out.size();
            for (Entry entry : entries) {
                if (entry.trashedFile().exists()) out.add(entry);
            }
            // A root whose items all lack a live sidecar is reported separately, so its contents
            // are still visible.
            if (out.size() == before && withoutSidecars != null) {
                String[] names = root.filesDir().list();
                if (names != null && names.length > 0) withoutSidecars.add(root);
            }
        }
        out.sort(Comparator.comparingLong(Entry::deletedAt).reversed());
        return out;
    }

    public static int itemCount(TrashRoot root) {
        return weigh(root).count();
    }

    public static long totalSize(TrashRoot root) {
        long total = 0L;
        for (Entry entry : deletionRoots(root)) total += entry.size();
        return total;
    }

    private static boolean hasContents(TrashRoot root) {
        String[] names = root.filesDir().list();
        return names != null && names.length > 0;
    }

    public static boolean isEmpty(TrashRoot root) {
        String[] names = root.filesDir().list();
        return names == null || names.length == 0;
    }

    private static void dataIntoTrash(File from, File to, boolean directory) {
        try {
            RatingsStore.get().carry(StableKey.of(from), StableKey.of(to), directory, true);
        } catch (RuntimeException e) {
            log.warn("[trash] data of " + from + " not carried into the trash: " + e);
        }
    }

    private static void dataOutOfTrash(File from, File to, boolean directory) {
        try {
            RatingsStore.get().carryOutOfTrash(StableKey.of(from), StableKey.of(to), directory);
        } catch (RuntimeException e) {
            log.warn("[trash] data of " + to + " not carried out of the trash: " + e);
        }
    }

    /** Drop the ratings, cache rows and thumbnails kept for {@code file} and everything under it. */
    private static void forgetData(File file) {
        try {
            String key = StableKey.of(file);
            // The separator marks where keys below this one start, so thumbnails for everything
            // under a folder are released too.
            for (String thumb : CacheStore.get().releaseThumbs(key, File.separator, true)) {
                new File(ImageService.thumbCacheDir(), thumb).delete();
            }
            RatingsStore.get().forgetKey(key);
            CacheStore.get().forgetKey(key);
        } catch (RuntimeException e) {
            log.debug("[trash] data of " + file + " not forgotten: " + e);
        }
    }

    private static String remoteKey(FileItem item, String path) {
        return StableKey.forPath(item.getSource(), item.getProfileId(), normalisePath(path));
    }

    private static void remoteDataIntoTrash(FileItem item, String from, String to, boolean directory,
                                            boolean carryRatings) {
        try {
            String fromKey = remoteKey(item, from);
            String toKey = remoteKey(item, to);
            // No key can be formed for one of the paths: nothing is carried.
            if (fromKey == null || toKey == null) return;
            RatingsStore.get().carry(fromKey, toKey, directory, !carryRatings);
        } catch (RuntimeException e) {
            log.warn("[trash] data of " + from + " not carried into the trash: " + e);
        }
    }

    private static void remoteDataOutOfTrash(FileItem item, String from, String to, boolean directory) {
        try {
            String fromKey = remoteKey(item, from);
            String toKey = remoteKey(item, to);
            if (fromKey == null || toKey == null) return;
            RatingsStore.get().carryOutOfTrash(fromKey, toKey, directory);
        } catch (RuntimeException e) {
            log.warn("[trash] data of " + to + " not carried out of the trash: " + e);
        }
    }

    /** Drop the ratings, cache rows and thumbnails kept for a remote path and everything under it. */
    static void forgetRemoteData(FileItem.Source source, String profileId, String path) {
        try {
            String key = StableKey.forPath(source, profileId, normalisePath(path));
            if (key == null || key.isEmpty()) return;
            for (String thumb : CacheStore.get().releaseThumbs(key, "/", true)) {
                new File(ImageService.thumbCacheDir(), thumb).delete();
            }
            RatingsStore.get().forgetKey(key);
            CacheStore.get().forgetKey(key);
        } catch (RuntimeException e) {
            log.debug("[trash] data of " + path + " not forgotten: " + e);
        }
    }

    public static void forgetIfInRemoteTrash(FileItem item) {
        if (!isInRemoteTrash(item)) return;
        forgetRemoteData(item.getSource(), item.getProfileId(), RemoteBackends.pathOf(item));
    }

    private static void writeManifest(Entry entry) throws IOException {
        File info = entry.infoFile();
        File parent = info.getParentFile();
        if (!ensureFolder(parent)) throw new IOException("Could not create trash info folder: " + parent);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("originalPath", entry.originalPath());
        manifest.put("name", entry.name());
        manifest.put("directory", entry.directory());
        manifest.put("size", entry.size());
        manifest.put("deletedAt", entry.deletedAt());
        manifest.put("source", entry.root().source().name());
        if (entry.root().profileId() != null) manifest.put("profileId", entry.root().profileId());
        Files.writeString(info.toPath(), Json.object(manifest, 0) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * The entry at {@code rel} in {@code root}, from its sidecar where one is readable, otherwise from
     * the trashed item itself. Null when the item is gone.
     */
    static Entry readManifest(TrashRoot root, String rel) {
        File info = new File(root.infoDir(), rel.replace('/', File.separatorChar) + INFO_SUFFIX);
        File trashed = new File(root.filesDir(), rel.replace('/', File.separatorChar));
        if (!trashed.exists()) return null;
        // With no recorded origin, the item is assumed to come from the same relative path under
        // the root's base.
        String fallbackOriginal = joinPath(root.basePath(), rel);
        // Without a readable sidecar, the deletion time is taken from the sidecar's own timestamp
        // or, failing that, the item's.
        long fallbackTime = info.isFile() ? info.lastModified() : trashed.lastModified();
        try {
            if (info.isFile()) {
                var manifest = Json.parseObject(Files.readString(info.toPath(), StandardCharsets.UTF_8));
                return new Entry(root, rel, Json.str(manifest, "originalPath", fallbackOriginal),
                        Json.str(manifest, "name", trashed.getName()),
                        Json.bool(manifest, "directory", trashed.isDirectory()),
                        Json.num(manifest, "size", trashed.isDirectory() ? 0L : trashed.length()),
                        Json.num(manifest, "deletedAt", fallbackTime));
            }
        } catch (IOException | RuntimeException ignored) {
            // unreadable sidecar — fall back to what the item itself tells
        }
        return new Entry(root, rel, fallbackOriginal, trashed.getName(), trashed.isDirectory(),
                trashed.isDirectory() ? 0L : trashed.length(), fallbackTime);
    }

    /** {@code path} relative to {@code base} with '/' separators, or null when it isn't under it. */
    static String relativize(String base, String path) {
        if (base == null || path == null) return null;
        // The trailing separator keeps /Volumes/X from matching /Volumes/XY. A path equal to the
        // base is not under it and gives null.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // A root base is already a separator, so appending another would require "//".
        if (base.equals(File.separator)) prefix = File.separator;
        if (!path.startsWith(prefix)) return null;
        // Example: base /Volumes/X and path /Volumes/X/a/b.jpg give "a/b.jpg". On Windows the
        // backslashes become '/'.
        return path.substring(prefix.length()).replace(File.separatorChar, '/');
    }

    static String joinPath(String base, String rel) {
        String sep = File.separator;
        // Example: base "/" and rel "a/b.jpg" give "/a/b.jpg", with no doubled separator.
        return (base.endsWith(sep) ? base.substring(0, base.length() - sep.length()) : base) + sep
                + rel.replace('/', File.separatorChar);
    }

    private static long sizeOfTree(File file) {
        long total = 0L;
        try (Stream<Path> stream = Files.walk(file.toPath())) {
            for (Path path : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(path)) continue;
                try {
                    total += Files.size(path);
                } catch (IOException ignored) {
                    // unreadable file counts as zero
                }
            }
        } catch (IOException ignored) {
            // partial total
        }
        return total;
    }

    /** Move the children of {@code src} into the existing folder {@code dst}, merging folders and
     *  giving other collisions a free copy name, then remove {@code src}. */
    static void mergeInto(File src, File dst) throws IOException {
        File[] children = src.listFiles();
        if (children == null) throw new IOException("Could not read " + src);
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (!target.exists()) {
                Files.move(child.toPath(), target.toPath());
            } else if (child.isDirectory() && target.isDirectory()) {
                mergeInto(child, target);
            } else {
                // Relisted for each collision, so names moved in earlier in this loop are avoided.
                String[] taken = dst.list();
                String fresh = CopyNames.next(child.getName(), child.isDirectory(),
                        taken == null ? null : Arrays.asList(taken));
                Files.move(child.toPath(), new File(dst, fresh).toPath());
            }
        }
        // src should be empty once every child has moved. A folder still holding something fails
        // the delete and throws.
        if (!src.delete()) throw new IOException("Could not remove " + src + " after merging it");
    }

    /** Remove a local trash folder that holds no file at any depth. @return true when it is gone */
    public static boolean removeIfEmpty(TrashRoot root) {
        if (root == null || !root.isLocal()) return false;
        File dir = root.dir();
        if (!dir.isDirectory()) return false;
        try (Stream<Path> stream = Files.walk(dir.toPath())) {
            // Any regular file keeps the trash. Folders that hold only empty folders are removed.
            if (stream.anyMatch(Files::isRegularFile)) return false;
        } catch (IOException e) {
            return false;
        }
        try {
            deleteRecursive(dir);
            return !dir.exists();
        } catch (IOException e) {
            return false;
        }
    }

    /** Set the DOS hidden attribute on a dot-named folder where the file store supports it. */
    static void hideOnWindows(File dir) {
        // Only dot-named folders are hidden, matching their hidden status on Unix-like systems.
        if (dir == null || !dir.getName().startsWith(".")) return;
        try {
            if (Files.getFileStore(dir.toPath()).supportsFileAttributeView("dos")) {
                Files.setAttribute(dir.toPath(), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            log.debug("[trash] could not mark " + dir + " hidden: " + e.getMessage());
        }
    }

    /** Delete empty folders from {@code start} upwards, stopping at {@code stop} or the first non-empty one. */
    private static void pruneEmptyParents(File start, File stop) {
        File dir = start;
        // stop is never deleted itself, and neither is anything above it.
        while (dir != null && !dir.equals(stop) && dir.isDirectory()) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
                if (stream.iterator().hasNext()) return;
            } catch (IOException | DirectoryIteratorException e) {
                return;
            }
            File parent = dir.getParentFile();
            // A failed delete stops the climb, leaving higher folders as they are.
            if (!dir.delete()) return;
            dir = parent;
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) file.delete();
    }

    private static void deleteRecursive(File file) throws IOException {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            try (Stream<Path> stream = Files.walk(file.toPath())) {
                // Reverse path order deletes children before their parents. Individual failed
                // deletes are not reported here.
                stream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (UncheckedIOException e) {
                // Errors met while walking arrive wrapped in UncheckedIOException and are rethrown
                // as the underlying IOException.
                throw e.getCause();
            }
        } else if (!file.delete()) {
            throw new IOException("Could not delete: " + file.getAbsolutePath());
        }
    }

    /** Move {@code from} to {@code to}, retrying up to 8 times, 250 ms apart, while the move is
     *  refused and the source still exists. */
    private static void moveRetryingWhileInUse(Path from, Path to) throws IOException {
        int attempts = 0;
        while (true) {
            try {
                Files.move(from, to);
                return;
            } catch (NoSuchFileException | FileAlreadyExistsException e) {
                throw e;
            } catch (FileSystemException e) {
                // At most 8 retries, 250 ms apart, which waits about 2 s in total. A source that
                // vanished in the meantime ends the retries.
                if (attempts < 8 && Files.exists(from)) {
                    try {
                        Thread.sleep(250L);
                        attempts++;
                        continue;
                    } catch (InterruptedException interrupted) {
                        // The interrupt flag is restored before the original move error is
                        // rethrown.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
                throw e;
            }
        }
    }
}
