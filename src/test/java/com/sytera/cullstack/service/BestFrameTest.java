package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.model.FileItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BestFrameTest {

    /**
     * Two values only: a closed-eye penalty and a sharpness.
     */
    private static BestFrame.Score s(int eyes, double sharp) {
        return new BestFrame.Score(eyes, sharp);
    }

    // --- closed eyes never beat open eyes ---

    @Test
    void theSharpestFrameWinsWhenNoEyesAreKnown() {
        // Index 2 holds the highest sharpness, 900.
        assertEquals(2, BestFrame.bestOf(List.of(s(0, 100), s(0, 250), s(0, 900), s(0, 400))));
    }

    @Test
    void eyesOpenBeatsSharperWithEyesShut() {
        // index 1: open AND sharper than anything open
        assertEquals(1, BestFrame.bestOf(List.of(s(2, 900), s(0, 400), s(1, 950), s(0, 300))));
        // one closed eye beats both closed
        assertEquals(1, BestFrame.bestOf(List.of(s(2, 900), s(1, 100))));
    }

    @Test
    void anUnreadableFrameNeverWinsAndATieKeepsTheFirst() {
        // NaN sharpness loses even to a sharpness of 10.
        assertEquals(1, BestFrame.bestOf(List.of(s(0, Double.NaN), s(0, 10))));
        assertEquals(0, BestFrame.bestOf(List.of(s(0, 500), s(0, 500))),
                "a tie keeps the first frame");
        assertEquals(0, BestFrame.bestOf(List.of(s(0, Double.NaN), s(0, Double.NaN))),
                "nothing known: the first stays on top, as before");
    }

    @Test
    void closedEyesPenalties() {
        // The penalty runs 0 to 2. No faces counts as open, so it is not penalised.
        assertEquals(0, BestFrame.eyePenalty(null), "unchecked counts as open");
        assertEquals(0, BestFrame.eyePenalty(EyeStateCache.Result.ALL_OPEN));
        assertEquals(0, BestFrame.eyePenalty(EyeStateCache.Result.NO_FACES));
        assertEquals(1, BestFrame.eyePenalty(EyeStateCache.Result.ANY_CLOSED));
        assertEquals(2, BestFrame.eyePenalty(EyeStateCache.Result.BOTH_CLOSED));
    }

    // --- real photos ---

    @Test
    void picksTheSharpPhotoFromRealFiles(@TempDir File tmp) throws IOException {
        var original = scene();
        var veryBlurred = save(tmp, "IMG_0001.png", blur(original, 6));
        var sharp = save(tmp, "IMG_0002.png", original);
        var slightlyBlurred = save(tmp, "IMG_0003.png", blur(original, 2));

        var files = List.of(FileItem.ofLocal(veryBlurred), FileItem.ofLocal(sharp), FileItem.ofLocal(slightlyBlurred));

        // The test does not assume the measure can tell "blurred" from
        // "slightly blurred" — only that the sharp photo is chosen.
        var best = BestFrame.pick(files, () -> false, false);
        assertEquals(1, best.index());

        // A stop check that fires at once leaves the first frame chosen.
        var stopped = BestFrame.pick(files, () -> true, false);
        assertEquals(0, stopped.index(), "stopped: nothing moves");
    }

    /** A scene with edges in it: a flat grey image would score zero for everything. */
    private static BufferedImage scene() {
        // Light and dark squares on a grey field give the sharpness measure edges to find.
        var img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, 1200, 900);
        for (int y = 0; y < 900; y += 30)
            for (int x = 0; x < 1200; x += 30) {
                // Colours alternate along the diagonals: x=30, y=0 gives (30/30)%2 = 1, which is
                // black.
                g.setColor(((x + y) / 30) % 2 == 0 ? java.awt.Color.WHITE : java.awt.Color.BLACK);
                g.fillRect(x, y, 15, 15);
            }
        g.dispose();
        return img;
    }

    private static BufferedImage blur(BufferedImage src, int factor) {
        // Shrinking and enlarging again blurs the image. A factor of 6 turns 1200x900 into
        // 200x150, then back to 1200x900.
        int w = src.getWidth() / factor, h = src.getHeight() / factor;
        var small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var g1 = small.createGraphics();
        g1.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g1.drawImage(src, 0, 0, w, h, null);
        g1.dispose();
        var big = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        var g2 = big.createGraphics();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(small, 0, 0, src.getWidth(), src.getHeight(), null);
        g2.dispose();
        return big;
    }

    private static File save(File dir, String name, BufferedImage img) throws IOException {
        var f = new File(dir, name);
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    private static BestFrame.Score f(int eyes, double face, double whole) {
        // Eye result null, then face sharpness, then whole-frame sharpness.
        return new BestFrame.Score(eyes, null, face, whole);
    }

    // --- the face is what matters, when there is one ---

    @Test
    void theFacesDecideSharpnessWhenThereAreFaces() {
        // index 0 is sharper as a whole, index 1 has the sharper face: the face wins
        assertEquals(1, BestFrame.bestOf(List.of(f(0, 40, 900), f(0, 300, 500))));
        // a frame without a face (NaN) never beats one with a sharp face
        assertEquals(1, BestFrame.bestOf(List.of(f(0, Double.NaN, 999), f(0, 10, 1))));
        // nobody has a face: the whole-frame measure decides, as before
        assertEquals(0, BestFrame.bestOf(List.of(f(0, Double.NaN, 900), f(0, Double.NaN, 500))));
    }

    // --- edits lose to their own originals ---

    @Test
    void theOriginalBeatsItsOwnEdit(@TempDir File tmp) {
        var files = List.of(
                FileItem.ofLocal(new File(tmp, "IMG_1030.JPG")),
                FileItem.ofLocal(new File(tmp, "IMG_1031.HEIC")),
                FileItem.ofLocal(new File(tmp, "IMG_E1031.JPG")),
                FileItem.ofLocal(new File(tmp, "IMG_E1030.JPG")));

        // An edit named IMG_E1031 maps to IMG_1031 even though the original is HEIC.
        assertEquals(1, BestFrame.preferOriginal(files, 2),
                "IMG_E1031 \u2192 IMG_1031, whatever the extension");
        assertEquals(0, BestFrame.preferOriginal(files, 3));
        assertEquals(0, BestFrame.preferOriginal(files, 0), "an original stays");
        // IMG_E1041 has no IMG_1041 beside it; IMG_1040 is a different photo.
        assertEquals(1, BestFrame.preferOriginal(List.of(
                FileItem.ofLocal(new File(tmp, "IMG_1040.JPG")),
                FileItem.ofLocal(new File(tmp, "IMG_E1041.JPG"))), 1),
                "no original here: the edit stays");
    }

    // --- the reason must tell the truth about what was known ---

    @Test
    void theReasonSaysWhatWasKnown() {
        // The eye result decides the reason, not the penalty number alone.
        assertEquals(BestFrame.Reason.EYES_OPEN, BestFrame.reasonFor(
                new BestFrame.Score(0, EyeStateCache.Result.ALL_OPEN, 1, 1)));
        assertEquals(BestFrame.Reason.NO_CLEAN_FRAME, BestFrame.reasonFor(
                new BestFrame.Score(1, EyeStateCache.Result.ANY_CLOSED, 1, 1)));
        assertEquals(BestFrame.Reason.SHARPEST, BestFrame.reasonFor(new BestFrame.Score(0, 1)));
        // no faces found: sharpness decided
        assertEquals(BestFrame.Reason.SHARPEST, BestFrame.reasonFor(
                new BestFrame.Score(0, EyeStateCache.Result.NO_FACES, 1, 1)));
    }

    // --- a sharp face is told apart from a soft one ---

    @Test
    void aSharpFaceRegionMeasuresSharperThanASoftOne() {
        var sharp = scene();
        var soft = blur(sharp, 5);
        // The same region in both images, so only the blur differs.
        double sharpFace = BlurQualityService
                .regionSharpness(sharp, 300, 200, 300, 300);
        double softFace = BlurQualityService
                .regionSharpness(soft, 300, 200, 300, 300);
        assertTrue(sharpFace > softFace);
        // too small to measure says so instead of returning 0
        assertTrue(Double.isNaN(BlurQualityService
                .regionSharpness(sharp, 0, 0, 5, 5)), "too small to measure");
    }

    // --- a frame that is much darker or blown out than its stack loses ---

    /** Dark is relative to the stack: an evenly lit stack is decided by sharpness. */
    private static BestFrame.Score e(int eyes, double sharp, double lum, double high, double clip) {
        // Face sharpness is NaN, so whole-frame sharpness, brightness, highlight share and
        // clipping decide.
        return new BestFrame.Score(eyes, null, Double.NaN, sharp, lum, high, clip);
    }

    @Test
    void aFrameMuchDarkerThanItsStackLoses() {
        // the sharpest frame by far, but nearly black: the bright one wins
        assertEquals(1, BestFrame.bestOf(List.of(
                e(0, 900, 40, 0, 0), e(0, 500, 120, 0, 0), e(0, 400, 118, 0, 0))));
    }

    @Test
    void blownHighlightsOnTheFacesLose() {
        // all as bright as their stack, but the sharpest has 3% of its faces blown out
        assertEquals(1, BestFrame.bestOf(List.of(
                e(0, 900, 130, 0.03, 0.20), e(0, 500, 125, 0.01, 0.00), e(0, 450, 126, 0.01, 0.01))));
    }

    @Test
    void anEvenlyExposedStackIsDecidedBySharpnessAsBefore() {
        // All three are about equally dark, so darkness is not held against any one, and 900 wins.
        assertEquals(0, BestFrame.bestOf(List.of(
                e(0, 900, 40, 0, 0), e(0, 500, 42, 0, 0), e(0, 400, 38, 0, 0))));
    }

    @Test
    void eyesStillComeBeforeExposure() {
        // closed eyes lose even against a dark frame in the same stack
        assertEquals(0, BestFrame.bestOf(List.of(
                e(0, 300, 40, 0, 0), e(2, 900, 120, 0, 0), e(2, 800, 121, 0, 0))));
    }

    @Test
    void exposureIsMeasuredLikeTheHistogram() {
        var img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 100, 50);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 50, 100, 50);
        g.dispose();
        // Index 0 is brightness on a 0–255 scale and index 1 is the share blown out. The top half
        // is all white, so 255 and 1.0.
        double[] half = BestFrame.exposure(img, 0, 0, 100, 50);
        double[] all = BestFrame.exposure(img, 0, 0, 100, 100);
        assertEquals(1.0, half[1], 0.001);      // everything in the region is blown
        assertEquals(255, half[0], 0.5);
        // The whole image is half white, so about 0.5 is blown.
        assertEquals(0.5, all[1], 0.05);        // half the frame is
    }
}
