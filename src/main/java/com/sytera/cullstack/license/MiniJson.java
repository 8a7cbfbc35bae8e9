package com.sytera.cullstack.license;

import com.sytera.cullstack.util.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The flat JSON that {@link LicenseClient} sends and reads: one object of scalar values.
 * A thin layer over {@link Json}.
 */
final class MiniJson {

    private MiniJson() {}

    /**
     * Compact object from alternating keys and values, in the given order, e.g.
     * {@code obj("a", "1", "b", "2")} gives {@code {"a":"1","b":"2"}}. Values are escaped.
     */
    static String obj(String... keyValuePairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(Json.string(keyValuePairs[i])).append(':').append(Json.string(keyValuePairs[i + 1]));
        }
        return sb.append('}').toString();
    }

    /**
     * The top-level members of a JSON object as strings: numbers and booleans come back as their
     * text ({@code 3} gives "3"); nulls, nested objects and arrays are left out. A body that is
     * not a JSON object (an HTML error page, an empty body) gives an empty map; never throws.
     */
    static Map<String, String> parseFlat(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body == null || body.isBlank()) return out;
        Map<String, Object> parsed;
        try {
            parsed = Json.parseObject(body);
        } catch (RuntimeException e) {
            return out;
        }
        for (Map.Entry<String, Object> e : parsed.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                out.put(e.getKey(), String.valueOf(v));
            }
        }
        return out;
    }
}
