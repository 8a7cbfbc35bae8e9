package com.sytera.cullstack.license;

/**
 * Licence tiers, lowest first; the declaration order is the rank that
 * {@link #atLeast} compares. Without a licence the server accepted, the tier is FREE.
 */
public enum Tier {
    FREE, STANDARD, PRO;

    /** True when this tier ranks at or above {@code other}. */
    public boolean atLeast(Tier other) {
        return ordinal() >= other.ordinal();
    }

    /**
     * Trimmed and case-insensitive. Null or an unknown name yields FREE instead of throwing, so a
     * garbled value can never raise the tier.
     */
    public static Tier safeParse(String s) {
        if (s == null) return FREE;
        try { return valueOf(s.trim().toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException e) { return FREE; }
    }
}
