package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Everything {@link ImageMetadataReader} can pull out of one file, grouped by
 * directory name, plus the culling data (rating, label, keywords) embedded in XMP.
 * Read fresh on every call, never cached.
 */
public final class MetadataReport {
    private MetadataReport() {}

    public record Field(String group, String name, String value) {}

    /** Culling data embedded in XMP. The same properties are ALSO in {@link Report#fields}. */
    public record Embedded(String rating, String label, List<String> keywords) {}

    public record Report(List<Field> fields, Embedded embedded) {}

    /**
     * Parse {@code file}. Throws {@link IOException} for a file we can't make
     * sense of at all.
     */
    public static Report read(File file) throws IOException {
        Metadata md;
        try {
            md = ImageMetadataReader.readMetadata(file);
        } catch (ImageProcessingException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e.getMessage(), e);
        }
        List<Field> out = new ArrayList<>();
        String rating = null, label = null;
        List<String> keywords = new ArrayList<>();
        for (Directory d : md.getDirectories()) {
            if (d instanceof XmpDirectory xmp) {
                // Sorted by property name.
                for (var e : new TreeMap<>(xmp.getXmpProperties()).entrySet()) {
                    out.add(new Field("XMP", e.getKey(), e.getValue()));
                    String k = e.getKey();
                    // With several XMP directories, the last rating or label wins, while keywords
                    // accumulate across all of them.
                    if (k.equals("xmp:Rating"))      rating = e.getValue();
                    else if (k.equals("xmp:Label"))  label = e.getValue();
                    else if (k.startsWith("dc:subject[")) keywords.add(e.getValue());
                }
                continue;
            }
            for (Tag t : d.getTags()) {
                String v = t.getDescription();    // human form: units, meanings
                // Tags without a readable description are left out.
                if (v == null || v.isBlank()) continue;
                out.add(new Field(d.getName(), t.getTagName(), v));
            }
            // Reader errors are listed too, rather than dropped.
            for (String err : d.getErrors()) out.add(new Field(d.getName(), "(error)", err));
        }
        return new Report(out, new Embedded(rating, label, keywords));
    }

    /**
     * A local file for THIS file, for {@link #read}. Local is itself, and a
     * remote file already in the cache is the cached copy. Otherwise the head
     * of the file ({@link #HEAD} bytes) is ranged into a temp file; if that
     * can't be parsed, the whole file is resolved.
     */
    public static Readable readable(FileItem item, RemoteAdapter adapter) throws IOException {
        return readable(item, adapter, true);
    }

    /**
     * {@code resolve=false} gives {@code null} instead of resolving the whole
     * file when the head isn't enough.
     */
    public static Readable readable(FileItem item, RemoteAdapter adapter, boolean resolve) throws IOException {
        if (item.isLocal()) return new Readable(item.getLocalFile(), false);
        File cached = FileResolver.cachedFileFor(item);
        if (cached != null) return new Readable(cached, false);
        // With no adapter, or no reader, this falls through to resolving the whole file.
        if (adapter != null) try (var reader = adapter.openRange(RemoteBackends.pathOf(item), item.getSize())) {
            if (reader != null) {
                // A size of zero or less means unknown, so the reader's own length is used.
                long want = item.getSize() > 0 ? item.getSize() : reader.length();
                // The item's name is the suffix, so the temp file keeps its extension.
                File tmp = Files.createTempFile("cullstack-meta-", "-" + item.getName()).toFile();
                // At most HEAD bytes (1 MiB) are read. The min with an int keeps the cast in
                // range.
                try {
                    Files.write(tmp.toPath(), reader.readFully(0, (int) Math.min(HEAD, want)));
                } catch (IOException e) { tmp.delete(); throw e; }
                try {
                    // This parse is only a probe. Its result is discarded and read() parses the
                    // file again.
                    ImageMetadataReader.readMetadata(tmp);   // unreadable head → try the whole file
                    // Only this path returns temporary=true. The others point at files not created
                    // here.
                    return new Readable(tmp, true);
                } catch (Exception empty) { tmp.delete(); }
            }
        }
        // It is also null when no head could be read at all.
        if (!resolve) return null;
        File f = FileResolver.resolve(item);
        if (f == null) throw new IOException("can't reach " + item.getName());
        return new Readable(f, false);
    }

    public record Readable(File file, boolean temporary) {}

    /** How much of a remote file's head is read for metadata. */
    static final int HEAD = 1_048_576;
}
