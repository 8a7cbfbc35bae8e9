/*
 * Maps a browsed folder item to a remote destination, or to null when the item cannot be one,
 * including smart albums, pathless items and local sources.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RemoteBackends;

/** A remote destination folder: source, profile and path. */
record RemoteDest(FileItem.Source source, String profileId, String path) {
    static RemoteDest fromItem(FileItem it) {
        // Parent links, headers and plain files are never destinations.
        if (it == null || it.isParentNav() || it.isHeader() || !it.isDirectory()) return null;
        if (it.getSource() == FileItem.Source.PHOTOS) {
            // Smart albums are not destinations.
            if (it.isPhotosSmartAlbum()) return null;
            // Photos destinations carry the album trail instead of a backend path.
            return new RemoteDest(FileItem.Source.PHOTOS, it.getProfileId(),
                    MainController.photosTrailFor(it));
        }
        String p = RemoteBackends.pathOf(it);
        if (p == null) return null;
        return switch (it.getSource()) {
            // Only these four backends qualify, with the trailing slash of the path stripped.
            case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                new RemoteDest(it.getSource(), it.getProfileId(), MainController.stripTrailingSlash(p));
            default -> null;
        };
    }
}
