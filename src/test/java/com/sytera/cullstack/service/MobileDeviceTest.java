/*
 * Checks how MobileDevice.isApple classifies a device from its name, vendor and model. Matches
 * must work in any one of the three fields, regardless of letter case, and null or empty fields
 * must give false.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MobileDeviceTest {

    /**
     * Fixes the id and protocol so only name, vendor and model vary between cases.
     */
    private static MobileDevice dev(String name, String vendor, String model) {
        return new MobileDevice("id", name, vendor, model, MobileDevice.Protocol.PTP);
    }

    @Test
    void recognisesApplePhonesByMakerNameOrModel() {
        assertTrue(dev("Apple iPhone", "Apple Inc.", "Apple iPhone").isApple(), "Windows WPD");
        assertTrue(dev("Mara", "Apple", "").isApple(), "macOS: vendor from the USB id, phone renamed");
        assertTrue(dev("Mara's iPhone", "", "").isApple(), "macOS before the vendor fix: the name");
        assertTrue(dev("Studio iPad", "", "").isApple());
        assertTrue(dev("x", "", "iPhone 15 Pro").isApple());
        // A null name and vendor must not throw, and the upper-case model must still match.
        assertTrue(dev(null, null, "IPOD touch").isApple());
    }

    @Test
    void androidAndCamerasAreNotApple() {
        assertFalse(dev("Galaxy S24", "SAMSUNG", "SM-S921B").isApple());
        assertFalse(dev("Pixel 8", "Google", "Pixel 8").isApple());
        assertFalse(dev("EOS R6", "Canon", "Canon EOS R6").isApple());
        assertFalse(dev("", "", "").isApple());
        // Every text field null must give false, not an exception.
        assertFalse(new MobileDevice("id", null, null, null, MobileDevice.Protocol.MTP).isApple());
    }
}
