/*
 * Checks Tier.safeParse and Tier.atLeast: parsing falls back to FREE for anything but a known tier
 * name, and tiers compare in the order FREE, STANDARD, PRO.
 */
package com.sytera.cullstack.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TierTest {

    @Test
    void anythingButAKnownTierNameIsFree() {
        // Surrounding spaces and lower case still parse to PRO, while null, empty and unknown
        // names give FREE.
        assertEquals(Tier.PRO, Tier.safeParse(" pro "));
        assertEquals(Tier.FREE, Tier.safeParse(null));
        assertEquals(Tier.FREE, Tier.safeParse("ENTERPRISE"));
        assertEquals(Tier.FREE, Tier.safeParse(""));
    }

    @Test
    void tiersRankFreeStandardPro() {
        assertTrue(Tier.PRO.atLeast(Tier.STANDARD));
        assertTrue(Tier.STANDARD.atLeast(Tier.STANDARD));
        assertFalse(Tier.STANDARD.atLeast(Tier.PRO));
        assertFalse(Tier.FREE.atLeast(Tier.STANDARD));
    }
}
