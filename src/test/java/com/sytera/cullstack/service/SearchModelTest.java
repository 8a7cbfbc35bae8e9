package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Query templating, similarity rescaling and image preprocessing for CLIP
 * search.
 */
class SearchModelTest {

    // ── Text template ────────────────────────────────────────────────

    @Test
    void shortQueriesGetTheCaptionTemplateAndAFullStop() {
        // Short queries are lower-cased, trimmed and put into the caption
        // template, ending with a full stop.
        Assertions.assertEquals("a photo of ships.", CLIPService.templatePrompt("Ships"));
        // Surrounding spaces are trimmed and the text is lower-cased before templating.
        Assertions.assertEquals("a photo of red dress.", CLIPService.templatePrompt(" red dress "));
    }

    @Test
    void phrasesKeepTheirWordingButStillEndWithAStop() {
        // Phrases go in as written; a stop is added unless one is there.
        Assertions.assertEquals("bride and groom kissing.", CLIPService.templatePrompt("bride and groom kissing"));
        // Already in caption form and already ending in a stop, so the phrase comes back
        // unchanged.
        Assertions.assertEquals("a photo of a dog.", CLIPService.templatePrompt("a photo of a dog"));
        // A question mark counts as ending punctuation, so no stop is added.
        Assertions.assertEquals("is it a boat?", CLIPService.templatePrompt("is it a boat?"));
    }

    @Test
    void emptyQueryStaysEmpty() {
        // A blank query stays empty and never becomes "a photo of .".
        Assertions.assertEquals("", CLIPService.templatePrompt("   "));
    }

    // ── Photo-side calibration rescale ───────────────────────────────

    @Test
    void photoSimilarityLandsOnTheScaleTheThresholdsWereTunedOn() {
        // Raw photo-to-photo cosines are mapped onto the scale the
        // thresholds use, landing identical pairs near 1.0.
        Assertions.assertEquals(0.92, CLIPService.toReferenceScale(0.946f), 1e-4);
        // The gap shrinks near the top and widens lower down: 0.946 becomes 0.92, but 0.622
        // becomes 0.50.
        Assertions.assertEquals(0.80, CLIPService.toReferenceScale(0.807f), 1e-4);
        Assertions.assertEquals(0.50, CLIPService.toReferenceScale(0.622f), 1e-4);
        // 1.0 must map to exactly 1.0.
        Assertions.assertEquals(1.0, CLIPService.toReferenceScale(1.0f), 1e-6);
    }

    @Test
    void photoSimilarityRescaleIsMonotonicAndBounded() {
        // The rescale must keep order and stay within [-1, 1].
        float last = -2f;
        // About 2,000 steps of 0.001. The bound of 1.0001 lets float drift still reach 1, and last
        // starts at -2, below any legal output.
        for (float raw = -1f; raw <= 1.0001f; raw += 0.001f) {
            float s = CLIPService.toReferenceScale(raw);
            Assertions.assertTrue(s >= last, "not monotonic at " + raw);
            Assertions.assertTrue(s >= -1f && s <= 1f, "out of range at " + raw);
            last = s;
        }
    }

    // ── Preprocessing ────────────────────────────────────────────────

    @Test
    void preprocessSquashesTheWholeFrameToTheModelSize() {
        // The whole frame is scaled to the model size, whatever its aspect.
        BufferedImage src = new BufferedImage(4000, 1000, BufferedImage.TYPE_INT_RGB);
        // A 4:1 frame comes out 224 by 224, squashed rather than cropped or padded.
        BufferedImage out = CLIPService.preprocessImage(src, 224);
        Assertions.assertEquals(224, out.getWidth());
        Assertions.assertEquals(224, out.getHeight());

        // An image with alpha comes out as plain RGB.
        BufferedImage transparentSource = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
        BufferedImage transparentOut = CLIPService.preprocessImage(transparentSource, 224);
        Assertions.assertEquals(224, transparentOut.getWidth());
        // The alpha channel is dropped, and the output type is plain RGB.
        Assertions.assertEquals(BufferedImage.TYPE_INT_RGB, transparentOut.getType());
    }
}
