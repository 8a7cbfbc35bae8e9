/*
 * Loads a bundled macOS native library once, when the class initialises, by copying it from the
 * classpath into a temp file. Device listing, file listing, downloads and thumbnails are forwarded
 * to static native calls. JSON replies and integer return codes become parsed lists or
 * DeviceException reasons. Hotplug events return through a static callback that reaches the
 * instance via a static volatile reference, set when the first listener is added and cleared when
 * the last is removed or on close.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MobileDeviceService} for macOS, backed by the bundled native
 * library {@code libmobile_devices.dylib}.
 *
 * <p>The constructor throws if the native library failed to load.
 */
public final class MacOsMobileDeviceService implements MobileDeviceService {
	private static final Logger log = LoggerFactory.getLogger(MacOsMobileDeviceService.class);

	/**
	 * Lets the native hotplug callback reach the live service instance
	 * without JNI callbacks into non-static methods. Set while device
	 * listeners are registered; see
	 * {@link #fireDeviceEvent(int, String, String, String, String, String)}.
	 */
	private static volatile MacOsMobileDeviceService INSTANCE_REF;

	/**
	 * Set once by the static initialiser, so a failed load is not retried for the life of the
	 * class, and every later construction throws.
	 */
	private static final boolean LOADED;

	static {
		boolean loaded = false;
		try {
			Path lib = extractDylib();
			System.load(lib.toAbsolutePath().toString());
			loaded = true;
			log.debug("[mobile-devices] native loaded: " + lib);
		} catch (Throwable t) {
			log.error("[mobile-devices] native load failed: " + t);
		}
		LOADED = loaded;
	}

	private static Path extractDylib() throws Exception {
		String resource = "/native/macos/libmobile_devices.dylib";
		try (InputStream in = MacOsMobileDeviceService.class.getResourceAsStream(resource)) {
			if (in == null) throw new IOException("resource not found: " + resource);
			// System.load needs a real file path, so the resource is copied out; REPLACE_EXISTING
			// is required because createTempFile has already created the empty file.
			Path tmp = Files.createTempFile("mobile_devices", ".dylib");
			Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
			// Each class load makes a new temp copy; it is removed only if the JVM exits normally.
			tmp.toFile().deleteOnExit();
			return tmp;
		}
	}

	public MacOsMobileDeviceService() {
		if (!LOADED)
			throw new IllegalStateException("libmobile_devices.dylib failed to load — see stderr");
		// The native side is started for every instance constructed.
		nativeStart();
	}

	// ── Native bindings ────────────────────────────────────────────────
	private static native void nativeStart();
	private static native void nativeStop();
	private static native String nativeListDevicesJson();
	private static native String nativeListFilesJson(String udid, String path);
	private static native String nativeListFilesRecursiveJson(String udid, String root);
	private static native int nativeDownloadFile(String udid, String remotePath, String localPath);
	private static native byte[] nativeGetThumbnailJpeg(String udid, String remotePath);
	private static native void nativeAddListener();
	private static native void nativeRemoveListener();

	/** Called from native code when a device connects or disconnects. */
	@SuppressWarnings("unused")
	private static void fireDeviceEvent(int eventType, String udid, String deviceName,
			String manufacturer, String model, String connectionType) {
		MacOsMobileDeviceService inst = INSTANCE_REF;
		if (inst == null) return; // no listener registered
		// Any code other than 1 counts as a disconnect, and any connection type other than "MTP",
		// including null, is reported as PTP.
		DeviceEvent.EventType type = eventType == 1 ? DeviceEvent.EventType.CONNECTED : DeviceEvent.EventType.DISCONNECTED;
		MobileDevice device = new MobileDevice(udid, deviceName, manufacturer, model,
				"MTP".equalsIgnoreCase(connectionType) ? MobileDevice.Protocol.MTP : MobileDevice.Protocol.PTP);
		// The device list is queried again from native on each event, so listeners see the set as
		// it is after the change.
		List<MobileDevice> remaining = inst.listDevices();
		DeviceEvent event = new DeviceEvent(type, device, remaining);
		// Iteration runs over a copy-on-write snapshot without the lock, and one throwing listener
		// is logged while the rest still run.
		for (Consumer<DeviceEvent> l : inst.listeners) {
			try { l.accept(event); } catch (Throwable t) { log.warn("[mobile-devices] listener threw: " + t); }
		}
	}

	// ── MobileDeviceService ────────────────────────────────────────────

	@Override
	public List<MobileDevice> listDevices() {
		return MobileDeviceJson.parseDevices(nativeListDevicesJson());
	}

	@Override
	public List<MobileDeviceFile> listFiles(String deviceId, String path) throws IOException {
		String json = nativeListFilesJson(deviceId, path == null ? "/" : path);
		if (MobileDeviceJson.isError(json)) throw listError(json);
		return MobileDeviceJson.parseFiles(json);
	}

	private static DeviceException listError(String json) {
		String msg = MobileDeviceJson.errorMessage(json);
		String m = msg.toLowerCase(Locale.ROOT);
		// The first matching substring of the lower-cased message wins, e.g. "Path not found:
		// /DCIM" gives NOT_FOUND; both session and camera-class messages map to
		// LOCKED_OR_UNTRUSTED.
		Reason reason = m.contains("not connected") ? Reason.NOT_CONNECTED
				: m.contains("could not open device session") ? Reason.LOCKED_OR_UNTRUSTED
				: m.contains("not a camera-class device") ? Reason.LOCKED_OR_UNTRUSTED
				: m.contains("path not found") ? Reason.NOT_FOUND
				: Reason.OTHER;
		return new DeviceException(reason, msg);
	}

	@Override
	public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolderPath) throws IOException {
		return listFilesRecursive(deviceId, rootFolderPath, null);
	}

	/**
	 * Single-shot, not incremental: the native scan walks the entire
	 * {@code rootFolderPath} subtree in one blocking call, so
	 * {@code folderScanned} is called once, after that call completes,
	 * with the whole {@code rootFolderPath} and the total object count.
	 * If the listener asks to cancel, the result is discarded.
	 */
	@Override
	public List<MobileDeviceFile> listFilesRecursive(
			String deviceId, String rootFolderPath, ScanListener listener) throws IOException {
		String folder = rootFolderPath == null ? "/" : rootFolderPath;
		long t0 = System.nanoTime();
		String json = nativeListFilesRecursiveJson(deviceId, folder);
		if (MobileDeviceJson.isError(json)) throw listError(json);
		List<MobileDeviceFile> out = MobileDeviceJson.parseFiles(json);
		log.debug("[mobile-devices] scan: " + out.size() + " objects in "
				+ (System.nanoTime() - t0) / 1_000_000 + " ms");
		// Cancellation is checked only after the whole scan, so a false reply throws
		// ScanCancelledException and the parsed list is dropped.
		if (listener != null && !listener.folderScanned(folder, out.size()))
			throw new ScanCancelledException();
		return out;
	}

	@Override
	public void downloadFile(String deviceId, String remotePath, File local) throws IOException {
		File parent = local.getParentFile();
		// The result of mkdirs is ignored; a missing folder surfaces as a native error code.
		if (parent != null) parent.mkdirs();
		int rc = nativeDownloadFile(deviceId, remotePath, local.getAbsolutePath());
		if (rc != 0) {
			// For example rc -10 or -11 gives TRANSFER, while an unlisted code such as -4 gives
			// OTHER.
			Reason r = rc == -1 ? Reason.NOT_CONNECTED
					: rc == -2 ? Reason.LOCKED_OR_UNTRUSTED
					: rc == -3 ? Reason.NOT_FOUND
					: (rc == -10 || rc == -11) ? Reason.TRANSFER
					: Reason.OTHER;
			throw new DeviceException(r, "download failed (native rc=" + rc + ")");
		}
	}

	@Override
	public byte[] thumbnail(String deviceId, String remotePath) {
		// Null inputs give null without calling into native code.
		if (deviceId == null || remotePath == null) return null;
		return nativeGetThumbnailJpeg(deviceId, remotePath);
	}

	@Override
	public synchronized Object addDeviceListener(Consumer<DeviceEvent> listener) {
		// A null listener gets a fresh Object handle, which removeDeviceListener ignores because
		// it is not a Consumer.
		if (listener == null) return new Object();
		// INSTANCE_REF is set before native registration so the earliest callbacks find the
		// instance; registration happens only when the list goes from empty to non-empty.
		if (listeners.isEmpty()) {
			INSTANCE_REF = this;
			nativeAddListener(); // registers with the native hotplug subsystem
		}
		listeners.add(listener);
		// The listener itself is the handle; adding it twice stores two entries, and each remove
		// drops one.
		return listener;
	}

	@Override
	public synchronized void removeDeviceListener(Object handle) {
		if (!(handle instanceof Consumer)) return;
		@SuppressWarnings("unchecked") Consumer<DeviceEvent> l = (Consumer<DeviceEvent>) handle;
		listeners.remove(l);
		// Native unregistration happens only once the last listener is gone.
		if (listeners.isEmpty()) {
			nativeRemoveListener();
			INSTANCE_REF = null;
		}
	}

	@Override
	public void close() {
		// Unregisters and stops the native side whatever the listener count.
		listeners.clear();
		nativeRemoveListener();
		nativeStop();
		INSTANCE_REF = null;
	}

	/**
	 * Shared by add, remove and the native callback thread; copy-on-write lets the callback
	 * iterate without holding the monitor.
	 */
	private final CopyOnWriteArrayList<Consumer<DeviceEvent>> listeners = new CopyOnWriteArrayList<>();
}
