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
 * Brings a media file's companions (XMP, CSV) up to date after a write to it.
 *
 * <p>Debounced per file and run on a single low-priority background worker. Remote files are skipped
 * when their backend is not writable or when no companions are known for them.
 */
public final class CompanionRefresh {

    private static final Logger log = LoggerFactory.getLogger(CompanionRefresh.class);

    /** Debounce for local files. */
    private static final long LOCAL_DELAY_MS = 800;
    /** Debounce for network files. */
    private static final long NETWORK_DELAY_MS = 3000;

    /**
     * One daemon thread: refreshes run one at a time and never keep the JVM alive at exit.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = new Thread(runnable, "companion-refresh");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    /**
     * At most one scheduled refresh per key; a newer one replaces and cancels the older.
     */
    private static final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

    /**
     * Until setAdapters is called every file maps to null, so a remote refresh finds no connection
     * and can only queue for a pinned file.
     */
    private static volatile Function<FileItem, RemoteAdapter> adapters = item -> null;

    private CompanionRefresh() {
    }

    /** Sets how a remote file is mapped to an open connection; a null lookup is ignored. */
    public static void setAdapters(Function<FileItem, RemoteAdapter> lookup) {
        if (lookup != null) {
            CompanionRefresh.adapters = lookup;
        }
    }

    /**
     * A write has just happened to this file. Asynchronous, and safe to call for a file that has
     * nothing beside it.
     */
    public static void changed(String key) {
        // A key that does not parse is dropped with no task scheduled.
        final StableKey.Parsed parsed = StableKey.parse(key);
        if (parsed == null) {
            return;
        }
        final boolean local = parsed.source() == FileItem.Source.LOCAL;

        if (!local) {
            if (!RemoteBackends.isWritable(parsed.source())) {
                return;
            }
            // The name is what follows the last '/'; with no slash lastIndexOf gives -1 and the
            // whole path is taken.
            final String name = parsed.path().substring(parsed.path().lastIndexOf('/') + 1);

            //  Which companions it has was already learned when it was listed.
            final FileItem probe = FileItem.ofRemote(parsed.source(), name, parsed.path(), false,
                    parsed.profileId());
            // No known companions means nothing to rewrite, so no task is scheduled.
            if (companionsOf(probe).isEmpty()) {
                return;
            }
        }

        final ScheduledFuture<?> task = WORKER.schedule(() -> {
            pending.remove(key);
            run(key);
        }, local ? LOCAL_DELAY_MS : NETWORK_DELAY_MS, TimeUnit.MILLISECONDS);
        // Writes closer together than the delay collapse into one refresh: local writes at 0 and
        // 500 ms give a single run at about 1300 ms. cancel(false) lets a run already started
        // finish.
        final ScheduledFuture<?> previous = pending.put(key, task);
        if (previous != null) {
            previous.cancel(false);
        }
    }

    /**
     * Runs every pending refresh now on the worker and waits for it. For tests.
     */
    static void flush() throws Exception {
        for (String key : List.copyOf(pending.keySet())) {
            final ScheduledFuture<?> future = pending.remove(key);
            // cancel(false) succeeds only for a task that has not started; only then is it run
            // here, and this waits for it to finish.
            if (future != null && future.cancel(false)) {
                WORKER.submit(() -> run(key)).get();
            }
        }
        // An empty task queued behind whatever is running, so flush returns only once the worker
        // has drained.
        WORKER.submit(() -> { }).get();
    }

    static void run(String key) {
        try {
            final StableKey.Parsed parsed = StableKey.parse(key);
            if (parsed.source() == FileItem.Source.LOCAL) {
                refreshLocal(new File(key));
            } else {
                refreshRemote(parsed);
            }
        } catch (Exception e) {
            log.debug("companions of {} not refreshed: {}", key, e.getMessage());
        }
    }

    /**
     * Rewrites what sits with the file: the embedded XMP through {@code EmbeddedXmpWriter} where it
     * writes originals and supports the file, the sibling XMP through {@link XmpSidecarService} when
     * {@link XmpSidecarService#writesSidecars} is off, and each CSV beside it.
     */
    private static void refreshLocal(File file) throws Exception {
        // A file that is gone or is a directory is skipped.
        if (!file.isFile()) {
            return;
        }
        if (EmbeddedXmpWriter.writesOriginals() && EmbeddedXmpWriter.supports(file)) {
            EmbeddedXmpWriter.write(file, null);
        }
        if (!XmpSidecarService.writesSidecars()) {
            XmpSidecarService.refresh(file);
        }
        // Every CSV beside the file gets the same rows, built from all the media files sharing its
        // stem.
        for (File csv : Companions.localOf(file, List.of("csv"))) {
            final List<MetadataCsv.Row> rows = new ArrayList<>();
            for (File member : sharing(file)) {
                rows.add(new MetadataCsv.Row(member.getName(), member.getAbsolutePath(),
                        FileItem.ofLocal(member), member));
            }
            Files.writeString(csv.toPath(), MetadataCsv.build(rows), StandardCharsets.UTF_8);
        }
    }

    /** The media files sharing this stem, or the file itself when none are found. */
    private static List<File> sharing(File file) {
        final List<File> result = new ArrayList<>();
        final File parent = file.getParentFile();
        final File[] children = parent == null ? null : parent.listFiles();
        if (children == null) {
            return List.of(file);
        }
        final String stem = Companions.stemOf(file.getName());
        for (File child : children) {
            final String name = child.getName();
            final int dot = name.lastIndexOf('.');
            // dot > 0 skips names without an extension and names that begin with a dot.
            if (child.isFile() && dot > 0
                    && Companions.stemOf(name).equalsIgnoreCase(stem)
                    && RatingsStore.isMediaExt(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                result.add(child);
            }
        }
        // Falls back to the file itself so the CSV always has at least one row.
        return result.isEmpty() ? List.of(file) : result;
    }

    private static Set<String> companionsOf(FileItem item) {
        final Set<String> kinds = CompanionIndex.of(item);
        // Only an empty index result falls through to the offline copy, and only for a pinned
        // file.
        if (!kinds.isEmpty()) {
            return kinds;
        }
        //  Fall back to what the offline copy recorded for a pinned file.
        return OfflinePins.get().protects(item) ? OfflineStore.get().companionsOf(item) : kinds;
    }

    private static void refreshRemote(StableKey.Parsed parsed) throws Exception {
        final String name = parsed.path().substring(parsed.path().lastIndexOf('/') + 1);
        final FileItem remoteFile = FileItem.ofRemote(parsed.source(), name, parsed.path(),
                false, parsed.profileId());
        final Set<String> kinds = companionsOf(remoteFile);
        if (kinds.isEmpty()) {
            return;
        }

        final RemoteAdapter adapter = adapters.apply(remoteFile);
        // A disconnected adapter is treated the same as none.
        if (adapter != null && adapter.isConnected()) {
            if (kinds.contains("XMP")) {
                SidecarExport.export(remoteFile, adapter);
            }
            if (kinds.contains("CSV")) {
                writeCsvBeside(adapter, remoteFile);
            }
            // A reachable file is written now and never also queued.
            return;
        }

        //  Not reachable now: queue the companions of a file pinned offline.
        if (OfflinePins.get().protects(remoteFile)) {
            if (kinds.contains("XMP")) {
                OfflineStore.get().enqueue(remoteFile, OfflineStore.Kind.XMP);
            }
            if (kinds.contains("CSV")) {
                OfflineStore.get().enqueue(remoteFile, OfflineStore.Kind.CSV);
            }
        }
    }

    /** The export's CSV, rebuilt from the folder's current listing and uploaded beside the file. */
    static void writeCsvBeside(RemoteAdapter adapter, FileItem file) throws Exception {
        final String path = RemoteBackends.pathOf(file);
        if (path == null) {
            return;
        }
        final String name = file.getName();
        final int slash = path.lastIndexOf('/');
        // "/tank/DSC_1.jpg" gives "/tank"; "/a.jpg" (slash at 0) and a path with no slash both
        // give "/".
        final String folder = slash <= 0 ? "/" : path.substring(0, slash);
        final String stem = Companions.stemOf(name);

        final List<MetadataCsv.Row> rows = new ArrayList<>();
        //  Siblings are listed fresh from the folder.
        for (FileItem member : adapter.listFiles(folder)) {
            final String memberName = member.getName();
            // A null name gives -1 and is skipped, like a name without an extension.
            final int dot = memberName == null ? -1 : memberName.lastIndexOf('.');
            if (member.isDirectory() || dot <= 0
                    || !Companions.stemOf(memberName).equalsIgnoreCase(stem)
                    || !RatingsStore.isMediaExt(memberName.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                continue;
            }
            rows.add(new MetadataCsv.Row(memberName, MetadataCsv.where(member), member,
                    FileResolver.cachedFileFor(member)));
        }
        // With no media row, nothing is uploaded.
        if (rows.isEmpty()) {
            return;
        }

        // The temp file is deleted in finally even when the upload throws.
        final File temp = File.createTempFile("cullstack-", ".csv");
        try {
            Files.writeString(temp.toPath(), MetadataCsv.build(rows), StandardCharsets.UTF_8);
            // "/tank" and stem "DSC_1" give "/tank/DSC_1.csv"; the root folder gives "/DSC_1.csv".
            adapter.uploadFile((folder.endsWith("/") ? folder : folder + "/") + stem + ".csv", temp);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }
}
