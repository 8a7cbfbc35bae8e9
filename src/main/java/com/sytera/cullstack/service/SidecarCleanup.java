package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears a folder of the XMP sidecars Cullstack left beside its photos. Only sidecars written by
 * Cullstack alone, with a photo beside them, may go, and their data is imported into the stores
 * before they count as removable, so removing them loses nothing. Other applications' sidecars
 * (Lightroom's develop settings, say) and sidecars without a photo are kept.
 */
public final class SidecarCleanup {

    private static final Logger log = LoggerFactory.getLogger(SidecarCleanup.class);

    /** The sidecars that may be removed, and how many were kept. */
    public record Scan(List<File> removable, int kept) {}

    private SidecarCleanup() {}

    /** Scans {@code folder}, and its subfolders when asked, importing each removable sidecar's data first. */
    public static Scan scan(File folder, boolean includeSubfolders) {
        List<File> removable = new ArrayList<>();
        int kept = scan(folder, includeSubfolders, removable);
        return new Scan(removable, kept);
    }

    /** Adds the removable sidecars below {@code dir} to {@code removable}; returns the number kept. */
    private static int scan(File dir, boolean recurse, List<File> removable) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return 0;
        int kept = 0;
        for (File f : children) {
            String name = f.getName();
            // Hidden entries, the trash folder among them, are never looked into.
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) {
                if (recurse) kept += scan(f, true, removable);
            } else if (f.isFile() && name.toLowerCase(Locale.ROOT).endsWith(".xmp")) {
                if (imported(f)) removable.add(f);
                else kept++;
            }
        }
        return kept;
    }

    /**
     * Imports a Cullstack-only sidecar into the stores of every photo sharing it. False, and
     * nothing imported, for another application's sidecar, one without a photo, or an unreadable one.
     */
    private static boolean imported(File sidecar) {
        List<File> photos = XmpSidecarService.partnersOf(sidecar);
        if (photos.isEmpty() || !XmpSidecarService.isCullstackOnly(sidecar)) return false;
        XmpSidecarService.Snapshot snap = XmpSidecarService.readAll(sidecar);
        if (snap == null) return false;
        IptcStore.Record iptc = XmpSidecarService.readIptc(sidecar);
        RatingsStore store = RatingsStore.get();
        long mtime = sidecar.lastModified();
        for (File photo : photos) {
            String key = StableKey.of(photo);
            // A sidecar already read, or older than the store's own last edit, has nothing newer
            // to give; mergeSidecar skips those.
            store.mergeSidecar(key, mtime, snap);
            if (iptc != null) IptcStore.get().fillBlanks(key, iptc);
        }
        return true;
    }

    /** Moves the sidecars to the trash; returns how many went. */
    public static int remove(List<File> sidecars) {
        int removed = 0;
        for (File f : sidecars) {
            try {
                TrashService.trash(f);
                removed++;
            } catch (IOException e) {
                log.warn("sidecar not removed: " + f + ": " + e.getMessage());
            }
        }
        return removed;
    }
}
