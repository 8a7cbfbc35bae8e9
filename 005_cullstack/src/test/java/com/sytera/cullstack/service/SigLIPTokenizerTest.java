package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tiny Gemma-style tokenizer.json (BPE, spaces as U+2581, byte fallback, "$A <eos>"
 * template) gives exactly 64 ids: merged pieces, EOS, then padding.
 */
class SigLIPTokenizerTest {

    private static final String BPE_JSON = """
        {"added_tokens":[{"id":0,"content":"<pad>"},{"id":1,"content":"<eos>"},
                         {"id":2,"content":"<bos>"},{"id":3,"content":"<unk>"}],
         "normalizer":{"type":"Replace","pattern":{"String":" "},"content":"\\u2581"},
         "pre_tokenizer":null,
         "post_processor":{"type":"TemplateProcessing",
            "single":[{"Sequence":{"id":"A","type_id":0}},{"SpecialToken":{"id":"<eos>","type_id":0}}],
            "special_tokens":{"<eos>":{"id":"<eos>","ids":[1],"tokens":["<eos>"]}}},
         "model":{"type":"BPE","unk_token":"<unk>","byte_fallback":true,"fuse_unk":true,
            "vocab":{"<pad>":0,"<eos>":1,"<bos>":2,"<unk>":3,"a":4,"b":5,"c":6,"\\u2581":7,
                     "ab":8,"\\u2581ab":9,"<0xC3>":10,"<0xA9>":11},
            "merges":["a b",["\\u2581","ab"]]}}
        """;

    private static SigLIPTokenizer load(Path dir, String json) throws Exception {
        File f = dir.resolve("tokenizer.json").toFile();
        Files.writeString(f.toPath(), json);
        return SigLIPTokenizer.load(f);
    }

    private static int[] expect(int... head) {
        return Arrays.copyOf(head, 64); // the rest is <pad> = 0
    }

    @Test
    void mergesByRankThenEndsWithEosAndPadsTo64(@TempDir Path dir) throws Exception {
        SigLIPTokenizer tok = load(dir, BPE_JSON);
        // "ab ab" -> a b ▁ a b -> ab ▁ ab -> ab ▁ab
        assertArrayEquals(expect(8, 9, 1), tok.encode("ab ab"));
        assertArrayEquals(expect(1), tok.encode(""));
    }

    @Test
    void unknownCharactersFallBackToBytesOrUnk(@TempDir Path dir) throws Exception {
        SigLIPTokenizer tok = load(dir, BPE_JSON);
        // é has byte tokens; z and y have none and fuse into one <unk>.
        assertArrayEquals(expect(10, 11, 3, 4, 1), tok.encode("\u00e9zya"));
    }

    @Test
    void longTextIsCutSoEosStaysLast(@TempDir Path dir) throws Exception {
        int[] ids = load(dir, BPE_JSON).encode("c".repeat(100));
        assertEquals(64, ids.length);
        assertEquals(6, ids[62]);
        assertEquals(1, ids[63]);
    }

    @Test
    void unigramWithMetaspaceAndNoTemplateStillGetsEos(@TempDir Path dir) throws Exception {
        String json = """
            {"added_tokens":[{"id":0,"content":"<pad>"},{"id":1,"content":"</s>"},{"id":2,"content":"<unk>"}],
             "normalizer":{"type":"Lowercase"},
             "pre_tokenizer":{"type":"Metaspace","replacement":"\\u2581","prepend_scheme":"always","split":true},
             "post_processor":null,
             "model":{"type":"Unigram","unk_id":2,"vocab":[["<pad>",0],["</s>",0],["<unk>",0],
                ["\\u2581cat",-1.0],["\\u2581",-2.0],["c",-3.0],["a",-3.0],["t",-3.0],["\\u2581dog",-1.5]]}}
            """;
        // "\u2581cat" wins over its characters; "q" is unknown.
        assertArrayEquals(expect(3, 8, 4, 2, 1), load(dir, json).encode("Cat Dog q"));
    }
}
