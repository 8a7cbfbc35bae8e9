package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Json;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generation metadata that AI image tools leave in their files: the prompt, negative prompt and
 * sampling settings. Read from PNG text chunks (tEXt, zTXt, iTXt: A1111 "parameters", ComfyUI
 * "prompt", XMP) and from the EXIF UserComment and XMP of JPEG and WebP files. Any field may be null.
 *
 * <p>Results are cached per path and modification time, "nothing found" included, so each file is
 * parsed once. {@link #readIfKnown} and {@link #isLikelyAiIfKnown} only consult the cache and read
 * on a background thread.
 */
public final class PromptMetadata {

    private static final Logger log = LoggerFactory.getLogger(PromptMetadata.class);

    /** The tool that wrote it, e.g. "A1111", "ComfyUI". */
    public final String source;
    public final String prompt;
    public final String negative;
    public final String seed;
    public final String model;
    public final String sampler;
    public final String steps;
    public final String cfg;
    /** Output size as "WxH". */
    public final String size;

    private PromptMetadata(Fields f) {
        source = f.source;
        prompt = f.prompt;
        negative = f.negative;
        seed = f.seed;
        model = f.model;
        sampler = f.sampler;
        steps = f.steps;
        cfg = f.cfg;
        size = f.size;
    }

    /** Mutable collector for one parse; blank values become null. */
    private static final class Fields {
        String source, prompt, negative, seed, model, sampler, steps, cfg, size;

        Fields(String source) { this.source = source; }

        PromptMetadata build() {
            prompt = clean(prompt);
            negative = clean(negative);
            seed = clean(seed);
            model = clean(model);
            sampler = clean(sampler);
            steps = clean(steps);
            cfg = clean(cfg);
            size = clean(size);
            return new PromptMetadata(this);
        }
    }

    // ---- cache and background reads ----

    /** A cached answer: {@code meta} is null when the file holds nothing. */
    private record Entry(PromptMetadata meta) {}

    private static final int CACHE_SIZE = 4096;
    /** Keyed by path and modification time; the least recently used entries go first. Guarded by itself. */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, PromptMetadata.Entry> e) {
            return size() > CACHE_SIZE;
        }
    };
    /** Background reads in flight, with the callbacks waiting for each. Guarded by itself. */
    private static final Map<String, List<Runnable>> PENDING = new HashMap<>();
    private static final ExecutorService READER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "prompt-meta");
        t.setDaemon(true);
        return t;
    });

    private static String key(File f, long modified) {
        return f.getAbsolutePath() + "|" + modified;
    }

    private static Entry cached(String key) {
        synchronized (CACHE) {
            return CACHE.get(key);
        }
    }

    /** Stores a result unless one is already there; returns the entry that stays. */
    private static Entry store(String key, PromptMetadata meta) {
        synchronized (CACHE) {
            Entry e = CACHE.get(key);
            if (e == null) {
                e = new Entry(meta);
                CACHE.put(key, e);
            }
            return e;
        }
    }

    /** The file's metadata, read now on a cache miss; null when there is none. */
    public static PromptMetadata read(File file) {
        if (file == null) return null;
        String key = key(file, file.lastModified());
        Entry e = cached(key);
        return e != null ? e.meta : store(key, parseQuietly(file)).meta;
    }

    /**
     * Cache-only lookup. A miss answers null at once and starts a background read; when that read
     * finds metadata, {@code onFound} runs on the reading thread. Nothing is announced for a file
     * that holds none.
     */
    public static PromptMetadata readIfKnown(File file, long modified, Runnable onFound) {
        if (file == null) return null;
        String key = key(file, modified);
        Entry e = cached(key);
        if (e != null) return e.meta;
        readInBackground(file, key, onFound);
        return null;
    }

    /**
     * Whether the file looks AI-generated, from the cache only: null while unknown, in which case a
     * background read starts and {@code onKnown} runs if it finds the file generated. The cache is
     * keyed by path and modification time, so {@code size} is not needed to tell versions apart.
     */
    public static Boolean isLikelyAiIfKnown(File file, long size, long modified, Runnable onKnown) {
        if (file == null) return null;
        String key = key(file, modified);
        Entry e = cached(key);
        if (e != null) return e.meta != null;
        readInBackground(file, key, onKnown);
        return null;
    }

    /** Whether the file carries AI generation metadata; reads it now on a cache miss. */
    public static boolean isLikelyAi(File file) {
        return read(file) != null;
    }

    /** Whether the file's EXIF names a camera make or model, i.e. it came from a camera. */
    public static boolean hasCameraExif(File file) {
        if (file == null || !file.isFile()) return false;
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);
            for (ExifIFD0Directory d : md.getDirectoriesOfType(ExifIFD0Directory.class)) {
                if (isCameraName(d.getString(ExifIFD0Directory.TAG_MAKE))
                        || isCameraName(d.getString(ExifIFD0Directory.TAG_MODEL))) return true;
            }
        } catch (Exception e) {
            log.debug("[prompt-meta] no EXIF in " + file.getName() + ": " + e.getMessage());
        }
        return false;
    }

    /** ComfyUI's WebP saver puts its graphs into Make and Model; those are not camera names. */
    private static boolean isCameraName(String s) {
        return s != null && !s.isBlank() && !s.startsWith("prompt:") && !s.startsWith("workflow:");
    }

    private static void readInBackground(File file, String key, Runnable callback) {
        synchronized (PENDING) {
            List<Runnable> waiting = PENDING.get(key);
            boolean start = waiting == null;
            if (start) PENDING.put(key, waiting = new ArrayList<>());
            if (callback != null) waiting.add(callback);
            if (!start) return;
        }
        READER.execute(() -> {
            Entry e = store(key, parseQuietly(file));
            List<Runnable> callbacks;
            synchronized (PENDING) {
                callbacks = PENDING.remove(key);
            }
            if (e.meta == null) return;
            for (Runnable r : callbacks) {
                try {
                    r.run();
                } catch (RuntimeException ex) {
                    log.debug("[prompt-meta] callback failed: " + ex);
                }
            }
        });
    }

    // ---- parsing ----

    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
    /** Text chunks beyond this size are skipped. */
    private static final int MAX_TEXT_CHUNK = 16 << 20;

    private static PromptMetadata parseQuietly(File file) {
        try {
            return parse(file);
        } catch (Exception e) {
            log.debug("[prompt-meta] " + file.getName() + ": " + e);
            return null;
        }
    }

    private static PromptMetadata parse(File file) throws Exception {
        if (!file.isFile()) return null;
        byte[] head;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            head = in.readNBytes(12);
        }
        if (head.length >= 8 && Arrays.equals(Arrays.copyOf(head, 8), PNG_SIGNATURE)) {
            return fromPngText(pngText(file));
        }
        boolean jpeg = head.length >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8;
        boolean webp = head.length >= 12 && new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WEBP");
        return jpeg || webp ? fromExif(ImageMetadataReader.readMetadata(file)) : null;
    }

    /** Every text chunk of a PNG, keyword to text; the first chunk of a keyword wins. CRCs are not checked. */
    private static Map<String, String> pngText(File file) throws Exception {
        Map<String, String> texts = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            in.skipNBytes(PNG_SIGNATURE.length);
            while (true) {
                int length = in.readInt();
                String type = new String(in.readNBytes(4), StandardCharsets.US_ASCII);
                if (length < 0) break;
                boolean text = type.equals("tEXt") || type.equals("zTXt") || type.equals("iTXt");
                if (text && length <= MAX_TEXT_CHUNK) {
                    byte[] data = in.readNBytes(length);
                    if (data.length < length) break;
                    String[] kv = textChunk(type, data);
                    if (kv != null) texts.putIfAbsent(kv[0], kv[1]);
                } else {
                    in.skipNBytes(length);
                }
                in.skipNBytes(4); // CRC
                if (type.equals("IEND")) break;
            }
        } catch (EOFException truncated) {
            // Whatever was read before the end still counts.
        }
        return texts;
    }

    /** Keyword and text of one tEXt, zTXt or iTXt chunk; null when malformed. */
    private static String[] textChunk(String type, byte[] d) throws Exception {
        int nul = indexOf(d, 0);
        if (nul <= 0) return null;
        String keyword = new String(d, 0, nul, StandardCharsets.ISO_8859_1);
        int p = nul + 1;
        switch (type) {
            case "tEXt":
                return new String[] { keyword, latin1OrUtf8(Arrays.copyOfRange(d, p, d.length)) };
            case "zTXt":
                // One compression-method byte (0 = zlib), then the compressed text.
                return new String[] { keyword, latin1OrUtf8(inflate(Arrays.copyOfRange(d, p + 1, d.length))) };
            default: {
                // iTXt: compression flag, method, language tag NUL, translated keyword NUL, UTF-8 text.
                if (p + 2 > d.length) return null;
                boolean compressed = d[p] != 0;
                int lang = indexOf(d, p + 2);
                int translated = lang < 0 ? -1 : indexOf(d, lang + 1);
                if (translated < 0) return null;
                byte[] body = Arrays.copyOfRange(d, translated + 1, d.length);
                return new String[] { keyword, new String(compressed ? inflate(body) : body, StandardCharsets.UTF_8) };
            }
        }
    }

    private static int indexOf(byte[] d, int from) {
        for (int i = from; i < d.length; i++) if (d[i] == 0) return i;
        return -1;
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buf = new byte[64 * 1024];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                out.write(buf, 0, n);
                if (out.size() > MAX_TEXT_CHUNK) break;
            }
            return out.toByteArray();
        } finally {
            inf.end();
        }
    }

    /** tEXt is Latin-1 by the spec, but several tools write UTF-8 into it; valid UTF-8 is taken as such. */
    private static String latin1OrUtf8(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static PromptMetadata fromPngText(Map<String, String> t) {
        PromptMetadata m = null;
        String parameters = t.get("parameters");
        if (parameters != null) m = fromA1111(parameters, false);
        if (m == null && t.containsKey("prompt")) m = fromComfyPrompt(t.get("prompt"));
        if (m == null && t.containsKey("XML:com.adobe.xmp")) {
            try {
                m = fromXmp(XMPMetaFactory.parseFromString(t.get("XML:com.adobe.xmp")));
            } catch (Exception e) {
                log.debug("[prompt-meta] unreadable XMP chunk: " + e.getMessage());
            }
        }
        return m;
    }

    private static PromptMetadata fromExif(Metadata md) throws Exception {
        for (ExifSubIFDDirectory d : md.getDirectoriesOfType(ExifSubIFDDirectory.class)) {
            String comment = userComment(d.getByteArray(ExifSubIFDDirectory.TAG_USER_COMMENT));
            PromptMetadata m = comment == null ? null : fromA1111(comment, true);
            if (m != null) return m;
        }
        for (ExifIFD0Directory d : md.getDirectoriesOfType(ExifIFD0Directory.class)) {
            for (int tag : new int[] { ExifIFD0Directory.TAG_MODEL, ExifIFD0Directory.TAG_MAKE }) {
                String s = d.getString(tag);
                PromptMetadata m = s == null ? null
                        : s.startsWith("prompt:") ? fromComfyPrompt(s.substring(7)) : null;
                if (m != null) return m;
            }
        }
        for (XmpDirectory d : md.getDirectoriesOfType(XmpDirectory.class)) {
            PromptMetadata m = d.getXMPMeta() == null ? null : fromXmp(d.getXMPMeta());
            if (m != null) return m;
        }
        return null;
    }

    /**
     * EXIF UserComment: an eight-byte character code, then the text. "UNICODE" is UTF-16 in either
     * byte order (A1111 writes big-endian), told apart by where the zero bytes of ASCII fall.
     */
    private static String userComment(byte[] b) {
        if (b == null || b.length <= 8) return null;
        String code = new String(b, 0, 8, StandardCharsets.US_ASCII).trim();
        Charset cs = StandardCharsets.UTF_8;
        if (code.startsWith("UNICODE")) {
            boolean le = b.length > 9 && b[8] != 0 && b[9] == 0;
            cs = le ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE;
        }
        String s = new String(b, 8, b.length - 8, cs).replace("\0", "").strip();
        return s.isEmpty() ? null : s;
    }

    /** One "key: value" pair of A1111's parameter line; a value may be quoted when it holds commas. */
    private static final Pattern PARAM = Pattern.compile("\\s*(\\w[\\w \\-/]*):\\s*(\"(?:\\\\.|[^\\\\\"])+\"|[^,]*)(?:,|$)");

    /**
     * The A1111 (and Forge, SD.Next) text: prompt lines, an optional "Negative prompt:" section,
     * then one line of at least three "key: value" pairs. With {@code needParams} a text without
     * that line is not taken as a prompt.
     */
    private static PromptMetadata fromA1111(String text, boolean needParams) {
        String[] lines = text.strip().split("\\r?\\n");
        Map<String, String> params = paramLine(lines[lines.length - 1]);
        int end = params.size() >= 3 ? lines.length - 1 : lines.length;
        if (end == lines.length) {
            if (needParams) return null;
            params = Map.of();
        }
        StringBuilder prompt = new StringBuilder(), negative = new StringBuilder();
        boolean inNegative = false;
        for (int i = 0; i < end; i++) {
            String line = lines[i];
            if (line.startsWith("Negative prompt:")) {
                inNegative = true;
                line = line.substring("Negative prompt:".length()).strip();
            }
            StringBuilder sb = inNegative ? negative : prompt;
            if (!sb.isEmpty()) sb.append('\n');
            sb.append(line);
        }
        Fields f = new Fields("A1111");
        f.prompt = prompt.toString();
        f.negative = negative.toString();
        f.steps = params.get("Steps");
        f.sampler = params.get("Sampler");
        f.cfg = params.get("CFG scale");
        f.seed = params.get("Seed");
        f.size = params.get("Size");
        f.model = params.containsKey("Model") ? params.get("Model") : params.get("Model hash");
        PromptMetadata m = f.build();
        return m.prompt == null && params.isEmpty() ? null : m;
    }

    private static Map<String, String> paramLine(String line) {
        Map<String, String> params = new LinkedHashMap<>();
        Matcher m = PARAM.matcher(line);
        int at = 0;
        while (at < line.length() && m.find(at) && m.start() == at) {
            String v = m.group(2).strip();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            params.put(m.group(1).strip(), v);
            if (m.end() == at) break;
            at = m.end();
        }
        return params;
    }

    /**
     * ComfyUI's API graph ("prompt" chunk): node id to {class_type, inputs}, where an input that
     * is a link reads [node id, output index]. The sampler node leads to the positive and negative
     * text, the checkpoint and the latent size.
     */
    @SuppressWarnings("unchecked")
    private static PromptMetadata fromComfyPrompt(String json) {
        Map<String, Object> graph = parseJson(json);
        if (graph == null) return null;
        Fields f = new Fields("ComfyUI");
        Map<String, Object> sampler = null;
        for (Object v : graph.values()) {
            Map<String, Object> in = inputs(v);
            if (in.containsKey("positive") && String.valueOf(((Map<String, Object>) v).get("class_type")).contains("Sampler")) {
                sampler = in;
                break;
            }
        }
        if (sampler != null) {
            f.prompt = comfyText(graph, sampler.get("positive"), 0);
            f.negative = comfyText(graph, sampler.get("negative"), 0);
            f.seed = scalar(sampler.containsKey("seed") ? sampler.get("seed") : sampler.get("noise_seed"));
            f.steps = scalar(sampler.get("steps"));
            f.cfg = scalar(sampler.get("cfg"));
            f.sampler = scalar(sampler.get("sampler_name"));
            f.model = comfyModel(graph, sampler.get("model"), 0);
            Map<String, Object> latent = inputs(linked(graph, sampler.get("latent_image")));
            if (scalar(latent.get("width")) != null && scalar(latent.get("height")) != null) {
                f.size = scalar(latent.get("width")) + "x" + scalar(latent.get("height"));
            }
        } else {
            // No sampler: the first text encoder's text is the prompt.
            for (Object v : graph.values()) {
                if (inputs(v).get("text") instanceof String s) {
                    f.prompt = s;
                    break;
                }
            }
        }
        return f.prompt == null && f.model == null && sampler == null ? null : f.build();
    }

    /** Follows a link to its node's text, through nodes that pass conditioning or text on. */
    private static String comfyText(Map<String, Object> graph, Object link, int depth) {
        Map<String, Object> in = inputs(linked(graph, link));
        if (in.isEmpty() || depth > 8) return null;
        for (String k : new String[] { "text", "text_g", "prompt", "string", "value", "text_l" }) {
            Object v = in.get(k);
            if (v instanceof String s) return s;
            if (v instanceof List<?>) return comfyText(graph, v, depth + 1);
        }
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().startsWith("conditioning") && e.getValue() instanceof List<?>) {
                return comfyText(graph, e.getValue(), depth + 1);
            }
        }
        return null;
    }

    /** Follows the model link back, through LoRA and patch nodes, to the loader's file name. */
    private static String comfyModel(Map<String, Object> graph, Object link, int depth) {
        Map<String, Object> in = inputs(linked(graph, link));
        if (in.isEmpty() || depth > 16) return null;
        for (String k : new String[] { "ckpt_name", "unet_name", "model_name" }) {
            if (in.get(k) instanceof String s) return s;
        }
        return comfyModel(graph, in.get("model"), depth + 1);
    }

    private static Object linked(Map<String, Object> graph, Object link) {
        return link instanceof List<?> l && !l.isEmpty() ? graph.get(scalar(l.get(0))) : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> inputs(Object node) {
        return node instanceof Map<?, ?> n && n.get("inputs") instanceof Map<?, ?> in
                ? (Map<String, Object>) in : Map.of();
    }

    private static final String IPTC_EXT_NS = "http://iptc.org/std/Iptc4xmpExt/2008-02-29/";

    /**
     * XMP: A1111 text carried in exif:UserComment, or an IPTC digital source type that declares
     * the image made by a trained model (as Midjourney, DALL·E and Firefly mark theirs), with its
     * description as the prompt.
     */
    private static PromptMetadata fromXmp(XMPMeta xmp) throws Exception {
        String comment = localized(xmp, XMPConst.NS_EXIF, "UserComment");
        PromptMetadata m = comment == null ? null : fromA1111(comment, true);
        if (m != null) return m;
        String type = xmp.getPropertyString(IPTC_EXT_NS, "DigitalSourceType");
        if (type == null || !type.toLowerCase(Locale.ROOT).contains("trainedalgorithmicmedia")) return null;
        String tool = xmp.getPropertyString(XMPConst.NS_XMP, "CreatorTool");
        Fields f = new Fields(tool != null && !tool.isBlank() ? tool : "AI");
        f.prompt = localized(xmp, XMPConst.NS_DC, "description");
        return f.build();
    }

    private static String localized(XMPMeta xmp, String ns, String name) throws Exception {
        if (!xmp.doesPropertyExist(ns, name)) return null;
        var text = xmp.getLocalizedText(ns, name, null, XMPConst.X_DEFAULT);
        return text != null ? text.getValue() : xmp.getPropertyString(ns, name);
    }

    private static Map<String, Object> parseJson(String json) {
        try {
            return json == null ? null : Json.parseObject(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A JSON scalar as text: whole numbers without a decimal point; null for anything else. */
    private static String scalar(Object v) {
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return v instanceof String || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : null;
    }

    private static String clean(String s) {
        return s == null || s.isBlank() ? null : s.strip();
    }
}
