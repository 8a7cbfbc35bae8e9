package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two kinds of test live here: pure static helpers that run on any platform, and native checks
 * that return early unless they are on Windows with the DLL loaded. An early return counts as a
 * pass.
 */
class WindowsMobileDeviceServiceTest {

    /**
     * A missing os.name falls back to "", so on an unknown platform both flags are false and only
     * the platform-free tests do any checking.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase().contains("mac");

    // --- pure helpers -----------------------------------------------------------------------

    @Test
    void normalizesPathsToOneLeadingSlashNoTrailing() {
        assertEquals("/", WindowsMobileDeviceService.normalizePath(null));
        assertEquals("/", WindowsMobileDeviceService.normalizePath(""));
        assertEquals("/", WindowsMobileDeviceService.normalizePath("/"));
        // Repeated slashes collapse, so an input made only of slashes reduces to the root.
        assertEquals("/", WindowsMobileDeviceService.normalizePath("///"));

        assertEquals("/DCIM", WindowsMobileDeviceService.normalizePath("DCIM"));
        assertEquals("/DCIM/Camera", WindowsMobileDeviceService.normalizePath("/DCIM/Camera/"));
        assertEquals("/Internal shared storage/DCIM",
                WindowsMobileDeviceService.normalizePath("//Internal shared storage//DCIM"));
        // Windows folder separators get converted to forward slashes.
        assertEquals("/a/b", WindowsMobileDeviceService.normalizePath("\\a\\b"));
    }

    @Test
    void guessesProtocolFromTheMaker() {
        // Apple devices are PTP; everything else, unknown makers included, defaults to MTP.
        assertEquals(MobileDevice.Protocol.PTP, WindowsMobileDeviceService.guessProtocol("Apple Inc.", "Apple iPhone"));
        // The maker is empty here, so the model name alone has to be enough to select PTP.
        assertEquals(MobileDevice.Protocol.PTP, WindowsMobileDeviceService.guessProtocol("", "iPad"));
        assertEquals(MobileDevice.Protocol.MTP, WindowsMobileDeviceService.guessProtocol("Google", "Pixel 8 Pro"));
        assertEquals(MobileDevice.Protocol.MTP, WindowsMobileDeviceService.guessProtocol("SAMSUNG", "SM-S928B"));
        // Null maker and model must not throw; they take the MTP default.
        assertEquals(MobileDevice.Protocol.MTP, WindowsMobileDeviceService.guessProtocol(null, null));
    }

    @Test
    void diffFiresOneEventPerChangeWithTheNewSnapshot() {
        var pixel = new MobileDevice("a", "Pixel", "Google", "Pixel", MobileDevice.Protocol.MTP);
        var iphone = new MobileDevice("b", "iPhone", "Apple", "iPhone", MobileDevice.Protocol.PTP);
        var galaxy = new MobileDevice("c", "Galaxy", "Samsung", "SM", MobileDevice.Protocol.MTP);

        assertTrue(WindowsMobileDeviceService.diff(List.of(pixel, iphone), List.of(pixel, iphone)).isEmpty(),
                "no change, no events");

        // Old {a, b} against new {b, c} gives a DISCONNECTED for a and a CONNECTED for c, in that
        // order. The unchanged b produces no event.
        var events = WindowsMobileDeviceService.diff(List.of(pixel, iphone), List.of(iphone, galaxy));
        assertEquals(2, events.size());
        assertEquals(MobileDeviceService.DeviceEvent.EventType.DISCONNECTED, events.get(0).type());
        assertEquals("a", events.get(0).device().id());
        assertEquals(MobileDeviceService.DeviceEvent.EventType.CONNECTED, events.get(1).type());
        assertEquals("c", events.get(1).device().id());
        for (var event : events) {
            // The snapshot keeps the order of the new list, not of the old one.
            assertEquals(List.of(iphone, galaxy), event.currentDevices(), "every event carries the new snapshot");
        }

        // And a first poll against nothing is a CONNECTED, not an error.
        var first = WindowsMobileDeviceService.diff(List.of(), List.of(pixel));
        assertEquals(1, first.size());
        assertEquals(MobileDeviceService.DeviceEvent.EventType.CONNECTED, first.get(0).type());
    }

    @Test
    void errorCodesMapToLocalizedMessagesWithDetail() {
        // Every code resolves to a real message, and any detail given survives in parentheses.
        var withDetail = WindowsMobileDeviceService.messageFor(-2, "hr=0x80070005");
        // This assumes an unresolved key comes back as the raw "mobile.error." key, so a missing
        // translation shows up as that prefix.
        assertFalse(withDetail.startsWith("mobile.error."), "key must resolve to text: " + withDetail);
        assertTrue(withDetail.endsWith("(hr=0x80070005)"), "technical detail appended: " + withDetail);

        var without = WindowsMobileDeviceService.messageFor(-3, "");
        assertFalse(without.endsWith("()"), "no empty parenthesis without detail: " + without);

        // Unknown codes still resolve to a message.
        var unknown = WindowsMobileDeviceService.messageFor(-12345, null);
        assertFalse(unknown.startsWith("mobile.error."), "unknown codes still get a message: " + unknown);
    }

    @Test
    void busyIsItsOwnMessage() {
        // -7 (busy) must not be worded like -1 (gone).
        var busy = WindowsMobileDeviceService.messageFor(-7, "hr=0x80070020");
        var gone = WindowsMobileDeviceService.messageFor(-1, "");
        assertFalse(busy.startsWith("mobile.error."), busy);
        // Only the text before " (" is compared, because busy carries detail and gone does not. If
        // the detail were not appended as " (...)", indexOf would return -1 and substring would
        // throw.
        assertFalse(busy.substring(0, busy.indexOf(" (")).equals(gone), "busy and gone must read differently");
    }

    // --- recursive walk (the import-folder path) --------------------------------------------

    @Test
    void recursiveWalkSkipsAFailingSubfolderButNotAFailingRoot() throws Exception {
        // A tree the device will not fully enumerate: Android/ fails to list.
        var dcim = new MobileDeviceFile("/Phone/DCIM", "DCIM", true, 0, 0, "");
        var android = new MobileDeviceFile("/Phone/Android", "Android", true, 0, 0, "");
        var camera = new MobileDeviceFile("/Phone/DCIM/Camera", "Camera", true, 0, 0, "");
        var a = new MobileDeviceFile("/Phone/DCIM/Camera/a.jpg", "a.jpg", false, 10, 1, "image/jpeg");
        var b = new MobileDeviceFile("/Phone/DCIM/b.jpg", "b.jpg", false, 20, 2, "image/jpeg");

        // The keys are normalised paths with no trailing slash, so the lister only matches if the
        // walk normalises before listing.
        var tree = Map.<String, List<MobileDeviceFile>>of(
                "/Phone", List.of(dcim, android),
                "/Phone/DCIM", List.of(camera, b),
                "/Phone/DCIM/Camera", List.of(a));
        var visited = new java.util.ArrayList<String>();
        // Every call is recorded so the test can prove each folder is listed once and that nothing
        // is listed after a cancel.
        WindowsMobileDeviceService.FolderLister lister = path -> {
            visited.add(path);
            if (path.equals("/Phone/Android")) {
                throw new IOException("EnumObjects: hr=0x80070005");
            }
            var children = tree.get(path);
            // Any path not in the map fails, so a walk into an invented folder would surface as an
            // error.
            if (children == null) throw new IOException("no such folder " + path);
            return children;
        };

        var errors = new java.util.ArrayList<String>();
        // The root is given with a trailing slash to exercise normalisation. A null progress
        // callback must be accepted.
        var files = WindowsMobileDeviceService.walkRecursive(lister, "/Phone/", errors, null);

        // Everything reachable, nothing invented, and the folder that would not read named.
        assertEquals(List.of(b, a), files, "every reachable file, breadth first");
        assertEquals(List.of("/Phone/Android"), errors, "the unreadable folder is reported, not fatal");
        // Android, a sibling at depth one, is listed before Camera at depth two: one level is
        // finished before the next begins.
        assertEquals(List.of("/Phone", "/Phone/DCIM", "/Phone/Android", "/Phone/DCIM/Camera"), visited,
                "root path normalised, each folder listed exactly once");

        // A failing root is an error, not a silent empty list.
        assertThrows(IOException.class,
                () -> WindowsMobileDeviceService.walkRecursive(lister, "/Phone/Android", new java.util.ArrayList<>(), null));

        // Progress is reported for each folder that was read; a skipped folder reports nothing
        // and the file counts accumulate.
        visited.clear();
        var progress = new java.util.ArrayList<String>();
        WindowsMobileDeviceService.walkRecursive(lister, "/Phone", new java.util.ArrayList<>(),
                (folder, found) -> {
                    progress.add(folder + "=" + found);
                    return true;
                });
        // The count is the running total after reading that folder: /Phone adds 0, DCIM adds b for
        // 1, Camera adds a for 2. The failed Android folder adds no entry.
        assertEquals(List.of("/Phone=0", "/Phone/DCIM=1", "/Phone/DCIM/Camera=2"), progress,
                "a skipped folder reports nothing; counts accumulate");

        // ...and `false` from it cancels the walk with a ScanCancelledException.
        visited.clear();
        // The callback says false only after /Phone/DCIM has been read, so that folder appears in
        // visited but Android and Camera do not.
        assertThrows(MobileDeviceService.ScanCancelledException.class,
                () -> WindowsMobileDeviceService.walkRecursive(lister, "/Phone", new java.util.ArrayList<>(),
                        (folder, found) -> !folder.equals("/Phone/DCIM")));
        assertEquals(List.of("/Phone", "/Phone/DCIM"), visited,
                "nothing listed after the cancel");
    }

    // --- loading, and the no-DLL world (every platform) -------------------------------------

    @Test
    void nativeIsNeverLoadedOffWindows() {
        if (WINDOWS) return;
        assertFalse(WindowsMobileDeviceService.isNativeLoaded());
        // The constructor must fail, so MobileDevices degrades to the no-op service.
        assertThrows(IllegalStateException.class, WindowsMobileDeviceService::new,
                "constructor must fail so MobileDevices degrades to the no-op service");
        // On Mac, this test does not check which service the factory returns.
        if (!MAC) {
            // Neither Windows nor Mac: the no-op service answers.
            assertFalse(MobileDevices.isAvailable());
            assertInstanceOf(MobileDevices.NoopMobileDeviceService.class, MobileDevices.get());
            assertThrows(IOException.class, () -> MobileDevices.get().listFiles("x", "/"));
            assertTrue(MobileDevices.get().listDevices().isEmpty());
        }
    }

    @Test
    void factoryAvailabilityMatchesTheDllOnWindows() {
        if (!WINDOWS) return;
        // No device needed: availability follows whether the DLL loaded.
        assertEquals(WindowsMobileDeviceService.isNativeLoaded(), MobileDevices.isAvailable());
        assertNotNull(MobileDevices.get().listDevices());
    }

    @Test
    void bogusDeviceIdsAnswerWithErrorsNotFaults(@TempDir Path tmp) throws Exception {
        // Both conditions are needed: without the DLL the constructor throws
        // IllegalStateException.
        if (!WINDOWS || !WindowsMobileDeviceService.isNativeLoaded()) return;

        var svc = new WindowsMobileDeviceService();
        try {
            // Whatever WPD reports on this machine lists cleanly; empty is a fine answer.
            assertNotNull(svc.listDevices());

            // This id is assumed to match no attached device, so every call below must take the
            // error path.
            String bogus = "\\\\?\\usb#vid_0000&pid_0000#cullstack-test#{6ac27878-a6fa-4155-ba85-f98f491d4f33}";

            // Unknown ids must come back as readable IOExceptions, never as a crash.
            var listErr = assertThrows(IOException.class, () -> svc.listFiles(bogus, "/"));
            assertFalse(listErr.getMessage().startsWith("mobile.error."), listErr.getMessage());
            assertThrows(IOException.class,
                    () -> svc.downloadFile(bogus, "/DCIM/IMG_0001.JPG", tmp.resolve("out").resolve("IMG_0001.JPG").toFile()));
            assertFalse(tmp.resolve("out").resolve("IMG_0001.JPG").toFile().exists(),
                    "a failed download leaves no partial file");
            assertThrows(IOException.class, () -> svc.thumbnail(bogus, "/DCIM/IMG_0001.JPG"));

            // Listener bookkeeping is plain Java and must not need the phone.
            var token = svc.addDeviceListener(event -> {});
            svc.removeDeviceListener(token);
            svc.removeDeviceListener(token); // idempotent
            svc.removeDeviceListener(new Object()); // unknown token: no-op
        } finally {
            // Close runs in finally so the service is released even when an assertion fails.
            svc.close();
        }
    }
}
