/*
 * Checks what FileItem reports from path() and parentPath() for a local file and for SFTP and
 * WebDAV items, including a file at the remote root, a trailing slash and a directory.
 */
package com.sytera.cullstack.model;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.junit.jupiter.api.Test;

class FileItemPathTest {

    @Test
    void localItemsReportTheirAbsolutePath() {
        File f = new File(System.getProperty("java.io.tmpdir"), "shot.jpg");
        // For a local item, both values come from java.io.File, so the expected strings are built
        // from the same File and do not depend on the temp directory's location.
        FileItem item = FileItem.ofLocal(f);
        assertEquals(f.getAbsolutePath(), item.path());
        assertEquals(f.getParentFile().getAbsolutePath(), item.parentPath());
    }

    @Test
    void remoteItemsReportTheirRemotePath() {
        FileItem item = FileItem.ofSFTP("shot.jpg", "/tank/photos/shot.jpg", false, "p1");
        assertEquals("/tank/photos/shot.jpg", item.path());
        assertEquals("/tank/photos", item.parentPath());
        // A WebDAV item trims to its parent folder just as SFTP does, so "/Temp/clip.mp4" gives
        // "/Temp".
        assertEquals("/Temp", FileItem.ofWebDAV("clip.mp4", "/Temp/clip.mp4", false, "p2").parentPath());
    }

    @Test
    void aFileAtTheRemoteRootParentsToTheRoot() {
        // One segment in, nothing to strip — the parent is the root, not "".
        FileItem item = FileItem.ofSFTP("a.jpg", "/a.jpg", false, "p");
        assertEquals("/", item.parentPath());
    }

    @Test
    void aTrailingSlashDoesNotCreateAPhantomSegment() {
        // With the trailing slash ignored, the last segment is "photos", so the parent is "/tank".
        FileItem item = FileItem.ofSFTP("photos", "/tank/photos/", true, "p");
        assertEquals("/tank", item.parentPath());
    }

    @Test
    void directoriesAnswerTheSameWay() {
        // The directory flag changes neither value: path() is returned as given and the parent
        // strips one segment.
        FileItem dir = FileItem.ofSFTP("photos", "/tank/photos", true, "p");
        assertEquals("/tank/photos", dir.path());
        assertEquals("/tank", dir.parentPath());
    }
}
