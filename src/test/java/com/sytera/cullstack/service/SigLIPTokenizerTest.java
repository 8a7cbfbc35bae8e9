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
}
