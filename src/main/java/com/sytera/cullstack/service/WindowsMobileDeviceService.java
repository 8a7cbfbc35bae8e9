/*
 * Loads a native Windows Portable Devices bridge library when the class initializes, binds its
 * exports as downcall handles, and serves phones through the MobileDeviceService interface. The
 * static initializer extracts the library from the classpath, checks its ABI number and records
 * success in LOADED. The constructor refuses to run without that, initializes the bridge and
 * starts a daemon thread that polls enumeration, diffs against the previous snapshot, closes
 * sessions of departed devices and notifies listeners. Listing exports return bridge-allocated
 * JSON strings that takeString frees, downloads return an int code, and thumbnails return a
 * bridge-owned buffer plus a length out-parameter, with failure codes mapped by deviceException.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows phones over USB, via a bridge DLL ({@code cullstack_wpd.dll}) over the
 * Windows Portable Devices API. Talks to it through a hand-declared FFM surface
 * ({@link Linker}/{@link SymbolLookup}/{@link MethodHandle}).
 *
 * <h3>Transfer model</h3>
 * Listing returns file metadata only. Thumbnails and full-resolution files
 * transfer on demand ({@link #thumbnail}, {@link #downloadFile}). Devices are
 * detected by polling, and a device's bridge session is closed when it
 * disconnects.
 */
public final class WindowsMobileDeviceService implements MobileDeviceService {

    private static final Logger log = LoggerFactory.getLogger(WindowsMobileDeviceService.class);

    /**
     * Classpath location of the bridge library; it is copied to a real file by extractDll because
     * a native library cannot be loaded from inside a jar.
     */
    private static final String RESOURCE = "/native/windows-x86_64/cullstack_wpd.dll";
    /**
     * Must equal what cswpd_version returns, otherwise the static initializer rejects the library
     * and LOADED stays false.
     */
    private static final int ABI_VERSION = 1;
    static final long POLL_MS = 2000;

    // Error codes returned by the bridge.
    static final int E_NOT_CONNECTED = -1;
    /**
     * These negative codes arrive as download return values, in the thumbnail length out-parameter
     * and inside error JSON; E_INTERNAL and E_FAULT are also raised on the Java side when a bridge
     * call throws or a listing returns a null pointer.
     */
    static final int E_OPEN_FAILED = -2;
    static final int E_NOT_FOUND = -3;
    static final int E_TRANSFER = -4;
    static final int E_LOCAL_WRITE = -5;
    static final int E_INTERNAL = -6;
    static final int E_BUSY = -7;
    static final int E_FAULT = -99;

    // --- startup state -------------------------------------------------------------
    private static final boolean LOADED;

    /**
     * Assigned only by the static initializer; they stay null if loading failed, which is why the
     * constructor checks LOADED before touching any of them.
     */
    private static MethodHandle hInit, hShutdown, hSetDebug, hEnumerate, hList;
    private static MethodHandle hDownload, hThumbnail, hCloseDevice, hLastError, hFree;

    /**
     * The directory's deleteOnExit is registered before the file's, and registrations run in
     * reverse order at exit, so the file is removed first and the directory is then empty enough
     * to delete.
     */
    private static Path extractDll() throws IOException {
        try (InputStream in = WindowsMobileDeviceService.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IOException("resource not found: " + RESOURCE);
            // Per-launch temp directory, removed on exit.
            Path dir = Files.createTempDirectory("cullstack-wpd");
            dir.toFile().deleteOnExit();
            Path dest = dir.resolve("cullstack_wpd.dll");
            // The directory is freshly created, so the target normally does not exist yet.
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            dest.toFile().deleteOnExit();
            return dest;
        }
    }

    /** Looks up a bridge export by name. */
    private static MemorySegment sym(SymbolLookup lookup, String name) {
        // A missing export throws IllegalStateException, which the static initializer's catch
        // absorbs, leaving the service disabled.
        return lookup.find(name).orElseThrow(
                () -> new IllegalStateException("cullstack_wpd.dll symbol missing: " + name));
    }

    static boolean isNativeLoaded() { return LOADED; }

    static {
        // A local flag lets the final LOADED be assigned exactly once, even when any step below
        // throws.
        boolean loaded = false;
        // Only attempted on Windows.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            try {
                Path dll = extractDll();
                // Binding to the global arena keeps the library loaded for the lifetime of the
                // JVM, so the static handles never outlive it.
                SymbolLookup lib = SymbolLookup.libraryLookup(dll.toAbsolutePath().toString(), Arena.global());
                Linker ln = Linker.nativeLinker();

                // The version is checked before any other symbol is bound; the int cast must match
                // the descriptor exactly for invokeExact to accept it.
                int abi = (int) ln.downcallHandle(sym(lib, "cswpd_version"),
                        FunctionDescriptor.of(ValueLayout.JAVA_INT)).invokeExact();
                if (abi != ABI_VERSION) {
                    throw new IllegalStateException(
                            "cullstack_wpd.dll ABI " + abi + ", expected " + ABI_VERSION);
                }

                // Each descriptor must match the native signature; ADDRESS results are
                // bridge-owned pointers to strings or buffers.
                hInit = ln.downcallHandle(sym(lib, "cswpd_init"), FunctionDescriptor.of(ValueLayout.JAVA_INT));
                hShutdown = ln.downcallHandle(sym(lib, "cswpd_shutdown"), FunctionDescriptor.ofVoid());
                hSetDebug = ln.downcallHandle(sym(lib, "cswpd_set_debug"),
                        FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT));
                hEnumerate = ln.downcallHandle(sym(lib, "cswpd_enumerate_devices"),
                        FunctionDescriptor.of(ValueLayout.ADDRESS));
                // Takes the device id and folder path as C strings and returns a JSON string that
                // takeString copies and frees.
                hList = ln.downcallHandle(sym(lib, "cswpd_list_children"),
                        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
                hDownload = ln.downcallHandle(sym(lib, "cswpd_download"),
                        FunctionDescriptor.of(ValueLayout.JAVA_INT,
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
                // The third argument points to an int that receives either the byte count or a
                // negative error code.
                hThumbnail = ln.downcallHandle(sym(lib, "cswpd_thumbnail"),
                        FunctionDescriptor.of(ValueLayout.ADDRESS,
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
                hCloseDevice = ln.downcallHandle(sym(lib, "cswpd_close_device"),
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
                hLastError = ln.downcallHandle(sym(lib, "cswpd_last_error"),
                        FunctionDescriptor.of(ValueLayout.ADDRESS));
                hFree = ln.downcallHandle(sym(lib, "cswpd_free"),
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
                // Set only after every handle is bound, so a partial binding still leaves the
                // service disabled.
                loaded = true;
                log.debug("[wpd] native loaded: " + dll);
            } catch (Throwable t) {
                // The phone bridge simply stays off for this session.
                log.warn("[wpd] phone bridge unavailable (" + t + "); USB phones disabled this session");
            }
        }
        LOADED = loaded;
    }

    // --- instance state ------------------------------------------------------------

    private final CopyOnWriteArrayList<Consumer<DeviceEvent>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by the poller and never mutated in place; volatile so listDevices sees
     * the latest list without locking.
     */
    private volatile List<MobileDevice> snapshot = List.of();
    private volatile boolean running = true;
    private final Thread poller;
    /**
     * Reset after each successful poll, so a failure that follows a recovery is logged again.
     */
    private volatile boolean pollFailureLogged;

    /**
     * Enables bridge debug output before init when Debug.ALL is set; a nonzero init result becomes
     * an exception carrying the bridge's last error text, which the outer catch wraps again.
     */
    public WindowsMobileDeviceService() {
        if (!LOADED) {
            throw new IllegalStateException("cullstack_wpd.dll failed to load");
        }
        try {
            if (Debug.ALL) hSetDebug.invokeExact(1);
            int rc = (int) hInit.invokeExact();
            if (rc != 0) {
                throw new IllegalStateException("cswpd_init failed: " + rc + " " + lastError());
            }
        } catch (Throwable t) {
            throw new IllegalStateException("WPD bridge init failed: " + t, t);
        }
        // The poller starts only after init succeeded, so it never calls into an uninitialized
        // bridge.
        poller = new Thread(this::pollLoop, "wpd-device-poll");
        // Daemon, so the polling thread cannot keep the JVM alive.
        poller.setDaemon(true);
        poller.start();
    }

    /** Snapshot-diff the current device list every {@value #POLL_MS} ms, firing
     * {@link DeviceEvent}s for arrivals/departures. The first tick diffs against
     * the initial empty snapshot, so already-present devices fire as connected. */
    private void pollLoop() {
        // close clears running and interrupts the sleep, so the loop ends at the next check or
        // immediately from sleep.
        while (running) {
            try {
                List<MobileDevice> current = enumerate();
                List<DeviceEvent> events = diff(snapshot, current);
                // The snapshot is stored before events fire, so a listener calling listDevices
                // already sees the new list.
                snapshot = current;
                pollFailureLogged = false;
                for (DeviceEvent e : events) {
                    // The session of a departed device is closed before listeners hear of the
                    // departure.
                    if (e.type() == DeviceEvent.EventType.DISCONNECTED) {
                        // Release the bridge session of a device that has left.
                        closeDevice(e.device().id());
                    }
                    log.debug("[wpd] " + e.type() + " " + e.device().displayName());
                    fire(e);
                }
            } catch (Throwable t) {
                // Detection must never kill the watcher thread; log only the
                // first failure of a run.
                if (!pollFailureLogged) {
                    pollFailureLogged = true;
                    log.warn("[wpd] device poll failed: " + t.getMessage());
                }
            }
            // Sleeping outside the work try means a failed poll still waits POLL_MS instead of
            // retrying in a tight loop.
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // Interruption, as sent by close, ends the thread.
                return;
            }
        }
    }

    /** Pure snapshot diff -- removals first, then additions, each in their list's
     * own order. Every {@link DeviceEvent} carries the {@code current} list. */
    static List<DeviceEvent> diff(List<MobileDevice> previous, List<MobileDevice> current) {
        // Previous order is kept for removal events, while cur serves only lookups; with a
        // duplicated id the later record wins in each map. Example: previous [A, B] and current
        // [B, C] give DISCONNECTED A then CONNECTED C, both carrying [B, C].
        Map<String, MobileDevice> prev = new LinkedHashMap<>();
        for (MobileDevice d : previous) prev.put(d.id(), d);
        Map<String, MobileDevice> cur = new HashMap<>();
        for (MobileDevice d : current) cur.put(d.id(), d);

        List<DeviceEvent> events = new ArrayList<>();
        for (MobileDevice d : prev.values()) {
            if (!cur.containsKey(d.id())) {
                events.add(new DeviceEvent(DeviceEvent.EventType.DISCONNECTED, d, current));
            }
        }
        for (MobileDevice d : current) {
            if (!prev.containsKey(d.id())) {
                events.add(new DeviceEvent(DeviceEvent.EventType.CONNECTED, d, current));
            }
        }
        return events;
    }

    /** Apple vendor (or iPhone/iPad in the model) string -> {@link MobileDevice.Protocol#PTP};
     * everything else -> {@link MobileDevice.Protocol#MTP}. Case-insensitive; null-tolerant. */
    static MobileDevice.Protocol guessProtocol(String vendor, String model) {
        // Null vendor or model counts as an empty string, so null and null give MTP.
        String v = vendor == null ? "" : vendor.toLowerCase();
        String m = model == null ? "" : model.toLowerCase();
        if (v.contains("apple") || m.contains("iphone") || m.contains("ipad")) {
            return MobileDevice.Protocol.PTP;
        }
        return MobileDevice.Protocol.MTP;
    }

    /**
     * The copy-on-write list lets listeners be added or removed while an event is being delivered
     * without disturbing the iteration.
     */
    private void fire(DeviceEvent e) {
        for (Consumer<DeviceEvent> l : listeners) {
            try {
                // A throwing listener is logged and skipped, so it cannot stop later listeners or
                // the poll loop.
                l.accept(e);
            } catch (Throwable t) {
                log.warn("[wpd] listener threw: " + t);
            }
        }
    }

    // --- bridge helpers ------------------------------------------------------------

    /** {@code cswpd_last_error()} copied into a Java String without freeing --
     * unlike the JSON-producing exports, it is not passed to {@code cswpd_free}. */
    private static String lastError() {
        try {
            // The returned pointer has zero length, so it is widened to 512 bytes and read up to
            // its terminator; a null pointer or any throw yields an empty string.
            MemorySegment seg = (MemorySegment) hLastError.invokeExact();
            if (seg == null || seg.equals(MemorySegment.NULL)) return "";
            return seg.reinterpret(512).getString(0, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Copy a bridge-owned UTF-8 string out and free it -- used for the
     * JSON-producing exports (enumerate/list), never {@code cswpd_last_error}. */
    private static String takeString(MemorySegment ptr) throws Throwable {
        // A null pointer yields null, which callers treat as a failure; the length is unknown, so
        // the segment is widened fully and read up to the terminator.
        if (ptr == null || ptr.equals(MemorySegment.NULL)) return null;
        try {
            return ptr.reinterpret(Long.MAX_VALUE).getString(0, StandardCharsets.UTF_8);
        } finally {
            // Freed in finally, so the bridge buffer is released even if decoding throws.
            hFree.invokeExact(ptr);
        }
    }

    /**
     * Each failure path here becomes an IOException, which pollLoop catches and logs once per run.
     */
    private List<MobileDevice> enumerate() throws IOException {
        String json;
        try {
            json = takeString((MemorySegment) hEnumerate.invokeExact());
        } catch (Throwable t) {
            throw new IOException("cswpd_enumerate_devices: " + t, t);
        }
        if (json == null) throw new IOException("cswpd_enumerate_devices returned null: " + lastError());
        if (MobileDeviceJson.isError(json)) {
            throw new IOException(MobileDeviceJson.errorMessage(json));
        }
        // Rebuild each record with the protocol guessed from vendor/model.
        List<MobileDevice> raw = MobileDeviceJson.parseDevices(json);
        List<MobileDevice> out = new ArrayList<>(raw.size());
        for (MobileDevice d : raw) {
            MobileDevice.Protocol p = guessProtocol(d.vendor(), d.model());
            // Every record is rebuilt so its protocol comes from guessProtocol rather than from
            // the parsed record.
            out.add(new MobileDevice(d.id(), d.displayName(), d.vendor(), d.model(), p));
        }
        return out;
    }

    private void closeDevice(String id) {
        log.debug("[wpd] close device " + id);
        // The id is copied as a terminated UTF-8 string into a confined arena that is released
        // once the native call has returned.
        try (Arena a = Arena.ofConfined()) {
            hCloseDevice.invokeExact(a.allocateFrom(id));
        } catch (Throwable t) {
            // Best effort: a failed close only leaves the handle cached.
            log.debug("[wpd] close_device failed: " + t);
        }
    }

    /** Breadth-first recursive walk, separated out as a pure function over an
     * injectable lister so it can be tested without a real device.
     *
     * <p>An unreadable <em>subfolder</em> is skipped and recorded in
     * {@code skippedFolders}, not fatal. The root's own failure still propagates.
     *
     * @param listener optional progress callback, fired once per successfully
     *                 enumerated folder; a {@code false} return from
     *                 {@link ScanListener#folderScanned} cancels the walk with a
     *                 {@link MobileDeviceService.ScanCancelledException}, which
     *                 also propagates out of the lister unchanged. */
    static List<MobileDeviceFile> walkRecursive(FolderLister lister, String rootPath,
                                                List<String> skippedFolders, ScanListener listener)
            throws IOException {
        // FIFO order lists folders level by level, and only non-directory entries are collected.
        // Example: root /DCIM holding file a and folder /DCIM/100 holding file b: listing /DCIM
        // gives out [a] and queues /DCIM/100, the listener sees 1; listing /DCIM/100 gives [a, b]
        // and the listener sees 2.
        List<MobileDeviceFile> out = new ArrayList<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // Only the root is normalized, so the equality check below matches the lister's first
        // argument; child paths are queued exactly as returned.
        String root = normalizePath(rootPath);
        queue.add(root);
        while (!queue.isEmpty()) {
            String folder = queue.removeFirst();
            List<MobileDeviceFile> children;
            try {
                children = lister.list(folder);
            } catch (ScanCancelledException cancel) {
                // A cancellation is rethrown unchanged and is never recorded as a skipped folder.
                throw cancel;
            } catch (IOException e) {
                if (folder.equals(root)) throw e;
                skippedFolders.add(folder);
                log.warn("[wpd] recursive walk: skipping " + folder + " (" + e.getMessage() + ")");
                continue;
            }
            for (MobileDeviceFile c : children) {
                if (c.isDirectory()) queue.add(c.path());
                else out.add(c);
            }
            // The listener receives the running file count, not a folder count, after each
            // successfully listed folder, the root included.
            if (listener != null && !listener.folderScanned(folder, out.size())) {
                throw new ScanCancelledException();
            }
        }
        return out;
    }

    /** Lists one folder's children; the seam {@link #walkRecursive} walks over. */
    interface FolderLister {
        List<MobileDeviceFile> list(String folderPath) throws IOException;
    }

    /** Turns backslashes into slashes, drops empty components, and guarantees a
     * leading slash: {@code "DCIM"}, {@code "\\DCIM\\100APPLE\\"} and {@code null}
     * come out as {@code "/DCIM"}, {@code "/DCIM/100APPLE"}, {@code "/"}. */
    static String normalizePath(String path) {
        // Inputs made only of separators, such as "/", split into no parts, so the empty builder
        // also yields "/"; doubled separators such as "a//b" give "/a/b".
        if (path == null || path.isEmpty()) return "/";
        StringBuilder sb = new StringBuilder(path.length() + 1);
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty()) continue;
            sb.append('/').append(part);
        }
        return sb.isEmpty() ? "/" : sb.toString();
    }

    /** Maps a bridge failure code to this app's own {@link Reason} and
     * user-facing message. */
    static DeviceException deviceException(int code, String detail) {
        // E_INTERNAL, positive values and any unlisted code map to OTHER; E_FAULT counts as a
        // transfer failure here but takes the internal message in messageFor.
        Reason reason = switch (code) {
            case E_OPEN_FAILED -> Reason.LOCKED_OR_UNTRUSTED;
            case E_NOT_FOUND -> Reason.NOT_FOUND;
            case E_BUSY -> Reason.BUSY;
            case E_LOCAL_WRITE -> Reason.LOCAL_WRITE;
            case E_TRANSFER, E_FAULT -> Reason.TRANSFER;
            case E_NOT_CONNECTED -> Reason.NOT_CONNECTED;
            default -> Reason.OTHER;
        };
        return new DeviceException(reason, messageFor(code, detail));
    }

    static String messageFor(int code, String detail) {
        // E_FAULT, E_INTERNAL and unknown codes share the internal message key.
        String key = switch (code) {
            case E_OPEN_FAILED -> "mobile.error.open_failed";
            case E_NOT_FOUND -> "mobile.error.path_not_found";
            case E_BUSY -> "mobile.error.busy";
            case E_LOCAL_WRITE -> "mobile.error.local_write_failed";
            case E_TRANSFER -> "mobile.error.transfer_failed";
            case E_NOT_CONNECTED -> "mobile.error.not_connected";
            default -> "mobile.error.internal";
        };
        String msg = Messages.t(key);
        // The detail is appended in parentheses only when it is non-empty.
        return detail == null || detail.isEmpty() ? msg : msg + " (" + detail + ")";
    }

    // --- MobileDeviceService ------------------------------------------------------

    @Override
    public List<MobileDevice> listDevices() {
        // The poller's latest list, which stays empty until the first successful poll.
        return snapshot;
    }

    @Override
    public List<MobileDeviceFile> listFiles(String deviceId, String folderPath) throws IOException {
        // A missing device id is reported with the not-connected reason.
        if (deviceId == null || deviceId.isEmpty()) throw deviceException(E_NOT_CONNECTED, "");
        String path = normalizePath(folderPath);
        long t0 = System.nanoTime();
        String json;
        // Both strings live only until the block exits, after the native call has returned.
        try (Arena a = Arena.ofConfined()) {
            MemorySegment devSeg = a.allocateFrom(deviceId);
            MemorySegment pathSeg = a.allocateFrom(path);
            json = takeString((MemorySegment) hList.invokeExact(devSeg, pathSeg));
        } catch (Throwable t) {
            // A failure of the call itself; listing failures normally arrive
            // as error JSON below.
            log.warn("[wpd] list " + path + " threw in the bridge call: " + t);
            // This catch also covers a throw from takeString, including its free call.
            throw deviceException(E_INTERNAL, String.valueOf(t));
        }
        long ms = (System.nanoTime() - t0) / 1_000_000;
        if (json == null) {
            log.warn("[wpd] list " + path + " returned null after " + ms + " ms: " + lastError());
            throw deviceException(E_FAULT, lastError());
        }
        if (MobileDeviceJson.isError(json)) {
            // The code comes from the error JSON, with E_INTERNAL passed as the fallback argument.
            int code = MobileDeviceJson.errorCode(json, E_INTERNAL);
            String msg = MobileDeviceJson.errorMessage(json);
            log.warn("[wpd] list " + path + " failed after " + ms + " ms: code " + code + " " + msg);
            throw deviceException(code, msg);
        }
        List<MobileDeviceFile> files = MobileDeviceJson.parseFiles(json);
        log.debug("[wpd] list " + path + ": " + files.size() + " entries in " + ms + " ms");
        return files;
    }

    @Override
    public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder)
            throws IOException {
        // A null listener means no progress reports and no way to cancel.
        return listFilesRecursive(deviceId, rootFolder, null);
    }

    @Override
    public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder,
                                                     ScanListener listener) throws IOException {
        long t0 = System.nanoTime();
        List<String> skipped = new ArrayList<>();
        // A single-element array serves as a counter the lambda can change; it counts every list
        // attempt, including failed ones.
        int[] folders = {0};
        List<MobileDeviceFile> files = walkRecursive(f -> {
            folders[0]++;
            // Each folder goes through listFiles, so normalization, timing logs and error mapping
            // apply per folder.
            return listFiles(deviceId, f);
        }, rootFolder, skipped, listener);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        log.debug("[wpd] scan: " + files.size() + " objects in " + ms + " ms ("
                + folders[0] + " folders"
                + (skipped.isEmpty() ? ")" : ", " + skipped.size() + " skipped)"));
        if (!skipped.isEmpty()) {
            // Once-per-scan summary of the skipped folders.
            log.warn("[wpd] recursive listing of " + normalizePath(rootFolder) + ": "
                    + files.size() + " files, " + skipped.size() + " folder(s) skipped: "
                    + skipped);
        }
        return files;
    }

    @Override
    public void downloadFile(String deviceId, String filePath, File destination) throws IOException {
        // Any null argument is reported with the not-found reason.
        if (deviceId == null || filePath == null || destination == null) {
            throw deviceException(E_NOT_FOUND, "");
        }
        File parent = destination.getParentFile();
        // Parent directories are created first so the bridge has somewhere to write; the mkdirs
        // result is not checked.
        if (parent != null) parent.mkdirs();
        String path = normalizePath(filePath);
        long t0 = System.nanoTime();
        int rc;
        try (Arena a = Arena.ofConfined()) {
            MemorySegment devSeg = a.allocateFrom(deviceId);
            MemorySegment pathSeg = a.allocateFrom(path);
            // An absolute path keeps the destination independent of the process working directory.
            MemorySegment destSeg = a.allocateFrom(destination.getAbsolutePath());
            rc = (int) hDownload.invokeExact(devSeg, pathSeg, destSeg);
        } catch (Throwable t) {
            log.warn("[wpd] download " + path + " threw in the bridge call: " + t);
            throw deviceException(E_INTERNAL, String.valueOf(t));
        }
        long ms = (System.nanoTime() - t0) / 1_000_000;
        // A nonzero return is itself the bridge error code handed to deviceException, with the
        // last error text as detail.
        if (rc != 0) {
            String msg = lastError();
            log.warn("[wpd] download " + path + " failed after " + ms + " ms: code " + rc + " " + msg);
            throw deviceException(rc, msg);
        }
        // The size logged is the destination file's length after the bridge wrote it.
        log.debug("[wpd] download " + path + ": " + destination.length() + " bytes in " + ms + " ms");
    }

    @Override
    public byte[] thumbnail(String deviceId, String filePath) throws IOException {
        // Null arguments return null, the same result as a missing thumbnail.
        if (deviceId == null || filePath == null) return null;
        try (Arena a = Arena.ofConfined()) {
            MemorySegment devSeg = a.allocateFrom(deviceId);
            MemorySegment pathSeg = a.allocateFrom(normalizePath(filePath));
            MemorySegment lenSeg = a.allocate(ValueLayout.JAVA_INT);
            MemorySegment raw = (MemorySegment) hThumbnail.invokeExact(devSeg, pathSeg, lenSeg);
            // Read after the call: a byte count on success, a negative code on failure, and zero
            // or positive with a null pointer means there is simply no thumbnail.
            int len = lenSeg.get(ValueLayout.JAVA_INT, 0);
            if (raw == null || raw.equals(MemorySegment.NULL)) {
                if (len < 0) {
                    // A real failure (negative code), distinct from simply
                    // having no thumbnail.
                    String msg = lastError();
                    log.debug("[wpd] thumbnail " + filePath + " failed: code " + len + " " + msg);
                    throw deviceException(len, msg);
                }
                return null;
            }
            try {
                // Bytes are copied to a heap array before the buffer is freed; a non-null pointer
                // with a length of zero or less still gets freed and returns null.
                return len <= 0 ? null : raw.reinterpret(len).toArray(ValueLayout.JAVA_BYTE);
            } finally {
                hFree.invokeExact(raw);
            }
        } catch (IOException e) {
            // Exceptions that are already IOExceptions pass through unchanged; any other throw,
            // including from the handle calls, becomes E_INTERNAL.
            throw e;
        } catch (Throwable t) {
            throw deviceException(E_INTERNAL, String.valueOf(t));
        }
    }

    @Override
    public Object addDeviceListener(Consumer<DeviceEvent> consumer) {
        // A null consumer gets a fresh Object handle, which removeDeviceListener ignores because
        // it is not a Consumer.
        if (consumer == null) return new Object();
        listeners.add(consumer);
        // The consumer itself is the handle; adding the same consumer twice registers it twice,
        // and each removal drops only its first occurrence.
        return consumer;
    }

    @Override
    public void removeDeviceListener(Object handle) {
        if (handle instanceof Consumer<?>) listeners.remove(handle);
    }

    @Override
    public void close() {
        log.debug("[wpd] service close");
        // Clearing running and interrupting the sleep ends the poller, and clearing listeners
        // stops further events before the bridge is shut down.
        running = false;
        listeners.clear();
        poller.interrupt();
        try {
            hShutdown.invokeExact();
        } catch (Throwable t) {
            // Best effort.
            log.debug("[wpd] shutdown failed: " + t);
        }
    }
}
