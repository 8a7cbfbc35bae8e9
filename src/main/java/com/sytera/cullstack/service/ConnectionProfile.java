package com.sytera.cullstack.service;

import java.io.File;
import java.util.UUID;

/**
 * A saved cloud-connection profile. Persisted by {@link ConnectionStore}.
 */
public final class ConnectionProfile {

    /**
     * Constant names are what the store writes, so renaming a constant makes saved profiles of
     * that type fail to load.
     */
    public enum Type { WEBDAV, SFTP, DROPBOX, PHOTOS, ONEDRIVE, GOOGLE_PHOTOS }

    public final String id;
    public String name;
    public Type type;
    public boolean autoConnect;

    // generic credentials (WebDAV user, SFTP)
    public String username;
    public String password;

    // WebDAV
    public String webdavUrl;
    public boolean webdavBypassSsl;

    // SFTP
    public String sftpHost;
    public int sftpPort;
    public String sftpKeyFile;
    public String sftpKeyPassphrase;
    /** How SFTP authenticates; stored as "password" when unset. */
    public String sftpAuthMode;

    /** Remote folder path of this connection's trash folder, or unset for the default. */
    public String trashFolder;

    // Dropbox
    public String dropboxAccessToken;
    public String dropboxRefreshToken;
    public String dropboxAccountName;

    // Microsoft OneDrive
    public String oneDriveAccessToken;
    public String oneDriveRefreshToken;
    public String oneDriveAccountName;

    // Google Photos
    public String googlePhotosAccessToken;
    public String googlePhotosRefreshToken;
    public String googlePhotosAccountName;

    public ConnectionProfile() {
        this.id = UUID.randomUUID().toString();
    }

    /**
     * A missing or blank id gets a fresh random one, so every profile has a non-empty id for the
     * store to match on.
     */
    public ConnectionProfile(String id) {
        this.id = (id == null || id.isBlank()) ? UUID.randomUUID().toString() : id;
    }

    /** A human display label for lists and tab tooltips. */
    public String displayLabel() {
        // A non-blank name always wins. Otherwise the label is built from the type's own fields,
        // and a null type or PHOTOS falls back to the id.
        if (name != null && !name.isBlank()) return name;
        if (type == Type.WEBDAV) return webdavUrl == null ? "WebDAV" : webdavUrl;
        if (type == Type.SFTP) {
            String host = sftpHost == null ? "sftp" : sftpHost;
            return (username == null ? "" : username + "@") + host;
        }
        if (type == Type.DROPBOX)
            return (dropboxAccountName == null || dropboxAccountName.isBlank()) ? "Dropbox" : "Dropbox · " + dropboxAccountName;
        if (type == Type.ONEDRIVE)
            return (oneDriveAccountName == null || oneDriveAccountName.isBlank()) ? "OneDrive" : "OneDrive · " + oneDriveAccountName;
        if (type == Type.GOOGLE_PHOTOS)
            return (googlePhotosAccountName == null || googlePhotosAccountName.isBlank()) ? "Google Photos" : "Google Photos · " + googlePhotosAccountName;
        return id;
    }

    /**
     * Checks only that the path names a readable regular file, not that the file holds a key.
     */
    public boolean hasUsableKeyFile() {
        if (sftpKeyFile == null || sftpKeyFile.isBlank()) return false;
        File f = new File(sftpKeyFile);
        return f.isFile() && f.canRead();
    }
}
