/*
 * Tests the chunked, cancellable stream copy and the scratch-file-then-rename writer in Transfers.
 * The copy tests feed in-memory ramp data, then check byte counts, exact content, and how far
 * copying gets once the cancel flag reports true. The intoFile tests run a writer callback in a
 * temporary directory, then inspect the destination and any leftover .part files. They cover
 * success, replacing a file, a thrown IOException, cancellation and missing parent folders.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransfersTest {

	/**
	 * Each byte is its index cut to 8 bits, so the content repeats every 256 bytes; for example,
	 * index 300 stores 44.
	 */
	private static byte[] ramp(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) i;
		return data;
	}

	@Test
	void copiesEverythingWhenNeverCancelled() throws IOException {
		// The odd extra 17 bytes keep the length from being a whole number of any power-of-two
		// buffer, so the final read is short.
		byte[] data = ramp(768 * 1024 + 17);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		long copied = Transfers.copy(new ByteArrayInputStream(data), out, () -> false);

		assertEquals(data.length, copied);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	void nullFlagMeansNeverCancelled() throws IOException {
		byte[] data = ramp(1000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null flag is accepted and acts like one that always answers false, so all 1000 bytes
		// are copied.
		assertEquals(1000, Transfers.copy(new ByteArrayInputStream(data), out, null));
	}

	@Test
	void stopsAtTheNextChunkOnceCancelled() {
		byte[] data = ramp(5 * 512 * 1024);
		AtomicInteger reads = new AtomicInteger();
		AtomicBoolean cancel = new AtomicBoolean(false);

		// The subclass counts reads and flips the flag during the second one, after that read has
		// already fetched its data.
		ByteArrayInputStream source = new ByteArrayInputStream(data) {
			@Override
			public int read(byte[] b, int off, int len) {
				int n = super.read(b, off, len);
				if (reads.incrementAndGet() == 2)
					cancel.set(true); // cancel while the second chunk is in flight
				return n;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// assertThrows returns the thrown exception, and the instanceof check confirms that
		// DownloadCancelled is an IOException, so it can pass through methods that declare only
		// IOException.
		assertTrue(assertThrows(Transfers.DownloadCancelled.class,
				() -> Transfers.copy(source, out, cancel::get)) instanceof IOException,
				"must travel through IOException signatures");

		// Chunk 2 is already read when the flag flips; the loop stops at the next
		// boundary instead of draining the remaining chunks.
		assertTrue(reads.get() <= 3, "stopped within one chunk of the flag, read " + reads.get());
		// These bounds allow at least the first 512 KiB and at most 768 KiB through; an
		// uncancelled copy would write all 2,621,440 bytes.
		assertTrue(out.size() >= 512 * 1024 && out.size() <= 768 * 1024,
				"partial output reflects the chunks copied before the stop: " + out.size());
	}

	@Test
	void alreadyCancelledStopsAfterOneChunk() {
		byte[] data = ramp(256 * 1024 * 5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(Transfers.DownloadCancelled.class,
				() -> Transfers.copy(new ByteArrayInputStream(data), out, () -> true));
		// With the flag already true, at most 256 KiB of the 1,280 KiB input may reach the output.
		assertTrue(out.size() <= 256 * 1024, "read " + out.size());
	}

	/**
	 * The walk is recursive, so leftovers in nested folders also count, and only names ending in
	 * .part are treated as scratch files. The try-with-resources closes the directory handles that
	 * Files.walk holds open.
	 */
	private static List<Path> scratchFilesUnder(File dir) throws IOException {
		try (var walk = Files.walk(dir.toPath())) {
			return walk.filter(p -> p.getFileName().toString().endsWith(".part")).toList();
		}
	}

	@Test
	void intoFileRenamesIntoPlaceOnlyWhenTheWriterFinishes(@TempDir File dir) throws IOException {
		File dest = new File(dir, "photo.jpg");

		Transfers.intoFile(dest, scratch -> {
			// The contract: write to the scratch file only.
			assertNotEquals(dest, scratch, "the writer must never be handed the real name");
			// dest was never created in this test, so this also checks that intoFile does not make
			// the final name before the writer runs.
			assertFalse(dest.exists(), "the real name must not exist while writing");
			Files.writeString(scratch.toPath(), "all the bytes");
		});

		assertEquals("all the bytes", Files.readString(dest.toPath()));
		assertTrue(scratchFilesUnder(dir).isEmpty());
	}

	@Test
	void intoFileLeavesNothingWhenTheWriterThrows(@TempDir File dir) {
		File dest = new File(dir, "photo.jpg");

		assertThrows(IOException.class, () -> Transfers.intoFile(dest, scratch -> {
			Files.writeString(scratch.toPath(), "half of");
			throw new IOException("Broken pipe");
		}));

		// A truncated file must never be left under the photo's real name, where it
		// would be indistinguishable from a finished download.
		assertFalse(dest.exists(), "a truncated file was left under the photo's name");
		// assertDoesNotThrow absorbs the IOException that scratchFilesUnder declares, because this
		// test method declares none.
		assertDoesNotThrow(() -> assertTrue(scratchFilesUnder(dir).isEmpty()));
	}

	@Test
	void intoFileLeavesNothingWhenTheWriterIsCancelled(@TempDir File dir) {
		File dest = new File(dir, "photo.jpg");

		// The writer throws DownloadCancelled, but Transfers.Cancelled is the expected type, so
		// intoFile must surface the cancellation as that type or a subclass of it.
		assertThrows(Transfers.Cancelled.class, () -> Transfers.intoFile(dest, scratch -> {
			Files.writeString(scratch.toPath(), "half of");
			throw new Transfers.DownloadCancelled();
		}));

		assertFalse(dest.exists());
		assertDoesNotThrow(() -> assertTrue(scratchFilesUnder(dir).isEmpty()));
	}

	@Test
	void intoFileKeepsTheOldFileWhenTheWriterFails(@TempDir File dir) throws IOException {
		File dest = new File(dir, "photo.jpg");
		Files.writeString(dest.toPath(), "the old photo");

		assertThrows(IOException.class, () -> Transfers.intoFile(dest, scratch -> {
			Files.writeString(scratch.toPath(), "the new");
			throw new IOException("quota exceeded");
		}));

		// A failed write must never destroy the copy that was already on disk.
		assertEquals("the old photo", Files.readString(dest.toPath()));
		assertTrue(scratchFilesUnder(dir).isEmpty());
	}

	@Test
	void intoFileReplacesAnExistingFileOnSuccess(@TempDir File dir) throws IOException {
		File dest = new File(dir, "photo.jpg");
		Files.writeString(dest.toPath(), "the old photo");

		Transfers.intoFile(dest, scratch -> Files.writeString(scratch.toPath(), "the new photo"));

		assertEquals("the new photo", Files.readString(dest.toPath()));
	}

	@Test
	void intoFileCreatesTheDestinationFolder(@TempDir File dir) throws IOException {
		// Neither a nor b exists yet, so intoFile must create every missing parent folder before
		// the file can land.
		File dest = new File(dir, "a" + File.separator + "b" + File.separator + "photo.jpg");

		Transfers.intoFile(dest, scratch -> Files.writeString(scratch.toPath(), "x"));

		assertTrue(dest.isFile());
	}
}
