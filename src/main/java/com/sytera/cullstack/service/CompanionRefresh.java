package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a file's companions (XMP, CSV) after its writes settle.
 *
 * <p>Refreshes are debounced per file key: a later change of the same file
 * postpones the pending refresh, so it runs once after the last write.
 */
public final class CompanionRefresh {

    private static final Logger log = LoggerFactory.getLogger(CompanionRefresh.class);

    /** Delay before refreshing a local file's companions. */
    private static final long LOCAL_DELAY_MS = 800;
    /** Delay before refreshing a remote file's companions. */
    private static final long NETWORK_DELAY_MS = 3000;

    private CompanionRefresh() {}

    /**
     * One thread, so refreshes never overlap. A daemon thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "companion-refresh");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
    /**
     * Until an adapter provider is set, every remote refresh takes the offline path.
     */
    private static volatile Function<FileItem, RemoteAdapter> adapters = item -> null;

    /** Supplies the adapter per file. */
    public static void setAdapters(Function<FileItem, RemoteAdapter> provider) {
        // A null provider leaves the current one in place.
        if (provider != null) adapters = provider;
    }

    /**
     * Debounce a companion refresh for one file key. A later call for the
     * same key postpones it again, so it runs about that long after the last
     * call rather than once per call.
     */
    public static void changed(String key) {
        StableKey.Parsed parsed = StableKey.parse(key);
        if (parsed == null) return;
        boolean local = parsed.source() == FileItem.Source.LOCAL;
        // A remote file is only refreshed on a writable source and when it
        // has known companions.
        if (!local) {
            if (!RemoteBackends.isWritable(parsed.source())) return;
            String path = parsed.path();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Set<String> found = companionsOf(
                    FileItem.ofRemote(parsed.source(), name, path, false, parsed.profileId()));
            if (found.isEmpty()) return;
        }
        // The new task is scheduled before the old one is cancelled. cancel(false) lets a refresh
        // that has already started finish.
        ScheduledFuture<?> task = WORKER.schedule(() -> {
            pending.remove(key);
            run(key);
        }, local ? LOCAL_DELAY_MS : NETWORK_DELAY_MS, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> previous = pending.put(key, task);
        if (previous != null) previous.cancel(false);
    }

    /** Run pending refreshes now, on the worker, and wait. */
    static void flush() throws Exception {
        for (String key : List.copyOf(pending.keySet())) {
            ScheduledFuture<?> task = pending.remove(key);
            if (task != null && task.cancel(false)) {
                // Only refreshes that had not yet started are run here, one at a time on the
                // worker.
                WORKER.submit(() -> run(key)).get();
            }
        }
        // The single worker runs jobs in order, so this empty job returns only after any refresh
        // already running has finished.
        WORKER.submit(() -> {}).get();
    }

    /**
     * Rewrite the companions of one file key; failures are logged at debug
     * level and otherwise ignored.
     */
    static void run(String key) {
        try {
            StableKey.Parsed parsed = StableKey.parse(key);
            if (parsed.source() == FileItem.Source.LOCAL) {
                refreshLocal(new File(key));
            } else {
                refreshRemote(parsed);
            }
        } catch (Exception e) {
            log.debug("companions of " + key + " not refreshed: " + e.getMessage());
        }
    }

    /**
     * Rewrites the embedded XMP and the sidecar as configured, and rebuilds
     * every CSV beside the file from the media files sharing its stem.
     */
    private static void refreshLocal(File file) throws Exception {
        if (!file.isFile()) return;
        if (EmbeddedXmpWriter.writesOriginals() && EmbeddedXmpWriter.supports(file)) {
            EmbeddedXmpWriter.write(file, null);
        }
        if (!XmpSidecarService.writesSidecars()) {
            XmpSidecarService.refresh(file);
        }
        for (File csv : Companions.localOf(file, List.of("csv"))) {
            List<MetadataCsv.Row> rows = new ArrayList<>();
            for (File sibling : sharing(file)) {
                rows.add(new MetadataCsv.Row(sibling.getName(), sibling.getAbsolutePath(),
                        FileItem.ofLocal(sibling), sibling));
            }
            Files.writeString(csv.toPath(), MetadataCsv.build(rows), StandardCharsets.UTF_8);
        }
    }

    /** The files that share this one's companions: its company set. */
    private static List<File> sharing(File file) {
        List<File> result = new ArrayList<>();
        File[] siblings = file.getParentFile() == null ? null : file.getParentFile().listFiles();
        // When the folder cannot be listed, the file stands alone.
        if (siblings == null) return List.of(file);
        String stem = Companions.stemOf(file.getName());
        for (File sibling : siblings) {
            String name = sibling.getName();
            int dot = name.lastIndexOf('.');
            // Skips dotfiles and names without an extension.
            if (!sibling.isFile() || dot <= 0) continue;
            if (!Companions.sameStem(Companions.stemOf(name), stem, file.getParentFile())) continue;
            if (RatingsStore.isMediaExt(name.substring(dot + 1).toLowerCase(Locale.ROOT))) result.add(sibling);
        }
        // When no media sibling matches, the file itself is the whole set.
        return result.isEmpty() ? List.of(file) : result;
    }

    /**
     * Companions known for this file: from the listing index, or, when that
     * knows none and the file is pinned offline, from the offline store.
     */
    private static Set<String> companionsOf(FileItem item) {
        Set<String> found = CompanionIndex.of(item);
        if (!found.isEmpty()) return found;
        // The offline store is consulted only when the index knows nothing and the file is pinned.
        return OfflinePins.get().protects(item) ? OfflineStore.get().companionsOf(item) : found;
    }

    private static void refreshRemote(StableKey.Parsed parsed) throws Exception {
        String path = parsed.path();
        String name = path.substring(path.lastIndexOf('/') + 1);
        FileItem item = FileItem.ofRemote(parsed.source(), name, path, false, parsed.profileId());
        Set<String> companions = companionsOf(item);
        if (companions.isEmpty()) return;
        RemoteAdapter adapter = adapters.apply(item);
        // Connected: write now. Otherwise only a pinned file's companions are queued, and the rest
        // are dropped.
        if (adapter != null && adapter.isConnected()) {
            if (companions.contains("XMP")) SidecarExport.export(item, adapter);
            if (companions.contains("CSV")) writeCsvBeside(adapter, item);
            return;
        }
        // No connection: queue the companions of a pinned file for later.
        if (OfflinePins.get().protects(item)) {
            if (companions.contains("XMP")) OfflineStore.get().enqueue(item, OfflineStore.Kind.XMP);
            if (companions.contains("CSV")) OfflineStore.get().enqueue(item, OfflineStore.Kind.CSV);
        }
    }

    /**
     * Rebuilds the CSV beside a remote file from the folder listing's media
     * files sharing its stem, and uploads it. Nothing is uploaded when no
     * such media file is listed.
     */
    static void writeCsvBeside(RemoteAdapter adapter, FileItem item) throws Exception {
        String path = RemoteBackends.pathOf(item);
        if (path == null) return;
        String imageName = item.getName();
        int slash = path.lastIndexOf('/');
        String dir = slash <= 0 ? "/" : path.substring(0, slash);
        String stem = Companions.stemOf(imageName);

        List<MetadataCsv.Row> rows = new ArrayList<>();
        for (FileItem child : adapter.listFiles(dir)) {
            String name = child.getName();
            int dot = name == null ? -1 : name.lastIndexOf('.');
            if (child.isDirectory() || dot <= 0) continue;
            // The remote stem is matched ignoring case, whatever the backend's filesystem does.
            if (!Companions.stemOf(name).equalsIgnoreCase(stem)) continue;
            if (!RatingsStore.isMediaExt(name.substring(dot + 1).toLowerCase(Locale.ROOT))) continue;
            rows.add(new MetadataCsv.Row(name, MetadataCsv.where(child), child,
                    FileResolver.cachedFileFor(child)));
        }
        // No matching media file means nothing is uploaded.
        if (rows.isEmpty()) return;

        File temp = File.createTempFile("cullstack-", ".csv");
        try {
            Files.writeString(temp.toPath(), MetadataCsv.build(rows), StandardCharsets.UTF_8);
            // The CSV is named after the file's stem. A root dir "/" gets no doubled slash.
            adapter.uploadFile((dir.endsWith("/") ? dir : dir + "/") + stem + ".csv", temp);
        } finally {
            // The temp file is removed even when writing or uploading fails.
            temp.delete();
        }
    }
}
