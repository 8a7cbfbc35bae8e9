/*
 * Checks that SemanticBadges.badges keeps phrases whose similarity to an image embedding meets a
 * threshold, best first.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A phrase is a badge when its similarity reaches the threshold; the closest phrase comes first. */
class SemanticBadgesTest {

    @Test
    void onlyPhrasesAtOrAboveTheThresholdBecomeBadgesBestFirst() {
        float[] image = {1f, 0f, 0f};
        Map<String, float[]> phrases = new LinkedHashMap<>();
        phrases.put("guests dancing", new float[]{0.10f, 0.99f, 0f});
        phrases.put("people laughing", new float[]{0.08f, 0f, 0.99f});
        phrases.put("a bride", new float[]{0.20f, 0.97f, 0f});

        // Scored against {1,0,0}, bride is about 0.20, dancing 0.10 and laughing 0.08, so 0.10
        // keeps two in that order and 0.5 keeps none.
        assertEquals(List.of("a bride", "guests dancing"), SemanticBadges.badges(phrases, image, 0.10f));
        assertEquals(List.of(), SemanticBadges.badges(phrases, image, 0.5f));
    }
}
