/*
 * Builds a minimal PNG by hand whose only text chunk holds a ComfyUI API graph, then checks what
 * PromptMetadata.read extracts from it. Each expected value is reached only by following links.
 * The sampler's positive and negative inputs point to nodes 7 and 6. Its model input goes to LoRA
 * loader 10 and on to checkpoint 4, and latent_image goes to node 5 with 832 by 1216. Node 6 comes
 * before node 7 in the graph, so assigning texts by listing order would swap the two prompts.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PromptMetadataComfyTest {

    @TempDir
    File tmp;

    /** ComfyUI's API graph: the sampler's links lead to the texts, the loader behind a LoRA and the latent size. */
    private static final String GRAPH = """
            {"3": {"class_type": "KSampler", "inputs": {"seed": 1234, "steps": 25, "cfg": 6.5,
                   "sampler_name": "dpmpp_2m", "model": ["10", 0], "positive": ["7", 0],
                   "negative": ["6", 0], "latent_image": ["5", 0]}},
             "4": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "sdxl_base.safetensors"}},
             "10": {"class_type": "LoraLoader", "inputs": {"model": ["4", 0], "lora_name": "detail.safetensors"}},
             "5": {"class_type": "EmptyLatentImage", "inputs": {"width": 832, "height": 1216}},
             "6": {"class_type": "CLIPTextEncode", "inputs": {"text": "blurry, watermark"}},
             "7": {"class_type": "CLIPTextEncode", "inputs": {"text": "a red fox in snow"}}}
            """;

    @Test
    void theSamplersLinksDecideWhichTextIsWhich() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The eight-byte PNG signature.
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        // A tEXt payload is a keyword, a zero byte, then the text, in Latin-1.
        byte[] data = ("prompt\0" + GRAPH).getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(data.length);
        out.write("tEXt".getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        // Four bytes fill the tEXt chunk's CRC slot, followed by IEND with a zero length and its
        // own CRC slot.
        out.writeInt(0);
        out.writeInt(0);
        out.write("IEND".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(0);
        File f = new File(tmp, "ComfyUI_00001_.png");
        Files.write(f.toPath(), bytes.toByteArray());

        PromptMetadata m = PromptMetadata.read(f);
        assertNotNull(m);
        assertEquals("ComfyUI", m.source);
        assertEquals("a red fox in snow", m.prompt);
        assertEquals("blurry, watermark", m.negative);
        assertEquals("sdxl_base.safetensors", m.model);
        assertEquals("1234", m.seed);
        assertEquals("25", m.steps);
        assertEquals("6.5", m.cfg);
        assertEquals("dpmpp_2m", m.sampler);
        assertEquals("832x1216", m.size);
    }
}
