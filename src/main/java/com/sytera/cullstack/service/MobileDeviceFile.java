package com.sytera.cullstack.service;

/**
 * One file or folder listed on an attached phone or camera (see {@link MobileDevice}).
 */
public record MobileDeviceFile(String path, String name, boolean isDirectory, long size, long lastModified, String mimeType) {

    /**
     * An image or video: by the MIME type the device reported, or else by the
     * file's extension.
     */
    public boolean isMedia() {
        if (isDirectory) return false;
        // Only an image/ or video/ MIME type decides. Any other or missing type falls back to the
        // extension.
        if (mimeType != null && !mimeType.isEmpty()
                && (mimeType.startsWith("image/") || mimeType.startsWith("video/")))
            return true;
        String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        int dot = n.lastIndexOf('.');
        // No dot means not media. A trailing dot gives an empty extension, which matches nothing.
        if (dot < 0) return false;
        switch (n.substring(dot + 1)) {
            case "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tiff", "tif",
                 // Camera raw formats.
                 "raw", "dng", "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2", "raf",
                 "orf", "pef", "rw2", "x3f", "srw", "arq", "ori", "rwl", "crw", "3fr",
                 "fff", "iiq", "mrw", "dcr", "kdc", "erf", "mef", "mos", "mdc", "sti":
                return true;
        }
        // Video extensions.
        switch (n.substring(dot + 1)) {
            case "mp4", "mov", "m4v", "avi", "wmv", "flv", "webm", "mkv", "m2ts", "ts", "3gp":
                return true;
        }
        return false;
    }
}
