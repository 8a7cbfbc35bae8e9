/*
 * Checks that MobileDeviceJson turns JSON text into MobileDevice and MobileDeviceFile lists and
 * reads error envelopes. The cases cover missing fields taking defaults, blank names falling back
 * to the id or path, escapes being decoded, and empty or null input giving empty lists. One case
 * checks that MobileDeviceFile recognises media files regardless of the default locale.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MobileDeviceJsonTest {

    @Test
    void parsesDevicesWithAndWithoutProtocol() {
        String json = "[{\"id\":\"\\\\\\\\?\\\\usb#vid_18d1\",\"name\":\"Pixel 8\","
            + "\"vendor\":\"Google\",\"model\":\"Pixel 8\"},"
            + "{\"id\":\"abc\",\"name\":\"\",\"vendor\":\"Apple Inc.\","
            + "\"model\":\"iPhone\",\"protocol\":\"MTP\"}]";

        List<MobileDevice> devices = MobileDeviceJson.parseDevices(json);

        assertEquals(2, devices.size());
        assertEquals("\\\\?\\usb#vid_18d1", devices.get(0).id(), "backslashes unescaped (WPD PnP id)");
        assertEquals("Pixel 8", devices.get(0).displayName());
        assertEquals(MobileDevice.Protocol.PTP, devices.get(0).protocol(), "absent protocol defaults to PTP");
        assertEquals("abc", devices.get(1).displayName(), "blank name falls back to the id");
        assertEquals(MobileDevice.Protocol.MTP, devices.get(1).protocol());
    }

    @Test
    void parsesFilesWithDefaults() {
        // The third record carries only a path, so every other field must come from the parser's
        // defaults.
        String json = "["
            + "{\"path\":\"/Internal shared storage/DCIM\",\"name\":\"DCIM\",\"isDirectory\":true,"
            + "\"size\":0,\"lastModified\":0,\"mimeType\":\"\"},"
            + "{\"path\":\"/Internal shared storage/DCIM/Camera/PXL_0001.jpg\",\"name\":\"PXL_0001.jpg\","
            + "\"isDirectory\":false,\"size\":4194304,\"lastModified\":1700000000000,"
            + "\"mimeType\":\"image/jpeg\"},"
            + "{\"path\":\"/x\"}]";   // no name/size/etc — defaults must apply

        List<MobileDeviceFile> files = MobileDeviceJson.parseFiles(json);

        assertEquals(3, files.size());
        assertTrue(files.get(0).isDirectory());
        assertFalse(files.get(1).isDirectory());
        // 4_194_304 is 4 × 1024 × 1024, a value large enough to need multiple digits parsed
        // correctly.
        assertEquals(4_194_304L, files.get(1).size());
        assertEquals(1_700_000_000_000L, files.get(1).lastModified());
        assertEquals("image/jpeg", files.get(1).mimeType());
        assertTrue(files.get(1).isMedia());

        // Unlike a device, whose blank name falls back to its id, a file with no name falls back
        // to its full path.
        assertEquals("/x", files.get(2).name(), "missing name falls back to the path");
        assertEquals("", files.get(2).mimeType());
        assertEquals(0L, files.get(2).size());
    }

    @Test
    void upperCaseExtensionIsMediaWhateverTheDefaultLocale() {
        // Locale.setDefault changes the whole JVM, so the old value is kept and restored in
        // finally to stop it leaking into later tests.
        java.util.Locale before = java.util.Locale.getDefault();
        // In Turkish, "I" lowercases to a dotless i, so "HEIC" must not be lowercased as "heıc".
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("tr-TR"));
        try {
            // The name's extension is upper-case HEIC, so the test passes only if the case-folding
            // also works under tr-TR.
            assertTrue(new MobileDeviceFile("/DCIM/IMG_0001.HEIC", "IMG_0001.HEIC", false, 1, 0, "").isMedia());
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    void emptyAndNullInputsGiveEmptyLists() {
        // The empty array, the empty string and null must all return an empty list rather than
        // throw.
        assertTrue(MobileDeviceJson.parseFiles("[]").isEmpty());
        assertTrue(MobileDeviceJson.parseFiles("").isEmpty());
        assertTrue(MobileDeviceJson.parseFiles(null).isEmpty());
        assertTrue(MobileDeviceJson.parseDevices(null).isEmpty());
    }

    @Test
    void errorEnvelopeCarriesMessageAndCode() {
        // An error is reported as an object holding error and code fields, not as an array.
        String json = "{\"error\":\"IPortableDevice::Open: hr=0x80070005 (access denied)\",\"code\":-2}";

        assertTrue(MobileDeviceJson.isError(json));
        assertEquals("IPortableDevice::Open: hr=0x80070005 (access denied)",
            MobileDeviceJson.errorMessage(json));
        // The second argument is a fallback, returned only when the envelope has no code field, as
        // the next line shows with -6.
        assertEquals(-2, MobileDeviceJson.errorCode(json, -6));
        assertEquals(-6, MobileDeviceJson.errorCode("{\"error\":\"device not connected: x\"}", -6));
        // A plain array, even an empty one, is never an error envelope.
        assertFalse(MobileDeviceJson.isError("[]"));
        assertFalse(MobileDeviceJson.isError(null));
    }

    @Test
    void unescapesQuotesBracesAndUnicode() {
        // Escaped quotes and braces inside a value must not be mistaken
        // for record boundaries.
        String json = "[{\"path\":\"/Pictures/Robin's \\\"best\\\" {shots}\\t\\u00e9\","
            + "\"name\":\"n\",\"isDirectory\":true,\"size\":0,\"lastModified\":0,\"mimeType\":\"\"},"
            + "{\"path\":\"/b\",\"name\":\"b\",\"isDirectory\":false,\"size\":1,"
            + "\"lastModified\":2,\"mimeType\":\"\"}]";

        List<MobileDeviceFile> files = MobileDeviceJson.parseFiles(json);

        assertEquals(2, files.size());
        assertEquals("/Pictures/Robin's \"best\" {shots}\t\u00e9", files.get(0).path());
        // The second record being read intact shows the quotes and braces inside the first value
        // did not end the first record.
        assertEquals("/b", files.get(1).path());
    }
}
