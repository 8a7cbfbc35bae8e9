package com.sytera.cullstack.util;

import java.util.Comparator;

/** Natural file-name comparator: digit runs are compared as numbers and
 *  letters case-insensitively, so "img_1", "img_2", …, "img_9", "img_10"
 *  sort in that order instead of the plain string order that puts
 *  "img_10" between "img_1" and "img_2". */
public final class NaturalOrder {

    /** Compare two file names naturally + case-insensitively. The name is
     *  split at the last dot into base and extension ("scan.1.jpg" → base
     *  "scan.1" + ext ".jpg"); bases are compared first and the extension
     *  only breaks ties. */
    public static final Comparator<String> CASE_INSENSITIVE = NaturalOrder::compare;

    /**
     * Nulls sort first. Case folding makes "A.jpg" and "a.jpg" compare equal, so a sorted set
     * keyed on this keeps only one of them.
     */
    public static int compare(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        // Split at the LAST dot. A leading dot ("." prefix) is treated
        // as part of the base, not a fake empty extension.
        int da = a.lastIndexOf('.'), db = b.lastIndexOf('.');
        // A dot at index 0 is not an extension split, so ".hidden" stays a single base and
        // "a.tar.gz" splits into "a.tar" and ".gz".
        String aBase = da > 0 ? a.substring(0, da) : a;
        String bBase = db > 0 ? b.substring(0, db) : b;
        String aExt  = da > 0 ? a.substring(da) : "";
        String bExt  = db > 0 ? b.substring(db) : "";
        int r = walk(aBase, bBase);
        if (r != 0) return r;
        // Same base — break ties on extension (also compared naturally).
        return walk(aExt, bExt);
    }

    /** Walk two strings token by token, comparing alpha chunks
     *  case-insensitively and digit chunks numerically (by length
     *  then by digit-string ordering — equivalent to numeric value
     *  but without parsing into long, so it can't overflow).
     *
     *  Leading zeros are stripped before the compare and used as the
     *  tie-breaker. So "img_02" vs "img_2" sorts with the un-padded
     *  one first. */
    private static int walk(String a, String b) {
        int i = 0, j = 0;
        int na = a.length(), nb = b.length();
        while (i < na && j < nb) {
            char ca = a.charAt(i), cb = b.charAt(j);
            boolean da = Character.isDigit(ca), db = Character.isDigit(cb);
            if (da && db) {
                // Consume both digit runs.
                int ai = i, bi = j;
                while (ai < na && a.charAt(ai) == '0') ai++; // strip leading zeros
                while (bi < nb && b.charAt(bi) == '0') bi++;
                // Lengths are measured after the zeros are stripped. An all-zero run such as "000"
                // has length 0 and is equal to "0" until the tie-break below.
                int ae = ai; while (ae < na && Character.isDigit(a.charAt(ae))) ae++;
                int be = bi; while (be < nb && Character.isDigit(b.charAt(be))) be++;
                int alen = ae - ai, blen = be - bi;
                // A longer run of significant digits is the larger number, e.g. "10" vs "9" gives
                // 2-1 > 0. Callers may rely only on the sign.
                if (alen != blen) return alen - blen;
                // Same length → digit-by-digit compare.
                for (int k = 0; k < alen; k++) {
                    int c = a.charAt(ai + k) - b.charAt(bi + k);
                    if (c != 0) return c;
                }
                // Numerically equal but maybe different leading-zero
                // counts: fewer zeros wins (so "img_2" < "img_02").
                int aLz = ai - i, bLz = bi - j;
                // "img_2" vs "img_02": both runs hold the value 2, and with 0 vs 1 leading zeros
                // this returns -1.
                if (aLz != bLz) return aLz - bLz;
                i = ae; j = be;
            } else {
                char la = Character.toLowerCase(ca), lb = Character.toLowerCase(cb);
                // Lowercasing happens one char at a time, so a letter sorts against a digit by
                // their char codes.
                if (la != lb) return la - lb;
                i++; j++;
            }
        }
        // One string is a prefix of the other — shorter wins.
        return (na - i) - (nb - j);
    }

    /** Index of the edit marker in an iPhone edited-copy name such as {@code IMG_E1234.JPG}
     *  (the {@code E} at index 4, case-insensitive), or -1 when the name is not one. The
     *  original is the same name without that character ({@code IMG_1234}). */
    public static int iphoneEditAt(String name) {
        if (name == null || name.length() < 9 || !name.regionMatches(true, 0, "IMG_E", 0, 5)) return -1;
        for (int i = 5; i < 9; i++) {
            if (!Character.isDigit(name.charAt(i))) return -1;
        }
        return 4;
    }

    private NaturalOrder() {}
}
