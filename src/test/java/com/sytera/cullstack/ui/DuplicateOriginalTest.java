/*
 * Tests DuplicatesView.originalByName, which takes one group of duplicate files and returns the
 * member whose name the others extend with a copy marker. It returns null when no member stands
 * out, when the group spans folders, or when the group has a single member. Two helpers build
 * local and SFTP groups, each sharing one folder, so the naming rules can be checked apart from
 * folder scoping. The last test starts JavaFX headless, opens a real DuplicatesView on one group
 * of two files, ticks by folder twice through the window's own controls, and reads the status
 * label.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Window;

import com.sytera.cullstack.service.DuplicateFinder.DuplicateGroup;
import com.sytera.cullstack.util.Messages;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which member of a duplicate-hash group keeps its name at a bulk delete.
 *
 * The detector groups by content hash and knows nothing about names, so a group can hold
 * `photo.jpg` and `photo (1).jpg` — and deleting the wrong one leaves the copy wearing
 * the original's name.
 */
class DuplicateOriginalTest {

    /**
     * Every item shares the directory dir, so only the names decide the result.
     */
    private static List<FileItem> in(String dir, String... names) {
        return Arrays.stream(names).map(n -> FileItem.ofLocal(new File(dir, n))).toList();
    }

    /**
     * Builds remote items whose path joins dir and name with a forward slash, all under one
     * profile string, so they share a folder just as the local helper's items do.
     */
    private static List<FileItem> onSftp(String dir, String... names) {
        return Arrays.stream(names).map(n -> FileItem.ofSFTP(n, dir + "/" + n, false, "profile-1")).toList();
    }

    /**
     * The original sits first, in the middle and last across these rows, so the answer cannot come
     * from list position.
     */
    @Test
    void keepsTheNameTheCopiesExtend() {
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg",        "photo (1).jpg", "photo (2).jpg")).getName());
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo copy.jpg",   "photo.jpg",     "photo copy 2.jpg")).getName());
        Assertions.assertEquals("IMG_4501.HEIC", DuplicatesView.originalByName(in("/p", "IMG_4501-1.HEIC", "IMG_4501.HEIC")).getName());
    }

    @Test
    void handlesACopyOfACopy() {
        // A copy only ever gains a marker, so the shallowest name is the original.
        Assertions.assertEquals("photo.jpg",      DuplicatesView.originalByName(in("/p", "photo.jpg", "photo copy.jpg", "photo copy copy.jpg")).getName());
        // Without the bare name in the group, "photo copy.jpg" is now the shallowest, so the
        // original is chosen relative to the group and not by having no marker at all.
        Assertions.assertEquals("photo copy.jpg", DuplicatesView.originalByName(in("/p", "photo copy.jpg",           "photo copy copy.jpg")).getName());
    }

    @Test
    void handlesEachPlatformsCopyNaming() {
        // Covers a numbered "copy N" suffix, Windows-style " - Copy" with an optional count, and a
        // group that mixes "(1)" with "copy".
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "photo copy 2.jpg",  "photo copy 3.jpg")).getName());  // macOS
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "photo - Copy.jpg",  "photo - Copy (2).jpg")).getName());
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "photo (1).jpg",     "photo copy.jpg")).getName());
    }

    @Test
    void handlesMarkersAtEitherEndOfTheName() {
        // Markers appear as a parenthesised suffix, ordinal words included, or as a "Copy of"
        // style prefix.
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "photo (copy).jpg", "photo (another copy).jpg")).getName());
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "photo (3rd copy).jpg", "photo (4th copy).jpg")).getName());
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "Copy of photo.jpg", "Another copy of photo.jpg")).getName());
    }

    @Test
    void handlesLocalisedCopyMarkers() {
        // Non-English marker words are recognised both as a prefix and inside a parenthesised
        // suffix.
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "Copie de photo.jpg")).getName());
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "Kopie von photo.jpg")).getName());
        Assertions.assertEquals("photo.jpg", DuplicatesView.originalByName(in("/p", "photo.jpg", "photo (copia).jpg")).getName());
    }

    @Test
    void neverTouchesSequentialCaptures() {
        // Neither name carries a copy marker, so neither is the original.
        Assertions.assertNull(DuplicatesView.originalByName(in("/p", "IMG_001.jpg", "IMG_002.jpg")));
        Assertions.assertNull(DuplicatesView.originalByName(in("/p", "DSC_0042.NEF", "DSC_0043.NEF")));
    }

    @Test
    void ordersIndependently() {
        // Input order must not matter.
        Assertions.assertEquals("shot.png",
                DuplicatesView.originalByName(in("/p", "shot (3).png", "shot (1).png", "shot.png")).getName());
    }

    @Test
    void leavesGroupsSpanningFoldersAlone() {
        // Files in different folders are not treated as copies of each other.
        Assertions.assertNull(DuplicatesView.originalByName(List.of(
                FileItem.ofLocal(new File("/a", "photo.jpg")),
                FileItem.ofLocal(new File("/b", "photo.jpg")))));
        // Even when one name carries a copy marker, different parent folders still give null.
        Assertions.assertNull(DuplicatesView.originalByName(List.of(
                FileItem.ofLocal(new File("/a", "photo.jpg")),
                FileItem.ofLocal(new File("/b", "photo (1).jpg")))));
    }

    @Test
    void leavesAmbiguousNamesAlone() {
        Assertions.assertNull(DuplicatesView.originalByName(in("/p", "alpha.jpg", "beta.jpg")));
        // Both names carry a marker at the same depth and the unmarked base is absent, so neither
        // is shallower and the result is null.
        Assertions.assertNull(DuplicatesView.originalByName(in("/p", "photo (1).jpg", "photo (2).jpg")));
    }

    @Test
    void ignoresSingletons() {
        // A one-member group has nothing to compare against and gives null.
        Assertions.assertNull(DuplicatesView.originalByName(in("/p", "photo.jpg")));
    }

    @Test
    void worksOnANetworkDriveToo() {
        // The naming rules and folder scoping apply to remote paths too.
        Assertions.assertEquals("photo.jpg",
                DuplicatesView.originalByName(onSftp("/tank/photos", "photo.jpg", "photo (1).jpg")).getName());
        Assertions.assertNull(DuplicatesView.originalByName(onSftp("/tank/photos", "alpha.jpg", "beta.jpg")),
                "unrelated names are still ambiguous");
    }

    @Test
    void remoteCopiesInDifferentFoldersAreLeftAlone() {
        // The folder comes from the remote path, so these two items differ only by folder and must
        // give null as the local case does.
        Assertions.assertNull(DuplicatesView.originalByName(List.of(
                FileItem.ofSFTP("photo.jpg",       "/tank/a/photo.jpg",       false, "p"),
                FileItem.ofSFTP("photo (1).jpg",   "/tank/b/photo (1).jpg",   false, "p"))));
    }

    /**
     * Ticking the copies folder by folder must leave one copy of each group unticked: with the
     * copy in a ticked, the copy in b is the last one and stays.
     */
    @Test
    void tickingByFolderNeverTicksEveryCopy(@TempDir File tmp) throws Exception {
        File a = new File(tmp, "a/photo.jpg"), b = new File(tmp, "b/photo.jpg");
        // Both parent folders are created fresh under the temporary directory, so mkdirs returns
        // true for each.
        Assertions.assertTrue(a.getParentFile().mkdirs() && b.getParentFile().mkdirs());
        // Both files get the same single byte, so their contents match and the expected status
        // reads "1 B".
        java.nio.file.Files.write(a.toPath(), new byte[]{1});
        java.nio.file.Files.write(b.toPath(), new byte[]{1});
        // Headless glass and the software renderer are chosen only when unset, so settings passed
        // to the test run take precedence.
        if (System.getProperty("glass.platform") == null) System.setProperty("glass.platform", "Headless");
        if (System.getProperty("prism.order") == null) System.setProperty("prism.order", "sw");
        CountDownLatch up = new CountDownLatch(1);
        // Platform.startup throws IllegalStateException when the toolkit is already running in
        // this JVM; the latch is then released by runLater instead, so the wait succeeds either
        // way.
        try { Platform.startup(up::countDown); } catch (IllegalStateException already) { Platform.runLater(up::countDown); }
        // The test is skipped, not failed, when no platform comes up within 20 seconds.
        Assumptions.assumeTrue(up.await(20, TimeUnit.SECONDS), "JavaFX headless platform did not start here");
        // Keeps the toolkit alive after w.hide closes the last window, so later JavaFX tests in
        // the same JVM can still run.
        Platform.setImplicitExit(false);
        // All UI work runs on the FX thread; the outcome or any Throwable comes back through this
        // future, so a failure surfaces at the final assertion instead of being lost.
        CompletableFuture<String> status = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                DuplicatesView view = new DuplicatesView(List.of(new DuplicateGroup("0123456789abcdef", 1,
                        List.of(FileItem.ofLocal(a), FileItem.ofLocal(b)))), null, null, null, false);
                view.show();
                // The window is found by its localised title, then its controls by lookup: the
                // combo box by holding a's folder among its items, the button by its localised
                // text.
                Window w = Window.getWindows().stream()
                        .filter(x -> Messages.t("duplicates.title").equals(((javafx.stage.Stage) x).getTitle()))
                        .findFirst().orElseThrow();
                Node root = w.getScene().getRoot();
                @SuppressWarnings("unchecked")
                ComboBox<String> folders = (ComboBox<String>) root.lookupAll(".combo-box").stream()
                        .filter(n -> ((ComboBox<?>) n).getItems().contains(a.getParent())).findFirst().orElseThrow();
                Button apply = (Button) root.lookupAll(".button").stream()
                        .filter(n -> Messages.t("duplicates.check_folder_btn").equals(((Button) n).getText()))
                        .findFirst().orElseThrow();
                // Ticks a's folder, then b's; with a's copy ticked, b's is the last of the group
                // and must stay unticked.
                folders.setValue(a.getParent());
                apply.fire();
                folders.setValue(b.getParent());
                apply.fire();
                // Yields the matching status text only if a label reports exactly one ticked file
                // of "1 B"; otherwise the fallback string makes the assertion fail with a readable
                // value.
                status.complete(root.lookupAll(".label").stream().map(n -> ((Label) n).getText())
                        .filter(t -> t != null && t.equals(Messages.t("duplicates.checked_status", 1, "1 B")))
                        .findFirst().orElse("not one ticked"));
                w.hide();
            } catch (Throwable t) { status.completeExceptionally(t); }
        });
        Assertions.assertEquals(Messages.t("duplicates.checked_status", 1, "1 B"), status.get(30, TimeUnit.SECONDS));
    }
}
