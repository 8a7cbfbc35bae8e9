package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    // ----------------------------------------------------------- helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---------------------------------------------- write then read

    @Test
    void anObjectSurvivesTheRoundTrip() {
        Map<String, Object> in = map(
                "name", "NAS", "port", 22L, "bypassSsl", true, "key", null,
                "password", "enc1:AbC+/=", "note", "line\nbreak\ttab \"quoted\" back\\slash");

        Map<String, Object> out = Json.parseObject(Json.object(in, 0));

        assertEquals("NAS", out.get("name"));
        assertEquals(22L, out.get("port"));
        assertEquals(Boolean.TRUE, out.get("bypassSsl"));
        assertNull(out.get("key"));
        assertEquals("enc1:AbC+/=", out.get("password"));
        assertEquals("line\nbreak\ttab \"quoted\" back\\slash", out.get("note"));
    }

    @Test
    void anArrayOfObjectsSurvivesTheRoundTrip() {
        String s = Json.array(List.of(
                map("id", "a", "n", 1L), map("id", "b", "n", 2L)));

        List<Object> out = Json.parseArray(s);

        assertEquals(2, out.size());
        assertEquals("a", ((Map<?, ?>) out.get(0)).get("id"));
        assertEquals(2L, ((Map<?, ?>) out.get(1)).get("n"));
    }

    @Test
    void anEmptyArrayIsAnEmptyList() {
        assertTrue(Json.parseArray("[]").isEmpty());
        assertTrue(Json.parseArray("  [ ]  ").isEmpty());
        assertTrue(Json.parseArray(Json.array(List.of())).isEmpty());
    }

    @Test
    void unicodeAndEscapesComeBackIntact() {
        String text = "Übersicht 日本語 🙂 \u0007"; // non-BMP char and a control character
        Map<String, Object> out = Json.parseObject(Json.object(map("s", text), 0));
        assertEquals(text, out.get("s"));
    }

    @Test
    void escapesWeWriteAreTheOnesWeRead() {
        String esc = Json.string("a\\b\"c\nd");
        assertEquals("\"a\\\\b\\\"c\\nd\"", esc);
        assertEquals("\"\"", Json.string(null));
    }

    // ---------------------------------------------- malformed input

    @Test
    void malformedInputThrows() {
        assertThrows(RuntimeException.class, () -> Json.parseArray("[{\"a\": 1"));   // truncated
        assertThrows(RuntimeException.class, () -> Json.parseObject("not json"));
        assertThrows(RuntimeException.class, () -> Json.parseArray("{\"a\":1}"));        // wrong root
    }

    @Test
    void nestedValuesParse() {
        Map<String, Object> out = Json.parseObject("{\"a\":{\"b\":[1,2,\"c\"]},\"d\":-1.5}");
        assertInstanceOf(Map.class, out.get("a"));
        assertEquals(List.of(1L, 2L, "c"), ((Map<?, ?>) out.get("a")).get("b"));
        assertEquals(-1.5, ((Number) out.get("d")).doubleValue(), 1e-4);
    }

    // ---------------------------------------------- accessors

    @Test
    void accessorsTreatMissingAndWrongTypesAsAbsent() {
        Map<String, Object> m = map("s", "x", "n", 5L, "b", true);
        assertEquals("x", Json.str(m, "s", "fallback"));
        assertEquals("fallback", Json.str(m, "nope", "fallback"));
        assertEquals("fallback", Json.str(m, "n", "fallback"));      // number is not a string
        assertEquals(5L, Json.num(m, "n", -1L));
        assertEquals(-1L, Json.num(m, "s", -1L));                    // string is not a number
        assertTrue(Json.bool(m, "b", false));
        assertFalse(Json.bool(m, "nope", false));
        assertEquals("fallback", Json.str(null, "s", "fallback"));
    }
}
