/*
 * Checks that remote downloads routed through Transfers put a file under its real name only after
 * a complete transfer. The FakeRemoteAdapter serves a generated payload and is set to fail after a
 * byte count or to see a cancel, and each test then checks the destination for the target and for
 * leftover ".part" files. The last test calls the adapter directly, with no Transfers in between,
 * and shows that the adapter alone leaves a truncated file.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteDownloadTest {

    /**
     * Builds a text of exactly length characters cycling a to z, so ramp(28) is the alphabet
     * followed by "ab". All characters are ASCII, so the character count equals the byte count on
     * disk.
     */
    private static String ramp(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('a' + (i % 26)));
        }
        return sb.toString();
    }

    /**
     * Finds any ".part" staging file anywhere under dir, at any depth.
     */
    private static List<Path> scratchFilesUnder(File dir) throws IOException {
        try (var walk = Files.walk(dir.toPath())) {
            // toList() collects the results before try-with-resources closes the walk stream.
            return walk.filter(p -> p.getFileName().toString().endsWith(".part")).toList();
        }
    }

    /**
     * A stand-in for a real transfer: the download goes through Transfers,
     * which hands the adapter a staging file instead of the target.
     */
    private static void download(FakeRemoteAdapter adapter, String remotePath, File target,
            BooleanSupplier cancelled) throws IOException {
        // The lambda gets the staging file, not the target, so the adapter only ever writes into
        // scratch space.
        Transfers.intoFile(target, staged -> adapter.downloadFile(remotePath, staged, cancelled));
    }

    @Test
    void aCompleteDownloadLandsUnderTheRealName(@TempDir File source, @TempDir File dest) throws IOException {
        var adapter = new FakeRemoteAdapter(source);
        // 768 * 1024 + 5 = 786437 characters, five past a multiple of 1024, so the payload does
        // not end on a round block boundary.
        String content = ramp(768 * 1024 + 5);
        adapter.put("/shoots/IMG_0001.JPG", content);

        File target = new File(dest, "IMG_0001.JPG");
        download(adapter, "/shoots/IMG_0001.JPG", target, () -> false);

        Assertions.assertEquals(content, Files.readString(target.toPath()));
        Assertions.assertTrue(scratchFilesUnder(dest).isEmpty());
    }

    @Test
    void aDownloadThatBreaksMidStreamLeavesNothingUnderTheRealName(@TempDir File source, @TempDir File dest)
            throws IOException {
        var adapter = new FakeRemoteAdapter(source);
        adapter.put("/shoots/IMG_0057.JPG", ramp(768 * 1024));
        // 256 * 1024 + 100 = 262244 bytes arrive before the fault, about a third of the
        // 786432-byte payload.
        adapter.downloadFailsAfterBytes = 256L * 1024 + 100;

        File target = new File(dest, "IMG_0057.JPG");
        IOException thrown = Assertions.assertThrows(IOException.class,
                () -> download(adapter, "/shoots/IMG_0057.JPG", target, () -> false));
        // A real fault must surface as a plain IOException and not be reported as a user cancel.
        Assertions.assertFalse(thrown instanceof Transfers.Cancelled, "a fault is not a cancel");

        // The whole point: no half-written photo under the real name.
        Assertions.assertFalse(target.exists(), "a truncated file was left under the photo's name");
        Assertions.assertTrue(scratchFilesUnder(dest).isEmpty(), "scratch file left behind");
        // A failed download must never remove or change the remote source.
        Assertions.assertTrue(adapter.has("/shoots/IMG_0057.JPG"), "the source is untouched");
    }

    @Test
    void aCancelledDownloadLeavesNothingAndSaysItWasCancelled(@TempDir File source, @TempDir File dest)
            throws IOException {
        var adapter = new FakeRemoteAdapter(source);
        // 1536 * 1024 = 1572864 bytes, twice the size of the other payloads.
        adapter.put("/shoots/clip.mp4", ramp(1536 * 1024));

        File target = new File(dest, "clip.mp4");
        // Cancel on the second poll - partway through, not before the start
        var checks = new AtomicBoolean(false);
        // The first poll reads false, sets the flag and returns false, and every later poll
        // returns true.
        BooleanSupplier cancel = () -> {
            boolean prev = checks.get();
            checks.set(true);
            return prev;
        };

        Assertions.assertThrows(Transfers.Cancelled.class,
                () -> download(adapter, "/shoots/clip.mp4", target, cancel));
        Assertions.assertFalse(target.exists(), "a partial clip was left under its name");
        Assertions.assertTrue(scratchFilesUnder(dest).isEmpty());
    }

    @Test
    void aBrokenOverwriteKeepsTheOldFile(@TempDir File source, @TempDir File dest) throws IOException {
        var adapter = new FakeRemoteAdapter(source);
        adapter.put("/shoots/IMG_0001.JPG", ramp(512 * 1024));
        // The fault comes after just 10 bytes, while an older file already sits under the target
        // name.
        adapter.downloadFailsAfterBytes = 10;

        File target = new File(dest, "IMG_0001.JPG");
        Files.writeString(target.toPath(), "the old photo");

        Assertions.assertThrows(IOException.class, () -> download(adapter, "/shoots/IMG_0001.JPG", target, () -> false));
        // The old content must survive, so the target may be replaced only after the new file is
        // complete.
        Assertions.assertEquals("the old photo", Files.readString(target.toPath()));
        Assertions.assertTrue(scratchFilesUnder(dest).isEmpty());
    }

    @Test
    void anAdapterHandedTheRealNameLeavesThePartial(@TempDir File source, @TempDir File dest) throws IOException {
        // An adapter given the target file directly leaves a partial file
        // behind when the transfer breaks - which is why downloads go
        // through Transfers.
        var adapter = new FakeRemoteAdapter(source);
        adapter.put("/shoots/IMG_0057.JPG", ramp(768 * 1024));
        adapter.downloadFailsAfterBytes = 256L * 1024;

        File target = new File(dest, "IMG_0057.JPG");
        // A null cancel supplier is passed straight to the adapter, with no staging in between.
        Assertions.assertThrows(IOException.class, () -> adapter.downloadFile("/shoots/IMG_0057.JPG", target, null));
        Assertions.assertTrue(target.exists(), "the fake must behave like SFTP and WebDAV here");
        // The partial file must be non-empty and shorter than the full 786432 bytes.
        Assertions.assertTrue(target.length() > 0 && target.length() < 768 * 1024);
    }
}
