package com.sytera.cullstack.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a directory into listing entries, so every caller reads the
 * filesystem the same way.
 *
 * <p>UI-free: it reads the JDK directly and depends on no
 * {@code javax.swing} type.
 */
public final class LocalListing {

    /** One listed entry with its attributes. */
    public record Entry(File file, String name, boolean directory, boolean hidden,
                        long size, long modified, long created) {
    }

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean DOS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).startsWith("windows");

    private LocalListing() {
    }

    /**
     * Lists {@code dir} with {@link File#listFiles}, then reads each result's
     * attributes (see {@link #entry}).
     *
     * @return the entries, or {@code null} when {@code dir} is {@code null},
     *     unreadable or not a directory (the same signal {@link File#listFiles} gives)
     */
    public static List<Entry> of(File dir) {
        // null for a null or unreadable dir, but an empty list for an empty directory; callers
        // must tell the two apart.
        File[] listed = dir == null ? null : dir.listFiles();
        if (listed == null) return null;
        List<Entry> out = new ArrayList<>(listed.length);
        for (File f : listed) out.add(entry(f));
        return out;
    }

    /**
     * The attributes for one path, read in one attribute call: on Windows with
     * {@link DosFileAttributes} (including the hidden flag); elsewhere "hidden"
     * means a leading dot. If reading attributes fails, falls back to the
     * {@link File} getters with a creation time of 0.
     */
    public static Entry entry(File f) {
        String name = f.getName();
        try {
            // One attribute call per entry; on Windows the DOS view also supplies the hidden flag.
            BasicFileAttributes a = DOS
                    ? Files.readAttributes(f.toPath(), DosFileAttributes.class)
                    : Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            boolean hidden = a instanceof DosFileAttributes dos
                    ? dos.isHidden() : name.startsWith(".");
            return new Entry(f, name, a.isDirectory(), hidden, a.size(),
                    a.lastModifiedTime().toMillis(), a.creationTime().toMillis());
        } catch (Exception ignored) {
            // The File getters give false or 0 for a path that vanished between listing and
            // reading.
            return new Entry(f, name, f.isDirectory(), f.isHidden(),
                    f.length(), f.lastModified(), 0L);
        }
    }
}
