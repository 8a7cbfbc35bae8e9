package com.sytera.cullstack.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI translations: loads {@code /com/sytera/cullstack/i18n/messages_<lang>.json}.
 * <p>
 * A missing key falls back to the English string, and a missing English key is returned
 * verbatim so an untranslated label is <em>visible</em> in the UI instead of failing.
 * <p>
 * The bundles are flat one-level JSON maps.
 */
public final class Messages {
    private static final Logger log = LoggerFactory.getLogger(Messages.class);

    private Messages() {}

    /** Languages with a bundle; index 0 is the source/fallback language. */
    public static final List<String> SUPPORTED_LANGS =
            List.of("en", "fr", "de", "es", "it", "pt", "nl", "pl", "ru", "zh", "zh_TW", "ja", "ko");

    /** Carries the value decoded by {@link #readString} back to its caller. */
    private static final ThreadLocal<String> READ_LAST_VALUE = new ThreadLocal<>();

    private static volatile Map<String, String> bundle = loadBundle(detectLanguage());
    /**
     * The English fallback is loaded once at class init and setLanguage never replaces it.
     */
    private static volatile Map<String, String> fallback = loadBundle("en");
    private static volatile String activeLang = detectLanguage();

    /**
     * Point the JVM's default locale at the active UI language, once, at class init, so anything
     * formatted with {@code Locale.getDefault()} follows the app language.
     */
    static {
        // Static initializers run in textual order, so this must follow the activeLang assignment;
        // before it the field is null and the switch would throw.
        applyJvmLocale(activeLang);
    }

    /** The language currently loaded as the live tree. */
    public static String activeLanguage() { return activeLang; }

    /**
     * Point the UI at another bundle, without a restart: a subsequent {@link #t(String)} consults
     * it. Unknown or blank codes select English.
     * <p>
     * It also moves the JVM's default locale to the same language.
     */
    public static synchronized void setLanguage(String lang) {
        // Example: "  de " becomes "de"; null, "" or "   " become "en".
        String code = (lang == null || lang.isBlank()) ? "en" : lang.trim();
        if (!SUPPORTED_LANGS.contains(code)) code = "en";
        // Each field is volatile and replaced whole, so a concurrent t() sees either the old map
        // or the new one, never a partly filled map.
        bundle = loadBundle(code);
        activeLang = code;
        applyJvmLocale(code);
    }

    private static void applyJvmLocale(String lang) {
        // Every supported code must map to a distinct language tag;
        // everyLanguageMapsToItsOwnJvmLocale fails if two codes share one.
        java.util.Locale jvmLocale = switch (lang) {
            case "fr"    -> java.util.Locale.FRENCH;
            case "de"    -> java.util.Locale.GERMAN;
            case "es"    -> java.util.Locale.forLanguageTag("es");
            case "it"    -> java.util.Locale.ITALIAN;
            case "pt"    -> java.util.Locale.forLanguageTag("pt-BR");
            case "nl"    -> java.util.Locale.forLanguageTag("nl");
            case "pl"    -> java.util.Locale.forLanguageTag("pl");
            case "ru"    -> java.util.Locale.forLanguageTag("ru");
            case "zh"    -> java.util.Locale.SIMPLIFIED_CHINESE;   // zh-CN
            case "zh_TW" -> java.util.Locale.TRADITIONAL_CHINESE;  // zh-TW, not the same as zh-CN
            case "ja"    -> java.util.Locale.JAPANESE;
            case "ko"    -> java.util.Locale.KOREAN;
            default      -> java.util.Locale.ENGLISH;
        };
        java.util.Locale.setDefault(jvmLocale);
        java.util.Locale.setDefault(java.util.Locale.Category.DISPLAY, jvmLocale);
        java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, jvmLocale);
    }

    /**
     * Picks the UI language from {@code settings.language} (when set to a supported code),
     * otherwise the OS locale, otherwise English. {@code zh_Hant}/TW/HK/MO -> Traditional,
     * other {@code zh} -> Simplified, else the matching code, else English.
     */
    private static String detectLanguage() {
        String fromSettings = AppPreferences.getLanguage();
        if (fromSettings != null && SUPPORTED_LANGS.contains(fromSettings)) return fromSettings;
        java.util.Locale os = java.util.Locale.getDefault();
        String code = os.getLanguage();
        // Only Chinese is split by region or script; for every other language the OS country is
        // ignored, so pt_PT and pt_BR both give "pt".
        if ("zh".equals(code)) {
            String country = os.getCountry();
            String script = os.getScript();
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country) || "Hant".equals(script)) {
                return "zh_TW";
            }
        }
        return SUPPORTED_LANGS.contains(code) ? code : "en";
    }

    static Map<String, String> loadBundle(String lang) {
        String path = "/com/sytera/cullstack/i18n/messages_" + lang + ".json";
        try (InputStream in = Messages.class.getResourceAsStream(path)) {
            if (in == null) {
                // A missing bundle yields an empty map, so t() falls through to English and then
                // to the bare key.
                if (!"en".equals(lang)) log.warn("[i18n] missing bundle: " + path);
                return new LinkedHashMap<>();
            }
            byte[] bytes = in.readAllBytes();
            return parseFlatJson(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("[i18n] failed to load " + path + ": " + e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Parses a flat {@code {"key": "value", ...}} JSON object (the bundle format). Values must be
     * strings; the first malformed or non-string entry ends the scan, keeping what was read so far.
     */
    private static Map<String, String> parseFlatJson(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = skipWs(json, 0);
        // Input that does not open with '{' yields an empty map.
        if (i >= json.length() || json.charAt(i) != '{') return out;
        i++;
        while (true) {
            i = skipWs(json, i);
            // Because a comma is followed by this check, a trailing comma before '}' is accepted.
            if (i >= json.length() || json.charAt(i) == '}') break;
            int[] keyEnd = readString(json, i);
            if (keyEnd == null) break;
            String key = json.substring(0, 0) + READ_LAST_VALUE.get();
            i = skipWs(json, keyEnd[0]);
            if (i >= json.length() || json.charAt(i) != ':') break;
            i++;
            i = skipWs(json, i);
            int[] valEnd = readString(json, i);
            if (valEnd == null) break;          // numbers / nested objects end the scan
            out.put(key, READ_LAST_VALUE.get());
            i = skipWs(json, valEnd[0]);
            // A missing comma ends the scan, so anything after the last parsed entry is ignored.
            if (i >= json.length() || json.charAt(i) != ',') break;
            i++;
        }
        return out;
    }

    /**
     * Only the four JSON whitespace characters are skipped.
     */
    private static int skipWs(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') i++; else break;
        }
        return i;
    }

    /**
     * Reads a JSON string literal starting at the opening quote. Returns {@code [end]} with the
     * decoded value left in {@link #READ_LAST_VALUE}, or {@code null} on anything malformed.
     */
    private static int[] readString(String s, int i) {
        if (i >= s.length() || s.charAt(i) != '"') return null;
        i++;
        StringBuilder sb = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                READ_LAST_VALUE.set(sb.toString());
                // The returned index is one past the closing quote.
                return new int[]{i};
            }
            if (c == '\\') {
                if (i >= s.length()) return null;
                char e = s.charAt(i++);
                switch (e) {
                    case '"' -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case '/' -> sb.append('/');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) return null;
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException e2) {
                            return null;
                        }
                        i += 4;
                    }
                    // An unrecognised escape keeps the character itself, e.g. \q gives "q".
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        // Input ended before the closing quote.
        return null;
    }

    /**
     * Localized string for {@code key}; English when a translation is missing; the bare key
     * when neither exists (visible, never throwing).
     */
    public static String t(String key) {
        // A null key gives "" rather than "null".
        if (key == null) return "";
        String v = bundle.get(key);
        if (v != null) return v;
        v = fallback.get(key);
        return v != null ? v : key;
    }

    /** As {@link #t(String)} but fills {@code {0}}, {@code {1}}... placeholders. */
    public static String t(String key, Object... args) {
        String template = t(key);
        // Without arguments the template skips MessageFormat, so apostrophes and braces stay
        // literal.
        if (args == null || args.length == 0) return template;
        try {
            return MessageFormat.format(template, args);
        } catch (IllegalArgumentException e) {
            // A pattern MessageFormat rejects, such as an unmatched brace, is returned unformatted
            // rather than thrown.
            return template;
        }
    }

    /**
     * The label for a grid's parent-directory cell: literal {@code ..} when the setting asks for
     * it, otherwise the localized parent-folder label.
     */
    public static String parentNavLabel() {
        return AppPreferences.isUseDotDotParent() ? ".." : t("cell.parent_nav");
    }
}
