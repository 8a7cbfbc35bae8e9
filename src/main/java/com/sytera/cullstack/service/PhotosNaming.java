package com.sytera.cullstack.service;

import java.util.Locale;
import java.util.Map;

/**
 * Naming logic for items exported from Photos: corrects a file name's extension so it matches
 * the item's actual format, taken from its uniform type identifier or, failing that, from its
 * content name.
 */
public final class PhotosNaming {

    private PhotosNaming() {}

    /**
     * Pulls the name-bearing fields from an item's field map and names it. The keys read are
     * {@code filename}, {@code contentName} and {@code contentType} (UTI).
     */
    public static String nameOf(Map<?, ?> f) {
        // Values that are not Strings are treated as absent.
        return contentName(text(f.get("filename")),
                text(f.get("contentName")), text(f.get("contentType")));
    }

    private static String text(Object o) { return o instanceof String s ? s : null; }

    /**
     * Corrects {@code filename}'s extension to the item's true format.
     *
     * @param filename    item filename (may be {@code null} → returned as-is)
     * @param contentName content filename (e.g. {@code IMG_1234.JPG}), may be {@code null}
     * @param contentType UTI (e.g. {@code public.png}), may be {@code null}
     * @return the filename unchanged, or with its extension replaced by the true format
     */
    public static String contentName(String filename, String contentName, String contentType) {
        // A null or empty filename is returned unchanged whatever the other fields hold.
        if (filename == null || filename.isEmpty()) return filename;

        // 1) format from the UTI when it is known
        String trueExt = extensionForType(contentType);
        // 2) else the content name's own extension
        if (trueExt == null) trueExt = extensionOf(contentName);
        if (trueExt == null) return filename;               // can't determine → unchanged

        String fileExt = extensionOf(filename);
        // Compared through canonical, case-insensitively. "photo.JPEG" with public.jpeg is left as
        // is.
        if (fileExt != null && canonical(fileExt).equals(canonical(trueExt))) {
            return filename;                                // already correct
        }
        // Strips the old extension and its dot. "IMG_1.heic" with public.jpeg becomes "IMG_1.jpg".
        // A name without an extension just gets one appended.
        String base = fileExt == null ? filename
                : filename.substring(0, filename.length() - fileExt.length() - 1);
        // A type-derived extension is always lower case. One taken from contentName keeps its
        // original case, for example "JPG".
        return base + "." + trueExt;
    }

    /** Maps a UTI to the canonical extension the written file must carry, or {@code null}. */
    static String extensionForType(String uti) {
        if (uti == null) return null;
        // Trimmed and lower-cased, so " Public.JPEG" still maps to "jpg".
        return switch (uti.trim().toLowerCase(Locale.ROOT)) {
            case "public.jpeg"              -> "jpg";
            case "public.heic"              -> "heic";
            case "public.heif"              -> "heif";
            case "public.png"               -> "png";
            case "public.tiff"              -> "tif";
            case "com.compuserve.gif"       -> "gif";
            case "com.adobe.raw-image"      -> "dng";
            case "public.avif"              -> "avif";
            case "org.webmproject.webp"     -> "webp";
            case "com.microsoft.bmp"        -> "bmp";
            case "public.jpeg-2000"         -> "jp2";
            // video UTIs
            case "com.apple.quicktime-movie" -> "mov";
            case "public.mpeg-4"            -> "mp4";
            case "com.apple.m4v-video"      -> "m4v";
            case "public.avi"               -> "avi";
            case "public.3gpp"              -> "3gp";
            default                         -> null;     // unknown UTI
        };
    }

    /**
     * Extension (sans dot) of a filename, or {@code null} if it has no usable one. A dot as the
     * first character (a hidden {@code .foo}, no real ext) or the last character is not an
     * extension; a {@code /} or {@code \} means the dot is in a directory, not the base name.
     */
    static String extensionOf(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        // A leading dot (".foo") or a trailing dot ("name.") gives no extension. Only the text
        // after the last dot counts: "a.tar.gz" gives "gz".
        if (dot <= 0 || dot == path.length() - 1) return null;
        String ext = path.substring(dot + 1);
        // "dir.d/file" has its last dot in a directory name, so it is rejected.
        return (ext.indexOf('/') >= 0 || ext.indexOf('\\') >= 0) ? null : ext;
    }

    /** Normalises common extension aliases so an equivalent form does not trigger a rename. */
    private static String canonical(String ext) {
        return switch (ext.toLowerCase(Locale.ROOT)) {
            case "jpeg", "jpe" -> "jpg";
            case "tiff"        -> "tif";
            case "qt"          -> "mov";
            default            -> ext.toLowerCase(Locale.ROOT);
        };
    }
}
