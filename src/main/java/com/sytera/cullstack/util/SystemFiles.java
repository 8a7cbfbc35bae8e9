package com.sytera.cullstack.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OS side of local files: opening one with its default app, showing it in the file
 * manager, and making private files readable by their owner only.
 *
 * <p>None of these throw; a failure is logged and the call does nothing.
 */
public final class SystemFiles {

    private static final Logger log = LoggerFactory.getLogger(SystemFiles.class);

    private SystemFiles() {}

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isMac()     { return OS.startsWith("mac"); }
    public static boolean isWindows() { return OS.startsWith("windows"); }

    /** Opens {@code f} (a file or a folder) with the app the OS assigns to it. */
    public static void open(File f) {
        if (f == null) return;
        String path = f.getAbsolutePath();
        if (isMac())          run("open", path);
        else if (isWindows()) run("explorer.exe", path);
        else                  run("xdg-open", path);
    }

    /**
     * Shows {@code f} in the file manager: selected in Finder or Explorer; elsewhere, where no
     * common way to select exists, its folder is opened.
     */
    public static void reveal(File f) {
        if (f == null) return;
        File abs = f.getAbsoluteFile();
        if (isMac())          run("open", "-R", abs.getPath());
        else if (isWindows()) run("explorer.exe", "/select," + abs.getPath());
        else {
            File dir = abs.isDirectory() ? abs : abs.getParentFile();
            if (dir != null) run("xdg-open", dir.getPath());
        }
    }

    /** Menu label for {@link #reveal}, named after this OS's file manager. */
    public static String revealLabel() {
        if (isMac())     return Messages.t("context.reveal_finder");
        if (isWindows()) return Messages.t("context.reveal_explorer");
        return Messages.t("context.reveal_folder");
    }

    /** Makes a file readable and writable by its owner only (rw------- or an owner-only ACL). */
    public static void restrictToOwner(File f) {
        restrict(f, "rw-------", false);
    }

    /** Makes a folder usable by its owner only (rwx------ or an owner-only, inherited ACL). */
    public static void restrictDirToOwner(File dir) {
        restrict(dir, "rwx------", true);
    }

    private static void restrict(File f, String posix, boolean dir) {
        if (f == null || !f.exists()) return;
        Path p = f.toPath();
        try {
            if (Files.getFileAttributeView(p, PosixFileAttributeView.class) != null) {
                Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(posix));
                return;
            }
            AclFileAttributeView acl = Files.getFileAttributeView(p, AclFileAttributeView.class);
            if (acl == null) return;
            AclEntry.Builder owner = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(Files.getOwner(p))
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class));
            if (dir) owner.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT);
            acl.setAcl(List.of(owner.build()));
        } catch (IOException | RuntimeException e) {
            log.warn("Could not restrict {} to its owner: {}", f, e.toString());
        }
    }

    private static void run(String... cmd) {
        try {
            new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            log.warn("Could not run {}: {}", cmd[0], e.toString());
        }
    }
}
