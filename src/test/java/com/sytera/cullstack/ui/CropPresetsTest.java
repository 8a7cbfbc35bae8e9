package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks the built-in crop presets: every ratio is offered both ways, each preset is
 * remembered by a distinct key, and a label naming a size matches the ratio it draws.
 */
class CropPresetsTest {

    /**
     * The tolerance used when comparing a ratio with its reciprocal.
     */
    private static final double EPS = 1e-9;

    /** The ratios of a whole section, in menu order, translation aside. */
    private static List<Double> section(String name) {
        var out = new ArrayList<Double>();
        boolean inside = false;
        for (var p : FullImageViewer.builtinPresets()) {
            // A header opens a section, and the following entries belong to it until the next
            // header. The name is compared against the translated label, which is why callers pass
            // Messages.t(...).
            if (p.header()) { inside = p.label().equals(name); continue; }
            // Non-positive ratios and 1:1 are skipped, since a square is its own mirror.
            if (inside && p.ratio() > 0 && Math.abs(p.ratio() - 1) > EPS) out.add(p.ratio());
        }
        return out;
    }

    /** Every entry has its swap, so a flipped cell is a shortcut and not a way to get lost. */
    private static void assertMirrored(String section) {
        var entries = section(section);
        // A section that cannot be found must fail here rather than pass with nothing to check.
        Assertions.assertFalse(entries.isEmpty(), "section not found: " + section);
        for (double r : entries)
            Assertions.assertTrue(entries.stream().anyMatch(other -> Math.abs(other - 1.0 / r) < EPS),
                    section + ": " + r + " has no mirror " + (1.0 / r));
    }

    @Test
    void everyRatioIsOfferedBothWays() {
        assertMirrored(Messages.t("crop.preset.section.ratios"));
    }

    @Test
    void everyPrintSizeIsOfferedBothWays() {
        assertMirrored(Messages.t("crop.preset.section.print"));
    }

    @Test
    void theTwoTranslatedPresetsAreRememberedByAFixedName() {
        Assertions.assertEquals("free",     FullImageViewer.presetKey(FullImageViewer.CropPreset.free()));
        Assertions.assertEquals("original", FullImageViewer.presetKey(FullImageViewer.CropPreset.original()));
        Assertions.assertNull(FullImageViewer.presetKey(FullImageViewer.CropPreset.header("── Print ──")),
                "a section header is never a choice");
        // A preset that is neither free nor original is remembered by its label.
        Assertions.assertEquals("8 × 10 in",
                FullImageViewer.presetKey(FullImageViewer.CropPreset.ratio("8 × 10 in", 8.0 / 10)));
    }

    /** No two presets may be remembered under the same key. */
    @Test
    void everyPresetIsRememberedAsItself() {
        var seen = new HashSet<String>();
        for (var p : FullImageViewer.builtinPresets()) {
            String key = FullImageViewer.presetKey(p);
            // Headers have no key, so they cannot collide.
            if (key == null) continue;
            Assertions.assertTrue(seen.add(key), "two presets would be remembered as: " + key);
        }
    }

    /**
     * A label that names a size ("a × b") must describe the same ratio the preset draws,
     * unless the preset carries explicit output dimensions.
     */
    @Test
    void aPrintLabelIsTheBoxItDraws() {
        // This matches "a × b" with optional decimals on either side, e.g. "8 × 10 in" gives 0.8.
        // find() uses only the first match in a label.
        var burst = Pattern.compile("(\\d+(?:\\.\\d+)?) × (\\d+(?:\\.\\d+)?)");
        for (var p : FullImageViewer.builtinPresets()) {
            var m = burst.matcher(p.label());
            if (!m.find() || p.outW() > 0) continue;   // entries with explicit output dimensions are skipped
            Assertions.assertEquals(Double.parseDouble(m.group(1)) / Double.parseDouble(m.group(2)),
                    p.ratio(), 1e-6, "label and box disagree: " + p.label());
        }
    }
}
