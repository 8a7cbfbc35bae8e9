/*
 * Tests that changing a photo's capture date on an SFTP source rewrites it in place without
 * leaving stray files. Each test runs against a FakeRemoteAdapter backed by a temporary "server"
 * folder, installed through the static FileResolver.adapterOverride, so DateAdjust.writeRemote
 * reaches that folder instead of a network. JPEGs get their date written into the image itself and
 * keep identical pixel data. RAWs are never touched and get their date through an .xmp sidecar
 * instead. A forced failure while swapping the rewritten copy in must leave the original bytes in
 * place.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Changing a capture date on a network photo.
 *
 * <p>The image is rewritten away from its real name and swapped in, and is put
 * back if the swap fails.</p>
 */
class RemoteDateTest {

    /**
     * Two separate temp folders keep the fake server's contents apart from local working files, so
     * listings of the server show only what writeRemote left behind.
     */
    @TempDir File server;
    @TempDir File scratch;

    private FakeRemoteAdapter drive;

    private static final LocalDateTime T = LocalDateTime.of(2026, 10, 9, 14, 5, 30);

    @BeforeEach
    void connect() {
        drive = new FakeRemoteAdapter(server, FileItem.Source.SFTP);
        // A static hook shared across tests, which is why disconnect clears it; every adapter
        // lookup now returns this one fake drive.
        FileResolver.adapterOverride = f -> drive;
        // The cache path depends on drive's profile id, so this must run after drive is assigned;
        // clearing it stops cached copies from an earlier run from affecting results.
        deleteTree(cacheDir());
    }

    @AfterEach
    void disconnect() {
        FileResolver.adapterOverride = null;
        deleteTree(cacheDir());
    }

    /**
     * Resolves to user.home/.cullstack/cache/sftp/ followed by the fake drive's profile id.
     */
    private File cacheDir() {
        return new File(System.getProperty("user.home"),
                ".cullstack/cache/sftp/" + drive.getProfileId());
    }

    /**
     * Missing folders are ignored, and so is any error during deletion, so cleanup never fails a
     * test.
     */
    private static void deleteTree(File dir) {
        if (dir == null || !dir.exists()) return;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Reverse path order puts each child before its parent, for example "a/b/c" before
            // "a/b", so directories are already empty when deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception ignored) {}
    }

    /**
     * Builds a JPEG, stamps it with the given date, copies it to remotePath under the server
     * folder and returns the matching SFTP item; remotePath must start with "/".
     */
    private FileItem jpegOnServer(String remotePath, LocalDateTime existing) throws Exception {
        File src = new File(scratch, "src.jpg");
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                img.setRGB(x, y, (x * 6 << 8) | (y * 8));
        ImageIO.write(img, "jpg", src);
        ExifDateWriter.write(src, existing);

        // Dropping the leading "/" maps "/shoot/IMG_1.jpg" to server/shoot/IMG_1.jpg.
        File onServer = new File(server, remotePath.substring(1));
        onServer.getParentFile().mkdirs();
        Files.copy(src.toPath(), onServer.toPath());
        return FileItem.ofSFTP(onServer.getName(), remotePath, false,
                onServer.length(), 0, drive.getProfileId());
    }

    private String[] namesIn(String remoteDir) {
        String[] kids = new File(server, remoteDir.substring(1)).list();
        // Sorted so the listing can be compared with assertArrayEquals regardless of file system
        // order.
        Arrays.sort(kids);
        return kids;
    }

    // ── 1. The headline case ─────────────────────────────────────────────────

    @Test
    void aNetworkJpegGetsTheNewDateWithNothingLeftBehind() throws Exception {
        FileItem item = jpegOnServer("/shoot/IMG_1.jpg", T);
        File before = new File(scratch, "before.jpg");
        // A copy taken before the change so pixel data can be compared after it.
        Files.copy(new File(server, "shoot/IMG_1.jpg").toPath(), before.toPath());

        DateAdjust.writeRemote(item, T.plusHours(2));

        File after = new File(server, "shoot/IMG_1.jpg");
        assertEquals(T.plusHours(2), CaptureDates.fromFile(after));
        // Only the metadata may differ; the image data must be identical.
        assertTrue(EmbeddedXmpWriter.sameImageData(before, after), "the image is untouched");

        // A single entry proves no temporary or backup copy stayed next to the photo.
        assertArrayEquals(new String[] { "IMG_1.jpg" }, namesIn("/shoot"));
        assertFalse(drive.has("/.cullstack-trash"),
                "a date change goes nowhere near the Trash");
    }

    // ── 2. RAWs ─────────────────────────────────────────────────────────────

    @Test
    void aNetworkRawIsNeverWrittenItsSidecarIs() throws Exception {
        // The nine-byte content matches the size 9 passed to FileItem.ofSFTP below.
        drive.put("/shoot/DSC_1.NEF", "raw-bytes");
        drive.put("/shoot/DSC_1.xmp",
                "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n"
                + "  <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
                + "    <rdf:Description rdf:about=\"\" xmlns:crs=\"http://ns.adobe.com/camera-raw-settings/1.0/\">\n"
                + "      <crs:Exposure2012>+0.50</crs:Exposure2012>\n"
                + "    </rdf:Description>\n"
                + "  </rdf:RDF>\n"
                + "</x:xmpmeta>\n");

        DateAdjust.writeRemote(FileItem.ofSFTP("DSC_1.NEF", "/shoot/DSC_1.NEF",
                false, 9, 0, drive.getProfileId()), T);

        assertEquals("raw-bytes", drive.read("/shoot/DSC_1.NEF"),
                "the RAW itself is never written");
        String xmp = drive.read("/shoot/DSC_1.xmp");
        // T written in ISO form must appear in the sidecar.
        assertTrue(xmp.contains("2026-10-09T14:05:30"), xmp);
        // The existing develop setting must survive the rewrite, so the sidecar is merged rather
        // than replaced.
        assertTrue(xmp.contains("Exposure2012"), "Lightroom's develop settings survive");
    }

    @Test
    void aNetworkRawWithoutASidecarGetsOne() throws Exception {
        drive.put("/shoot/DSC_2.NEF", "raw-bytes");

        DateAdjust.writeRemote(FileItem.ofSFTP("DSC_2.NEF", "/shoot/DSC_2.NEF",
                false, 9, 0, drive.getProfileId()), T);

        assertTrue(drive.has("/shoot/DSC_2.xmp"));
        assertTrue(drive.read("/shoot/DSC_2.xmp").contains("DateTimeOriginal"));
    }

    @Test
    void undoingADateOnARawWithNoSidecarCreatesNone() throws Exception {
        drive.put("/shoot/DSC_3.NEF", "raw-bytes");
        // A null date acts as an undo, and undoing must not create a sidecar where none existed.
        DateAdjust.writeRemote(FileItem.ofSFTP("DSC_3.NEF", "/shoot/DSC_3.NEF",
                false, 9, 0, drive.getProfileId()), null);
        assertFalse(drive.has("/shoot/DSC_3.xmp"));
    }

    // ── 3. Failure keeps the photo ──────────────────────────────────────────

    @Test
    void aFailedSwapPutsTheOriginalBack() throws Exception {
        FileItem item = jpegOnServer("/shoot/IMG_2.jpg", T);
        byte[] original = Files.readAllBytes(new File(server, "shoot/IMG_2.jpg").toPath());

        // Makes the fake drive fail the move from the ".cullstack-edit" copy, so the swap step is
        // the part that fails.
        drive.moveFailsFrom = ".cullstack-edit";

        assertThrows(IOException.class,
                () -> DateAdjust.writeRemote(item, T.plusHours(1)));

        assertArrayEquals(original,
                Files.readAllBytes(new File(server, "shoot/IMG_2.jpg").toPath()),
                "the original is back, byte for byte");
        // The failure path must also clean up, leaving only the original name in the folder.
        assertArrayEquals(new String[] { "IMG_2.jpg" }, namesIn("/shoot"),
                "no hidden files left behind");
    }
}
