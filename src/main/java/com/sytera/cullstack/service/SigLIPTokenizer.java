/*
 * Turns text into the fixed-length id array the SigLIP 2 text model takes, driven entirely by a
 * parsed HuggingFace tokenizer.json. The constructor reads the vocabulary, merge ranks, special
 * ids and the post-processor template once. After that, encode runs a fixed path: normalize the
 * whole string, split it into words, BPE-merge each word's code points, map the pieces to ids with
 * byte fallback or unk, then frame the ids with prefix and suffix and pad to MAX_LEN. The instance
 * is not changed after construction.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Text tokenizer for the SigLIP 2 text tower, read from a HuggingFace {@code tokenizer.json}
 * (Gemma's SentencePiece BPE with byte fallback). Applies the
 * file's normalizer, pre-tokenizer and post-processor template, makes sure the sequence ends
 * with EOS, and pads or truncates to the fixed {@value #MAX_LEN} ids the model was trained with.
 */
public final class SigLIPTokenizer {

    /** Token count of the text input. */
    static final int MAX_LEN = 64;

    private final Map<String, Object> normalizer;
    private final Map<String, Object> preTokenizer;
    private final Map<String, Integer> vocab = new HashMap<>();
    /** BPE: "left\0right" to merge rank. */
    private final Map<String, Integer> mergeRanks;
    /**
     * Flags from the model section, each false when the key is absent.
     */
    private final boolean byteFallback, fuseUnk, ignoreMerges;
    private final int unkId, padId;
    private final int[] prefix, suffix;

    private SigLIPTokenizer(Map<String, Object> root) {
        normalizer = map(root.get("normalizer"));
        preTokenizer = map(root.get("pre_tokenizer"));
        Map<String, Object> model = map(root.get("model"));
        if (model == null) throw new IllegalArgumentException("tokenizer.json has no model");
        byteFallback = Json.bool(model, "byte_fallback", false);
        fuseUnk = Json.bool(model, "fuse_unk", false);
        ignoreMerges = Json.bool(model, "ignore_merges", false);
        Map<String, Integer> added = new HashMap<>();
        if (root.get("added_tokens") instanceof List<?> list) {
            for (Object o : list) {
                Map<String, Object> t = map(o);
                // Added tokens by content; idOf consults them before the vocabulary.
                if (t != null) added.put(Json.str(t, "content", ""), (int) Json.num(t, "id", -1));
            }
        }
        for (Map.Entry<String, Object> e : map(model.get("vocab")).entrySet()) {
            vocab.put(e.getKey(), ((Number) e.getValue()).intValue());
        }
        mergeRanks = new HashMap<>();
        // Merges come either as two-element lists or as "left right" strings split at the first
        // space; the position in the list is the rank, and lower ranks merge first.
        List<?> merges = model.get("merges") instanceof List<?> l ? l : List.of();
        for (int i = 0; i < merges.size(); i++) {
            Object m = merges.get(i);
            String key;
            if (m instanceof List<?> pair) key = pair.get(0) + "\0" + pair.get(1);
            else { String s = (String) m; int sp = s.indexOf(' '); key = s.substring(0, sp) + "\0" + s.substring(sp + 1); }
            // For a duplicate pair, the earliest and so lowest rank is kept.
            mergeRanks.putIfAbsent(key, i);
        }
        unkId = idOf(Json.str(model, "unk_token", "<unk>"), added, 0);
        // Pad id comes from padding.pad_id, else the "<pad>" token, else 0.
        padId = root.get("padding") instanceof Map<?, ?> pad && pad.get("pad_id") instanceof Number n
                ? n.intValue() : idOf("<pad>", added, 0);

        // Template ids before and after the text; EOS is added when the template lacks it.
        List<Integer> pre = new ArrayList<>(), post = new ArrayList<>();
        Map<String, Object> template = findTemplate(map(root.get("post_processor")));
        boolean seenText = false;
        // Template items before the "Sequence" item go to the prefix and items after it go to the
        // suffix.
        if (template != null && template.get("single") instanceof List<?> single) {
            Map<String, Object> specials = map(template.get("special_tokens"));
            for (Object o : single) {
                Map<String, Object> item = map(o);
                if (item == null) continue;
                if (item.containsKey("Sequence")) { seenText = true; continue; }
                String name = Json.str(map(item.get("SpecialToken")), "id", null);
                Map<String, Object> spec = specials == null ? null : map(specials.get(name));
                // A special token missing from special_tokens is looked up by its name, and
                // becomes unk when it is not found.
                List<?> ids = spec != null && spec.get("ids") instanceof List<?> l ? l : List.of(idOf(name, added, unkId));
                for (Object id : ids) (seenText ? post : pre).add(((Number) id).intValue());
            }
        }
        // EOS is "<eos>", else "</s>"; at -1 none is appended.
        int eos = idOf("<eos>", added, idOf("</s>", added, -1));
        if (eos >= 0 && !post.contains(eos)) post.add(eos);
        prefix = pre.stream().mapToInt(Integer::intValue).toArray();
        suffix = post.stream().mapToInt(Integer::intValue).toArray();
    }

    public static SigLIPTokenizer load(File tokenizerJson) throws IOException {
        String text = Files.readString(tokenizerJson.toPath(), StandardCharsets.UTF_8);
        try {
            return new SigLIPTokenizer(Json.parseObject(text));
        } catch (RuntimeException e) {
            throw new IOException("bad tokenizer file " + tokenizerJson.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Exactly {@value #MAX_LEN} ids: template prefix, text (truncated), suffix ending in EOS, then padding. */
    public int[] encode(String text) {
        List<Integer> body = new ArrayList<>();
        // A null text is encoded as empty, which gives only the prefix, the suffix and padding.
        for (String word : preTokenize(normalize(normalizer, text == null ? "" : text))) {
            if (!word.isEmpty()) tokenizeWord(word, body);
        }
        int[] out = new int[MAX_LEN];
        Arrays.fill(out, padId);
        // With an empty prefix and a suffix of just EOS, room is 64-0-1=63, so a 70-id body keeps
        // its first 63 ids and EOS lands in slot 63. When the prefix and suffix alone exceed 64,
        // room is 0 and the n<MAX_LEN guards cut the suffix short.
        int room = Math.max(0, MAX_LEN - prefix.length - suffix.length);
        int n = 0;
        for (int id : prefix) if (n < MAX_LEN) out[n++] = id;
        for (int i = 0; i < Math.min(room, body.size()); i++) out[n++] = body.get(i);
        for (int id : suffix) if (n < MAX_LEN) out[n++] = id;
        return out;
    }

    private void tokenizeWord(String word, List<Integer> out) {
        for (String p : bpe(word)) {
            Integer id = vocab.get(p);
            // A piece missing from the vocabulary becomes one "<0xHH>" token per UTF-8 byte, e.g.
            // "é" becomes "<0xC3>","<0xA9>". If any byte token is missing, the whole piece falls
            // through to unk.
            if (id == null && byteFallback) {
                byte[] bytes = p.getBytes(StandardCharsets.UTF_8);
                List<Integer> ids = new ArrayList<>();
                for (byte b : bytes) {
                    Integer bid = vocab.get(String.format("<0x%02X>", b & 0xFF));
                    if (bid == null) { ids = null; break; }
                    ids.add(bid);
                }
                if (ids != null) { out.addAll(ids); continue; }
            }
            if (id == null) {
                // With fuseUnk, consecutive unknown pieces collapse into one unk id. Because out
                // is the shared body list, this also merges with an unk that ended the previous
                // word.
                if (fuseUnk && !out.isEmpty() && out.get(out.size() - 1) == unkId) continue;
                id = unkId;
            }
            out.add(id);
        }
    }

    /** Greedy BPE: repeatedly merges the adjacent pair with the lowest merge rank. */
    private List<String> bpe(String word) {
        // With ignore_merges, a word that is already in the vocabulary stays whole.
        if (ignoreMerges && vocab.containsKey(word)) return List.of(word);
        List<String> syms = new ArrayList<>();
        // Splitting by code point keeps surrogate pairs together as one symbol.
        word.codePoints().forEach(cp -> syms.add(new String(Character.toChars(cp))));
        while (syms.size() > 1) {
            int best = -1, bestRank = Integer.MAX_VALUE;
            for (int i = 0; i + 1 < syms.size(); i++) {
                Integer rank = mergeRanks.get(syms.get(i) + "\0" + syms.get(i + 1));
                if (rank != null && rank < bestRank) { bestRank = rank; best = i; }
            }
            if (best < 0) break;
            // Example: "abc" with ranks "a b"=0 and "ab c"=1 goes from [a,b,c] to [ab,c] to [abc].
            // The get runs before the remove, and the remove is at a higher index, so index best
            // is unchanged.
            syms.set(best, syms.get(best) + syms.remove(best + 1));
        }
        return syms;
    }

    private List<String> preTokenize(String s) {
        List<String> words = new ArrayList<>(List.of(s));
        applyPre(preTokenizer, words);
        return words;
    }

    private static void applyPre(Map<String, Object> p, List<String> words) {
        if (p == null) return;
        switch (Json.str(p, "type", "")) {
            case "Sequence" -> {
                if (p.get("pretokenizers") instanceof List<?> l) for (Object o : l) applyPre(map(o), words);
            }
            case "WhitespaceSplit", "Whitespace" -> {
                List<String> out = new ArrayList<>();
                // Splits on runs of whitespace and drops the empty pieces.
                for (String w : words) for (String t : w.trim().split("\\s+")) if (!t.isEmpty()) out.add(t);
                words.clear(); words.addAll(out);
            }
            case "Metaspace" -> {
                String rep = Json.str(p, "replacement", "\u2581");
                // Any prepend_scheme other than "never" adds the marker to each word. Without that
                // key, add_prefix_space picks the scheme, defaulting to prepend.
                boolean prepend = !"never".equals(Json.str(p, "prepend_scheme",
                        Json.bool(p, "add_prefix_space", true) ? "always" : "never"));
                List<String> out = new ArrayList<>();
                for (String w : words) {
                    String t = w.replace(" ", rep);
                    if (prepend && !t.startsWith(rep)) t = rep + t;
                    if (!Json.bool(p, "split", true)) { out.add(t); continue; }
                    // Each piece keeps the marker in front of it.
                    int from = 0;
                    // The search starts at index 1 so a leading marker does not produce an empty
                    // piece. For example, "▁a▁b" splits at index 2 into "▁a" and "▁b".
                    for (int i = t.indexOf(rep, 1); i > 0; i = t.indexOf(rep, i + 1)) { out.add(t.substring(from, i)); from = i; }
                    out.add(t.substring(from));
                }
                words.clear(); words.addAll(out);
            }
            default -> { }
        }
    }

    private static String normalize(Map<String, Object> n, String s) {
        if (n == null) return s;
        return switch (Json.str(n, "type", "")) {
            case "Sequence" -> {
                // Normalizers are applied in list order, each one taking the previous one's
                // output.
                if (n.get("normalizers") instanceof List<?> l) for (Object o : l) s = normalize(map(o), s);
                yield s;
            }
            case "Lowercase" -> s.toLowerCase(Locale.ROOT);
            // SentencePiece's precompiled map is essentially NFKC.
            case "NFKC", "Precompiled" -> Normalizer.normalize(s, Normalizer.Form.NFKC);
            case "NFC" -> Normalizer.normalize(s, Normalizer.Form.NFC);
            case "NFD" -> Normalizer.normalize(s, Normalizer.Form.NFD);
            case "NFKD" -> Normalizer.normalize(s, Normalizer.Form.NFKD);
            // An empty string stays empty instead of becoming the prepend text alone.
            case "Prepend" -> s.isEmpty() ? s : Json.str(n, "prepend", "") + s;
            case "Strip" -> s.strip();
            case "Replace" -> {
                Map<String, Object> pat = map(n.get("pattern"));
                String content = Json.str(n, "content", "");
                if (pat == null) yield s;
                if (pat.get("String") instanceof String lit) yield s.replace(lit, content);
                // quoteReplacement makes "$" and "\" in content literal rather than group
                // references.
                if (pat.get("Regex") instanceof String re) yield s.replaceAll(re, Matcher.quoteReplacement(content));
                yield s;
            }
            default -> s;
        };
    }

    /** The TemplateProcessing step, alone or inside a Sequence of processors. */
    private static Map<String, Object> findTemplate(Map<String, Object> p) {
        if (p == null) return null;
        if ("TemplateProcessing".equals(Json.str(p, "type", ""))) return p;
        if (p.get("processors") instanceof List<?> l) {
            // Nested Sequence processors are searched depth-first, and the first
            // TemplateProcessing found wins.
            for (Object o : l) { Map<String, Object> t = findTemplate(map(o)); if (t != null) return t; }
        }
        return null;
    }

    private int idOf(String token, Map<String, Integer> added, int dflt) {
        Integer id = added.get(token);
        if (id == null) id = vocab.get(token);
        // Added tokens take precedence over vocabulary entries with the same text.
        return id != null ? id : dflt;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        // Returns null for anything that is not a JSON object, so callers can test the result
        // instead of catching a cast failure.
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }
}
