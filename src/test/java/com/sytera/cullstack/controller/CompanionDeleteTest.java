package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What gets swept up with a deletion, so a photo's companion files go with it.
 */
class CompanionDeleteTest {

    @TempDir Path dir;

    private File file(String name) throws Exception {
        // Each file's content is its own name. Only the file's presence and name matter to these
        // tests.
        return Files.writeString(dir.resolve(name), name).toFile();
    }

    private static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::getName).sorted().toList();
    }

    @Test
    void aPhotosCompanionsGoWithIt() throws Exception {
        File photo = file("IMG_1.JPG");
        file("IMG_1.xmp");
        file("IMG_1.csv");
        file("IMG_10.xmp");   // a different photo that merely starts the same
        // A null constructor argument is enough for companionsToDelete here.
        List<FileItem> got = new FileActions(null).companionsToDelete(List.of(FileItem.ofLocal(photo)));
        // Names are sorted, so the order of the returned items does not matter.
        assertEquals(List.of("IMG_1.csv", "IMG_1.xmp"), names(got));
    }

    @Test
    void aPartnerStayingBehindKeepsThem() throws Exception {
        // A RAW+JPEG pair shares one .xmp. Deleting only the JPEG, the raw still
        // needs it — so the xmp has to stay.
        File jpg = file("IMG_2.JPG");
        // The CR2 shares the IMG_2 stem with the JPEG, which makes it the partner that keeps the
        // xmp in place.
        File cr2 = file("IMG_2.CR2");
        file("IMG_2.xmp");
        // With only the JPEG going, no companion is returned, not even an empty-handed partial
        // set.
        assertTrue(new FileActions(null).companionsToDelete(List.of(FileItem.ofLocal(jpg))).isEmpty());
        assertEquals(List.of("IMG_2.xmp"),
                names(new FileActions(null).companionsToDelete(
                        List.of(FileItem.ofLocal(jpg), FileItem.ofLocal(cr2)))),
                "both halves going: it goes too");
    }

    @Test
    void aSidecarSelectedWithItsPhotoIsNotTakenAgain() throws Exception {
        // The selected xmp is deleted with the selection; taken again as a companion it would be
        // deleted twice, and the second delete fails.
        File photo = file("IMG_4.JPG");
        File xmp = file("IMG_4.xmp");
        file("IMG_4.csv");
        List<FileItem> got = new FileActions(null)
                .companionsToDelete(List.of(FileItem.ofLocal(photo), FileItem.ofLocal(xmp)));
        assertEquals(List.of("IMG_4.csv"), names(got));
    }

    @Test
    void deletingJustTheXmpTakesOnlyThatEvenWhenAPartnerSharesIt() throws Exception {
        // Asked for by extension: the shared xmp is taken even though the
        // partner stays, and nothing else is
        File photo = file("IMG_3.JPG");
        file("IMG_3.CR2");
        file("IMG_3.xmp");
        file("IMG_3.csv");
        List<FileItem> got = new FileActions(null)
                .companionsOf(List.of(FileItem.ofLocal(photo)), List.of("xmp"), false);
        assertEquals(List.of("IMG_3.xmp"), names(got),
                "asked for: the shared one too, and not the csv");
    }
}
