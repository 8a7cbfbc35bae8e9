/*
 * Checks that ImageService.thumbKeysFor returns exactly one key for a local, phone or SFTP file,
 * and that the key equals what localThumbKey, mobileThumbKey or remoteThumbKey builds for that
 * item. Null items and folders get an empty list.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The thumbnail keys computed for a file must be exactly the ones the image
 * service reads for it on its source.
 */
class ThumbKeysTest {

    @Test
    void localFileIsKeyedByItsFileKey(@TempDir File dir) throws Exception {
        File f = new File(dir, "IMG_0001.MOV");
        // Writing bytes makes the file exist on disk, so it has a real modified time to go into
        // its key.
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        FileItem item = FileItem.ofLocal(f);

        List<String> keys = ImageService.thumbKeysFor(item);

        assertEquals(List.of(ImageService.localThumbKey(f)), keys,
                "exactly the key cachedThumbnail(localFile) reads");
        assertTrue(keys.get(0).startsWith(f.getAbsolutePath()), "path plus modified time");

        // A local file has no mobile key.
        assertNull(ImageService.mobileThumbKey(item));
    }

    @Test
    void phoneFileIsKeyedByDevicePathSizeAndDate() {
        FileItem item = FileItem.ofMobile("IMG_4821.MOV", "/DCIM/100APPLE/IMG_4821.MOV",
                false, 123456L, 1700000000000L, "usb#vid_05ac");

        String key = ImageService.mobileThumbKey(item);

        // The key joins the device id, device path, size and date with "|" in that order, so
        // changing any one of them gives a different key.
        assertEquals("mobile|usb#vid_05ac|/DCIM/100APPLE/IMG_4821.MOV|123456|1700000000000", key);
        assertEquals(List.of(key), ImageService.thumbKeysFor(item));
    }

    @Test
    void networkFileIsKeyedByItsRemoteKey() {
        FileItem item = FileItem.ofSFTP("clip.mp4", "/videos/clip.mp4", false, "nas-1");

        List<String> keys = ImageService.thumbKeysFor(item);

        assertEquals(List.of(ImageService.remoteThumbKey(item)), keys);
        // Remote keys start with "rthumb|", the prefix RemoteThumbKey.parse requires.
        assertTrue(keys.get(0).startsWith("rthumb|"));
    }

    @Test
    void foldersAndNullsHaveNoKeys(@TempDir File dir) {
        assertTrue(ImageService.thumbKeysFor(null).isEmpty());
        assertTrue(ImageService.thumbKeysFor(FileItem.ofLocal(dir)).isEmpty(),
                "a folder has no thumbnail key");
        // Passing true for the directory flag makes this an SFTP folder, matching the local folder
        // case above.
        assertTrue(ImageService.thumbKeysFor(FileItem.ofSFTP("d", "/d", true, "nas-1")).isEmpty());
    }
}
