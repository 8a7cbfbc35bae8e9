package com.sytera.cullstack.license;

/**
 * Single source of truth for "which tier unlocks which feature".
 */
public final class FeatureGate {

    /**
     * Only static gates exist, so the constructor is private to prevent instances.
     */
    private FeatureGate() {}

    /**
     * Every gate asks the LicenseService for the tier on each call. Nothing is cached here, so a
     * tier change applies at the next check.
     */
    private static Tier current() {
        // All gates compare with atLeast, so a higher tier always unlocks everything a lower tier
        // does.
        return LicenseService.get().currentTier();
    }

    // ---------- PRO ONLY ----------

    /** AI auto-stacking. */
    public static boolean aiAutoStack() { return current().atLeast(Tier.PRO); }

    /** Semantic search. */
    public static boolean semanticSearch() { return current().atLeast(Tier.PRO); }

    /** Blink detection. */
    public static boolean blinkDetection() { return current().atLeast(Tier.PRO); }

    /** Face zoom. */
    public static boolean faceZoom() { return current().atLeast(Tier.PRO); }

    /** Face grouping. */
    public static boolean faceGrouping() { return current().atLeast(Tier.PRO); }

    /** IPTC editor. */
    public static boolean iptcEditor() { return current().atLeast(Tier.PRO); }

    /** Split-view compare grid. */
    public static boolean splitGrid() { return current().atLeast(Tier.PRO); }

    /** Cloud storage backends. */
    public static boolean cloudBackends() { return current().atLeast(Tier.PRO); }

    // ---------- STANDARD + PRO ----------

    /** Subfolder-recursive walk. */
    public static boolean subfolderWalk() { return current().atLeast(Tier.STANDARD); }

    /** Batch operations on a selection. */
    public static boolean batchOperations() { return current().atLeast(Tier.STANDARD); }

    /** Manual auto-stack. */
    public static boolean manualAutoStack() { return current().atLeast(Tier.STANDARD); }

    /** Export presets. */
    public static boolean exportPresets() { return current().atLeast(Tier.STANDARD); }

    /** Star ratings and flags. */
    public static boolean ratingsAndFlags() { return current().atLeast(Tier.STANDARD); }

    /** Comments on files. */
    public static boolean comments() { return current().atLeast(Tier.STANDARD); }

    /** Culling mode. */
    public static boolean cullingMode() { return current().atLeast(Tier.STANDARD); }

    /** Tags. */
    public static boolean tags() { return current().atLeast(Tier.STANDARD); }

    /** Smart collections. */
    public static boolean smartCollections() { return current().atLeast(Tier.STANDARD); }

    /** Editing stacks. */
    public static boolean stackEdits() { return current().atLeast(Tier.STANDARD); }

    /** Actions on duplicates. */
    public static boolean duplicateActions() { return current().atLeast(Tier.STANDARD); }

    /** Privacy tools. */
    public static boolean privacyTools() { return current().atLeast(Tier.STANDARD); }

    /** Export pipeline. */
    public static boolean exportPipeline() { return current().atLeast(Tier.STANDARD); }

    /** Template batch rename. */
    public static boolean templateRename() { return current().atLeast(Tier.STANDARD); }

    /** Creating ZIP archives. */
    public static boolean zipCompress() { return current().atLeast(Tier.STANDARD); }

    /** XMP sidecar writer. */
    public static boolean xmpWriter() { return current().atLeast(Tier.STANDARD); }

    /** Whether the current tier is at least {@code tier}. */
    public static boolean isAllowed(Tier tier) {
        // For callers that gate on a tier directly rather than a named feature. The rule is the
        // same as the named gates use.
        return current().atLeast(tier);
    }
}
