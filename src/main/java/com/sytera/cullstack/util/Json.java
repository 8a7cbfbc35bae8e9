package com.sytera.cullstack.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON writer and reader for the app's own files (trash manifests, the connection
 * store) and simple API replies.
 *
 * <p>Reading gives {@link LinkedHashMap} for objects, {@link ArrayList} for arrays,
 * {@link Long} for integers, {@link Double} for other numbers, {@link Boolean}, {@link String}
 * and {@code null}. Malformed input, or a root of the wrong type, throws
 * {@link IllegalArgumentException}.
 */
public final class Json {

    private Json() {}

    // ─── Writing ─────────────────────────────────────────────────────────────

    /**
     * An object, one member a line ({@code "key": value}), indented two spaces a level.
     * {@code indent} is the level the object itself starts at; 0 for a whole file.
     */
    public static String object(Map<String, ?> m, int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, m, Math.max(0, indent));
        return sb.toString();
    }

    /** An array, laid out like {@link #object}. */
    public static String array(List<?> list) {
        StringBuilder sb = new StringBuilder();
        write(sb, list, 0);
        return sb.toString();
    }

    /** A quoted, escaped string literal; null gives {@code ""}. */
    public static String string(String s) {
        StringBuilder sb = new StringBuilder();
        quote(sb, s == null ? "" : s);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v, int depth) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // JSON has no NaN or infinity.
            sb.append(Double.isFinite(d) ? v.toString() : "null");
        } else if (v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            if (m.isEmpty()) { sb.append("{}"); return; }
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                newline(sb, depth + 1);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(": ");
                write(sb, e.getValue(), depth + 1);
            }
            newline(sb, depth);
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            if (c.isEmpty()) { sb.append("[]"); return; }
            sb.append('[');
            boolean first = true;
            for (Object o : c) {
                if (!first) sb.append(',');
                first = false;
                newline(sb, depth + 1);
                write(sb, o, depth + 1);
            }
            newline(sb, depth);
            sb.append(']');
        } else {
            // Enums, Files and the like are written by their text.
            quote(sb, v.toString());
        }
    }

    private static void newline(StringBuilder sb, int depth) {
        sb.append('\n').append("  ".repeat(depth));
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"'  -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    // Other control characters as \\u escapes; everything else, including
                    // non-ASCII text, is written as it is.
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    // ─── Reading ─────────────────────────────────────────────────────────────

    /** Parses text whose root is an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object root = parse(text);
        if (!(root instanceof Map)) throw new IllegalArgumentException("JSON root is not an object");
        return (Map<String, Object>) root;
    }

    /** Parses text whose root is an array. */
    @SuppressWarnings("unchecked")
    public static List<Object> parseArray(String text) {
        Object root = parse(text);
        if (!(root instanceof List)) throw new IllegalArgumentException("JSON root is not an array");
        return (List<Object>) root;
    }

    private static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON text");
        Reader r = new Reader(text);
        Object v = r.value();
        r.skipWs();
        if (r.pos < text.length()) throw r.error("trailing characters");
        return v;
    }

    // ─── Accessors ───────────────────────────────────────────────────────────

    /** The string at {@code key}; the default when the map is null or the value is absent or not a string. */
    public static String str(Map<String, ?> m, String key, String dflt) {
        Object v = m == null ? null : m.get(key);
        return v instanceof String s ? s : dflt;
    }

    /** The number at {@code key} as a long; the default when absent or not a number. */
    public static long num(Map<String, ?> m, String key, long dflt) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number n ? n.longValue() : dflt;
    }

    /** The boolean at {@code key}; the default when absent or not a boolean. */
    public static boolean bool(Map<String, ?> m, String key, boolean dflt) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Boolean b ? b : dflt;
    }

    /** Recursive-descent reader over one text. */
    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) { this.s = s; }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Malformed JSON at " + pos + ": " + what);
        }

        void skipWs() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') pos++;
                else break;
            }
        }

        Object value() {
            skipWs();
            if (pos >= s.length()) throw error("unexpected end");
            char c = s.charAt(pos);
            return switch (c) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> {
                    if (c == '-' || (c >= '0' && c <= '9')) yield number();
                    throw error("unexpected '" + c + "'");
                }
            };
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++; // '{'
            skipWs();
            if (pos < s.length() && s.charAt(pos) == '}') { pos++; return m; }
            while (true) {
                skipWs();
                if (pos >= s.length() || s.charAt(pos) != '"') throw error("expected a member name");
                String key = string();
                skipWs();
                if (pos >= s.length() || s.charAt(pos) != ':') throw error("expected ':'");
                pos++;
                m.put(key, value());
                skipWs();
                if (pos >= s.length()) throw error("unterminated object");
                char c = s.charAt(pos++);
                if (c == '}') return m;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++; // '['
            skipWs();
            if (pos < s.length() && s.charAt(pos) == ']') { pos++; return list; }
            while (true) {
                list.add(value());
                skipWs();
                if (pos >= s.length()) throw error("unterminated array");
                char c = s.charAt(pos++);
                if (c == ']') return list;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        private String string() {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) break;
                char e = s.charAt(pos++);
                switch (e) {
                    case '"'  -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case '/'  -> sb.append('/');
                    case 'n'  -> sb.append('\n');
                    case 'r'  -> sb.append('\r');
                    case 't'  -> sb.append('\t');
                    case 'b'  -> sb.append('\b');
                    case 'f'  -> sb.append('\f');
                    case 'u'  -> {
                        // A surrogate pair arrives as two escapes and joins up in the builder.
                        if (pos + 4 > s.length()) throw error("short \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("bad escape '\\" + e + "'");
                }
            }
            throw error("unterminated string");
        }

        private Object literal(String word, Object v) {
            if (!s.startsWith(word, pos)) throw error("unexpected text");
            pos += word.length();
            return v;
        }

        private Object number() {
            int start = pos;
            boolean decimal = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if ((c >= '0' && c <= '9') || c == '-' || c == '+') pos++;
                else if (c == '.' || c == 'e' || c == 'E') { decimal = true; pos++; }
                else break;
            }
            String t = s.substring(start, pos);
            try {
                if (!decimal) {
                    try { return Long.parseLong(t); }
                    catch (NumberFormatException tooBig) { return Double.parseDouble(t); }
                }
                return Double.parseDouble(t);
            } catch (NumberFormatException e) {
                pos = start;
                throw error("bad number '" + t + "'");
            }
        }
    }
}
