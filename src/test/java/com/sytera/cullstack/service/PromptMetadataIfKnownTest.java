package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache-only metadata read: a miss must answer nothing AT ONCE - a read that finds
 * prompt text is signalled later.
 */
class PromptMetadataIfKnownTest {

	@TempDir
	File tmp;

	/** A PNG carrying a tEXt "parameters" chunk - enough to yield a prompt. */
	private File pngWithPrompt(String name, String prompt) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// The eight-byte PNG signature.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		// tEXt data is a keyword, a NUL separator, then the text, in Latin-1.
		byte[] data = ("parameters\0" + prompt).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// A chunk's length counts only its data, not its type or CRC.
		out.writeInt(data.length);
		out.write("tEXt".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		out.write(data);
		out.writeInt(0); // CRC, left as zero
		out.writeInt(0); // IEND length
		out.write("IEND".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		out.writeInt(0);
		File f = new File(tmp, name);
		java.nio.file.Files.write(f.toPath(), bytes.toByteArray());
		return f;
	}

	@Test
	void unknownAnswersNothingAtOnceThenTheReadLands() throws Exception {
		File f = pngWithPrompt("gen.png", "a lighthouse at dusk\nNegative prompt: blurry\nSteps: 20, Sampler: Euler a, Model: testmodel");
		long modified = f.lastModified();

		CountDownLatch announced = new CountDownLatch(1);
		// A miss must return null straight away. The callback is the only signal that the read
		// finished.
		assertNull(PromptMetadata.readIfKnown(f, modified, announced::countDown),
				"not read yet: no answer, no wait");

		// The background read must land and say so.
		assertTrue(announced.await(20, java.util.concurrent.TimeUnit.SECONDS),
				"the background read said it found prompt text");
		// Once known, the answer comes back directly and the callback must not run.
		PromptMetadata m = PromptMetadata.readIfKnown(f, modified, () -> fail("already known: nothing to announce"));
		assertNotNull(m);
		assertTrue(m.prompt.contains("lighthouse"), m.prompt);
		// read() hands back the same instance that the cache holds.
		assertSame(m, PromptMetadata.read(f));
	}

	/**
	 * A read that found nothing must not be retried, and nothing is announced for it.
	 */
	@Test
	void aFileWithNothingToFindIsReadOnceAndNeverAnnounced() throws Exception {
		File f = new File(tmp, "plain.png");
		// A bare signature and an empty IEND: a valid-looking PNG with no text chunk.
		java.nio.file.Files.write(f.toPath(), new byte[] {
				(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n',
				0, 0, 0, 0, 'I', 'E', 'N', 'D', 0, 0, 0, 0 });
		long modified = f.lastModified();

		java.util.concurrent.atomic.AtomicInteger announced = new java.util.concurrent.atomic.AtomicInteger();
		// Repeated queries all say "not yet" at once.
		for (int i = 0; i < 50; i++)
			assertNull(PromptMetadata.readIfKnown(f, modified, announced::incrementAndGet));
		assertNull(PromptMetadata.read(f), "read() agrees there is nothing");

		// Gives the background read time to finish before checking that nothing was announced.
		Thread.sleep(300);
		assertNull(PromptMetadata.readIfKnown(f, modified, announced::incrementAndGet));
		assertEquals(0, announced.get());
	}

	@Test
	void aMissingFileIsNothing() throws Exception {
		File f = new File(tmp, "gone.png"); // never created
		assertNull(PromptMetadata.readIfKnown(f, 0, () -> fail("nothing to find")));
		// A null file and a null callback are both accepted.
		assertNull(PromptMetadata.readIfKnown(null, 0, null));
		// Let a read of it fail IN THE BACKGROUND, then ask again: a later query must not
		// announce anything either.
		Thread.sleep(200);
		// The same holds once the background read of the missing file has failed.
		assertNull(PromptMetadata.readIfKnown(f, 0, () -> fail("nothing to find")));
	}
}
