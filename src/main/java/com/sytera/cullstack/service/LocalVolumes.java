package com.sytera.cullstack.service;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Connection state for local paths: whether the volume a path lives on is
 * mounted.
 *
 * <p>A path under one of the {@link #MOUNT_FOLDERS} counts as connected only
 * when one of the levels just below the mount folder is a real mount point
 * (a different device or file store than its parent); an empty placeholder
 * directory left behind by an unplugged disk does not count. Other paths only
 * need their filesystem root to exist.
 *
 * <p>Results are memoized per instance, negative answers included, so
 * instances should be short-lived.
 */
public final class LocalVolumes {

    /** Path prefixes that commonly hold mounted volumes (macOS and Linux). */
    private static final List<List<String>> MOUNT_FOLDERS = List.of(
            List.of("Volumes"), List.of("run", "media"),
            List.of("media"), List.of("mnt"));

    /** How many levels below a mount folder are probed for a mount point
     *  (e.g. {@code <user>/<label>}). */
    private static final int MAX_MOUNT_DEPTH = 2;

    /**
     * Negative answers are cached too: a disk plugged in after a false answer stays false for this
     * instance. Both maps are plain, unsynchronized HashMaps.
     */
    private final Map<Path, Boolean> mountPoints = new HashMap<>();
    private final Map<Path, Boolean> roots = new HashMap<>();

    /**
     * @return {@code false} when {@code location} is not a valid path, its root
     *         does not exist, or it lies under a mount folder and none of the
     *         probed levels below that folder is a mount point
     */
    public boolean isConnected(String location) {
        Path p;
        try {
            // Normalized so ".." segments cannot carry a path into or out of a mount folder; a
            // relative path resolves against the working directory.
            p = Path.of(location).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return false; // not a valid path for this platform: can't be mounted
        }
        Path root = p.getRoot();
        if (root == null) return false;
        // A missing root answers dead for everything below it.
        if (!roots.computeIfAbsent(root, Files::isDirectory)) return false;
        // Paths outside the mount folders are connected once their root exists.
        int admittedDepth = mountFolderDepth(p);
        if (admittedDepth < 0) return true;
        // Probe the levels below the mount folder (excluding the path's last
        // element) for a mount point.
        int mfDepth = admittedDepth;
        // /Volumes/Holiday/Photos/a.jpg has 4 names and mfDepth 1, so maxDepth is 3, and
        // /Volumes/Holiday then /Volumes/Holiday/Photos are probed. /Volumes/Holiday itself gives
        // maxDepth 1, probes nothing and answers false.
        int maxDepth = Math.min(mfDepth + MAX_MOUNT_DEPTH, p.getNameCount() - 1);
        for (int i = mfDepth + 1; i <= maxDepth; i++) {
            Path ancestor = root.resolve(p.subpath(0, i));
            if (mountPoints.computeIfAbsent(ancestor, LocalVolumes::isMountPoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mount point {@code location} lives on, or {@code null} when none is
     * found. On Windows this is the drive root, except for the system drive.
     */
    public Path mountRoot(String location) {
        Path p;
        try {
            p = Path.of(location).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return null; // not a valid path for this platform: can't be mounted
        }
        Path root = p.getRoot();
        if (root == null || !roots.computeIfAbsent(root, Files::isDirectory)) return null;
        if (isWindows()) {
            // The system drive is not reported as a separate volume.
            String systemDrive = System.getenv("SystemDrive");
            // Case-insensitive prefix match: root "c:\" matches SystemDrive "C:".
            boolean windowsSystemVolume = systemDrive != null
                    && root.toString().regionMatches(true, 0, systemDrive, 0, systemDrive.length());
            return windowsSystemVolume ? null : root;
        }
        int admittedDepth = mountFolderDepth(p);
        if (admittedDepth < 0) return null;

        // The shallowest probed level that is a mount point.
        int mfDepth = admittedDepth;
        // Unlike isConnected, the path's last element may be probed: /Volumes/Holiday probes
        // itself.
        int maxDepth = Math.min(mfDepth + MAX_MOUNT_DEPTH, p.getNameCount());
        for (int i = mfDepth + 1; i <= maxDepth; i++) {
            Path probe = root.resolve(p.subpath(0, i));
            // A symbolic link on the way is never treated as a mount anchor.
            if (Files.isSymbolicLink(probe)) return null;
            if (mountPoints.computeIfAbsent(probe, LocalVolumes::isMountPoint)) return probe;
        }
        return null;
    }

    /**
     * The volume a location descends from, judged from the path alone: a
     * Windows drive root other than the system drive ({@code E:\Photos} ->
     * {@code E:\}), or the first level below a mount folder
     * ({@code /Volumes/Holiday/...} -> {@code /Volumes/Holiday}); {@code null}
     * otherwise.
     */
    public static String driveOf(String location) {
        Path p;
        try {
            // Not made absolute: a relative path has no root and gives null.
            p = Path.of(location);
        } catch (InvalidPathException e) {
            return null;
        }
        Path root = p.getRoot();
        if (root == null) return null;
        if (isWindows()) {
            String systemDrive = System.getenv("SystemDrive");
            String rootStr = root.toString();
            boolean windowsSystemVolume = systemDrive != null
                    && rootStr.regionMatches(true, 0, systemDrive, 0, systemDrive.length());
            return windowsSystemVolume ? null : rootStr;
        }
        // No filesystem access here: the drive is derived from the path shape.
        int admittedDepth = mountFolderDepth(p);
        if (admittedDepth < 0) return null;
        int mfDepth = admittedDepth;
        // Under /run/media, and under /media/<current user>, the volume sits one
        // level below the user folder.
        String mf = p.getName(0).toString();
        // /run/media/u/Disk/x gives depth 4 and /run/media/u/Disk; /media/<user.name>/Disk/x gives
        // /media/<user.name>/Disk; /media/Disk/x gives /media/Disk.
        boolean snapRemovable = mf.equals("run") || (mf.equals("media")
                && p.getNameCount() > mfDepth + 1
                && p.getName(mfDepth).toString().equals(System.getProperty("user.name")));
        int depth = mfDepth + (snapRemovable ? 2 : 1);
        // The volume folder itself, with no name below it, gives null.
        if (p.getNameCount() <= depth) return null;
        return root.resolve(p.subpath(0, depth)).toString();
    }

    /** Whether the running platform is Windows. */
    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * The number of leading path elements forming the mount folder that
     * contains {@code p}, or {@code -1} when the path is not strictly beneath
     * one of the {@link #MOUNT_FOLDERS}.
     */
    static int mountFolderDepth(Path p) {
        for (List<String> mountFolder : MOUNT_FOLDERS) {
            // Strictly beneath: /Volumes alone is not matched. Names compare exactly and
            // case-sensitively.
            if (p.getNameCount() <= mountFolder.size()) continue;
            boolean ok = true;
            for (int i = 0; i < mountFolder.size() && ok; i++) {
                ok = mountFolder.get(i).equals(p.getName(i).toString());
            }
            if (ok) return mountFolder.size();
        }
        return -1;
    }

    /**
     * Is {@code dir} a mount point? A directory whose device id (or, where
     * that is unavailable, file store) differs from its parent's. A symbolic
     * link to a directory and a root count as mount points; anything that
     * cannot be answered counts as not one.
     */
    private static boolean isMountPoint(Path dir) {
        // Follows links; a missing directory is false, and the caller memoizes that false.
        if (!Files.isDirectory(dir)) return false;
        if (Files.isSymbolicLink(dir)) return true;
        Path ancestor = dir.getParent();
        if (ancestor == null) return true;

        try {
            Object mountDevice = Files.getAttribute(dir, "unix:dev");
            Object ancestorDevice = Files.getAttribute(ancestor, "unix:dev");
            return !Objects.equals(mountDevice, ancestorDevice);
        } catch (UnsupportedOperationException | IllegalArgumentException neitherLinuxNorMac) {
            // POSIX device identity is unavailable; compare file stores instead.
            try {
                return !Files.getFileStore(dir).equals(Files.getFileStore(ancestor));
            } catch (Exception unanswerable) {
                return false;
            }
        } catch (Exception unanswerable) {
            return false;
        }
    }
}
