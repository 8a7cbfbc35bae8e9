package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.image.Image;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves remote {@link FileItem}s to local files in the on-disk cache.
 *
 * <p>Remote services are registered per profile id; a fetch goes through the
 * service for the item's source (or through {@link #adapterOverride} when one
 * is installed) and lands atomically under the cache directory. RAW files can
 * also be resolved to an embedded JPEG preview read with ranged requests.
 */
public final class FileResolver {

    private static final Logger log = LoggerFactory.getLogger(FileResolver.class);

    private FileResolver() { }

    /** profile id → WebDAVService. Strong reference; unregister on close. */
    private static final Map<String, WebDAVService> WEBDAV_SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, SFTPService> SFTP_SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, DropboxService> DROPBOX_SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, OneDriveService> ONEDRIVE_SERVICES = new ConcurrentHashMap<>();

    /**
     * When non-null, supplies the adapter for every remote item in place of the
     * per-backend registry and fetch. {@code volatile} because it may be set
     * from another thread than the one that reads it.
     */
    static volatile Function<FileItem, RemoteAdapter> adapterOverride;

    // ---- registry -----------------------------------------------------

    public static void registerWebDAV(String id, WebDAVService service) {
        // A null id is ignored, and a null service unregisters the id. The map holds a registered
        // service strongly until then.
        if (id == null) return;
        if (service == null) WEBDAV_SERVICES.remove(id);
        else                WEBDAV_SERVICES.put(id, service);
    }

    public static void registerSFTP(String id, SFTPService service) {
        if (id == null) return;
        if (service == null) SFTP_SERVICES.remove(id);
        else                SFTP_SERVICES.put(id, service);
    }

    public static void registerDropbox(String id, DropboxService service) {
        if (id == null) return;
        if (service == null) DROPBOX_SERVICES.remove(id);
        else                DROPBOX_SERVICES.put(id, service);
    }

    public static void registerOneDrive(String id, OneDriveService service) {
        if (id == null) return;
        if (service == null) ONEDRIVE_SERVICES.remove(id);
        else                ONEDRIVE_SERVICES.put(id, service);
    }

    public static WebDAVService webDAVFor(String id)    { return id == null ? null : WEBDAV_SERVICES.get(id); }
    public static SFTPService sftpFor(String id)        { return id == null ? null : SFTP_SERVICES.get(id); }
    public static DropboxService dropboxFor(String id)  { return id == null ? null : DROPBOX_SERVICES.get(id); }
    public static OneDriveService oneDriveFor(String id){ return id == null ? null : ONEDRIVE_SERVICES.get(id); }

    /**
     * Returns the {@link RemoteAdapter} backing this {@code item}'s
     * remote source, or null if the item isn't remote or the registry has no
     * service for its profile id.
     *
     * <p>When {@link #adapterOverride} is set the override wins over the registry.
     */
    public static RemoteAdapter adapterFor(FileItem item) {
        if (item == null) return null;
        // The volatile field is read once into a local, so clearing the override between the null
        // check and apply cannot cause a NullPointerException.
        Function<FileItem, RemoteAdapter> override = adapterOverride;
        // The override is asked even for local items, and its answer is returned as is, null
        // included.
        if (override != null) return override.apply(item);
        String profileId = item.getProfileId();
        return switch (item.getSource()) {
            case WEBDAV  -> webDAVFor(profileId);
            case SFTP    -> sftpFor(profileId);
            case DROPBOX -> dropboxFor(profileId);
            case ONEDRIVE-> oneDriveFor(profileId);
            default      -> null;
        };
    }

    // ---- resolution ---------------------------------------------------

    /**
     * The local copy of {@code item} that is already on disk, or null. Never
     * fetches anything.
     */
    public static File cachedFileFor(FileItem item) {
        // A local item's file is returned without checking that it exists.
        if (item == null || item.isDirectory()) return null;
        if (item.isLocal()) return item.getLocalFile();
        try {
            File cached = cacheDestFor(item);
            // An empty file counts as a miss. File.length() is 0 for a missing file, so one test
            // covers both cases.
            return (cached != null && cached.isFile() && cached.length() > 0) ? cached : null;
        } catch (Exception e) {
            // Any failure while building the path also counts as a miss.
            return null;
        }
    }

    /**
     * Where a remote item's original is cached, or null for local items,
     * directories and items without a remote path.
     */
    static File cacheDestFor(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return null;
        if (item.isPhotos()) {
            String id = item.getPhotosAssetId();
            if (id == null || id.isBlank()) return null;
            String name = item.getName() == null ? "asset" : item.getName();
            File dir = new File(System.getProperty("user.home"),
                ".cullstack/cache/photos");
            // Example: asset id "ABC/1" and name "IMG 1.HEIC" give "ABC_1_IMG_1.HEIC". Photos
            // items are cached under the user's home directory, not under the per-backend
            // originals directory.
            return new File(dir, safe(id) + "_" + safe(name));
        }
        String path = RemoteBackends.pathOf(item);
        if (path == null) return null;
        return cachedFile(backendCacheDir(item), path);
    }

    /**
     * Resolves {@code item} to a local file, fetching it whole when needed.
     * Returns null if it cannot be resolved.
     */
    public static File resolve(FileItem item) {
        return resolve(item, () -> false);
    }

    public static File resolve(FileItem item, BooleanSupplier cancelled) {
        // A null cancel hook is treated as never cancelled.
        File file = resolveWhole(item, cancelled == null ? () -> false : cancelled,
            null);
        afterFetched(item, file);
        return file;
    }

    /**
     * What happens to a freshly resolved remote original.
     *
     * @param item  the remote item
     * @param file  the resolved path; null or a local item means nothing arrived
     */
    private static void afterFetched(FileItem item, File file) {
        if (file == null || item == null || item.isLocal()) return;
        // With an override installed, the metadata import and video warm-up are skipped.
        if (adapterOverride != null) return;
        // This runs on cache hits too, not only after a download, because resolveWhole returns the
        // cached file. warmVideoThumbnail skips paths it has already seen.
        EmbeddedMetadataImport.importAsync(item, file);
        if (item.isVideo()) warmVideoThumbnail(item, file);
    }

    /**
     * Resolves {@code item} for the video player, which may start on the file
     * before the download finishes.
     *
     * <p>A copy already in the cache is handed to {@code whenPlayable} and
     * returned at once. Otherwise the item is fetched on the caller's thread;
     * for sized remote items off Windows, the growing {@code .part} is handed to
     * {@code whenPlayable} as soon as it probes as playable. {@code whenPlayable}
     * receives at most one file per call.
     *
     * @param item         the remote item
     * @param cancelled    polled by the transfer layer to abort mid-stream
     * @param whenPlayable receives the file once enough has landed to play
     * @return the resolved file, or null
     */
    public static File resolveForPlayback(FileItem item, BooleanSupplier cancelled,
            Consumer<File> whenPlayable) {
        if (item == null || whenPlayable == null) return null;
        // whenPlayable fires at most once per call.
        AtomicBoolean handedOut = new AtomicBoolean();
        // Nulls are ignored, and compareAndSet lets only the first non-null file through. So a
        // failed resolve hands out nothing, and a finished file never follows a .part that was
        // already handed out.
        Consumer<File> whenPlayableOnce = f -> {
            if (f != null && handedOut.compareAndSet(false, true)) {
                whenPlayable.accept(f);
            }
        };
        // A copy already on disk plays at once; nothing grows, nothing to wait for.
        File cached = cachedFileFor(item);
        if (cached != null) {
            whenPlayableOnce.accept(cached);
            return cached;
        }
        // Hand over the growing file only off Windows, for sized remote items.
        boolean slice = !SystemFiles.isWindows() && item.getSize() > 0
            && (item.isWebDAV() || item.isSFTP()
                || item.isDropbox() || item.isOneDrive() || item.isPhotos());
        // Mobile items never get a partial handover. Passing null for onPlayable means no watcher
        // thread starts.
        File file = resolveWhole(item, cancelled == null ? () -> false : cancelled,
            slice ? whenPlayableOnce : null);
        afterFetched(item, file);
        // Hand over the finished file unless a partial one was handed over already.
        whenPlayableOnce.accept(file);
        return file;
    }

    /**
     * How much of a streamed file must be on disk before it is probed for
     * playability: a fiftieth of the total, at least 8 MB.
     */
    static long playableThreshold(long total) {
        // 8L << 20 is 8,388,608 bytes. The fiftieth wins only above 419,430,400 bytes. Example: a
        // 1,000,000,000-byte file waits for 20,000,000 bytes, while a 100,000,000-byte file waits
        // for the 8,388,608-byte floor. An unknown size of 0 or -1 also gives the floor.
        return Math.max(8L << 20, total / 50);
    }

    /**
     * Whether {@code file} already reads as a playable video, with dimensions
     * and a duration, rather than only having enough bytes.
     */
    static boolean looksPlayable(File file) {
        try {
            FfmpegSupport.configureLogging();
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
                // Only the video stream matters for this check.
                grabber.setAudioStream(Integer.MAX_VALUE);
                // probesize is in bytes and analyzeduration in microseconds, so the probe reads
                // about 1 MB and one second of stream before deciding.
                grabber.setOption("probesize", "1000000");
                grabber.setOption("analyzeduration", "1000000");
                grabber.start();
                // Both the frame width and the duration must be known; a header that parses
                // without a length is not yet playable.
                return grabber.getImageWidth() > 0 && grabber.getLengthInTime() > 0;
            }
        } catch (Throwable t) {
            // Any failure means "not yet"; the growing file is probed again later.
            return false;
        }
    }

    /**
     * Builds and publishes a freshly fetched video's thumbnail on a background
     * thread, once per remote path.
     */
    private static void warmVideoThumbnail(FileItem item, File file) {
        String path = RemoteBackends.pathOf(item);
        // add() both checks and claims the path, so concurrent callers start only one warmer. The
        // path stays claimed even if the build fails, and nothing in this class removes entries,
        // so it is not retried this run.
        if (path == null || !VIDEO_WARMED.add(path)) return;
        Thread warmer = new Thread(() -> {
            try {
                // The cancel hook always answers false, so the build runs to completion.
                Image poster = ImageService.createVideoThumbnail(file, () -> false);
                String thumbKey = ImageService.remoteThumbKey(item);
                if (poster != null && thumbKey != null) {
                    ImageService.publishThumbnail(thumbKey, poster);
                }
            } catch (Throwable ignored) {
            }
        }, "video-thumb-warm");
        // As a daemon thread, a running warm-up never keeps the JVM alive; lowest priority lets it
        // yield to foreground work.
        warmer.setDaemon(true);
        warmer.setPriority(Thread.MIN_PRIORITY);
        warmer.start();
    }

    /** Paths already warmed this run, so a file fetched twice does not build two thumbnails. */
    private static final Set<String> VIDEO_WARMED = ConcurrentHashMap.newKeySet();

    /**
     * Whole-file resolution with an optional "enough has landed to play" hook.
     *
     * <p>{@code onPlayable} is wired only from {@link #resolveForPlayback}, so
     * every other caller behaves like {@link #resolve(FileItem)}.
     */
    private static File resolveWhole(FileItem item, BooleanSupplier cancelled,
                                     Consumer<File> onPlayable) {
        if (item == null || item.isDirectory()) return null;
        if (item.isLocal()) return item.getLocalFile();

        // An installed override serves every remote source through one path.
        Function<FileItem, RemoteAdapter> override = adapterOverride;
        if (override != null) {
            // Uses the captured override for the same reason as adapterFor. A null adapter from it
            // becomes a null result in resolveThroughAdapter.
            return resolveThroughAdapter(item, override.apply(item), cancelled, onPlayable);
        }

        if (item.isWebDAV())  return resolveWebDAV(item, cancelled, onPlayable);
        if (item.isSFTP())    return resolveSFTP(item, cancelled, onPlayable);
        if (item.isDropbox()) return resolveDropbox(item, cancelled, onPlayable);
        if (item.isPhotos())  return resolvePhotos(item, cancelled, onPlayable);
        if (item.isOneDrive()) return resolveOneDrive(item, cancelled, onPlayable);
        if (item.isMobile()) return resolveMobile(item, cancelled, onPlayable);
        return null;
    }

    /** Writes the fetched bytes to a temp file, which the caller moves into place. */
    @FunctionalInterface
    private interface Fetch {
        void into(File tmp) throws Exception;
    }

    /**
     * One in-flight fetch. A second request for the same file joins the
     * transfer already running rather than starting another that writes the
     * same {@code .part}.
     */
    private static final class InFlight {
        /** Set once a usable prefix of the download exists. */
        volatile File playable;
        /** The fetch has returned, one way or the other. */
        volatile boolean ended;
        /** The fetch ended without landing a copy. */
        volatile boolean failed;
        /**
         * Counted down exactly once, in downloadIntoCache's finally block, whatever the outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
    }

    /** Progress of one in-flight download. */
    public interface Arrival {
        /** How much of the file is on disk, as a fraction in {@code [0,1]}. */
        double fraction();
        /** The download finished without landing a usable copy. */
        boolean failed();
    }

    /** In-flight fetches, keyed by cache destination and by {@code .part} file. */
    private static final ConcurrentHashMap<File, InFlight> inFlight = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<File, InFlight> inFlightByTmp = new ConcurrentHashMap<>();

    /**
     * The playable prefix of {@code item}'s running download, or null when
     * nothing is being fetched or the prefix is not yet playable.
     */
    public static File playablePartialFor(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return null;
        try {
            File cached = cacheDestFor(item);
            if (cached == null) return null;
            InFlight flight = inFlight.get(cached);
            File playable = flight == null ? null : flight.playable;
            // The .part is moved or deleted when the fetch ends, so isFile() screens out a stale
            // reference.
            return playable != null && playable.isFile() ? playable : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Progress of the download writing {@code partFile}, read off the
     * {@code .part}'s length, or null when no fetch is writing it.
     */
    public static Arrival arrivalOf(File partFile, long totalBytes) {
        // A non-positive total has no fraction to report, and returning null here also avoids a
        // division by zero.
        if (partFile == null || totalBytes <= 0) return null;
        InFlight flight = inFlightByTmp.get(partFile);
        if (flight == null) return null;
        return new Arrival() {
            @Override public double fraction() {
                // An ended fetch reads as 1.0 even when it failed; use failed() to tell the two
                // apart.
                if (flight.ended) return 1.0;
                // Capped at 1.0 in case the .part grows past totalBytes. Example: 30,000,000 of
                // 120,000,000 bytes gives 0.25.
                return Math.min(1.0, (double) partFile.length() / totalBytes);
            }
            @Override public boolean failed() {
                // failed is reported only once the fetch has ended.
                return flight.ended && flight.failed;
            }
        };
    }

    /**
     * Waits for a download started elsewhere. Wakes periodically to poll the
     * cancel hook and to pass on a playable prefix once it appears.
     */
    private static void joinInFlight(InFlight flight, Consumer<File> onPlayable,
                                     BooleanSupplier cancelled) throws Exception {
        boolean told = false;
        while (true) {
            // told keeps the prefix from being passed on more than once per join.
            if (onPlayable != null && !told && flight.playable != null) {
                told = true;
                onPlayable.accept(flight.playable);
            }
            // Waits at most 100 ms at a time, so a cancel or a newly playable prefix is noticed
            // within about that long. Returns once the owner counts the latch down.
            if (flight.done.await(100, TimeUnit.MILLISECONDS)) return;
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new Transfers.DownloadCancelled();
            }
        }
    }

    /**
     * Downloads into {@code cacheFile} atomically — through
     * {@link Transfers#partFileFor} and a rename — so a crash or cancel
     * mid-stream leaves no truncated file for a later open to mistake for a
     * cache hit.
     *
     * <p>When {@code onPlayable} is wired a watcher re-probes the growing
     * {@code .part} while the fetch runs and hands the {@code .part} to the
     * consumer once it is playable. A concurrent request for the same file joins
     * the running fetch instead of starting another.
     */
    private static void downloadIntoCache(File cacheFile, Fetch fetch,
                                          Consumer<File> onPlayable,
                                          long total, BooleanSupplier cancelled) throws Exception {
        downloadIntoCache(cacheFile, fetch, onPlayable, total, cancelled, null);
    }

    private static void downloadIntoCache(File cacheFile, Fetch fetch,
                                          Consumer<File> onPlayable,
                                          long total, BooleanSupplier cancelled,
                                          FileItem originItem) throws Exception {
        cacheFile.getParentFile().mkdirs();
        File tmp = Transfers.partFileFor(cacheFile);

        InFlight flight = new InFlight();
        // putIfAbsent picks exactly one owner per cache file. Every other concurrent request gets
        // the owner's InFlight and waits on it instead of writing the same .part.
        InFlight running = inFlight.putIfAbsent(cacheFile, flight);
        // Only the owner maps the .part, so arrivalOf always reports the flight that is actually
        // writing it.
        if (running == null) inFlightByTmp.put(tmp, flight);

        if (running != null) {
            log.debug("[playback] joining in-flight fetch of " + cacheFile.getName());
            // A cancel while joining throws DownloadCancelled for this caller only; the owner's
            // fetch keeps running.
            joinInFlight(running, onPlayable, cancelled);
            // A fetch that ended without a file is its own failure, and the
            // joiner shares it rather than going again.
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                throw new IOException("the download this request joined did not finish");
            }
            return;
        }

        AtomicBoolean stop = new AtomicBoolean();
        Thread probe = null;
        if (onPlayable != null) {
            // How big the file must be before it is worth probing at all.
            final long threshold = playableThreshold(total);
            probe = new Thread(() -> {
                long lastProbe = 0;
                while (!stop.get()) {
                    try {
                        // The interrupt from the owner's finally block ends the watcher here.
                        Thread.sleep(250);
                    } catch (InterruptedException gone) {
                        return;
                    }
                    // The watcher wakes every 250 ms but probes only past the size threshold, and
                    // at most once every 2 seconds, since each probe opens the file with FFmpeg.
                    if (tmp.length() < threshold) continue;
                    long now = System.currentTimeMillis();
                    if (now - lastProbe < 2000) continue;
                    lastProbe = now;
                    if (looksPlayable(tmp)) {
                        synchronized (flight) {
                            // The owner sets stop under this lock before moving the .part, so a
                            // .part that is already being moved into place is never handed out.
                            if (stop.get()) return;
                            log.debug("[playback] " + cacheFile.getName() + " playable with "
                                + (tmp.length() >> 20) + " MB of " + (total >> 20) + " down");
                            // Publish first, then tell the player: a caller that
                            // learns about the prefix must find it registered.
                            flight.playable = tmp;
                            onPlayable.accept(tmp);
                        }
                        // One handover per download: the watcher stops after the first playable
                        // probe.
                        return;
                    }
                }
            }, "playback-watch");
            probe.setDaemon(true);
            probe.start();
        }

        boolean fetched = false;
        try {
            fetch.into(tmp);
            synchronized (flight) {
                stop.set(true);
            }
            // The move happens only after the fetch returns normally. REPLACE_EXISTING lets it
            // overwrite a zero-length cache file, which the callers treat as a miss.
            Files.move(tmp.toPath(), cacheFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            fetched = true;
            // A pinned item registers its fetched copy with the offline store.
            if (originItem != null && adapterOverride == null && OfflinePins.get().protects(originItem)) {
                OfflineStore.get().noteFetched(originItem, cacheFile);
            }
            CacheEvictor.enforceCapAsync();
        } finally {
            // The order here matters. It stops the watcher, sets failed before ended so a reader
            // that sees ended also sees the right failed value, removes any leftover .part, drops
            // this flight's map entries, and counts the latch down last, so a joiner wakes only
            // after all of that is visible.
            stop.set(true);
            flight.failed = !fetched;
            if (probe != null) probe.interrupt();
            // After a successful move the .part no longer exists, so this only removes a partial
            // one from a failed or cancelled fetch.
            if (tmp.exists()) tmp.delete();
            flight.ended = true;
            // The two-argument remove deletes only this flight's entry, never one that a later
            // request registered for the same file.
            inFlight.remove(cacheFile, flight);
            inFlightByTmp.remove(tmp, flight);
            flight.done.countDown();
        }
    }

    /**
     * Backends whose server has been caught ignoring {@code Range}, keyed by
     * source and profile.
     */
    private static final Set<String> RANGE_UNSUPPORTED = ConcurrentHashMap.newKeySet();

    public static boolean rangesUnsupported(FileItem item) {
        return item != null && RANGE_UNSUPPORTED.contains(backendKey(item));
    }

    /** Records that the server behind {@code item} ignores {@code Range}. */
    public static void markRangesUnsupported(FileItem item) {
        if (item != null) RANGE_UNSUPPORTED.add(backendKey(item));
    }

    private static String backendKey(FileItem item) {
        return item.getSource().name() + ":" + safe(item.getProfileId());
    }

    /**
     * Previews being fetched right now, keyed by the cache file they are being
     * written to, so concurrent requests for the same preview wait for one fetch
     * instead of pulling the same bytes again.
     */
    private static final ConcurrentMap<String, CompletableFuture<File>> INFLIGHT_PREVIEWS
        = new ConcurrentHashMap<>();

    /**
     * Resolves for the full-resolution viewer: the embedded full-size preview
     * of a RAW file, falling back to the whole file.
     */
    public static File resolveForDisplay(FileItem item) {
        return resolvePreview(item, Integer.MAX_VALUE, true);
    }

    /**
     * Resolves for a thumbnail of about {@code targetSize}, falling back to the
     * whole file when no preview can be read.
     */
    public static File resolveForThumbnail(FileItem item, int targetSize) {
        return resolvePreview(item, targetSize, true);
    }

    /**
     * As above, but with the whole-file fallback optional; with
     * {@code fallbackToWhole} false a missing preview yields null.
     */
    public static File resolveForThumbnail(FileItem item, int targetSize, boolean fallbackToWhole) {
        return resolvePreview(item, targetSize, fallbackToWhole);
    }

    private static File whole(FileItem item, boolean allowed) {
        return allowed ? resolve(item) : null;
    }

    private static File resolvePreview(FileItem item, int targetSize,
                                       boolean fallbackToWhole) {
        if (item == null || item.isDirectory()) return null;
        if (item.isLocal()) return item.getLocalFile();

        // Only RAW files get a range-read embedded preview.
        String ext = extensionOf(item.getName());
        if (!RawPreviewExtractor.isRawExtension(ext)) {
            return whole(item, fallbackToWhole);
        }

        RemoteAdapter adapter = adapterFor(item);
        String remotePath = RemoteBackends.pathOf(item);
        if (adapter == null || !adapter.isConnected() || remotePath == null) {
            return whole(item, fallbackToWhole);
        }
        // A server known to ignore Range would send the whole file for every preview.
        if (RANGE_UNSUPPORTED.contains(backendKey(item))) {
            return whole(item, fallbackToWhole);
        }

        // An original already in the cache serves better than any preview.
        File original = cachedFile(backendCacheDir(item), remotePath);
        // File.length() is 0 for a missing file, so this one test covers both an absent and an
        // empty original.
        if (original.length() > 0) return original;

        File cacheDest = previewCacheFile(item, remotePath);
        // Only resolveForDisplay passes Integer.MAX_VALUE; every other size is treated as a
        // thumbnail request.
        boolean smallTarget = targetSize != Integer.MAX_VALUE;
        // An existing full-size preview also serves thumbnail requests, so they never fetch a
        // smaller one while it exists.
        if (cacheDest.length() > 0) {
            // The full-resolution viewer wants more than a tiny embedded preview.
            if (!smallTarget && RawPreviewExtractor.isTinyPreview(cacheDest)) {
                File whole = whole(item, fallbackToWhole);
                // When the whole file cannot be had, the tiny preview is still returned.
                return whole != null ? whole : cacheDest;
            }
            return cacheDest;
        }
        // Thumbnail requests are cached under their own, smaller file.
        cacheDest = smallTarget ? smallPreviewCacheFile(item, remotePath) : cacheDest;
        if (cacheDest.length() > 0) return cacheDest;

        // Waiters are keyed by the file they would write, so a thumbnail request and a full-size
        // request for the same item do not share a fetch.
        String key = cacheDest.getPath();
        CompletableFuture<File> mine = new CompletableFuture<>();
        // putIfAbsent makes this call the only fetcher for the key; other calls wait on its
        // future.
        CompletableFuture<File> existing = INFLIGHT_PREVIEWS.putIfAbsent(key, mine);
        if (existing != null) {
            // Bounded, and falling through to the whole-file path on a miss is
            // always safe: it costs only a redundant fetch, never a hang.
            try {
                File shared = existing.get(60, java.util.concurrent.TimeUnit.SECONDS);
                // A null result means the fetcher ended without a usable preview, so this caller
                // makes its own whole-file attempt.
                return shared != null ? shared : whole(item, fallbackToWhole);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                // The request doing this work failed or timed out. Its file is
                // the answer if it left one.
                if (cacheDest.length() > 0) return cacheDest;
                // A whole original downloaded meanwhile serves as well.
                File original2 = cachedFile(backendCacheDir(item), remotePath);
                if (original2.length() > 0) return original2;
                return whole(item, fallbackToWhole);
            }
        }
        try {
            byte[] range = null;
            int rangeRequests = 0;
            boolean ignoredRange = false;
            try (RangeReader reader =
                    adapter.openRange(remotePath,
                        item.getSize() > 0 ? item.getSize() : -1)) {
                if (reader != null) {
                    range = RawPreviewExtractor.extractTargetedPreview(reader, targetSize);
                    // Carry the file's TIFF orientation over to the extracted JPEG.
                    if (range != null) {
                        range = RawPreviewExtractor.withOrientation(
                            range, RawPreviewExtractor.tiffOrientation(reader));
                    }
                    rangeRequests = reader.requests();
                    ignoredRange = reader.ignoredRange();
                }
            }
            // No preview was found in the file. The slot is freed in the finally block.
            if (range == null) return finish(mine, key, whole(item, fallbackToWhole));
            cacheDest.getParentFile().mkdirs();
            // Atomic: a torn cache file would poison every later decode.
            File tmp = Transfers.partFileFor(cacheDest);
            try {
                Files.write(tmp.toPath(), range);
                Files.move(tmp.toPath(), cacheDest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (tmp.exists()) tmp.delete();
            }
            CacheEvictor.enforceCapAsync();
            // WARN for a server that defeated Range, info otherwise.
            if (ignoredRange) {
                log.warn("[preview] " + remotePath
                    + ": the server ignored Range and sent the whole file. The preview is correct but cost a full download.");
            } else {
                log.info("[preview] " + remotePath + ": "
                    + range.length + " bytes in " + rangeRequests + " request(s)");
            }
            // A tiny extracted preview stays cached, but the full-resolution viewer gets the whole
            // file when it can.
            if (!smallTarget && RawPreviewExtractor.isTinyPreview(range)) {
                File whole = whole(item, fallbackToWhole);
                if (whole != null) return finish(mine, key, whole);
            }
            return finish(mine, key, cacheDest);
        } catch (UncheckedIOException e) {
            // A server that ignores Range surfaces as an UncheckedIOException wrapping
            // RangeIgnoredException.
            if (e.getCause() instanceof HttpRangeReader.RangeIgnoredException) {
                // Remember it, so this connection is not range-probed again.
                RANGE_UNSUPPORTED.add(backendKey(item));
                log.info("[preview] " + remotePath
                    + ": server ignores Range \u2014 using whole-file downloads for this connection from now on");
            } else {
                log.warn("Ranged preview failed for " + remotePath
                    + ": " + e.getMessage());
            }
            return finish(mine, key, whole(item, fallbackToWhole));
        } catch (Exception e) {
            log.warn("Ranged preview failed for " + remotePath
                + ", downloading the whole file: " + e.getMessage());
            return finish(mine, key, whole(item, fallbackToWhole));
        } finally {
            // Free the slot and release any waiters, whatever happened.
            INFLIGHT_PREVIEWS.remove(key, mine);
            // This is a no-op when finish already completed the future. Otherwise waiters get null
            // and fall back to the whole file.
            mine.complete(null);
        }
    }

    /** Completes this call's in-flight entry and passes the result through. */
    private static File finish(CompletableFuture<File> mine, String key, File result) {
        // Completes first, then frees the slot. remove(key, mine) leaves another call's later
        // entry alone.
        mine.complete(result);
        INFLIGHT_PREVIEWS.remove(key, mine);
        return result;
    }

    /**
     * Deletes a remote item's cached original and full-size preview; returns
     * how many files were removed.
     */
    static int forgetCached(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return 0;
        int removed = 0;
        File cached = cacheDestFor(item);
        if (cached != null && cached.delete()) removed++;
        String remotePath = RemoteBackends.pathOf(item);
        // Photos items have no previews. The small .t.jpg is kept here; discardSmallPreview
        // removes it.
        if (remotePath != null && !item.isPhotos() && previewCacheFile(item, remotePath).delete()) {
            removed++;
        }
        return removed;
    }

    /**
     * Deletes the cached original of a remote item. False for a local item, a
     * directory, or when no cached file was removed.
     */
    public static boolean discardOriginal(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return false;
        File cached = cacheDestFor(item);
        return cached != null && cached.isFile() && cached.delete();
    }

    /**
     * Deletes the cached small preview ({@code .t.jpg}) of a remote item,
     * keeping the full-size preview and the original.
     */
    public static boolean discardSmallPreview(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return false;
        if (item.isPhotos()) return false;
        String remotePath = RemoteBackends.pathOf(item);
        if (remotePath == null) return false;
        File small = smallPreviewCacheFile(item, remotePath);
        return small.isFile() && small.delete();
    }

    /** Whether a non-empty small preview of a remote item is cached. */
    public static boolean hasSmallPreview(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return false;
        if (item.isPhotos()) return false;
        String remotePath = RemoteBackends.pathOf(item);
        return remotePath != null && smallPreviewCacheFile(item, remotePath).length() > 0;
    }
    
    public static long cachedBytesFor(FileItem item) {
        if (item == null || item.isDirectory() || item.isLocal()) return 0L;
        long total = 0L;
        // If something fails part-way, what was summed so far is returned.
        try {
            File main = cacheDestFor(item);
            if (main != null) total += Math.max(0L, main.length());
            String remotePath = RemoteBackends.pathOf(item);
            if (remotePath != null && !item.isPhotos()) {
                 // Both preview sizes count.
                 total += Math.max(0L, previewCacheFile(item, remotePath).length());
                 total += Math.max(0L, smallPreviewCacheFile(item, remotePath).length());
	        }
        } catch (Exception ignored) {
        }
        return total;
    }

    /** The downscaled sibling next to {@link #previewCacheFile}'s file. */
    private static File smallPreviewCacheFile(FileItem item, String remotePath) {
        File full = previewCacheFile(item, remotePath);
        String name = full.getName();
        // previewCacheFile always ends the name in ".jpg", so this swaps that suffix:
        // "X.25000000-42.jpg" becomes "X.25000000-42.t.jpg".
        return new File(full.getParentFile(),
            name.substring(0, name.length() - ".jpg".length()) + ".t.jpg");
    }

    /**
     * The full-size preview cache file, named after the remote path plus a
     * {@code <size>-<mtime>} suffix so a changed file gets a fresh preview.
     */
    private static File previewCacheFile(FileItem item, String remotePath) {
        File base = cachedFile(
            previewsDir(OfflinePins.defaultHome(), item.getSource(), item.getProfileId()),
            remotePath);
        // Example: remote path "/shoot/IMG_1.CR2" with size 25000000 and mtime 42 gives
        // "shoot/IMG_1.CR2.25000000-42.jpg" under the previews directory.
        return new File(base.getPath() + "." + item.getSize() + "-" + item.getLastModified() + ".jpg");
    }

    private static File backendCacheDir(FileItem item) {
        return originalsDir(OfflinePins.defaultHome(), item.getSource(), item.getProfileId());
    }

    /** Where cached originals live. */
    static File originalsDir(File home, FileItem.Source source, String profileId) {
        // Locale.ROOT keeps the directory name independent of the default locale. Example: source
        // WEBDAV and profile "home nas" give "cache/webdav/home_nas".
        return new File(home, "cache/" + source.name().toLowerCase(Locale.ROOT)
                                + "/" + safe(profileId));
    }

    /** Where cached previews live, apart from the originals. */
    static File previewsDir(File home, FileItem.Source source, String profileId) {
        return new File(home, "cache/preview/" + source.name().toLowerCase(Locale.ROOT)
                                + "/" + safe(profileId));
    }

    private static String extensionOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // A leading or trailing dot gives no extension: ".hidden" and "photo." yield "", while
        // "a.tar.gz" yields "gz". Case is kept as is.
        return (dot <= 0 || dot == name.length() - 1) ? "" : name.substring(dot + 1);
    }

    // ---- adapter override --------------------------------

    private static File resolveThroughAdapter(FileItem item,
                                              RemoteAdapter adapter,
                                              BooleanSupplier cancelled,
                                              Consumer<File> onPlayable) {
        String path = RemoteBackends.pathOf(item);
        File cacheFile = cacheDestFor(item);
        if (path == null || cacheFile == null) return null;
        // A non-empty cached copy is returned before the adapter's connection is checked, so
        // cached items resolve offline.
        if (cacheFile.length() > 0) return cacheFile;
        if (adapter == null || !adapter.isConnected()) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                downloadIntoCache(cacheFile,
                    tmp -> adapter.downloadFile(path, tmp, cancelled),
                    onPlayable, item.getSize(), cancelled);
            }
            return cacheFile;
        } catch (Exception e) {
            // A cancel is not a failure.
            if (!(e instanceof Transfers.DownloadCancelled)) {
                log.warn("Remote resolve failed for " + path + ": " + e.getMessage());
            }
            return null;
        }
    }

    // ---- per-backend fetch ----

    private static File resolveWebDAV(FileItem item, BooleanSupplier cancelled,
                                      Consumer<File> onPlayable) {
        String profileId = item.getProfileId();
        String webdavPath = item.getWebdavPath();
        if (webdavPath == null) return null;
        File cacheFile = cachedFile(backendCacheDir(item), webdavPath);
        // A cached copy is returned before the service lookup, so it resolves while disconnected.
        // The SFTP, Dropbox and OneDrive paths do the same.
        if (cacheFile.length() > 0) return cacheFile;
        WebDAVService svc = webDAVFor(profileId);
        if (svc == null || !svc.isConnected()) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                // Passing the item lets a pinned copy register with the offline store.
                // resolveThroughAdapter, resolveMobile and resolvePhotos pass no item.
                downloadIntoCache(cacheFile, tmp -> svc.downloadFile(webdavPath, tmp, cancelled),
                    onPlayable, item.getSize(), cancelled, item);
            }
            return cacheFile;
        } catch (Exception e) {
            if (e instanceof Transfers.DownloadCancelled) {
                log.debug("Remote fetch cancelled for " + webdavPath);
            } else {
                log.warn("Remote resolve failed for " + webdavPath + ": " + e.getMessage());
            }
            return null;
        }
    }

    private static File resolveSFTP(FileItem item, BooleanSupplier cancelled,
                                    Consumer<File> onPlayable) {
        String profileId = item.getProfileId();
        String sftpPath = item.getSftpPath();
        if (sftpPath == null) return null;
        File cacheFile = cachedFile(backendCacheDir(item), sftpPath);
        if (cacheFile.length() > 0) return cacheFile;
        SFTPService svc = sftpFor(profileId);
        if (svc == null || !svc.isConnected()) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                downloadIntoCache(cacheFile, tmp -> svc.downloadFile(sftpPath, tmp, cancelled),
                    onPlayable, item.getSize(), cancelled, item);
            }
            return cacheFile;
        } catch (Exception e) {
            if (e instanceof Transfers.DownloadCancelled) {
                log.debug("Remote fetch cancelled for " + sftpPath);
            } else {
                log.warn("Remote resolve failed for " + sftpPath + ": " + e.getMessage());
            }
            return null;
        }
    }

    private static File resolveDropbox(FileItem item, BooleanSupplier cancelled,
                                       Consumer<File> onPlayable) {
        String profileId = item.getProfileId();
        String dropboxPath = item.getDropboxPath();
        if (dropboxPath == null) return null;
        File cacheFile = cachedFile(backendCacheDir(item), dropboxPath);
        if (cacheFile.length() > 0) return cacheFile;
        DropboxService svc = dropboxFor(profileId);
        if (svc == null || !svc.isConnected()) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                downloadIntoCache(cacheFile, tmp -> svc.downloadFile(dropboxPath, tmp, cancelled),
                    onPlayable, item.getSize(), cancelled, item);
            }
            return cacheFile;
        } catch (Exception e) {
            if (e instanceof Transfers.DownloadCancelled) {
                log.debug("Remote fetch cancelled for " + dropboxPath);
            } else {
                log.warn("Remote resolve failed for " + dropboxPath + ": " + e.getMessage());
            }
            return null;
        }
    }

    private static File resolveOneDrive(FileItem item, BooleanSupplier cancelled,
                                        Consumer<File> onPlayable) {
        String profileId = item.getProfileId();
        String oneDrivePath = item.getOneDrivePath();
        if (oneDrivePath == null) return null;
        File cacheFile = cachedFile(backendCacheDir(item), oneDrivePath);
        if (cacheFile.length() > 0) return cacheFile;
        OneDriveService svc = oneDriveFor(profileId);
        if (svc == null || !svc.isConnected()) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                downloadIntoCache(cacheFile, tmp -> svc.downloadFile(oneDrivePath, tmp, cancelled),
                    onPlayable, item.getSize(), cancelled, item);
            }
            return cacheFile;
        } catch (Exception e) {
            if (e instanceof Transfers.DownloadCancelled) {
                log.debug("Remote fetch cancelled for " + oneDrivePath);
            } else {
                log.warn("Remote resolve failed for " + oneDrivePath + ": " + e.getMessage());
            }
            return null;
        }
    }

    /** A file on a connected mobile device. */
    private static File resolveMobile(FileItem item, BooleanSupplier cancelled,
                                      Consumer<File> onPlayable) {
        // Availability is checked before the cache, so an unavailable device source yields null
        // even when a cached copy exists.
        if (!MobileDevices.isAvailable()) return null;
        String profileId = item.getProfileId();
        String mobilePath = item.getMobilePath();
        File cacheFile = cacheDestFor(item);
        if (profileId == null || mobilePath == null || cacheFile == null) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                downloadIntoCache(cacheFile,
                    tmp -> MobileDevices.get().downloadFile(profileId, mobilePath, tmp), onPlayable,
                    item.getSize(), cancelled);
            }
            return cacheFile;
        } catch (Exception e) {
            if (e instanceof Transfers.DownloadCancelled) {
                log.debug("Mobile fetch cancelled for " + mobilePath);
            } else {
                log.warn("Mobile resolve failed for " + mobilePath + ": " + e.getMessage());
            }
            return null;
        }
    }

    private static File resolvePhotos(FileItem item, BooleanSupplier cancelled,
                                      Consumer<File> onPlayable) {
        // As with mobile items, an unavailable Photos service yields null before any cached copy
        // is looked at.
        if (!PhotosService.isAvailable()) return null;
        String assetId = item.getPhotosAssetId();
        File cacheFile = cacheDestFor(item);
        if (assetId == null || assetId.isBlank() || cacheFile == null) return null;
        try {
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                downloadIntoCache(cacheFile,
                    tmp -> PhotosService.getShared().exportToFile(assetId, tmp, cancelled),
                    onPlayable, item.getSize(), cancelled);
            }
            return cacheFile;
        } catch (Exception e) {
            if (e instanceof Transfers.DownloadCancelled) {
                log.debug("Photos export cancelled for " + assetId);
            } else {
                log.warn("Photos resolve failed for " + assetId + ": " + e.getMessage());
            }
            return null;
        }
    }

    static File cachedFile(File cacheDir, String path) {
        // Every character other than a letter, a digit, '.', '_', '/' or '-' becomes '_'. Example:
        // "/a b/../x.jpg" becomes "a_b/__/x.jpg".
        String safe = path.replaceAll("[^a-zA-Z0-9._/-]", "_");
        if (safe.startsWith("/")) safe = safe.substring(1);
        // "." and ".." segments are names here, never steps out of cacheDir.
        String[] segments = safe.split("/", -1);
        // split with -1 keeps trailing empty segments, so the join gives back the same string
        // apart from the renamed segments.
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals(".") || segments[i].equals("..")) {
                // "." becomes "_" and ".." becomes "__". Names that merely contain dots, such as
                // "x.jpg" or "...", are kept.
                segments[i] = segments[i].replace('.', '_');
            }
        }
        return new File(cacheDir, String.join("/", segments));
    }

    static String safe(String s) {
        // null maps to "_default", so items without a profile id share one directory. Unlike
        // cachedFile, this also replaces "/", so the result is always a single path segment.
        // Example: "my profile" becomes "my_profile".
        return s == null ? "_default" : s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
