/*
 * Checks that DuplicatesView.originalByName picks, from a group of files, the one whose name the
 * other names extend with a copy marker, or returns null when it should not choose. Each test
 * builds a group with the in helper and asserts either the chosen file's name or a null result.
 * The cases cover numbered and worded markers at either end of the name, localised markers, a copy
 * of a copy, input order, groups spread over folders, unrelated or sequential names, and a single
 * file.
 */
package com.sytera.cullstack.ui;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Tests for picking the original of a duplicate group by its file names.
 */
class DuplicateOriginalTest {

    /**
     * Builds a File for each name under the same dir, so every file in the group shares one
     * parent, and keeps the names in the order given.
     */
    private static List<File> in(String dir, String... names) {
        return Arrays.stream(names).map(n -> new File(dir, n)).toList();
    }

    @Test
    void keepsTheNameTheCopiesExtend() {
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo (1).jpg", "photo (2).jpg")).getName());
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo copy.jpg", "photo.jpg", "photo copy 2.jpg")).getName());
        assertEquals("IMG_4501.HEIC", DuplicatesView.originalByName(
                in("/p", "IMG_4501-1.HEIC", "IMG_4501.HEIC")).getName());
    }

    @Test
    void handlesACopyOfACopy() {
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo copy.jpg", "photo copy copy.jpg")).getName());
        // With the plain name absent, "photo copy.jpg" counts as the original because "photo copy
        // copy.jpg" extends it by one more marker.
        assertEquals("photo copy.jpg", DuplicatesView.originalByName(
                in("/p", "photo copy.jpg", "photo copy copy.jpg")).getName());
    }

    @Test
    void handlesEachPlatformsCopyNaming() {
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo copy 2.jpg", "photo copy 3.jpg")).getName());
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo - Copy.jpg", "photo - Copy (2).jpg")).getName());
        // A group that mixes a numbered marker and a worded one still resolves to the unmarked
        // name.
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo (1).jpg", "photo copy.jpg")).getName());
    }

    @Test
    void handlesMarkersAtEitherEndOfTheName() {
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo (copy).jpg", "photo (another copy).jpg")).getName());
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo (3rd copy).jpg", "photo (4th copy).jpg")).getName());
        // Markers placed before the base name, as in "Copy of", are expected to count like markers
        // placed after it.
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "Copy of photo.jpg", "Another copy of photo.jpg")).getName());
    }

    @Test
    void handlesLocalisedCopyMarkers() {
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "Copie de photo.jpg")).getName());
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "Kopie von photo.jpg")).getName());
        assertEquals("photo.jpg", DuplicatesView.originalByName(
                in("/p", "photo.jpg", "photo (copia).jpg")).getName());
    }

    @Test
    void neverTouchesSequentialCaptures() {
        // Names that differ only in a running number are separate captures, so the lower number is
        // not taken as the original.
        assertNull(DuplicatesView.originalByName(in("/p", "IMG_001.jpg", "IMG_002.jpg")));
        assertNull(DuplicatesView.originalByName(in("/p", "DSC_0042.NEF", "DSC_0043.NEF")));
    }

    @Test
    void ordersIndependently() {
        // The plain name comes last in the list, so the result must depend on the names and not on
        // their position.
        assertEquals("shot.png", DuplicatesView.originalByName(
                in("/p", "shot (3).png", "shot (1).png", "shot.png")).getName());
    }

    @Test
    void leavesGroupsSpanningFoldersAlone() {
        // Even identical or plainly related names give null once their parent folders differ.
        assertNull(DuplicatesView.originalByName(List.of(
                new File("/a", "photo.jpg"), new File("/b", "photo.jpg"))));
        assertNull(DuplicatesView.originalByName(List.of(
                new File("/a", "photo.jpg"), new File("/b", "photo (1).jpg"))));
    }

    @Test
    void leavesAmbiguousNamesAlone() {
        assertNull(DuplicatesView.originalByName(in("/p", "alpha.jpg", "beta.jpg")));
        // Two numbered copies with no plain name give null because neither name extends the other.
        assertNull(DuplicatesView.originalByName(in("/p", "photo (1).jpg", "photo (2).jpg")));
    }

    @Test
    void ignoresSingletons() {
        // A group of one has nothing to compare against, so the expected result is null.
        assertNull(DuplicatesView.originalByName(in("/p", "photo.jpg")));
    }
}
