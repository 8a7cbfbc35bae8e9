package com.sytera.cullstack.service;

import java.util.Locale;

/**
 * A phone or camera attached over USB, addressed by MTP or PTP rather than as a
 * mounted volume.
 */
public record MobileDevice(String id, String displayName, String vendor, String model, Protocol protocol) {

    public enum Protocol { PTP, MTP }

    /**
     * Is this an Apple device (iPhone, iPad or iPod)?
     *
     * <p>Substring-matched on the vendor, model and display name.
     */
    public boolean isApple() {
        // Null fields count as empty. Locale.ROOT keeps lowercasing independent of the default
        // locale.
        String v = vendor == null ? "" : vendor.toLowerCase(Locale.ROOT);
        String m = model == null ? "" : model.toLowerCase(Locale.ROOT);
        String n = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        // The vendor alone is enough. The model and display name are checked for product words.
        if (v.contains("apple")) return true;
        for (String s : new String[] { m, n })
            if (s.contains("iphone") || s.contains("ipad") || s.contains("ipod")) return true;
        return false;
    }
}
