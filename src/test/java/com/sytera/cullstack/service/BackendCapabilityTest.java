/*
 * Pins down RemoteBackends.acceptsImports and isWritable for each FileItem.Source. Photos takes
 * imports but cannot be written to, Google Photos and Mobile refuse both, and the five drive-like
 * sources allow both. A null source answers false to both checks, and every enum constant must be
 * answerable without an exception.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import org.junit.jupiter.api.Test;

class BackendCapabilityTest {

    @Test
    void photosAcceptsImportsButIsNotWritable() {
        // Among the sources tested here, Photos is the only one where the two checks give
        // different answers, so both assertions are needed.
        assertTrue(RemoteBackends.acceptsImports(FileItem.Source.PHOTOS),
                "Photos takes imports via PHAssetCreationRequest");
        assertFalse(RemoteBackends.isWritable(FileItem.Source.PHOTOS),
                "Photos has no folders to create and nothing to rename");
    }

    @Test
    void readOnlyBackendsAcceptNothing() {
        // These two sources must refuse both imports and writes.
        assertFalse(RemoteBackends.acceptsImports(FileItem.Source.GOOGLE_PHOTOS));
        assertFalse(RemoteBackends.acceptsImports(FileItem.Source.MOBILE));
        assertFalse(RemoteBackends.isWritable(FileItem.Source.GOOGLE_PHOTOS));
        assertFalse(RemoteBackends.isWritable(FileItem.Source.MOBILE));
    }

    @Test
    void writableDrivesAnswerYesToBoth() {
        // Adding the source to each message makes a failure name the backend that broke inside the
        // loop.
        for (FileItem.Source s : new FileItem.Source[] {
                FileItem.Source.LOCAL, FileItem.Source.WEBDAV, FileItem.Source.SFTP,
                FileItem.Source.DROPBOX, FileItem.Source.ONEDRIVE }) {
            assertTrue(RemoteBackends.isWritable(s), s + " should be writable");
            assertTrue(RemoteBackends.acceptsImports(s), s + " should accept imports");
        }
    }

    @Test
    void nullIsNeverACapability() {
        // Null must be answered with false rather than an exception.
        assertFalse(RemoteBackends.acceptsImports(null));
        assertFalse(RemoteBackends.isWritable((FileItem.Source) null));
    }

    @Test
    void everySourceIsClassified() {
        // Every source must be answerable by both capability checks without failing.
        for (FileItem.Source s : FileItem.Source.values()) {
            // The return values are discarded. The test fails only if a call throws for some
            // constant, so any newly added Source value is checked automatically.
            RemoteBackends.acceptsImports(s);
            RemoteBackends.isWritable(s);
        }
    }
}
