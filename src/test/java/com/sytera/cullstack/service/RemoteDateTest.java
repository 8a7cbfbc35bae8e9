package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Touching the dates behind somebody else's photos.
 *
 * <p><b>The image data is never written</b>. A RAW gets its XMP sidecar,
 * created or updated, and the RAW itself is left as the camera wrote it.</p>
 */
class RemoteDateTest {

    /**
     * Two separate temp folders: server stands in for the remote root, and scratch holds files
     * built locally, so server listings show only what the code under test left there.
     */
    @TempDir File server;
    @TempDir File scratch;

    private FakeRemoteAdapter drive;
    /**
     * Whole seconds only, so the date can be compared exactly after it has been written to the
     * file and read back.
     */
    private static final LocalDateTime STAMP = LocalDateTime.of(2026, 10, 9, 14, 5, 30);

    @BeforeAll
    static void paid() {
        // This static flag is shared by every test class, so it is set for this class only and
        // reset to null afterwards.
        XmpSidecarService.forcedAllowed = true;
    }

    @AfterAll
    static void unpaid() {
        XmpSidecarService.forcedAllowed = null;
    }

    @BeforeEach
    void connect() {
        drive = new FakeRemoteAdapter(server, FileItem.Source.SFTP);
        // Every FileItem resolves to this fake. The override is cleared after each test so that no
        // later test reaches a stale adapter.
        FileResolver.adapterOverride = i -> drive;
        // This must run after drive is assigned, because cacheDir() reads its profile id.
        deleteTree(cacheDir());
    }

    @AfterEach
    void disconnect() {
        FileResolver.adapterOverride = null;
        deleteTree(cacheDir());
    }

    private File cacheDir() {
        // This lives under the real home folder rather than a temp folder, so it is deleted by
        // hand around each test.
        return new File(System.getProperty("user.home"),
                ".cullstack/cache/sftp/" + drive.getProfileId());
    }

    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        try (var s = Files.walk(f.toPath())) {
            // Reverse order deletes children before their folders. Deletion is best effort, and
            // failures are ignored.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception ignored) { }
    }

    /** A real JPEG on the "server", carrying {@code date} in its EXIF. */
    private FileItem jpegOnServer(String remotePath, LocalDateTime date) throws Exception {
        File src = new File(scratch, "src.jpg");
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                img.setRGB(x, y, (x * 6 << 8) | (y * 8));
        ImageIO.write(img, "jpg", src);
        ExifDateWriter.write(src, date);

        // Remote paths start with "/", which is dropped so the path resolves under the server
        // folder.
        File onServer = new File(server, remotePath.substring(1));
        onServer.getParentFile().mkdirs();
        Files.copy(src.toPath(), onServer.toPath());
        return FileItem.ofSFTP(onServer.getName(), remotePath, false, onServer.length(), 0, drive.getProfileId());
    }

    private String[] namesIn(String remotePath) {
        String[] n = new File(server, remotePath.substring(1)).list();
        // File.list() promises no order, so the names are sorted before comparison. A missing
        // folder returns null and fails the test here.
        Arrays.sort(n);
        return n;
    }

    // ── Network JPEG: pixels intact, bookkeeping gone ────────────────

    @Test
    void aNetworkJpegGetsTheNewDateWithNothingLeftBehind() throws Exception {
        FileItem photo = jpegOnServer("/shoot/IMG_1.jpg", STAMP);

        File before = new File(scratch, "before.jpg");
        // Snapshot taken before the write, so the comparison is against the untouched bytes.
        Files.copy(new File(server, "shoot/IMG_1.jpg").toPath(), before.toPath());

        DateAdjust.writeRemote(photo, STAMP.plusHours(2));

        File result = new File(server, "shoot/IMG_1.jpg");
        Assertions.assertEquals(STAMP.plusHours(2), CaptureDates.fromFile(result));
        Assertions.assertTrue(EmbeddedXmpWriter.sameImageData(before, result),
                "the image is untouched");

        // Nothing left behind beside the file itself - no staging names,
        // and no Trash, which a date change has no business touching.
        Assertions.assertArrayEquals(new String[] { "IMG_1.jpg" }, namesIn("/shoot"));
        Assertions.assertFalse(drive.has("/.cullstack-trash"), "a date change goes nowhere near the Trash");
    }

    // ── Network RAW: the sidecar stands in for the file ──────────────

    @Test
    void aNetworkRawIsNeverWrittenItsSidecarIs() throws Exception {
        drive.put("/shoot/DSC_1.NEF", "raw-bytes");
        // An existing sidecar with a develop setting, so the test can tell a merge from a
        // replacement.
        drive.put("/shoot/DSC_1.xmp",
                "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n"
                + "  <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
                + "    <rdf:Description rdf:about=\"\" "
                + "xmlns:crs=\"http://ns.adobe.com/camera-raw-settings/1.0/\">\n"
                + "      <crs:Exposure2012>+0.50</crs:Exposure2012>\n"
                + "    </rdf:Description>\n  </rdf:RDF>\n</x:xmpmeta>\n");

        // The size 9 is the length of "raw-bytes".
        FileItem raw = FileItem.ofSFTP("DSC_1.NEF", "/shoot/DSC_1.NEF", false,
                9, 0, drive.getProfileId());
        DateAdjust.writeRemote(raw, STAMP);

        // The RAW is exactly as the camera wrote it.
        Assertions.assertEquals("raw-bytes", drive.read("/shoot/DSC_1.NEF"),
                "the RAW itself is never written");

        // The sidecar carries the date - and Lightroom's settings survive.
        String xmp = drive.read("/shoot/DSC_1.xmp");
        // STAMP in ISO form.
        Assertions.assertTrue(xmp.contains("2026-10-09T14:05:30"), xmp);
        Assertions.assertTrue(xmp.contains("Exposure2012"), "Lightroom's develop settings survive");
    }

    @Test
    void aNetworkRawWithoutASidecarGetsOne() throws Exception {
        drive.put("/shoot/DSC_2.NEF", "raw-bytes");

        FileItem raw = FileItem.ofSFTP("DSC_2.NEF", "/shoot/DSC_2.NEF", false,
                9, 0, drive.getProfileId());
        DateAdjust.writeRemote(raw, STAMP);

        Assertions.assertTrue(drive.has("/shoot/DSC_2.xmp"));
        Assertions.assertTrue(drive.read("/shoot/DSC_2.xmp").contains("DateTimeOriginal"));
    }

    @Test
    void undoingADateOnARawWithNoSidecarCreatesNone() throws Exception {
        drive.put("/shoot/DSC_3.NEF", "raw-bytes");

        FileItem raw = FileItem.ofSFTP("DSC_3.NEF", "/shoot/DSC_3.NEF", false,
                9, 0, drive.getProfileId());
        // A null date is an undo.
        DateAdjust.writeRemote(raw, null);

        Assertions.assertFalse(drive.has("/shoot/DSC_3.xmp"));
    }

    // ── The swap fails: originals come back ──────────────────────────

    @Test
    void aFailedSwapPutsTheOriginalBack() throws Exception {
        FileItem photo = jpegOnServer("/shoot/IMG_2.jpg", STAMP);
        byte[] untouched = Files.readAllBytes(new File(server, "shoot/IMG_2.jpg").toPath());

        // Every move out of the hidden staging name fails - the photo must
        // still never be left missing.
        drive.moveFailsFrom = ".cullstack-edit";

        // The move out of the staging name is made to fail, so the write must throw and still
        // restore the photo.
        Assertions.assertThrows(IOException.class,
                () -> DateAdjust.writeRemote(photo, STAMP.plusHours(1)));

        // The original is back, byte for byte, under its own name.
        Assertions.assertArrayEquals(untouched,
                Files.readAllBytes(new File(server, "shoot/IMG_2.jpg").toPath()),
                "the original is back, byte for byte");
        // Exactly one name proves the staging copies were removed on failure too.
        Assertions.assertArrayEquals(new String[] { "IMG_2.jpg" }, namesIn("/shoot"),
                "no hidden files left behind");
    }
}
