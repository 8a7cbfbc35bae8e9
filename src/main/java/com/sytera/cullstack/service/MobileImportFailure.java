package com.sytera.cullstack.service;

import com.sytera.cullstack.service.MobileDeviceService.DeviceException;
import com.sytera.cullstack.service.MobileDeviceService.Reason;

import java.io.File;
import java.util.Locale;

/**
 * Sorts a failed file copy of a phone import: does it belong to that one file, or does it
 * stop the whole run (phone gone or locked, local disk full, destination gone)?
 */
public final class MobileImportFailure {

    /** What a failure is blamed on. Every kind except {@link #FILE} stops the import. */
    public enum Kind { FILE, DEVICE_GONE, DEVICE_LOCKED, DISK_FULL, DEST_UNWRITABLE }

    /** Failures in a row without a typed reason after which the phone counts as locked. */
    static final int LOCKED_AFTER_FAILURES = 3;

    private MobileImportFailure() {}

    /**
     * Classifies one failed copy.
     *
     * @param err                 the failure, or null for a copy that came out short
     * @param destRoot            the import folder
     * @param bytes               the file's size
     * @param deviceListed        whether the phone is still in the device list
     * @param consecutiveFailures failures in a row, this one included
     */
    public static Kind classify(Throwable err, File destRoot, long bytes, boolean deviceListed,
                                int consecutiveFailures) {
        Reason reason = reasonOf(err);
        // A destination that is gone or refuses writes stops the run whatever the phone said.
        if (!destUsable(destRoot) || reason == Reason.LOCAL_WRITE) return Kind.DEST_UNWRITABLE;
        if (!deviceListed) return Kind.DEVICE_GONE;
        // The phone no longer has this file: only this file failed, even on a full disk.
        if (reason == Reason.NOT_FOUND) return Kind.FILE;
        if (isDiskFull(err) || lowOnSpace(destRoot, bytes)) return Kind.DISK_FULL;
        if (reason == Reason.NOT_CONNECTED) return Kind.DEVICE_GONE;
        if (reason == Reason.LOCKED_OR_UNTRUSTED || reason == Reason.BUSY) return Kind.DEVICE_LOCKED;
        // Transfer errors, untyped errors and short copies: per file until they repeat.
        return consecutiveFailures >= LOCKED_AFTER_FAILURES ? Kind.DEVICE_LOCKED : Kind.FILE;
    }

    /** True for every kind that stops the import; null is not fatal. */
    public static boolean isFatal(Kind kind) {
        return kind != null && kind != Kind.FILE;
    }

    /** The {@link Reason} of the first {@link DeviceException} in the cause chain, or null. */
    public static Reason reasonOf(Throwable err) {
        for (Throwable t = err; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof DeviceException de) return de.reason();
        }
        return null;
    }

    /** True when a message anywhere in the cause chain says the disk is full. */
    public static boolean isDiskFull(Throwable err) {
        for (Throwable t = err; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String m = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
            if (m.contains("no space left on device") || m.contains("not enough space on the disk")
                    || m.contains("disk is full")) return true;
        }
        return false;
    }

    /** True when {@code dir}'s volume has less than {@code bytes} free; unknown space is never low. */
    public static boolean lowOnSpace(File dir, long bytes) {
        // getUsableSpace answers 0 when the space cannot be read, e.g. for a missing folder.
        long free = dir == null ? 0 : dir.getUsableSpace();
        return free > 0 && free < bytes;
    }

    /** True when {@code dir} is an existing, writable folder. */
    public static boolean destUsable(File dir) {
        return dir != null && dir.isDirectory() && dir.canWrite();
    }
}
