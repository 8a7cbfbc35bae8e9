/*
 * Checks that CompanionIndex, given a folder listing once, answers which companion kinds a photo
 * has, as upper-case names such as CSV and XMP. It covers a local directory and an SFTP listing
 * recorded under the folder's stable key.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index answers a photo's companions from a listing that was already fetched.
 */
class CompanionIndexTest {

    @TempDir
    Path dir;

    @Test
    void aPhotosCompanionsAreKnownFromItsFoldersListing() throws Exception {
        File jpg = Files.writeString(dir.resolve("IMG_1.JPG"), "j").toFile();
        Files.writeString(dir.resolve("img_1.XMP"), "x");
        Files.writeString(dir.resolve("IMG_1.csv"), "c");
        File other = Files.writeString(dir.resolve("IMG_2.JPG"), "j").toFile();

        // The listing includes both photos, yet only entries sharing a photo's stem count as its
        // companions, so IMG_2.JPG ends with none.
        CompanionIndex.recordLocal(dir.toFile(), dir.toFile().listFiles());

        //  Stems match regardless of case.
        assertEquals(Set.of("CSV", "XMP"), CompanionIndex.of(FileItem.ofLocal(jpg)));
        assertTrue(CompanionIndex.of(FileItem.ofLocal(other)).isEmpty());
    }

    @Test
    void aNetworkListingWorksTheSameWay() {
        FileItem jpg = FileItem.ofSFTP("DSC_1.jpg", "/tank/DSC_1.jpg", false, 10L, 1L, "p");
        FileItem xmp = FileItem.ofSFTP("DSC_1.xmp", "/tank/DSC_1.xmp", false, 10L, 1L, "p");

        // The key names folder /tank under profile p, the same parent path and profile the two
        // items carry.
        CompanionIndex.recordRemote(
                StableKey.forPath(FileItem.Source.SFTP, "p", "/tank"), List.of(jpg, xmp));

        assertEquals(Set.of("XMP"), CompanionIndex.of(jpg));
    }
}
