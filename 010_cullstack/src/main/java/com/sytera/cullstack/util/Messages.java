/*
 * Loads flat key/value JSON string tables from the classpath and looks up UI text in them. A
 * lookup tries the active language first, then English, then returns the key itself. The active
 * table and the active language are volatile statics that setLanguage replaces as whole objects,
 * so readers on any thread see either the old map or the new one. Choosing a language also resets
 * the JVM default locale, so formatting follows the UI language. Parsing uses a small hand-written
 * reader that keeps whatever pairs it read before the first syntax problem.
 */
package com.sytera.cullstack.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON message bundles ({@code i18n/messages_{lang}.json}) for all 8 UI languages.
 */
public final class Messages
{
    private static final Logger log = LoggerFactory.getLogger(Messages.class);

    public static final java.util.List<String> SUPPORTED_LANGS =
            java.util.List.of("en", "fr", "de", "es", "it", "pt", "ru", "zh");
    /**
     * Passes data from readString back to parseFlatJson. readString stores the decoded text here
     * and returns only the end index, so the caller must read the value right after each call,
     * before the next call overwrites it. Being ThreadLocal, parses on different threads do not
     * collide.
     */
    private static final ThreadLocal<String> READ_LAST_VALUE = new ThreadLocal<>();
    /**
     * Static fields initialise in order, so the static block below runs after activeLang is set.
     * Each call to detectLanguage reads the preferences again.
     */
    private static volatile Map<String, String> bundle = loadBundle(detectLanguage());
    /**
     * Always the English table, and it is never reloaded.
     */
    private static volatile Map<String, String> fallback = loadBundle("en");
    private static volatile String activeLang = detectLanguage();

    static
    {
        applyJvmLocale(activeLang);
    }

    private Messages()
    {
    }

    public static String activeLanguage()
    {
        return activeLang;
    }

    public static synchronized void setLanguage(String lang)
    {
        // Null, blank and unsupported codes all become en. For example, " fr " trims to fr, while
        // "fr-CA" becomes en.
        if (lang == null || lang.isBlank())
        {
            lang = "en";
        }
        lang = lang.trim();
        if (!SUPPORTED_LANGS.contains(lang))
        {
            lang = "en";
        }
        // The map is replaced as a whole, never changed in place, so a concurrent t call never
        // sees a half-loaded table.
        bundle = loadBundle(lang);
        activeLang = lang;
        applyJvmLocale(lang);
    }

    /**
     * Aligns the JVM default locale (including the DISPLAY and FORMAT
     * categories) with the UI language.
     */
    private static void applyJvmLocale(String lang)
    {
        // pt maps to Brazilian Portuguese. Any code without a case here falls back to English.
        Locale locale = switch (lang)
        {
            case "en" -> Locale.ENGLISH;
            case "fr" -> Locale.FRENCH;
            case "de" -> Locale.GERMAN;
            case "es" -> Locale.forLanguageTag("es");
            case "it" -> Locale.ITALIAN;
            case "pt" -> Locale.forLanguageTag("pt-BR");
            case "ru" -> Locale.forLanguageTag("ru");
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            default -> Locale.ENGLISH;
        };
        Locale.setDefault(locale);
        Locale.setDefault(Locale.Category.DISPLAY, locale);
        Locale.setDefault(Locale.Category.FORMAT, locale);
    }

    public static String t(String key)
    {
        // Null yields an empty string rather than the key.
        if (key == null)
        {
            return "";
        }
        String v = bundle.get(key);
        if (v != null)
        {
            return v;
        }
        v = fallback.get(key);
        if (v != null)
        {
            return v;
        }
        // Returning the key makes an entry that is missing from both tables show up as its key in
        // the UI.
        return key;
    }

    public static String t(String key, Object... args)
    {
        // Placeholders follow MessageFormat rules, so "Open {0}" with "a.mp4" gives "Open a.mp4",
        // and single quotes in a pattern act as escapes. Without arguments the pattern comes back
        // unprocessed. If MessageFormat rejects the pattern, it is returned unformatted.
        String pattern = t(key);
        if (args == null || args.length == 0)
        {
            return pattern;
        }
        try
        {
            return MessageFormat.format(pattern, args);
        }
        catch (IllegalArgumentException e)
        {
            return pattern;
        }
    }

    /**
     * Label for the parent-folder row: ".." when that preference is on,
     * otherwise the localized text.
     */
    public static String parentNavLabel()
    {
        return AppPreferences.isUseDotDotParent() ? ".." : Messages.t("cell.parent_nav");
    }

    private static String detectLanguage()
    {
        // A stored preference wins only if it is a supported code. Otherwise the JVM locale's
        // language is used: de_AT gives de, pt_PT gives pt, and anything unsupported gives en.
        String override = AppPreferences.getLanguage();
        if (override != null && SUPPORTED_LANGS.contains(override))
        {
            return override;
        }
        String sys = Locale.getDefault().getLanguage();
        if (SUPPORTED_LANGS.contains(sys))
        {
            return sys;
        }
        return "en";
    }

    private static Map<String, String> loadBundle(String lang)
    {
        String path = "/com/sytera/cullstack/i18n/messages_" + lang + ".json";
        try (InputStream in = Messages.class.getResourceAsStream(path))
        {
            // A missing resource gives an empty map, so lookups fall through to English or to the
            // key. A missing English table is not logged.
            if (in == null)
            {
                if (!"en".equals(lang))
                {
                    log.warn("[i18n] missing bundle: " + path);
                }
                return new LinkedHashMap<>();
            }
            byte[] data = in.readAllBytes();
            // The bytes are decoded as UTF-8 explicitly, so the platform default charset has no
            // effect.
            return parseFlatJson(new String(data, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            log.error("[i18n] failed to load " + path + ": " + e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Minimal strict-ish parser for a flat {@code {"key":"value"}} JSON object.
     */
    private static Map<String, String> parseFlatJson(String text)
    {
        // LinkedHashMap keeps file order. If a key appears twice, the later value wins.
        Map<String, String> out = new LinkedHashMap<>();
        int i = skipWs(text, 0);
        // Text that does not start with an object brace gives an empty map.
        if (i >= text.length() || text.charAt(i) != '{')
        {
            return out;
        }
        i++;
        while (true)
        {
            i = skipWs(text, i);
            if (i >= text.length())
            {
                break;
            }
            char c = text.charAt(i);
            if (c == '}')
            {
                break;
            }
            // Only string values are accepted. A number, boolean, nested object or missing comma
            // ends parsing, and the pairs read so far are kept. For example, {"a":"x","b":1}
            // yields just a→x, because readString returns null at the 1.
            int[] keyRange = readString(text, i);
            if (keyRange == null)
            {
                break;
            }
            // Must be read now, before the value's readString call replaces it.
            String key = READ_LAST_VALUE.get();
            i = keyRange[0];
            i = skipWs(text, i);
            if (i >= text.length() || text.charAt(i) != ':')
            {
                break;
            }
            i++;
            i = skipWs(text, i);
            int[] valRange = readString(text, i);
            if (valRange == null)
            {
                break;
            }
            out.put(key, READ_LAST_VALUE.get());
            i = valRange[0];
            i = skipWs(text, i);
            if (i >= text.length())
            {
                break;
            }
            char ch2 = text.charAt(i);
            if (ch2 == ',')
            {
                i++;
                continue;
            }
            if (ch2 == '}')
            {
                break;
            }
            break;
        }
        return out;
    }

    /**
     * Skips only space, tab, newline and carriage return, the four JSON whitespace characters.
     */
    private static int skipWs(String s, int i)
    {
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
            {
                i++;
            }
            else
            {
                break;
            }
        }
        return i;
    }

    /**
     * Reads a JSON string starting at {@code i} (on opening quote). Returns a
     * one-element array holding the index just past the closing quote, or
     * {@code null} on malformed input; the decoded text is stored in
     * {@link #READ_LAST_VALUE} for the caller.
     */
    private static int[] readString(String s, int i)
    {
        if (i >= s.length() || s.charAt(i) != '"')
        {
            return null;
        }
        i++;
        StringBuilder sb = new StringBuilder();
        while (i < s.length())
        {
            // Raw control characters, including newlines, are copied into the text as they are.
            char c = s.charAt(i++);
            if (c == '"')
            {
                READ_LAST_VALUE.set(sb.toString());
                return new int[]{i};
            }
            if (c == '\\')
            {
                if (i >= s.length())
                {
                    return null;
                }
                char esc = s.charAt(i++);
                switch (esc)
                {
                    case '"' ->
                    {
                        sb.append('"');
                    }
                    case '\\' ->
                    {
                        sb.append('\\');
                    }
                    case '/' ->
                    {
                        sb.append('/');
                    }
                    case 'b' ->
                    {
                        sb.append('\b');
                    }
                    case 'f' ->
                    {
                        sb.append('\f');
                    }
                    case 'n' ->
                    {
                        sb.append('\n');
                    }
                    case 'r' ->
                    {
                        sb.append('\r');
                    }
                    case 't' ->
                    {
                        sb.append('\t');
                    }
                    case 'u' ->
                    {
                        if (i + 4 > s.length())
                        {
                            return null;
                        }
                        try
                        {
                            int cp = Integer.parseInt(s.substring(i, i + 4), 16);
                            sb.append((char) cp);
                            i += 4;
                        }
                        catch (NumberFormatException e)
                        {
                            return null;
                        }
                    }
                    default ->
                    {
                        // tolerate unknown escapes — keep only the escaped char
                        sb.append(esc);
                    }
                }
            }
            else
            {
                sb.append(c);
            }
        }
        // Reached when the input ends before a closing quote.
        return null;
    }
}
