/*
 * Tests how RatingsStore.findOrphans sorts stored keys, using a real LocalVolumes and a JUnit
 * temporary directory instead of mocks. A plain path counts as an orphan only when its file is
 * gone from a disk that is connected. Paths under absent mount points, and prefixed keys for
 * remote or photo-library sources, are kept. The last two tests pin down the LocalVolumes helpers
 * passed to it.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrphanCleanupTest {

  /**
   * A fresh directory for each test, so created and missing files never carry over between tests.
   */
  @TempDir Path dir;

  @Test
  void missingFileOnConnectedDiskIsAnOrphan() throws Exception {
    Path keep = Files.createFile(dir.resolve("kept.jpg"));
    String gone = dir.resolve("gone.jpg").toString();
    // The created kept.jpg exists and is dropped, leaving only gone.jpg.
    List<String> orphans =
        RatingsStore.findOrphans(List.of(keep.toString(), gone), new LocalVolumes());
    assertEquals(List.of(gone), orphans);
  }

  @Test
  void fileOnUnpluggedDriveIsNotAnOrphan() {
    // Neither form of mount point exists on the test machine.
    String mac = Path.of("/Volumes/CullstackNoSuchDrive/2024/IMG_0001.JPG").toString();
    String linux = Path.of("/media/someone/CullstackNoSuchDrive/IMG_0001.JPG").toString();
    List<String> orphans =
        RatingsStore.findOrphans(List.of(mac, linux), new LocalVolumes());
    // An empty result means a drive that is not mounted counts as unknown, not as missing.
    assertEquals(List.of(), orphans);
  }

  @Test
  void cloudNetworkAndPhotosKeysAreNeverOrphans() {
    List<String> keys = List.of(
        "webdav:p1:/photos/a.jpg",
        "sftp:/photos/a.jpg",
        "dropbox:p2:/Camera/a.jpg",
        "onedrive:p3:/Pictures/a.jpg",
        "photos:ABCD-1234/L0/001",
        "gphotos:p4:AF1QipX",
        "mobile:dev1:/DCIM/a.jpg");
    // None of these keys names an existing local file, yet every prefix must be skipped.
    assertEquals(List.of(), RatingsStore.findOrphans(keys, new LocalVolumes()));
  }

  @Test
  void recognisesMountFolders() {
    // /Volumes/<vol>: vol is the mount itself.
    assertEquals(1, LocalVolumes.mountFolderDepth(Path.of("/Volumes/Drive/a.jpg")));
    // /media/<user>/<vol> and /run/media/<user>/<vol>.
    assertEquals(1, LocalVolumes.mountFolderDepth(Path.of("/media/user/Drive/a.jpg")));
    assertEquals(2, LocalVolumes.mountFolderDepth(Path.of("/run/media/user/Drive/a.jpg")));
    // /mnt/<vol>.
    assertEquals(1, LocalVolumes.mountFolderDepth(Path.of("/mnt/usb/a.jpg")));
    // Home directories and the mount root itself are not mount folders.
    assertEquals(-1, LocalVolumes.mountFolderDepth(Path.of("/Users/jdoe/Pictures/a.jpg")));
    assertEquals(-1, LocalVolumes.mountFolderDepth(Path.of("/Volumes")));
  }

  @Test
  void systemDiskIsConnected() {
    // anything.jpg is never created, so this checks that the directory's disk is connected, not
    // that the file exists.
    assertTrue(new LocalVolumes().isConnected(dir.resolve("anything.jpg").toString()));
  }
}
