package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The automatic grades the local scanner assigns: faces, closed eyes, blur, exposure, and NSFW.
 *
 * <p>These are stored as ordinary tags.</p>
 */
public final class ScanTags {

    /** The automatic grades this scan assigns. */
    public enum Kind {
        /**
         * The ids are stored and looked up by Kind.of, so renaming one hides tags already stored
         * under the old id.
         */
        FACES("faces"), PEOPLE("people"), CLOSED_EYES("closed_eyes"), SOFT_EYES("soft_eyes"), BLURRY("blurry"), EXPOSURE("exposure"), NSFW("nsfw");

        public final String id;

        Kind(String id) { this.id = id; }

        /** The kind with this stored id, or null. */
        public static Kind of(String id) {
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return null;
        }
    }

    private ScanTags() {}

    /** The tag for {@code kind}, with localised names. */
    public static RatingsStore.Tag tag(Kind kind) {
        // Message keys come from the id, for example "scan.tag.faces".
        return RatingsStore.get().scanTag(kind.id,
                Messages.t("scan.tag." + kind.id), Messages.t("scan.tag.root"));
    }

    /** Records a manual correction: sets or clears this scan tag on the photo. */
    public static void corrected(FileItem f, Kind kind, boolean classifierSaysTrue) {
        RatingsStore store = RatingsStore.get();
        // Clearing only looks up an existing tag. If the kind was never tagged there is nothing to
        // clear, and the call does nothing.
        RatingsStore.Tag tag = classifierSaysTrue ? tag(kind) : store.existingScanTag(kind.id);
        if (tag != null) store.setScanTag(f, tag.id(), classifierSaysTrue);
    }

    /** True when this photo carries this scan tag. */
    public static boolean has(FileItem f, Kind kind) {
        return has(RatingsStore.get().tagsForFile(f), kind);
    }

    /** Whether {@code tags} carries this scan tag. */
    public static boolean has(List<RatingsStore.Tag> tags, Kind kind) {
        RatingsStore.Tag t = RatingsStore.get().existingScanTag(kind.id);
        if (t == null || tags == null) return false;
        for (RatingsStore.Tag x : tags) if (x.id() == t.id()) return true;
        return false;
    }

    /** Cached {@code ai} columns for a photo, or null when it was never scanned. */
    static CacheStore.AiRow stored(String key) {
        return CacheStore.get().getAi(key);
    }

    // --- Filtering -----------------------------------------------------------------------------

    /** "Keep photos that carry these kinds", optionally inverted. Inactive when there is nothing to apply. */
    public record Filter(boolean active, boolean negate, Set<String> keys) {
        public static final Filter NONE = new Filter(false, false, Set.of());

        /** Whether a photo with this {@linkplain StableKey stable key} should be shown. */
        public boolean keeps(String key) {
            if (!active) return true;
            // The result is XOR-like. With negate, a photo in keys is hidden and every other photo
            // is shown.
            return keys.contains(key) != negate;
        }
    }

    /**
     * Filter by any of {@code kinds}. Empty or only unknown kinds means no filter at all.
     *
     * <p>A kind the scanner has never tagged matches nothing.</p>
     */
    public static Filter filter(Collection<String> kinds, boolean negate) {
        // A null or empty list gives an inactive filter, which keeps every photo.
        if (kinds == null || kinds.isEmpty()) return Filter.NONE;
        RatingsStore store = RatingsStore.get();
        Set<String> keys = new HashSet<>();
        boolean matchable = false;
        for (String id : kinds) {
            Kind k = Kind.of(id);
            if (k == null) continue;
            // A known kind turns the filter on even if it has no tag. That filter keeps nothing,
            // or everything when negated.
            matchable = true;
            RatingsStore.Tag tag = store.existingScanTag(k.id);
            if (tag != null) keys.addAll(store.keysWithTag(tag.id()));
        }
        // Only when every id is unknown is no filter applied.
        if (!matchable) return Filter.NONE;
        return new Filter(true, negate, keys);
    }

    /**
     * Filter by kind, or by its negation with a leading "!" (so "!blurry" keeps the sharp ones).
     * Unknown or empty means no filter.
     */
    public static Filter filter(String spec) {
        if (spec == null || spec.isEmpty()) return Filter.NONE;
        // A lone "!" gives an empty id, which is unknown, so no filter is applied.
        boolean negate = spec.startsWith("!");
        Kind kind = Kind.of(negate ? spec.substring(1) : spec);
        if (kind == null) return Filter.NONE;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Tag tag = store.existingScanTag(kind.id);
        Set<String> keys = tag == null ? Set.of()
                : new HashSet<>(store.keysWithTag(tag.id()));
        return new Filter(true, negate, keys);
    }

    /** Backfills scan tags from cached AI results, once. */
    public static void importCachedResultsOnce() {
        RatingsStore store = RatingsStore.get();
        String done = "imported-ai-cache";
        if (store.isDone(done)) return;
        // The preference is a percentage: 80 becomes 0.8, and scores of 0.8 or more are tagged.
        float nsfwLimit = AppPreferences.getNsfwThresholdPct() / 100f;
        // Tags are added in Kind declaration order.
        Map<Kind, List<String>> found = new EnumMap<>(Kind.class);
        for (Map.Entry<String, CacheStore.AiRow> c : CacheStore.get().getAllAi().entrySet()) {
            CacheStore.AiRow ai = c.getValue();
            if (ai.faces() != null && ai.faces() > 0) add(found, Kind.FACES, c.getKey());
            if (ai.people() != null && ai.people() > 0) add(found, Kind.PEOPLE, c.getKey());
            // Only both eyes closed is imported. SOFT_EYES, BLURRY and EXPOSURE are never
            // backfilled here.
            if ("BOTH_CLOSED".equals(ai.eyes())) add(found, Kind.CLOSED_EYES, c.getKey());
            if (ai.nsfw() != null && ai.nsfw() >= nsfwLimit) add(found, Kind.NSFW, c.getKey());
        }
        for (Map.Entry<Kind, List<String>> e : found.entrySet()) {
            RatingsStore.Tag tag = tag(e.getKey());
            if (tag != null) store.addScanTag(e.getValue(), tag.id());
        }
        // This is marked last, so a failure above lets the import run again next time.
        store.markDone(done);
    }

    private static void add(Map<Kind, List<String>> found, Kind kind, String key) {
        found.computeIfAbsent(kind, k -> new ArrayList<>()).add(key);
    }

}
