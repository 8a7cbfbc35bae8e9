/*
 * Turns dragged items into one text block with a newline between records and five tab-separated
 * fields per record, and turns such text back into items, so encode and decode must keep the same
 * field order. from prefers that text over the plain file list, which lets an in-app drag keep
 * each item's profile and remote path, while drops from outside arrive as local files. present
 * only checks which kinds of content exist, so it can answer true while from still returns an
 * empty list.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;

/**
 * The app's drag & drop wire format: a tab-separated record per item under
 * the app-internal {@link #FORMAT} (kind, profile id, path, directory flag,
 * name) for local, WebDAV, SFTP, Dropbox, OneDrive and mobile items.
 * {@link #from(Dragboard)} decodes this format and falls back to plain
 * file dragboards, and {@link #present(Dragboard)} answers whether a drag
 * carries supported content.
 */
final class DragPayload {

    private DragPayload() { }

    static final DataFormat FORMAT =
            new DataFormat("application/x-sytera-fileitems");

    static String encode(List<FileItem> items) {
        StringBuilder drag = new StringBuilder();
        for (FileItem item : items) {
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            // The newline goes before every record except the first, so the text never ends with a
            // separator, and a skipped item adds nothing.
            if (drag.length() > 0) drag.append('\n');
            if (item.isLocal()) {
                // Local records leave the profile field empty (hence the two tabs) and write an
                // empty path when there is no local file; decode drops records with an empty path.
                String path = item.getLocalFile() == null ? "" : item.getLocalFile().getAbsolutePath();
                drag.append("LOCAL\t\t").append(path).append('\t')
                        .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isWebDAV()) {
                drag.append("WEBDAV\t").append(item.getProfileId()).append('\t')
                        .append(item.getWebdavPath()).append('\t')
                        .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isSFTP()) {
                drag.append("SFTP\t").append(item.getProfileId()).append('\t')
                        .append(item.getSftpPath()).append('\t')
                        .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isDropbox()) {
                drag.append("DROPBOX\t").append(item.getProfileId()).append('\t')
                        .append(item.getDropboxPath()).append('\t')
                        .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isOneDrive()) {
                drag.append("ONEDRIVE\t").append(item.getProfileId()).append('\t')
                        .append(item.getOneDrivePath()).append('\t')
                        .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isMobile()) {
                drag.append("MOBILE\t").append(item.getProfileId()).append('\t')
                        .append(item.getMobilePath()).append('\t')
                        .append(item.isDirectory()).append('\t').append(item.getName());
            }
        }
        // Items that match none of the kinds add no record, so the result can be an empty string.
        return drag.toString();
    }

    static List<FileItem> decode(String decoded) {
        List<FileItem> result = new ArrayList<>();
        if (decoded == null || decoded.isEmpty()) return result;
        // The limit of -1 keeps trailing empty fields, so a record with an empty name still has
        // five fields: "SFTP\tp1\t/a\tfalse\t" splits into SFTP, p1, /a, false and an empty
        // string.
        for (String line : decoded.split("\n", -1)) {
            String[] f = line.split("\t", -1);
            // Lines with fewer than five fields, such as a blank line, are skipped.
            if (f.length < 5) continue;
            String kind = f[0], profile = f[1], path = f[2];
            // Only the exact text "true" marks a directory; any other value reads as a file.
            boolean isDir = "true".equals(f[3]);
            String nm = f[4];
            // A kind that none of the cases match adds no item.
            switch (kind) {
                case "LOCAL" -> {
                    // A local item is rebuilt from its path alone; its directory flag and name
                    // fields are not used.
                    if (!path.isEmpty()) result.add(FileItem.ofLocal(new File(path)));
                }
                case "WEBDAV" -> result.add(FileItem.ofWebDAV(nm, path, isDir, profile));
                case "SFTP" -> result.add(FileItem.ofSFTP(nm, path, isDir, profile));
                case "DROPBOX" -> result.add(FileItem.ofDropbox(nm, path, isDir, profile));
                case "ONEDRIVE" -> result.add(FileItem.ofOneDrive(nm, path, isDir, profile));
                case "MOBILE" -> result.add(FileItem.ofMobile(nm, path, isDir, profile));
            }
        }
        return result;
    }

    static List<FileItem> from(Dragboard d) {
        // The internal format wins when it holds a non-empty string; an empty string falls through
        // to the file list.
        if (d.getContent(FORMAT) instanceof String s && !s.isEmpty()) {
            return decode(s);
        }
        if (d.hasFiles()) {
            List<FileItem> result = new ArrayList<>();
            for (File f : d.getFiles())
                result.add(FileItem.ofLocal(f));
            return result;
        }
        // With neither kind of content, the result is an empty immutable list.
        return List.of();
    }

    static boolean present(Dragboard d) {
        return d.hasContent(FORMAT) || d.hasFiles();
    }
}
