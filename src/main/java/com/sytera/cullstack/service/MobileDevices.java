package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one {@link MobileDeviceService} of this run: the Windows (WPD) or macOS bridge, or a
 * {@link NoopMobileDeviceService} when the platform has none or its bridge fails to start.
 * Elsewhere the {@code cullstack.mobile.folder} system property serves a local folder as a
 * phone ({@link FolderMobileDeviceService}).
 */
public final class MobileDevices {

    private static final Logger log = LoggerFactory.getLogger(MobileDevices.class);

    private static MobileDeviceService instance;

    private MobileDevices() {}

    /** The shared service, created on first use. */
    public static synchronized MobileDeviceService get() {
        if (instance == null) instance = create();
        return instance;
    }

    /** False when no device bridge is running (the no-op service answers). */
    public static boolean isAvailable() {
        return !(get() instanceof NoopMobileDeviceService);
    }

    private static MobileDeviceService create() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String folder = System.getProperty(FolderMobileDeviceService.PROPERTY);
        try {
            // The constructors throw when their native bridge did not load.
            if (os.contains("win")) return new WindowsMobileDeviceService();
            if (os.contains("mac")) return new MacOsMobileDeviceService();
            if (folder != null && !folder.isBlank()) return new FolderMobileDeviceService(new File(folder));
        } catch (Throwable t) {
            log.warn("[mobile-devices] device bridge unavailable: " + t);
        }
        return new NoopMobileDeviceService();
    }

    /** No device support: lists nothing, and every device call fails. */
    public static final class NoopMobileDeviceService implements MobileDeviceService {

        private static DeviceException unsupported() {
            return new DeviceException(Reason.NOT_CONNECTED, Messages.t("mobile.error.not_connected"));
        }

        @Override public List<MobileDevice> listDevices() { return List.of(); }

        @Override public List<MobileDeviceFile> listFiles(String deviceId, String folderPath) throws IOException {
            throw unsupported();
        }

        @Override public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder)
                throws IOException {
            throw unsupported();
        }

        @Override public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder,
                                                                   ScanListener listener) throws IOException {
            throw unsupported();
        }

        @Override public void downloadFile(String deviceId, String filePath, File destination) throws IOException {
            throw unsupported();
        }

        @Override public byte[] thumbnail(String deviceId, String filePath) { return null; }

        @Override public Object addDeviceListener(Consumer<DeviceEvent> listener) { return new Object(); }

        @Override public void removeDeviceListener(Object handle) {}

        @Override public void close() {}
    }
}
