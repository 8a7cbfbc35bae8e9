package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * CSV export of ratings, flags, colors, tags, comments and any prompt metadata.
 * One row per file, in the order given.
 */
public final class MetadataCsv {
    private MetadataCsv() {}

    /** One CSV row's source: the display name, its where-path (absolute path or
     *  stable key), the grid item, and the file to read prompt metadata from
     *  (null = no prompt metadata). */
    public record Row(String name, String where, FileItem item, File file) {}

    /**
     * 17 columns. Each row must append exactly as many fields, in this order.
     */
    static final String HEADER =
            "filename,path,source,rating,flag,color,tags,comment,updated,seed,model,sampler,steps,cfg,size,prompt,negative\n";

    public static String build(List<Row> rows) {
        RatingsStore store = RatingsStore.get();
        StringBuilder sb = new StringBuilder(HEADER);
        for (Row r : rows) {
            FileItem item = r.item();
            PromptMetadata m = promptOf(r);            // cached; may be null (no prompt metadata)
            RatingsStore.Rating u = store.get(item);
            // All tags go into one field, separated by ';'.
            String tags = store.userTagsForFile(item).stream().map(RatingsStore.Tag::name).collect(Collectors.joining(";"));
            String comment = store.getComment(item);
            // Stars and the flag's enum name are written without field(), since they cannot
            // contain a comma or a quote.
            sb.append(field(r.name())).append(',').append(field(r.where())).append(',')
              .append(field(m != null ? m.source : "")).append(',')
              .append(u.stars()).append(',').append(u.flag().name()).append(',')
              .append(field(u.color().name())).append(',').append(field(tags)).append(',')
              .append(field(comment != null ? comment : "")).append(',')
              .append(store.getUpdated(item)).append(',')
              .append(field(m != null ? m.seed : "")).append(',')
              .append(field(m != null ? m.model : "")).append(',')
              .append(field(m != null ? m.sampler : "")).append(',')
              .append(field(m != null ? m.steps : "")).append(',')
              .append(field(m != null ? m.cfg : "")).append(',')
              .append(field(m != null ? m.size : "")).append(',')
              .append(field(m != null ? m.prompt : "")).append(',')
              .append(field(m != null ? m.negative : "")).append('\n');
        }
        return sb.toString();
    }

    /** True if any row has either user metadata OR prompt metadata. */
    public static boolean anyData(List<Row> rows) {
        RatingsStore store = RatingsStore.get();
        // Reading prompt metadata here fills the cache, so a following build() over the same rows
        // does not parse the files again.
        return rows.stream().anyMatch(r -> store.hasData(StableKey.of(r.item())) || promptOf(r) != null);
    }

    /** Prompt metadata per file path and mtime, read once; the 256 most recently
     *  used entries are kept. */
    private static final java.util.Map<String, Optional<PromptMetadata>> PROMPTS =
            new LinkedHashMap<String, Optional<PromptMetadata>>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Optional<PromptMetadata>> e) {
                    // The access-order map (third argument true) plus this check evicts the least
                    // recently used entry beyond 256.
                    return size() > 256; } } ;
    private static PromptMetadata promptOf(Row r) {
        if (r.file() == null) return null;              // no file — no prompt to read
        // lastModified is part of the key, so a changed file is read again. Optional records "none
        // found", which computeIfAbsent would not store for a null.
        String cacheKey = r.file().getAbsolutePath() + "|" + r.file().lastModified();
        // An access-order LinkedHashMap changes its structure even on lookups and is not
        // thread-safe, hence the lock.
        synchronized (PROMPTS) {
            return PROMPTS.computeIfAbsent(cacheKey, k -> Optional.ofNullable(PromptMetadata.read(r.file()))).orElse(null);
        }
    }

    /** The "where" string for a row: the local file's absolute path when there
     *  is one, else the stable key. */
    public static String where(FileItem item) {
        return item.isLocal() && item.getLocalFile() != null
            ? item.getLocalFile().getAbsolutePath() : StableKey.of(item);
    }

    /**
     * Null and empty both give an empty field. Quoting doubles inner quotes, e.g. a"b,c becomes
     * "a""b,c".
     */
    static String field(String v) {
        if (v == null || v.isEmpty()) return "";
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }
}
