package com.sytera.cullstack.service;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The clearing paths must cover every cache the app manages: each one, ranged previews
 * included, has to be named by {@link CacheEvictor#managedSubpaths()}.
 */
class CacheClearCoverageTest {

    @Test
    void everyCacheTheEvictorManagesIsNamed() {
        List<String> managed = Arrays.asList(CacheEvictor.managedSubpaths());
        // Each remote protocol needs its own cache/<protocol> entry.
        for (String protocol : new String[] {"webdav", "sftp", "dropbox", "onedrive"}) {
            assertTrue(managed.contains("cache/" + protocol),
                    "no managed cache for " + protocol + ": " + managed);
        }
        assertTrue(managed.contains("cache/preview"),
                "ranged previews must be clearable: " + managed);
        assertTrue(managed.contains("thumbs"), managed.toString());
        assertTrue(managed.contains("embeddings"), managed.toString());
    }

    @Test
    void theListCannotBeMutatedByItsCallers() {
        String[] subpaths = CacheEvictor.managedSubpaths();
        // Callers get their own array: filling it must not reach the next call's result.
        Arrays.fill(subpaths, "wrecked");
        assertFalse(Arrays.asList(CacheEvictor.managedSubpaths()).contains("wrecked"));
        assertTrue(CacheEvictor.managedSubpaths().length > 0);
    }

    /**
     * The UI names are these entries minus the {@code cache/} prefix; each must be a single
     * folder and map back to its entry.
     */
    @Test
    void everyEntrySurvivesTheNameUsedByTheUi() {
        for (String subpath : CacheEvictor.managedSubpaths()) {
            // The UI name drops "cache/"; thumbs and embeddings sit outside it and keep their
            // names, e.g. "cache/sftp" shows as "sftp".
            String uiName = subpath.startsWith("cache/") ? subpath.substring("cache/".length()) : subpath;
            assertFalse(uiName.isEmpty(), "empty UI name from " + subpath);
            assertFalse(uiName.contains("/"), "UI name should be a single folder, got " + uiName);
            // Mapping back adds "cache/" to every name except thumbs and embeddings, and must give
            // the entry it started from.
            assertEquals(subpath, uiName.equals("thumbs") || uiName.equals("embeddings")
                    ? uiName : "cache/" + uiName, "round trip changed " + subpath);
        }
    }

    /**
     * Clearing the in-memory thumbnails can be called, twice, and afterwards an unknown key
     * loads nothing.
     */
    @Test
    void clearingThumbnailsInMemoryIsAvailableAndSafeToCallTwice() {
        // The cast selects the Executable overload of assertDoesNotThrow.
        assertDoesNotThrow((Executable) ImageService::clearMemoryThumbnails);
        assertDoesNotThrow((Executable) ImageService::clearMemoryThumbnails); // safe to call again
        // After clearing, a key never stored loads null instead of throwing.
        assertNull(ImageService.loadThumbnailByKey("rthumb|nothing|0|0"));
    }
}
