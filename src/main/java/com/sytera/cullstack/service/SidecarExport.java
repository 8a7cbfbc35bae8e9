package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Exports an item's marks, tags, comment and IPTC fields as XMP on request. A local file gets its
 * {@code .xmp} sidecar, or the packet inside the JPEG itself when originals are written into. A
 * file on a server gets the sidecar beside it: the one already there is downloaded, merged so
 * other applications' fields survive, and uploaded again.
 */
public final class SidecarExport {

    private SidecarExport() {}

    /** Whether the item can take an export: a photo or video, local or on a writable backend. */
    public static boolean supports(FileItem item) {
        if (item == null || !item.isExportable() || !(item.isImage() || item.isVideo())) return false;
        return item.isLocal() ? item.getLocalFile() != null : RemoteBackends.isWritable(item);
    }

    /** Exports one item; {@code adapter} is null for a local item. */
    public static void export(FileItem item, RemoteAdapter adapter) throws Exception {
        export(item, adapter, null);
    }

    /**
     * Exports one item. {@code xmpCache} (may be null) holds, per remote sidecar path, the packet
     * written earlier in the same run, so files sharing a stem and so a sidecar fetch it once and
     * merge into each other's data.
     */
    public static void export(FileItem item, RemoteAdapter adapter, Map<String, String> xmpCache) throws Exception {
        if (item == null) return;
        if (adapter == null) {
            File file = item.getLocalFile();
            if (file == null || !file.isFile()) throw new IOException("no local file for " + item.getName());
            if (EmbeddedXmpWriter.writesOriginals() && EmbeddedXmpWriter.supports(file)) {
                EmbeddedXmpWriter.write(file, item);
            } else {
                XmpSidecarService.exportFor(file, item);
            }
            return;
        }
        if (!XmpSidecarService.allowed()) return;
        String path = RemoteBackends.pathOf(item);
        if (path == null) throw new IOException("no remote path for " + item.getName());
        String dir = RemoteBackends.parentOf(path);
        String xmpPath = (dir.endsWith("/") ? dir : dir + "/")
                + XmpSidecarService.sidecarFor(new File(item.getName())).getName();

        String existing = xmpCache == null ? null : xmpCache.get(xmpPath);
        // Only a sidecar known to be absent counts as empty: a failed download throws rather than
        // letting the export overwrite another application's file.
        if (existing == null) existing = adapter.exists(xmpPath) ? download(adapter, xmpPath) : "";
        String packet = XmpSidecarService.packetFor(existing, new File(path), item);
        if (packet == null) throw new IOException("the sidecar " + xmpPath + " can't be read; left as it is");
        if (packet.isEmpty()) {
            // Nothing left to say: a sidecar holding only our old fields goes.
            if (!existing.isBlank()) adapter.deleteFile(xmpPath);
        } else {
            upload(adapter, xmpPath, packet);
        }
        if (xmpCache != null) xmpCache.put(xmpPath, packet);
    }

    private static String download(RemoteAdapter adapter, String remotePath) throws IOException {
        File tmp = Files.createTempFile("cullstack-xmp-", ".xmp").toFile();
        try {
            adapter.downloadFile(remotePath, tmp);
            return new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8);
        } finally {
            tmp.delete();
        }
    }

    private static void upload(RemoteAdapter adapter, String remotePath, String packet) throws IOException {
        File tmp = Files.createTempFile("cullstack-xmp-", ".xmp").toFile();
        try {
            Files.writeString(tmp.toPath(), packet, StandardCharsets.UTF_8);
            adapter.uploadFile(remotePath, tmp);
        } finally {
            tmp.delete();
        }
    }
}
