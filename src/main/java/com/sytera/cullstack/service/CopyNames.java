package com.sytera.cullstack.service;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The auto-increment copy filename scheme, {@code base_N.ext}. One matcher
 * understands {@code _N}, {@code (N)}, and a bare {@code base_2.ext} only when
 * its {@code base.ext} source is known to exist — so an unrelated
 * {@code Foo_2.jpg} with no {@code Foo.jpg} beside it is never mistaken for a
 * copy of it.
 */
public final class CopyNames {

    static final String SEP = "_";   // "image_2.jpg"

    private CopyNames() { }

    private static final Pattern OWN_UNDERSCORE = Pattern.compile("^(.*?)_(\\d+)$");
    private static final Pattern OWN_PAREN = Pattern.compile("^(.*?)\\s*\\((\\d+)\\)$");

    /**
     * The next free copy name for {@code name}, scanning {@code existing}
     * (the names already in the destination).
     *
     * @param wholeName  treat the full name as the base (e.g. folders).
     *                   Otherwise the extension is split off and kept.
     */
    public static String next(String name, boolean wholeName, Collection<String> existing) {
        String base, ext;
        if (wholeName) {
            base = name; ext = "";
        } else {
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a leading-dot name such as ".hidden" whole. A name without a dot gets
            // an empty extension.
            base = dot > 0 ? name.substring(0, dot) : name;
            ext = dot > 0 ? name.substring(dot) : "";
        }

        // Strip our own suffix from a name that is itself a copy
        // (MaterialUI_3 → MaterialUI) so it never nests (MaterialUI_3_1). A
        // bare underscore only counts as "ours" when its source exists,
        // so a genuinely-numbered base_7 is kept whole.
        int sel = 0;
        Matcher m = OWN_PAREN.matcher(base);
        Matcher u = OWN_UNDERSCORE.matcher(base);
        // A "(N)" suffix is stripped without checking for its source, unlike a bare "_N".
        if (m.matches()) {
            base = m.group(1); sel = parse(m.group(2));
        } else if (u.matches() && existing != null && existing.contains(u.group(1) + ext)) {
            base = u.group(1); sel = parse(u.group(2));
        }

        // Highest existing counter for this base in either scheme: _N or (N).
        Pattern numbered = Pattern.compile("^" + Pattern.quote(base) + "(?:_(\\d+)|\\s*\\((\\d+)\\))" + Pattern.quote(ext) + "$");
        int max = sel;
        if (existing != null) {
            for (String e : existing) {
                if (e == null) continue;
                Matcher nm = numbered.matcher(e);
                if (nm.matches()) max = Math.max(max, parse(nm.group(1) != null ? nm.group(1) : nm.group(2)));
            }
        }
        // Always emits the "_N" form. E.g. "photo_3.jpg" with photo.jpg, photo_3.jpg and "photo
        // (5).jpg" present gives base "photo", sel 3, max 5, result "photo_6.jpg".
        return base + SEP + (max + 1) + ext;
    }

    private static int parse(String s) {
        // A counter too long for an int counts as 0.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }
}
