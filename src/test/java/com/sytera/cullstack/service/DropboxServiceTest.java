/*
 * Runs DropboxService against a stub server spawned as a separate JVM whose Dropbox root is a
 * temporary folder the tests also read directly. Setup starts the stub once, learns its port from
 * its first output line and builds one service shared by every test; teardown closes the service
 * before killing the process.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytera.cullstack.model.FileItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DropboxService against the Dropbox stand-in (stubs/DropboxStub.java), started as a child
 * process on 127.0.0.1 with a temporary folder as its Dropbox.
 */
class DropboxServiceTest {

    /**
     * Set once in startStandIn and shared by all tests; a Dropbox path /X is the file root/X on
     * disk.
     */
    private static Process stub;
    private static Path root;
    private static DropboxService dropbox;

    @BeforeAll
    static void startStandIn(@TempDir Path dir) throws Exception {
        root = dir;
        // Walks up from the working directory to the first ancestor holding
        // stubs/DropboxStub.java; null means the filesystem top was passed.
        Path source = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        while (source != null && !Files.exists(source.resolve("stubs/DropboxStub.java"))) source = source.getParent();
        assertTrue(source != null, "stubs/DropboxStub.java not found above " + System.getProperty("user.dir"));
        // This JDK's java launcher runs the stub source directly, with a port argument of 0 and
        // the temporary folder; the stub's stderr goes to the test's stderr.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                source.resolve("stubs/DropboxStub.java").toString(), "0", dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks for the stub's first line; String.valueOf turns a null from an early exit into
        // "null", so the match fails with a message.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(String.valueOf(line));
        assertTrue(port.find(), "the stand-in did not start: " + line);
        System.setProperty("cullstack.dropbox.base_url", "http://127.0.0.1:" + port.group(1));
        // The property is set only while the service is built and cleared in finally, so the
        // constructor must read it then and later tests never see it.
        try {
            dropbox = new DropboxService("token", null, "dbx");
        } finally {
            System.clearProperty("cullstack.dropbox.base_url");
        }
        assertTrue(dropbox.connect().startsWith("Local folder"));
    }

    @AfterAll
    static void stopStandIn() throws IOException {
        if (dropbox != null) dropbox.close();
        if (stub != null) stub.destroy();
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        // Values depend on both i and i/7, so a shifted offset shows as a mismatch; e.g. i=8 gives
        // 248+1=249, stored as byte -7.
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 31 + i / 7);
        return b;
    }

    @Test
    void aFileGoesUpComesBackMovesAndIsDeleted(@TempDir File local) throws IOException {
        // A non-ASCII name has to travel escaped in the Dropbox-API-Arg header.
        byte[] data = bytes(300_000);
        File src = new File(local, "src.jpg");
        Files.write(src.toPath(), data);
        dropbox.createFolder("/Shoot");
        dropbox.uploadFile("/Shoot/Übersicht 01.jpg", src);

        List<FileItem> listed = dropbox.listFiles("/Shoot");
        assertEquals(1, listed.size());
        assertEquals("Übersicht 01.jpg", listed.get(0).getName());
        assertEquals("/Shoot/Übersicht 01.jpg", listed.get(0).getDropboxPath());
        assertEquals(data.length, listed.get(0).getSize());

        File back = new File(local, "back.jpg");
        dropbox.downloadFile("/Shoot/Übersicht 01.jpg", back);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // Reads 100 bytes at offset 150,000, inside the 300,000-byte file, and expects a full read
        // of exactly those bytes.
        try (RangeReader reader = dropbox.openRange("/Shoot/Übersicht 01.jpg", data.length)) {
            byte[] middle = new byte[100];
            assertEquals(100, reader.read(150_000, middle, 0, 100));
            assertArrayEquals(Arrays.copyOfRange(data, 150_000, 150_100), middle);
        }

        // /Archive does not exist yet, and the file is then checked straight on disk.
        dropbox.moveFile("/Shoot/Übersicht 01.jpg", "/Archive/a.jpg");
        assertFalse(dropbox.exists("/Shoot/Übersicht 01.jpg"));
        assertEquals(data.length, dropbox.sizeOf("/Archive/a.jpg"));
        assertArrayEquals(data, Files.readAllBytes(root.resolve("Archive/a.jpg")));

        dropbox.deleteFile("/Archive");
        assertFalse(dropbox.exists("/Archive/a.jpg"));
        assertFalse(Files.exists(root.resolve("Archive")));
    }

    @Test
    void aLongFolderListsEveryPage() throws IOException {
        // The stand-in pages by 25, so 60 entries need list_folder/continue twice.
        Files.createDirectories(root.resolve("Many"));
        for (int i = 0; i < 60; i++) Files.writeString(root.resolve("Many/f" + i + ".jpg"), "x");
        // The trailing slash is passed as given; all 60 entries must come back across the pages,
        // first to last.
        List<FileItem> listed = dropbox.listFiles("/Many/");
        assertEquals(60, listed.size());
        assertEquals("f0.jpg", listed.get(0).getName());
        assertEquals("f59.jpg", listed.get(59).getName());
    }

    @Test
    void aMoveOntoAnExistingFileFailsAndKeepsBoth() throws IOException {
        Files.createDirectories(root.resolve("Clash"));
        Files.writeString(root.resolve("Clash/a.jpg"), "a");
        Files.writeString(root.resolve("Clash/b.jpg"), "b");
        IOException e = assertThrows(IOException.class, () -> dropbox.moveFileNoOverwrite("/Clash/a.jpg", "/Clash/b.jpg"));
        // Both files keep their content; a never-created path reads as absent and a folder's
        // sizeOf is -1.
        assertTrue(e.getMessage().contains("to/conflict"), e.getMessage());
        assertEquals("a", Files.readString(root.resolve("Clash/a.jpg")));
        assertEquals("b", Files.readString(root.resolve("Clash/b.jpg")));
        assertFalse(dropbox.exists("/Clash/c.jpg"));
        assertEquals(-1, dropbox.sizeOf("/Clash"));
    }

    @Test
    void aLargeFileGoesUpInChunks(@TempDir File local) throws IOException {
        // Over 32 MB: an upload session of start, append and finish, whose offsets must line up.
        byte[] data = bytes(2 * 32 * 1024 * 1024 + 5);
        File src = new File(local, "clip.mov");
        Files.write(src.toPath(), data);
        dropbox.uploadFile("/Video/clip.mov", src);
        assertArrayEquals(data, Files.readAllBytes(root.resolve("Video/clip.mov")));
    }
}
