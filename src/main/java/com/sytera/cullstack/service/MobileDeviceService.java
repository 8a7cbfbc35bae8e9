package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Phones and cameras attached over USB (MTP/PTP), listed and read without being
 * mounted as volumes. {@link MobileDevices#get()} picks the platform's implementation.
 */
public interface MobileDeviceService extends AutoCloseable {

    /** The devices attached right now; empty when there are none. */
    List<MobileDevice> listDevices();

    /** One folder's children on the device. */
    List<MobileDeviceFile> listFiles(String deviceId, String folderPath) throws IOException;

    /** Every file below {@code rootFolder}, folders themselves left out. */
    List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder) throws IOException;

    /**
     * As {@link #listFilesRecursive(String, String)}, reporting progress to {@code listener}
     * (may be null); a {@code false} from it ends the scan with a {@link ScanCancelledException}.
     */
    List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder, ScanListener listener)
            throws IOException;

    /** Copies one file from the device to {@code destination}, creating its parent folder. */
    void downloadFile(String deviceId, String filePath, File destination) throws IOException;

    /** The device's own thumbnail of a file, or null when it has none. */
    byte[] thumbnail(String deviceId, String filePath) throws IOException;

    /** Registers a connect/disconnect listener; the returned handle removes it again. */
    Object addDeviceListener(Consumer<DeviceEvent> listener);

    /** Removes the listener behind {@code handle}; an unknown or already removed handle does nothing. */
    void removeDeviceListener(Object handle);

    @Override
    void close();

    /** Why a device call failed, so callers can tell a locked phone from an unplugged one. */
    enum Reason { NOT_CONNECTED, LOCKED_OR_UNTRUSTED, BUSY, NOT_FOUND, TRANSFER, LOCAL_WRITE, OTHER }

    /** A device call's failure with its {@link Reason}; the message is for display. */
    class DeviceException extends IOException {
        private final Reason reason;

        public DeviceException(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public Reason reason() { return reason; }
    }

    /** Thrown when a {@link ScanListener} asked a recursive scan to stop. */
    class ScanCancelledException extends IOException {
        public ScanCancelledException() {
            super("scan cancelled");
        }
    }

    /** Progress of a recursive scan. */
    @FunctionalInterface
    interface ScanListener {
        /** Called after each folder read, with the running file count; false cancels the scan. */
        boolean folderScanned(String folder, int filesFoundSoFar);
    }

    /** A device arrived or left; {@code currentDevices} is the device list after the change. */
    record DeviceEvent(EventType type, MobileDevice device, List<MobileDevice> currentDevices) {
        public enum EventType { CONNECTED, DISCONNECTED }
    }
}
