/*
 * Checks that StableKey.parse splits a key back into its source, profile id and path. Keys built
 * by StableKey.of must round-trip. Hand-written keys without a profile, Windows paths and id-based
 * keys must parse as the assertions show.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.model.FileItem.Source;

import java.io.File;

import org.junit.jupiter.api.Test;

/** {@link StableKey#parse} inverts {@link StableKey#of} — proven here by
 *  parsing real keys, not by restating the format. */
class StableKeyParseTest {

    /**
     * Compares every part of the parse, and names the key in each failure message so the failing
     * case among many calls can be identified.
     */
    private static void assertParses(String key, Source source, String profileId, String path) {
        var p = StableKey.parse(key);
        assertEquals(source, p.source(), "source of " + key);
        assertEquals(profileId, p.profileId(), "profile of " + key);
        assertEquals(path, p.path(), "path of " + key);
    }

    @Test
    void roundTripsWhatOfProduces() {
        assertParses(StableKey.of(FileItem.ofWebDAV("a.jpg", "/photos/a.jpg", false, "prof1")),
                Source.WEBDAV, "prof1", "/photos/a.jpg");
        // The space inside this path must survive the round trip.
        assertParses(StableKey.of(FileItem.ofDropbox("b.jpg", "/Camera Uploads/b.jpg", false, "dbx")),
                Source.DROPBOX, "dbx", "/Camera Uploads/b.jpg");
        assertParses(StableKey.of(FileItem.ofSFTP("c.jpg", "/srv/pics/c.jpg", false, "nas")),
                Source.SFTP, "nas", "/srv/pics/c.jpg");
        assertParses(StableKey.of(FileItem.ofOneDrive("d.jpg", "/Pictures/d.jpg", false, "od1")),
                Source.ONEDRIVE, "od1", "/Pictures/d.jpg");
        // A local item has no profile, so the parse yields a null profile and the absolute path
        // that File produces on the running platform.
        var f = new File("/Users/jdoe/Pictures/e.jpg");
        assertParses(StableKey.of(FileItem.ofLocal(f)),
                Source.LOCAL, null, f.getAbsolutePath());
    }

    @Test
    void handlesKeysWrittenBeforeProfileIds() {
        // With a source prefix followed directly by a slash path, the profile is null and the
        // leading slash stays in the path.
        assertParses("webdav:/photos/a.jpg",   Source.WEBDAV,   null, "/photos/a.jpg");
        assertParses("sftp:/srv/b.jpg",        Source.SFTP,     null, "/srv/b.jpg");
        assertParses("dropbox:/c.jpg",         Source.DROPBOX,  null, "/c.jpg");
        assertParses("mobile:/DCIM/d.jpg",     Source.MOBILE,   null, "/DCIM/d.jpg");
    }

    @Test
    void keepsWindowsPathsLocal() {
        // A drive letter's colon must not be read as a source prefix.
        assertParses("C:\\Users\\jdoe\\Pictures\\a.jpg", Source.LOCAL, null,
                "C:\\Users\\jdoe\\Pictures\\a.jpg");
        assertParses("D:\\photos\\b.jpg", Source.LOCAL, null, "D:\\photos\\b.jpg");
    }

    @Test
    void handlesIdBackedBackends() {
        // For these sources the part after the prefix is an id rather than a slash path, and with
        // no second colon there is no profile.
        assertParses("photos:ABC-123", Source.PHOTOS, null, "ABC-123");
        assertParses("gphotos:MID123", Source.GOOGLE_PHOTOS, null, "MID123");
        // a profile id, when present, sits between the source and the id
        assertParses("gphotos:prof:MID123", Source.GOOGLE_PHOTOS, "prof", "MID123");
    }

    @Test
    void toleratesEmptyInput() {
        // Null and empty input both give null rather than a parsed result, so callers have to
        // check for it.
        assertNull(StableKey.parse(null));
        assertNull(StableKey.parse(""));
    }
}
