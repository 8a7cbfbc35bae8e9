package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobileImportFailureTest {

    @TempDir File dest;

    /**
     * The message is only for display; classify decides by the Reason.
     */
    private static MobileDeviceService.DeviceException dev(MobileDeviceService.Reason reason) {
        return new MobileDeviceService.DeviceException(reason, "bridge said " + reason);
    }

    // ---- Device-level reasons stop the run at once ----

    @Test
    void notConnectedStopsAtOnce() {
        // Gone whether or not the device is still listed.
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.NOT_CONNECTED), dest, 1000, false, 1));
        // Only the listed flag changes: NOT_CONNECTED wins even while the device is still listed.
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.NOT_CONNECTED), dest, 1000, true, 1));
    }

    @Test
    void lockedPhoneStillListedIsLocked_unlistedIsGone() {
        // Listed but refusing = locked or untrusted.
        assertEquals(MobileImportFailure.Kind.DEVICE_LOCKED,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.LOCKED_OR_UNTRUSTED), dest, 1000, true, 1));
        // Locked then unplugged: it is gone, not locked.
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.LOCKED_OR_UNTRUSTED), dest, 1000, false, 1));
        // Same for BUSY errors.
        assertEquals(MobileImportFailure.Kind.DEVICE_LOCKED,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.BUSY), dest, 1000, true, 1));
    }

    // ---- A file the phone no longer has belongs to that file ----

    @Test
    void aFileMissingOnThePhoneIsThatFileOnly() {
        assertEquals(MobileImportFailure.Kind.FILE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.NOT_FOUND), dest, 1000, true, 1));
        // The listed check outranks the Reason, so a missing file on an unlisted phone means the
        // phone is gone.
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.NOT_FOUND), dest, 1000, false, 1));
    }

    // ---- Transfer errors are per-file, until they repeat ----

    @Test
    void transferErrorsTolerateTwoThenStop() {
        MobileDeviceService.DeviceException e = dev(MobileDeviceService.Reason.TRANSFER);
        assertEquals(MobileImportFailure.Kind.FILE, MobileImportFailure.classify(e, dest, 1000, true, 1));
        // The fifth argument counts failures in a row; counts 1 and 2 stay per-file, and 3 is the
        // first to stop the run.
        assertEquals(MobileImportFailure.Kind.FILE, MobileImportFailure.classify(e, dest, 1000, true, 2));
        // Three failures in a row on a phone that is still listed are not
        // per-file: the run stops as locked.
        assertEquals(MobileImportFailure.Kind.DEVICE_LOCKED,
                MobileImportFailure.classify(e, dest, 1000, true, 3));
        // An unlisted phone stops the run as gone even on the first failure.
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(e, dest, 1000, false, 1));
    }

    @Test
    void anUntypedExceptionFollowsTheSameCount() {
        // The plain-text fallback path: no Reason recovered.
        IOException e = new IOException("download failed (native rc=-10)");
        // No Reason and no disk-full wording, so only the listed flag and the count decide.
        assertEquals(MobileImportFailure.Kind.FILE, MobileImportFailure.classify(e, dest, 1000, true, 1));
        assertEquals(MobileImportFailure.Kind.DEVICE_LOCKED,
                MobileImportFailure.classify(e, dest, 1000, true, 3));
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(e, dest, 1000, false, 1));
    }

    @Test
    void aPersistingSizeMismatchHasNoExceptionAndIsPerFile() {
        // A short copy without an exception counts like a transfer error.
        assertEquals(MobileImportFailure.Kind.FILE, MobileImportFailure.classify(null, dest, 1000, true, 1));
        // A null exception means a short copy; it follows the same three-in-a-row limit.
        assertEquals(MobileImportFailure.Kind.DEVICE_LOCKED,
                MobileImportFailure.classify(null, dest, 1000, true, 3));
    }

    @Test
    void reasonIsFoundThroughWrappers() {
        // A failure may arrive wrapped in other exceptions.
        IOException e = new IOException("outer", new RuntimeException(dev(MobileDeviceService.Reason.NOT_CONNECTED)));
        // reasonOf walks the cause chain two levels down, from IOException through
        // RuntimeException to the DeviceException.
        assertEquals(MobileDeviceService.Reason.NOT_CONNECTED, MobileImportFailure.reasonOf(e));
        // The Reason found inside the wrapper decides, not the outer IOException.
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE,
                MobileImportFailure.classify(e, dest, 1000, true, 1));
    }

    // ---- Local disk full stops the run ----

    @Test
    void diskFullByMessage() {
        assertTrue(MobileImportFailure.isDiskFull(new IOException("No space left on device")));
        assertTrue(MobileImportFailure.isDiskFull(
            new IOException("There is not enough space on the disk")));
        assertTrue(MobileImportFailure.isDiskFull(new IOException("x", new IOException("The disk is full"))));
        // Only the message text marks a disk as full; the exception type alone never does.
        assertFalse(MobileImportFailure.isDiskFull(new FileNotFoundException("/x/y.jpg")));
        assertEquals(MobileImportFailure.Kind.DISK_FULL,
                MobileImportFailure.classify(new IOException("No space left on device"), dest, 1000, true, 1));
    }

    @Test
    void diskFullBySpaceLeft() {
        // Long.MAX_VALUE / 2 bytes exceeds any real free space, while 1 byte always fits in the
        // temp dir.
        assertTrue(MobileImportFailure.lowOnSpace(dest, Long.MAX_VALUE / 2));
        assertFalse(MobileImportFailure.lowOnSpace(dest, 1));
        // Even an unrecognised IOException stops the run when the file could
        // not fit.
        assertEquals(MobileImportFailure.Kind.DISK_FULL,
                MobileImportFailure.classify(new IOException("whatever"), dest, Long.MAX_VALUE / 2, true, 1));
        // No exception, but no room either: disk full.
        assertEquals(MobileImportFailure.Kind.DISK_FULL,
                MobileImportFailure.classify(null, dest, Long.MAX_VALUE / 2, true, 1));
        // A file missing on the phone is still just that file, even on a full disk.
        assertEquals(MobileImportFailure.Kind.FILE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.NOT_FOUND), dest,
                    Long.MAX_VALUE / 2, true, 1));
        // Unknown space must never count as low space.
        assertFalse(MobileImportFailure.lowOnSpace(new File(dest, "no-such-dir"), 1));
    }

    // ---- A destination that vanished stops the run ----

    @Test
    void destinationGoneIsFatalWhateverThePhoneSaid() throws IOException {
        File subject = new File(dest, "sub");
        assertTrue(subject.mkdir());
        // destUsable tracks whether the folder exists right now, so deleting it flips the result.
        assertTrue(MobileImportFailure.destUsable(subject));

        assertTrue(subject.delete());
        assertFalse(MobileImportFailure.destUsable(subject));

        // Even NOT_FOUND — which otherwise blames that file — blames the
        // destination here.
        assertEquals(MobileImportFailure.Kind.DEST_UNWRITABLE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.NOT_FOUND), subject, 1000, true, 1));
        // The destination check runs before the Reason and the listed flag, so a dead destination
        // wins every case.
        assertEquals(MobileImportFailure.Kind.DEST_UNWRITABLE,
                MobileImportFailure.classify(null, subject, 1000, true, 1));
    }

    @Test
    void localWriteFailureIsTheDestination() {
        // LOCAL_WRITE blames the destination even though the destination still exists.
        assertEquals(MobileImportFailure.Kind.DEST_UNWRITABLE,
                MobileImportFailure.classify(dev(MobileDeviceService.Reason.LOCAL_WRITE), dest, 1000, true, 1));
    }

    @Test
    void fatalKinds() {
        assertFalse(MobileImportFailure.isFatal(MobileImportFailure.Kind.FILE));
        // A null kind is not fatal.
        assertFalse(MobileImportFailure.isFatal(null));
        // Iterating every value means any Kind added later must be fatal unless it is FILE.
        for (MobileImportFailure.Kind kind : MobileImportFailure.Kind.values()) {
            if (kind != MobileImportFailure.Kind.FILE) {
                assertTrue(MobileImportFailure.isFatal(kind), kind.name());
            }
        }
    }
}
