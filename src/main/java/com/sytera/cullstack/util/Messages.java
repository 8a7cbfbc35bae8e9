package com.sytera.cullstack.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiny i18n bundle loader. Reads JSON files at
 * {@code /com/sytera/cullstack/i18n/messages_<lang>.json}. A missing key
 * falls back to English; if English itself is missing the key the raw key
 * string is returned so a half-broken translation file is visibly broken
 * (you see the key) rather than fatal.
 */
public final class Messages {

    private static final Logger log = LoggerFactory.getLogger(Messages.class);

    private Messages() {}

    /** Languages with a bundled translation file. */
    public static final List<String> SUPPORTED_LANGS = List.of(
        "en",     // English   (reference / fallback)
        "fr",     // Français
        "de",     // Deutsch
        "es",     // Español
        "it",     // Italiano
        "pt",     // Português
        "nl",     // Nederlands
        "pl",     // Polski
        "ru",     // Русский   (Cyrillic)
        "zh",     // 简体中文   (Simplified Chinese)
        "zh_TW",  // 繁體中文   (Traditional Chinese — Taiwan / HK / MO)
        "ja",     // 日本語    (Japanese)
        "ko"      // 한국어    (Korean)
    );

    /** Holds the string most recently read by {@link #readString}.
     *  Must be initialised before the bundles below are loaded. */
    private static final ThreadLocal<String> READ_LAST_VALUE = new ThreadLocal<>();

    /**
     * Field initialisers run in textual order, so READ_LAST_VALUE must stay above these loadBundle
     * calls. parseFlatJson reads it, and moving it below would fail class initialisation.
     */
    private static volatile Map<String, String> bundle = loadBundle(detectLanguage());

    /** English bundle — used as the fallback for missing keys. */
    private static volatile Map<String, String> fallback = loadBundle("en");

    /** Language code currently active for translations. Defaults to the
     *  persisted preference, or the JVM's detected locale when no preference
     *  is set. Use {@link #setLanguage(String)} to switch at runtime. */
    private static volatile String activeLang = detectLanguage();

    static {
        // Apply the active language to the JVM default Locale on class load.
        applyJvmLocale(activeLang);
    }

    /** Currently active language code (e.g. {@code "en"}, {@code "fr"}). */
    public static String activeLanguage() { return activeLang; }

    /** Switch the active language. Blank or unsupported codes fall back to English. */
    public static synchronized void setLanguage(String lang) {
        // Codes are matched exactly after trimming, so "FR" or "zh-TW" fall back to "en". The
        // fallback bundle is loaded once and is never reloaded here.
        String effective = (lang == null || lang.isBlank()) ? "en" : lang.trim();
        if (!SUPPORTED_LANGS.contains(effective)) effective = "en";
        bundle = loadBundle(effective);
        activeLang = effective;
        applyJvmLocale(effective);
    }

    /** Map our language code to a JDK {@link Locale} and make it the JVM
     *  default, including the DISPLAY and FORMAT categories. */
    private static void applyJvmLocale(String lang) {
        Locale loc;
        switch (lang) {
            case "en": loc = Locale.ENGLISH;            break;
            case "fr": loc = Locale.FRENCH;             break;
            case "de": loc = Locale.GERMAN;             break;
            case "es": loc = Locale.forLanguageTag("es"); break;
            case "it": loc = Locale.ITALIAN;            break;
            // "pt" maps to the Brazilian locale, which sets the date and number formats for all
            // Portuguese users.
            case "pt": loc = Locale.forLanguageTag("pt-BR"); break;
            case "nl": loc = Locale.forLanguageTag("nl"); break;
            case "pl": loc = Locale.forLanguageTag("pl"); break;
            case "ru": loc = Locale.forLanguageTag("ru"); break;
            case "zh": loc = Locale.SIMPLIFIED_CHINESE; break;
            case "zh_TW": loc = Locale.TRADITIONAL_CHINESE; break;
            case "ja": loc = Locale.JAPANESE;           break;
            case "ko": loc = Locale.KOREAN;             break;
            default:   loc = Locale.ENGLISH;            break;
        }
        // This changes the process-wide default, so every default-locale formatting in the JVM
        // follows the UI language, and not only these bundles.
        Locale.setDefault(loc);
        Locale.setDefault(Locale.Category.DISPLAY, loc);
        Locale.setDefault(Locale.Category.FORMAT,  loc);
    }

    /** Resolve a key to its localised string. Falls back to the English
     *  bundle on miss; falls back to the key itself if even English
     *  doesn't have it (visible failure beats silent blank). */
    public static String t(String key) {
        if (key == null) return "";
        String v = bundle.get(key);
        if (v != null) return v;
        v = fallback.get(key);
        if (v != null) return v;
        // An empty or missing English bundle means every lookup returns its key.
        return key;
    }

    /** {@link #t(String)} plus {@link MessageFormat}-style placeholder
     *  substitution, e.g. a template like {@code "Before {0}  After {1}"}.
     *  A lone apostrophe in a translation is kept as an apostrophe (see
     *  {@link #quoteApostrophes}); an already doubled one works as well. */
    public static String t(String key, Object... args) {
        String template = t(key);
        // With no args the template is returned unformatted, so doubled quotes ('') stay doubled.
        // A template used both ways has to be written for one of the two calls.
        if (args == null || args.length == 0) return template;
        try {
            return MessageFormat.format(quoteApostrophes(template), args);
        } catch (IllegalArgumentException e) {
            // Malformed template - return the raw template so the UI
            // shows *something* and the developer can spot the bug.
            return template;
        }
    }

    /** Doubles each lone apostrophe so {@link MessageFormat} prints it rather than starting a
     *  quoted section ({@code phone's} → {@code phone''s}); a pair that is already doubled is
     *  left as it is. */
    public static String quoteApostrophes(String pattern) {
        if (pattern == null || pattern.indexOf('\'') < 0) return pattern;
        StringBuilder sb = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            sb.append(c);
            if (c != '\'') continue;
            if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') i++;
            sb.append('\'');
        }
        return sb.toString();
    }

    /** Resolve the parent-navigation row label: a bare {@code ".."} when
     *  the dot-dot preference is set, otherwise the localized
     *  {@code cell.parent_nav} label. */
    public static String parentNavLabel() {
        if (com.sytera.cullstack.util.AppPreferences.isUseDotDotParent()) {
            return "..";
        }
        return t("cell.parent_nav");
    }

    /** Detect the active language.
     *  Order:
     *  <ol>
     *  <li>Persisted user preference, read via {@link AppPreferences#getLanguage()}.</li>
     *  <li>JVM default Locale, matched against {@link #SUPPORTED_LANGS}.</li>
     *  <li>English.</li>
     *  </ol>
     *  <p><b>Traditional Chinese special case:</b> {@code zh} with a
     *  TW / HK / MO region (or a Hant script subtag) routes to
     *  {@code zh_TW} instead of the simplified bundle. */
    private static String detectLanguage() {
        String pref = AppPreferences.getLanguage();
        // A stored preference is used only if it names a bundled language. Otherwise detection
        // falls through to the JVM locale.
        if (pref != null && SUPPORTED_LANGS.contains(pref)) return pref;

        Locale sys = Locale.getDefault();
        String lang = sys.getLanguage();
        // Without this check every Chinese locale would match plain "zh" below and load the
        // simplified bundle.
        if ("zh".equals(lang)) {
            String region = sys.getCountry();
            String script = sys.getScript();
            if ("TW".equals(region) || "HK".equals(region)
                    || "MO".equals(region) || "Hant".equals(script)) {
                return "zh_TW";
            }
        }
        return SUPPORTED_LANGS.contains(lang) ? lang : "en";
    }

    /** Load and parse a bundle, returning an EMPTY map if the file
     *  is missing or can't be read. Problems are logged rather than
     *  thrown so a bad translation file can't take down startup. */
    private static Map<String, String> loadBundle(String lang) {
        String path = "/com/sytera/cullstack/i18n/messages_" + lang + ".json";
        try (InputStream in = Messages.class.getResourceAsStream(path)) {
            if (in == null) {
                // A missing English bundle logs nothing; t() then shows raw keys.
                if (!"en".equals(lang)) {
                    log.warn("[i18n] missing bundle: " + path);
                }
                return new LinkedHashMap<>();
            }
            byte[] bytes = in.readAllBytes();
            return parseFlatJson(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            log.error("[i18n] failed to load " + path + ": " + ex);
            return new LinkedHashMap<>();
        }
    }

    /** Parse a flat {@code {"key": "value", ...}} object. On any structural
     *  problem returns the entries read so far rather than throwing. */
    private static Map<String, String> parseFlatJson(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        i = skipWs(text, i);
        // Anything but an object at the top, including an empty file, yields an empty map.
        if (i >= text.length() || text.charAt(i) != '{') return out;
        i++;
        while (true) {
            i = skipWs(text, i);
            if (i >= text.length()) return out;
            char c = text.charAt(i);
            if (c == '}') return out;
            // Values must be JSON strings. A number, boolean or nested object makes readString
            // fail, and only the entries before it are kept.
            int[] ks = readString(text, i); if (ks == null) return out;
            // readString stashed the unescaped key on the thread-local.
            String key = READ_LAST_VALUE.get();
            i = skipWs(text, ks[0]);
            if (i >= text.length() || text.charAt(i) != ':') return out;
            i++;
            i = skipWs(text, i);
            int[] vs = readString(text, i); if (vs == null) return out;
            String value = READ_LAST_VALUE.get();
            // A duplicate key keeps the last value.
            out.put(key, value);
            i = skipWs(text, vs[0]);
            if (i >= text.length()) return out;
            if (text.charAt(i) == ',') { i++; continue; }
            if (text.charAt(i) == '}') return out;
            return out; // malformed — bail with what we have
        }
    }

    private static int skipWs(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only the four JSON whitespace characters are skipped.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') i++;
            else break;
        }
        return i;
    }

    /** Read a JSON string at index {@code i} (which must point at the opening
     *  {@code "}). Stashes the unescaped value on a thread-local and returns
     *  the index of the char after the closing {@code "}. Returns null on
     *  error. */
    private static int[] readString(String s, int i) {
        if (i >= s.length() || s.charAt(i) != '"') return null;
        i++;
        StringBuilder sb = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                READ_LAST_VALUE.set(sb.toString());
                return new int[] { i };
            } else if (c == '\\') {
                if (i >= s.length()) return null;
                char e = s.charAt(i++);
                switch (e) {
                    case '"':  sb.append('"');  break;
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case 'b':  sb.append('\b'); break;
                    case 'f':  sb.append('\f'); break;
                    case '\\': sb.append('\\'); break;
                    case '/':  sb.append('/');  break;
                    case 'u':
                        if (i + 4 > s.length()) return null;
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) { return null; }
                        i += 4;
                        break;
                    // An unknown escape keeps the character alone, so "\q" reads as "q" instead of
                    // failing.
                    default:   sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return null;
    }
}
