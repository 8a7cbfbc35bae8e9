package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a photo's camera model — {@code EXIF IFD0 Make + Model}, e.g. {@code "Canon EOS R6"} —
 * for the camera filter.
 */
public final class CameraModels {

    private CameraModels() { }

    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * The photo's camera model, or {@code ""} when there is none (a directory, a non-local item, a
     * missing/unreadable file, or a photo with no camera EXIF). Local files only.
     */
    public static String of(FileItem item) {
        if (item == null || item.isDirectory() || !item.isLocal() || item.getLocalFile() == null) return "";
        // Key on stable identity + size + mtime, so a rewritten file misses the cache.
        String key = StableKey.of(item) + "|" + item.getSize() + "|" + item.getLastModified();
        // An empty result is cached too, so a file without camera EXIF is not re-read until its
        // size or mtime changes.
        return CACHE.computeIfAbsent(key, k -> read(item.getLocalFile()));
    }

    /**
     * Reads "Make + Model" from {@link ExifIFD0Directory}: Make = 271 (0x010F), Model = 272 (0x0110).
     * Never throws — anything unreadable is just {@code ""}.
     */
    static String read(File file) {
        if (file == null || !file.isFile()) return "";
        try {
            ExifIFD0Directory ifd0 = ImageMetadataReader.readMetadata(file)
                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 == null) return "";
            return name(ifd0.getString(TAG_MAKE), ifd0.getString(TAG_MODEL));
        } catch (Throwable t) {          // covers RuntimeException plus a vendor reader's LinkageError
            return "";
        }
    }

    /**
     * Joins make and model into one label, keeping the maker at most once. Many bodies record the model
     * with the maker already prepended ({@code "SONY"} + {@code "SONY DSC-RX0M2"} = {@code "SONY DSC-RX0M2"}),
     * and an {@code "Apple"} make is dropped since its model names the device on its own. Pure and
     * {@code static} so it is unit-testable without an image.
     */
    static String name(String make, String model) {
        String brand = make == null ? "" : make.trim();
        String id = model == null ? "" : model.trim();
        if (id.isEmpty()) return brand;
        if (brand.isEmpty()) return id;

        // Only the maker's first word is kept and compared: "SONY CORPORATION" + "DSC-RX0M2" gives
        // "SONY DSC-RX0M2".
        String firstWord = brand.split("\\s+")[0];
        // The prefix test ignores case. Locale.ROOT keeps the lowercasing independent of the
        // default locale.
        if (id.toLowerCase(Locale.ROOT).startsWith(firstWord.toLowerCase(Locale.ROOT))) return id;   // already carries the maker
        if (firstWord.equalsIgnoreCase("Apple")) return id;     // Apple models stand alone: "iPhone 14"
        return firstWord + " " + id;
    }

    private static final int TAG_MAKE = 0x010F;
    private static final int TAG_MODEL = 0x0110;
}
