/*
 * Checks every supported language bundle against the English one. Each bundle is read from its
 * JSON resource by a small regex reader, then checked for every English key, the same numbered
 * placeholders, and a language.name entry for each supported language. Findings go into one list
 * and are reported by a single assertion. A second test switches Messages through each language
 * and requires a distinct default JVM locale tag.
 */
package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Every language bundle must cover EVERY English key, with the SAME placeholders,
 * and must name every supported language.
 */
class MessageBundleParityTest {

    /**
     * Captures only the digits after an opening brace, so "{0}" and "{0,number}" both count as
     * argument 0, and a brace without a digit is ignored.
     */
    private static final Pattern ARG = Pattern.compile("\\{(\\d+)");

    @Test
    void everyLanguageIsCompleteAndConsistentWithEnglish() {
        Map<String, String> en = load("en");
        assertFalse(en.isEmpty(), "English bundle failed to load");

        // Collecting findings instead of asserting per key lets one run report every gap at once.
        List<String> problems = new ArrayList<>();
        for (String lang : Messages.SUPPORTED_LANGS) {
            Map<String, String> bundle = load(lang);
            if (bundle.isEmpty()) {
                problems.add(lang + ": bundle missing or empty");
                continue;
            }
            for (String key : en.keySet()) {
                String value = bundle.get(key);
                if (value == null) {
                    problems.add(lang + ": missing key " + key);
                    continue;
                }
                // Placeholders are compared as sets, so order and repeats are ignored: "{1} of
                // {0}" matches "{0}, {1}, {0}".
                Set<String> wanted = args(en.get(key));
                Set<String> have = args(value);
                if (!wanted.equals(have)) {
                    problems.add(lang + ": key " + key + " has args " + have
                            + ", English has " + wanted);
                }
            }
            // Each bundle must name every supported language.
            for (String other : Messages.SUPPORTED_LANGS) {
                if (!bundle.containsKey("language.name." + other)) {
                    problems.add(lang + ": cannot name language " + other);
                }
            }
        }
        // The message lists at most the first 25 findings, while the count gives the total.
        assertTrue(problems.isEmpty(),
                problems.size() + " bundle problem(s):\n  "
                        + String.join("\n  ", problems.subList(0, Math.min(25, problems.size()))));
    }

    /**
     * Switching language has to move {@link Locale#getDefault()} too, to a locale that no
     * other supported language uses.
     */
    @Test
    void everyLanguageMapsToItsOwnJvmLocale() {
        Set<String> locales = new java.util.LinkedHashSet<>();
        for (String lang : Messages.SUPPORTED_LANGS) {
            Messages.setLanguage(lang);
            String tag = Locale.getDefault().toLanguageTag();
            // Set.add returns false when the tag was already produced by an earlier language,
            // which fails the test.
            assertTrue(locales.add(tag),
                    lang + " fell through to an already-used locale (" + tag
                            + ") - add a case in Messages.applyJvmLocale");
        }
        // Sets the shared language back to English so later tests start from the same setting.
        Messages.setLanguage("en");
    }

    private static Set<String> args(String s) {
        Set<String> out = new java.util.LinkedHashSet<>();
        Matcher m = ARG.matcher(s);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    /** Minimal flat-JSON reader — the bundles are {@code "key": "value"} and nothing else. */
    private static Map<String, String> load(String lang) {
        String path = "/com/sytera/cullstack/i18n/messages_" + lang + ".json";
        try (InputStream in = MessageBundleParityTest.class.getResourceAsStream(path)) {
            // A missing resource yields an empty map, which the first test reports as a missing
            // bundle.
            if (in == null) {
                return Map.of();
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> out = new LinkedHashMap<>();
            // Matches only string-to-string pairs, allowing backslash escapes inside quotes; if a
            // key repeats, the last value wins.
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .matcher(json);
            while (m.find()) {
                out.put(unescape(m.group(1)), unescape(m.group(2)));
            }
            return out;
        } catch (Exception e) {
            return Map.of();
        }
    }

    private static String unescape(String s) {
        // Only \n, \t, \" and \\ are turned back into characters; any other escape stays as
        // written.
        return s.replace("\\n", "\n").replace("\\t", "\t")
                .replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
