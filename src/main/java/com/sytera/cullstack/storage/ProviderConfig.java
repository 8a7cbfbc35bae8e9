package com.sytera.cullstack.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Free-form key/value bag for per-provider settings. Each provider chooses
 * its own keys; insertion order is preserved.
 */
public final class ProviderConfig {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) { return values.get(key); }

    /**
     * The fallback applies only when the key is absent. A key stored with a null value returns
     * null.
     */
    public String get(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    public void put(String key, String value) { values.put(key, value); }

    /**
     * Returns a copy, so edits to the returned map do not reach this config.
     */
    public Map<String, String> asMap() { return new LinkedHashMap<>(values); }

    public void putAll(Map<String, String> from) { values.putAll(from); }
}
