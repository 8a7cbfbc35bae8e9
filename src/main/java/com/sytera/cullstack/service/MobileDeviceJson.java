package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the JSON the native device bridges answer with: a device list, a file list, or an
 * error envelope {@code {"error": "...", "code": n}}.
 */
final class MobileDeviceJson {

    private MobileDeviceJson() {}

    /** Devices from {@code [{"id","name","vendor","model","protocol"}]}; no protocol means PTP. */
    static List<MobileDevice> parseDevices(String json) {
        List<MobileDevice> out = new ArrayList<>();
        for (Map<String, Object> m : records(json)) {
            String id = Json.str(m, "id", "");
            String name = Json.str(m, "name", "");
            MobileDevice.Protocol protocol = "MTP".equalsIgnoreCase(Json.str(m, "protocol", ""))
                    ? MobileDevice.Protocol.MTP : MobileDevice.Protocol.PTP;
            // A device without a name shows its id.
            out.add(new MobileDevice(id, name.isBlank() ? id : name,
                    Json.str(m, "vendor", ""), Json.str(m, "model", ""), protocol));
        }
        return out;
    }

    /** Files from {@code [{"path","name","isDirectory","size","lastModified","mimeType"}]}. */
    static List<MobileDeviceFile> parseFiles(String json) {
        List<MobileDeviceFile> out = new ArrayList<>();
        for (Map<String, Object> m : records(json)) {
            String path = Json.str(m, "path", "");
            out.add(new MobileDeviceFile(path, Json.str(m, "name", path),
                    Json.bool(m, "isDirectory", false), Json.num(m, "size", 0L),
                    Json.num(m, "lastModified", 0L), Json.str(m, "mimeType", "")));
        }
        return out;
    }

    /** True for an error envelope; a list (or null) is data. */
    static boolean isError(String json) {
        return json != null && json.trim().startsWith("{") && Json.parseObject(json).containsKey("error");
    }

    /** The envelope's {@code "error"} text. */
    static String errorMessage(String json) {
        return Json.str(Json.parseObject(json), "error", "");
    }

    /** The envelope's {@code "code"}, or {@code fallback} when it has none. */
    static int errorCode(String json, int fallback) {
        return (int) Json.num(Json.parseObject(json), "code", fallback);
    }

    /** The objects of a JSON array; null or blank text is an empty list. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records(String json) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (json == null || json.isBlank()) return out;
        for (Object o : Json.parseArray(json)) {
            if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
        }
        return out;
    }
}
