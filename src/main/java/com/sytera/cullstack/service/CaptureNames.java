package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timestamp-based naming for capture dates.
 *
 * <p>A company set (files sharing one stem) is written as one stem
 * ({@code 20260508_143443.jpg}, {@code ....xmp}). Bucket variants keep their
 * bucket letter ({@code _E} / {@code _O}) on every member.
 *
 * <p>When a stem is already taken, the next free {@code _NN} suffix is
 * appended: {@code 20260508_143443.jpg}, {@code 20260508_143443_01.jpg}.
 */
public final class CaptureNames {

    private CaptureNames() {}

    /** {@code yyyyMMdd_HHmmss} — the timestamp that becomes the file stem. */
    public static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /** Capture moment as epoch millis: capture date, then create time, then last-modified time. */
    public static long captureMillis(File file) {
        // A null file gives epoch 0.
        if (file == null) return 0L;
        LocalDateTime exif = CaptureDates.of(file);
        long created = 0;
        try {
            created = Files.readAttributes(file.toPath(),
                    BasicFileAttributes.class)
                    .creationTime().toMillis();
        } catch (Exception ignored) {}
        // A failed attribute read leaves created at 0, so last-modified decides.
        return captureMillis(exif, created, file.lastModified());
    }

    /**
     * Capture moment from {@link CaptureDates#fromFile}, or the given fallback
     * when that finds none (and for a {@code null} file).
     */
    public static long captureMillis(File file, long fallbackMillis) {
        if (file == null) return fallbackMillis;
        // The creation time is passed as 0, so without a capture date the fallback is used
        // directly.
        return captureMillis(CaptureDates.fromFile(file), 0L, fallbackMillis);
    }

    /**
     * Capture date wins, then the creation time when positive (0 means unread), then
     * last-modified. For example, no capture date, created 1700000000000 and modified
     * 1700000500000 gives 1700000000000.
     */
    static long captureMillis(LocalDateTime exif, long createMillis, long lastModified) {
        if (exif != null) return exif.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (createMillis > 0) return createMillis;
        return lastModified;
    }

    /** {@code 20260508_143443} rendering of a capture moment. */
    public static String stamp(long millis) {
        // Uses the same system zone as captureMillis, so a capture date renders back to its own
        // wall-clock time.
        return STAMP.format(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    /** The stem every member of a company set shares: its timestamp key. */
    public static String groupKey(String stem) {
        return Companions.stemOf(stem);
    }

    /** {@code base_O1} → family {@code base_1}, bucket {@code _O}. */
    private static final Pattern VARIANT = Pattern.compile("^(.*_)([EO])(\\d+)$");

    record Variant(String baseStem, String suffix) {}

    /** The bucket variant a stem belongs to ({@code null} for main-bucket files). */
    static Variant variantOf(String stem) {
        // The extension is stripped first, so x_E2.jpg and x_E2 give the same variant.
        Matcher m = VARIANT.matcher(Companions.stemOf(stem));
        if (!m.matches()) return null;
        // …_<base#>: the family is base+# so variants and base files share a key
        return new Variant(m.group(1) + m.group(3), "_" + m.group(2));
    }

    /** The bucket suffix a stem carries ({@code _O}, {@code _E}; empty for main). */
    public static String variantSuffix(String stem) {
        Variant v = variantOf(stem);
        return v == null ? "" : v.suffix();
    }

    /** One file to name: its current name and facts the date comes from. */
    public record Entry(String name, boolean isImage, long captureMillis) {
        public static Entry of(String name, long captureMillis) {
            return new Entry(name, FileItem.isImageName(name), captureMillis);
        }

        String ext() {
            return Companions.extensionOf(name);
        }
    }

    /**
     * Renders the new name of one entry, extension included.
     *
     * @param groupMillis capture moment shared by the entry's whole set
     * @param number 1-based position in the planner's batch (for global numbering)
     */
    public interface Renderer {
        String render(Entry entry, long groupMillis, int number);
    }

    /** {@code 20260508_143443.EXT} — the default single-date scheme. */
    public static final Renderer BY_DATE = (entry, millis, n) -> {
        String ext = entry.ext();
        // With no extension there is no trailing dot.
        return ext.isEmpty() ? stamp(millis) : stamp(millis) + "." + ext;
    };

    /** Capture moment that names a set: its first picture decides, else its first entry. */
    public static long groupMillis(List<Entry> set) {
        // Uses the first picture in list order. plan sorts pictures first, then by name.
        for (Entry e : set) if (e.isImage) return e.captureMillis;
        // An empty set gives 0.
        return set.isEmpty() ? 0 : set.get(0).captureMillis;
    }

    /**
     * Plans renames for a batch of company sets.
     *
     * <p>Sets are ordered by their capture moment (a bucket variant by its
     * family's moment) and numbered in that order. Each entry is rendered
     * separately; when all entries of a set reduce to one stem, that stem is
     * reserved for the whole set, otherwise each entry gets its own.
     *
     * @param existingNames file names in the directory, for collision probing;
     *        a set's own current names do not count as taken for that set
     * @return oldName -> newName (new name includes the extension)
     */
    public static Map<String, String> plan(List<Entry> entries, Collection<String> existingNames,
                                           Renderer renderer) {
        Map<String, List<Entry>> bySet = new LinkedHashMap<>();
        for (Entry e : entries) {
            bySet.computeIfAbsent(groupKey(e.name), k -> new ArrayList<>()).add(e);
        }
        List<List<Entry>> sets = new ArrayList<>(bySet.values());
        for (List<Entry> set : sets) {
            // Pictures come first, then names in order, so set.get(0) is the first picture by
            // name. groupMillis, the family index and variantOf all read that entry.
            set.sort(Comparator.comparing((Entry e) -> !e.isImage).thenComparing(e -> e.name));
        }
        // index bucket groups by family: a pair sorts beside its base file
        Map<String, Long> millisByFamily = new HashMap<>();
        for (List<Entry> set : sets) {
            // Sets are never empty here, because each list is created with its first entry.
            millisByFamily.put(groupKey(set.get(0).name), groupMillis(set));
        }
        ToLongFunction<List<Entry>> orderKey = set -> {
            Variant v = variantOf(set.get(0).name);
            Long family = v == null ? null : millisByFamily.get(v.baseStem());
            // A variant whose family is not in this batch is ordered by its own moment.
            return family != null ? family : groupMillis(set);
        };
        // Equal moments fall back to the first name. For example, base_1 sorts before base_O1
        // because '1' precedes 'O'.
        sets.sort(Comparator.comparingLong(orderKey).thenComparing(s -> s.get(0).name));

        Allocator names = new Allocator(existingNames);
        Map<String, String> plan = new LinkedHashMap<>();
        int number = 0;
        for (List<Entry> set : sets) {
            // A bucket variant takes its family's moment, so it gets the base file's timestamp
            // plus its own suffix.
            long millis = orderKey.applyAsLong(set);
            Variant variant = variantOf(set.get(0).name);
            List<String> rendered = new ArrayList<>();
            Set<String> stems = new HashSet<>();
            for (Entry e : set) {
                // Counts entries, not sets, across the whole batch.
                number++;
                String render = renderer.render(e, millis, number);
                // a bucket group keeps its suffix whatever the scheme rendered
                if (variant != null && !Companions.stemOf(render).contains(Companions.stemOf(e.name))) {
                    render = withExt(Companions.stemOf(render) + variant.suffix(),
                            Companions.extensionOf(render));
                }
                rendered.add(render);
                stems.add(Companions.stemOf(render));
            }
            // One stem for the whole set: all extensions get the same _NN suffix, so the set stays
            // together.
            if (stems.size() == 1) {
                // one shared stem: reserve it for all extensions at once,
                // the set's own current names not counting as taken
                List<String> exts = new ArrayList<>();
                List<String> excluded = new ArrayList<>();
                for (int i = 0; i < set.size(); i++) {
                    excluded.add(set.get(i).name);
                    exts.add(Companions.extensionOf(rendered.get(i)));
                }
                String stem = names.reserve(stems.iterator().next(), exts, excluded);
                for (int i = 0; i < set.size(); i++) {
                    plan.put(set.get(i).name, withExt(stem, exts.get(i)));
                }
            } else {
                // Mixed stems: each entry is reserved on its own and may get a different suffix.
                for (int i = 0; i < set.size(); i++) {
                    String ext = Companions.extensionOf(rendered.get(i));
                    String stem = names.reserve(Companions.stemOf(rendered.get(i)), List.of(ext),
                            List.of(set.get(i).name));
                    plan.put(set.get(i).name, withExt(stem, ext));
                }
            }
        }
        return plan;
    }

    /**
     * A null or empty extension yields the bare stem.
     */
    private static String withExt(String stem, String ext) {
        return ext == null || ext.isEmpty() ? stem : stem + "." + ext;
    }

    /**
     * Hands out collision-free stems: a stem is taken when any of its names
     * (one per extension) is taken, and every name handed out joins the taken
     * set. Names are compared case-insensitively.
     */
    public static final class Allocator {
        private final Set<String> taken = new HashSet<>();

        public Allocator(Collection<String> existingNames) {
            if (existingNames == null) return;
            // Stored lowercased. reserve lowercases its candidates the same way.
            for (String n : existingNames) if (n != null) taken.add(lower(n));
        }

        /**
         * Reserves the first free {@code stem[_NN]} for the given extensions
         * and takes the names. Names in {@code excluded} (typically the
         * set's own files) do not count as taken.
         */
        public String reserve(String stem, Collection<String> exts, Collection<String> excluded) {
            Set<String> excl = new HashSet<>();
            if (excluded != null) for (String n : excluded) if (n != null) excl.add(lower(n));
            for (int n = 0; ; n++) {
                // The suffix starts at _01 and runs to _99, then _100. Locale.ROOT keeps the
                // digits ASCII.
                String candidate = n == 0 ? stem : stem + String.format(Locale.ROOT, "_%02d", n);
                boolean free = true;
                for (String ext : exts) {
                    String name = lower(withExt(candidate, ext));
                    // A set's own names may be reused, so a file may keep its current name.
                    if (taken.contains(name) && !excl.contains(name)) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    // Every name handed out is taken, so later sets in the batch cannot claim it.
                    for (String ext : exts) taken.add(lower(withExt(candidate, ext)));
                    return candidate;
                }
            }
        }

        private static String lower(String s) {
            return s.toLowerCase(Locale.ROOT);
        }
    }
}
