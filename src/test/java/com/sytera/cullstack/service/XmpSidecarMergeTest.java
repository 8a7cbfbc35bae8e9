/*
 * Checks how the sidecar merge treats an XMP file that already exists, including one written by
 * another app such as Lightroom. Each test writes XML into a temporary file and hands it to the
 * merge with a new rating and flag. It then reads the returned string as a three-way answer: null
 * means leave the file alone, an empty string means delete it, and anything else is the new file
 * content.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What the sidecar merge does to a file written by another app such as Lightroom.
 */
class XmpSidecarMergeTest {

    /** A sidecar written by another app, with develop settings and keywords of its own. */
    private static final String LIGHTROOM_SIDECAR = """
            <?xml version="1.0" encoding="UTF-8"?>
            <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
             <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
              <rdf:Description rdf:about=""
                xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                xmlns:dc="http://purl.org/dc/elements/1.1/"
                xmp:Rating="2"
                crs:Exposure2012="+1.35"
                crs:Temperature="5400"
                crs:ProcessVersion="15.4">
               <dc:subject><rdf:Bag><rdf:li>wedding</rdf:li></rdf:Bag></dc:subject>
              </rdf:Description>
             </rdf:RDF>
            </x:xmpmeta>
            """;

    /**
     * Reaches the merge method by reflection and invokes it with a null receiver, which works only
     * because the method is static. Colour label is fixed at NONE, with an empty list, an empty
     * map, a null string and a null record, so only the rating and flag vary between tests.
     */
    private static String merge(File file, int rating, RatingsStore.Flag flag) throws Exception {
        // The parameter types must match the declared signature exactly, or this throws
        // NoSuchMethodException and every test fails before any assertion.
        Method m = XmpSidecarService.class.getDeclaredMethod("mergeIntoExisting", File.class,
                int.class, RatingsStore.Flag.class, RatingsStore.ColorLabel.class,
                List.class, Map.class, String.class, IptcStore.Record.class);
        // Lets invoke reach the method whatever its access modifier. Without it, a non-public
        // method raises IllegalAccessException.
        m.setAccessible(true);
        // Any exception thrown inside the merge arrives wrapped in InvocationTargetException and
        // propagates out of the test.
        return (String) m.invoke(null, file, rating, flag, RatingsStore.ColorLabel.NONE,
                List.of(), new HashMap<>(), null, null);
    }

    private static File sidecarWith(String content, String name) throws Exception {
        // Every call gets a fresh temporary directory, so tests that reuse the name shot.xmp never
        // see each other's files.
        File f = Files.createTempDirectory("xmp-merge-test").resolve(name).toFile();
        Files.writeString(f.toPath(), content);
        f.deleteOnExit();
        return f;
    }

    @Test
    void ratingChangeKeepsAnotherAppsDevelopSettings() throws Exception {
        // The sidecar starts with rating 2, so finding 4 afterwards proves the rating was replaced
        // rather than kept.
        String merged = merge(sidecarWith(LIGHTROOM_SIDECAR, "shot.xmp"), 4, RatingsStore.Flag.NONE);

        assertNotNull(merged, "a parseable sidecar must merge, not be refused");
        assertTrue(merged.contains("+1.35"), "crs:Exposure2012 must survive");
        assertTrue(merged.contains("5400"), "crs:Temperature must survive");
        assertTrue(merged.contains("15.4"), "crs:ProcessVersion must survive");
        assertTrue(merged.contains("wedding"), "existing keywords must survive");
        // (?s) lets . span newlines, and the alternation accepts either the attribute form
        // xmp:Rating="4" or the element form <xmp:Rating>4</xmp:Rating>.
        assertTrue(merged.matches("(?s).*xmp:Rating\\s*(=\\s*\"|>)\\s*4\\s*[\"<].*"), "the new rating must be written");
        assertFalse(merged.contains("xmp:Rating=\"2\""), "the old rating attribute must be cleared, not left beside the new value");
    }

    /** When nothing of ours remains, the file must not be destroyed. */
    @Test
    void clearingOurFieldsDoesNotDeleteSomeoneElsesSidecar() throws Exception {
        // Rating 0 with Flag.NONE and the fixed NONE label means none of our fields remain to be
        // written.
        String merged = merge(sidecarWith(LIGHTROOM_SIDECAR, "shot.xmp"), 0, RatingsStore.Flag.NONE);

        assertNotNull(merged);
        assertNotEquals("", merged, "an empty result tells the caller to delete the file, which would take the edits with it");
        assertTrue(merged.contains("+1.35"), "develop settings must survive having our data cleared");
    }

    /** A sidecar that existed only to carry our rating goes when the rating does. */
    @Test
    void clearingOurFieldsRemovesASidecarThatOnlyHeldThem() throws Exception {
        String cullstackOnly = """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Cullstack">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/">
                   <xmp:Rating>3</xmp:Rating>
                  </rdf:Description>
                 </rdf:RDF>
                </x:xmpmeta>
                """;
        // The only property this file holds is our rating, so clearing it must yield "", the
        // delete signal.
        assertEquals("", merge(sidecarWith(cullstackOnly, "ours.xmp"), 0, RatingsStore.Flag.NONE),
                "a file that existed only to carry our rating should go when the rating does");
    }

    /** Another app's fields in a second description keep the file when ours are cleared. */
    @Test
    void clearingOurFieldsKeepsAnotherAppsSecondDescription() throws Exception {
        // Our rating and another app's develop setting sit in two separate rdf:Description
        // elements. Emptying the first must not make the whole file look empty.
        String twoDescriptions = """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/">
                   <xmp:Rating>3</xmp:Rating>
                  </rdf:Description>
                  <rdf:Description rdf:about=""
                    xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                    crs:Exposure2012="+1.35"/>
                 </rdf:RDF>
                </x:xmpmeta>
                """;
        String merged = merge(sidecarWith(twoDescriptions, "split.xmp"), 0, RatingsStore.Flag.NONE);

        assertNotNull(merged);
        assertNotEquals("", merged, "the second description still holds another app's edits");
        assertTrue(merged.contains("+1.35"), "develop settings must survive having our data cleared");
    }

    /** An unparseable sidecar is left alone rather than replaced. */
    @Test
    void unparseableSidecarIsRefusedRatherThanReplaced() throws Exception {
        // Content that is not XML at all must yield null, the keep-as-is answer, rather than a
        // rebuilt file.
        assertNull(merge(sidecarWith("this is not xml at all", "broken.xmp"), 5, RatingsStore.Flag.NONE),
                "null tells the caller to leave the file alone; overwriting could destroy its contents");
    }
}
