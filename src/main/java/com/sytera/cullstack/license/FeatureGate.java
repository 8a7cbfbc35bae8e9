package com.sytera.cullstack.license;

import com.sytera.cullstack.util.Messages;

/**
 * Central gate for Pro/Standard-only features. Each predicate reads the current
 * tier from {@link LicenseService}; callers check these before doing work so
 * the gating policy lives in one place.
 *
 * <p>A higher tier includes everything below it.
 */
public final class FeatureGate {

    /**
     * Static predicates only.
     */
    private FeatureGate() {}

    /**
     * The tier is re-read on every call, so a tier change applies at the next check with nothing
     * to invalidate.
     */
    private static Tier tier() {
        return LicenseService.get().currentTier();
    }

    /** Automatic AI stacking. */
    public static boolean aiAutoStack()      { return tier().atLeast(Tier.PRO); }
    /** Semantic ("text to photo") search. */
    public static boolean semanticSearch()   { return tier().atLeast(Tier.PRO); }
    /** Eyes-closed (blink) detection. */
    public static boolean blinkDetection()   { return tier().atLeast(Tier.PRO); }
    /** Face zoom. */
    public static boolean faceZoom()         { return tier().atLeast(Tier.PRO); }
    /** Live ingest. */
    public static boolean liveIngest()       { return tier().atLeast(Tier.PRO); }
    /** IPTC / caption editor. */
    public static boolean iptcEditor()       { return tier().atLeast(Tier.PRO); }
    /** Split-grid panes. */
    public static boolean splitGrid()        { return tier().atLeast(Tier.STANDARD); }
    /** Cloud storage backends. */
    public static boolean cloudBackends()    { return tier().atLeast(Tier.PRO); }

    /** Recursive subfolder walk across a folder's children. */
    public static boolean subfolderWalk() { return tier().atLeast(Tier.STANDARD); }
    /** Multi-file batch operations. */
    public static boolean batchOperations()  { return tier().atLeast(Tier.STANDARD); }
    /** Manual auto-stack. */
    public static boolean manualAutoStack()  { return tier().atLeast(Tier.STANDARD); }
    /** Star ratings + color flags. */
    public static boolean ratingsAndFlags()  { return tier().atLeast(Tier.STANDARD); }
    /** Per-asset comments. */
    public static boolean comments()         { return tier().atLeast(Tier.STANDARD); }
    /** Culling mode. */
    public static boolean cullingMode()      { return tier().atLeast(Tier.STANDARD); }
    /** Tags. */
    public static boolean tags()             { return tier().atLeast(Tier.STANDARD); }
    /** Smart collections. */
    public static boolean smartCollections() { return tier().atLeast(Tier.STANDARD); }

    /** Stack editing. */
    public static boolean stackEdits()       { return tier().atLeast(Tier.STANDARD); }
    /** Duplicate handling. */
    public static boolean duplicateActions() { return tier().atLeast(Tier.STANDARD); }
    /** Near-duplicate finder. */
    public static boolean perceptualDuplicates() { return tier().atLeast(Tier.STANDARD); }
    /** Privacy tools. */
    public static boolean privacyTools()     { return tier().atLeast(Tier.STANDARD); }
    /** Export pipeline. */
    public static boolean exportPipeline()   { return tier().atLeast(Tier.STANDARD); }
    /** Template rename. */
    public static boolean templateRename()   { return tier().atLeast(Tier.STANDARD); }
    /** Zip compression. */
    public static boolean zipCompress()      { return tier().atLeast(Tier.STANDARD); }
    /** Background caching (e.g. idle thumbnail prefetch). */
    public static boolean backgroundCaching() { return tier().atLeast(Tier.STANDARD); }
    /** Quality checks. */
    public static boolean qualityChecks()    { return tier().atLeast(Tier.STANDARD); }
    /** XMP sidecar writing. */
    public static boolean xmpWriter()        { return tier().atLeast(Tier.STANDARD); }

    /**
     * Message for a locked feature: the Pro upgrade at STANDARD, otherwise the
     * trial-pending, start-trial or full-version text.
     */
    public static String lockedMessage() {
        // The branch order matters. A STANDARD holder always gets the Pro-upgrade text, and the
        // trial states are consulted only for other tiers.
        LicenseService svc = LicenseService.get();
        String key;
        if (svc.currentTier() == Tier.STANDARD) key = "gate.pro_feature";
        else if (svc.isTrialPending())          key = "gate.trial_pending";
        else if (svc.canStartTrial())           key = "gate.start_trial";
        else                                    key = "gate.full_version";
        // The key is resolved through Messages, so the text follows the current message bundle.
        return Messages.t(key);
    }

    /** Generic hook for a feature not covered by a named predicate. */
    public static boolean isAllowed(Tier required) {
        // Same rule as the named predicates: the current tier must be at or above the required
        // one.
        return tier().atLeast(required);
    }
}
