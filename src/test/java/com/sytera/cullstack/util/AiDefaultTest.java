package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiDefaultTest {

    /**
     * 2^30 = 1,073,741,824 bytes; the 1024L keeps the products in long.
     */
    private static final long GB = 1024L * 1024 * 1024;

    @Test
    void onWithEightGigabytesOrMore() {
        assertTrue(AppPreferences.aiDefaultOn(8 * GB));
        // Memory reported a little under the nominal 8 GiB must still default on.
        assertTrue(AppPreferences.aiDefaultOn(8000000000L));
        assertTrue(AppPreferences.aiDefaultOn(64 * GB));
    }

    @Test
    void offWithLess() {
        assertFalse(AppPreferences.aiDefaultOn(4 * GB));
        assertFalse(AppPreferences.aiDefaultOn(6 * GB));
        // With the 8,000,000,000 case (about 7.45 GiB, on), this pins the cut-off between 7 GiB −
        // 1 byte and 8,000,000,000 bytes.
        assertFalse(AppPreferences.aiDefaultOn(7 * GB - 1));
    }

    @Test
    void onWhenUnknown() {
        // When the memory size is unknown, the default is on.
        assertTrue(AppPreferences.aiDefaultOn(-1L));
    }
}
