/*
 * Pairs each media file in a remote listing with a same-named .xmp sidecar and merges that
 * sidecar's data into the local stores. A first pass indexes sidecars by lowercased name. A second
 * pass walks the media files and asks RatingsStore whether each sidecar fingerprint still needs
 * reading. It then either marks the key as seen or downloads the sidecar to a temp file and merges
 * it. A failure on one file is logged at debug level and does not stop the rest.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Imports XMP sidecar data for media files listed by a remote backend. */
public final class RemoteSidecars {

    private static final Logger log = LoggerFactory.getLogger(RemoteSidecars.class);

    private RemoteSidecars() {}

    /**
     * Sidecars larger than 1 MiB (1,048,576 bytes) are skipped without being downloaded.
     */
    private static final long MAX_SIDECAR = 1024 * 1024;

    /** Merges the sidecars found among {@code children}; returns how many were merged. */
    public static int merge(RemoteAdapter adapter, List<FileItem> children) {
        return merge(adapter, children, Set.of());
    }

    /**
     * Merges the sidecars found among {@code children}, pairing {@code name.ext} with
     * {@code name.xmp}. Keys in {@code skipKeys} are only marked as seen, not downloaded.
     */
    public static int merge(RemoteAdapter adapter, List<FileItem> children,
                            Set<String> skipKeys) {
        // Names are lowercased here and at lookup, so "IMG_1.JPG" finds "img_1.XMP".
        Map<String, FileItem> byName = new HashMap<>();
        for (FileItem fi : children) {
            String name = fi.getName();
            if (fi.isDirectory() || name == null) continue;
            if (name.toLowerCase(Locale.ROOT).endsWith(".xmp")) {
                byName.put(name.toLowerCase(Locale.ROOT), fi);
            }
        }
        if (byName.isEmpty()) return 0;
        RatingsStore store = RatingsStore.get();
        int merged = 0;
        for (FileItem fi : children) {
            String name = fi.getName();
            if (fi.isDirectory() || name == null) continue;
            // A dot at index 0 or none at all is skipped, so ".jpg" and "README" never match;
            // lastIndexOf pairs "a.b.jpg" with "a.b.xmp".
            int dot = name.lastIndexOf('.');
            if (dot <= 0 || !RatingsStore.isMediaExt(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT))) continue;
            String base = name.substring(0, dot);
            FileItem sidecar = byName.get((base + ".xmp").toLowerCase(Locale.ROOT));
            if (sidecar == null || sidecar.getSize() > MAX_SIDECAR) continue;

            String key = StableKey.of(fi);
            // The sidecar's modification time is the fingerprint, and a zero or negative time
            // becomes 1.
            long fp = sidecar.getLastModified() > 0 ? sidecar.getLastModified() : 1;
            if (key.isEmpty() || !store.shouldReadSidecar(key, fp)) continue;
            if (skipKeys.contains(key)) {
                store.markSidecarSeen(key, fp);
                continue;
            }

            File tmp = null;
            try {
                tmp = Files.createTempFile("cullstack-xmp-", ".xmp").toFile();
                adapter.downloadFile(RemoteBackends.pathOf(sidecar), tmp);
                // Only a ratings merge that returns true is counted; the IPTC fill below never
                // changes the count.
                if (store.mergeSidecar(key, fp, XmpSidecarService.readAll(tmp))) merged++;
                // IPTC fields from the sidecar only fill blanks.
                IptcStore.Record rec = XmpSidecarService.readIptc(tmp);
                if (rec != null) IptcStore.get().fillBlanks(key, rec);
            } catch (Exception e) {
                log.debug("sidecar skipped for " + name + ": " + e.getMessage());
            } finally {
                // Runs on success and failure alike, so no temp file outlives its iteration.
                if (tmp != null) tmp.delete();
            }
        }
        return merged;
    }
}
