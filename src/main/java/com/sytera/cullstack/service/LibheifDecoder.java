/*
 * Converts an image file into JPEG bytes. Files with an ISO base media "ftyp" header go through
 * libheif, called via the Java foreign function API; every other file goes through ImageIO. The
 * static initializer runs once and, except on macOS, loads libheif either from bundled libraries
 * listed in a manifest or from the system's libheif.so.1, then stores the bound downcall handles
 * in static fields. decode is the entry point: it returns null instead of throwing, and logs the
 * first failure at warn and later ones at debug. On the HEIF path, native objects are freed in a
 * finally block in the reverse order they were acquired.
 */
package com.sytera.cullstack.service;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LibheifDecoder {

	private static final Logger log = LoggerFactory.getLogger(LibheifDecoder.class);
	private static final int HEIF_COLORSPACE_RGB = 1;
	private static final int HEIF_CHROMA_INTERLEAVED_RGB = 10;
	private static final int HEIF_CHANNEL_INTERLEAVED = 10;
	/**
	 * Mirrors the C struct heif_error, which is returned by value. Handles that return it
	 * therefore take a SegmentAllocator (the arena) as their first invoke argument, and callers
	 * read only the int code at offset 0, where 0 means success.
	 */
	private static final GroupLayout ERR = MemoryLayout.structLayout(
			ValueLayout.JAVA_INT.withName("code"),
			ValueLayout.JAVA_INT.withName("subcode"),
			ValueLayout.ADDRESS.withName("message"))
			.withName("heif_error");
	private static final boolean AVAILABLE;
	private static MethodHandle ctxAlloc;
	private static MethodHandle ctxFree;
	private static MethodHandle readFromMemory;
	private static MethodHandle getPrimaryHandle;
	private static MethodHandle handleRelease;
	private static MethodHandle thumbCount;
	private static MethodHandle thumbIds;
	private static MethodHandle getThumb;
	private static MethodHandle decodeImage;
	private static MethodHandle imageRelease;
	private static MethodHandle imgWidth;
	private static MethodHandle imgHeight;
	private static MethodHandle planeReadonly;
	private static MethodHandle scaleImage;
	/**
	 * Set by the first warnOnce call, so later failures log at debug instead of flooding the log
	 * at warn.
	 */
	private static volatile boolean warnedOnce;

	static {
		boolean available = false;
		String osName = System.getProperty("os.name", "").toLowerCase();

		if (!osName.contains("mac")) {
			try {
				// The platform string picks the resource directory, e.g. "/native/linux-x86_64/"
				// on Linux.
				available = loadNatives(osName.contains("win") ? "windows-x86_64" : "linux-x86_64");
				// No bundled natives: off Windows, the system's libheif (e.g. Debian libheif1).
				if (!available && !osName.contains("win")) {
					bind(SymbolLookup.libraryLookup("libheif.so.1", Arena.global()));
					available = true;
				}
			} catch (Throwable e) {
				log.warn("[heif-ffm] libheif unavailable (HEIC won't decode on this platform): " + e);
			}
		}
		AVAILABLE = available;
		if (available) {
			log.debug("[heif-ffm] libheif loaded");
		}
	}

	private LibheifDecoder() {
	}

	static boolean isAvailable() {
		return AVAILABLE;
	}

	/**
	 * Returns false only when the manifest is absent or lists nothing. A listed file that is
	 * missing from the resources throws, and the static initializer then skips the system-library
	 * fallback.
	 */
	private static boolean loadNatives(String platform) throws Exception {
		String resourceDir = "/native/" + platform + "/";
		List<String> manifest = readManifest(resourceDir + "heif-natives.txt");

		if (manifest.isEmpty()) {
			log.debug("[heif-ffm] no native manifest for " + platform);
			return false;
		}

		Path tempDir = Files.createTempDirectory("cullstack-heif");
		// deleteOnExit removes paths in reverse order of registration, so the files registered
		// below are deleted before this directory, which must be empty to be removed.
		tempDir.toFile().deleteOnExit();

		List<Path> copied = new ArrayList<>();

		for (String fileName : manifest) {
			try (InputStream in = LibheifDecoder.class.getResourceAsStream(resourceDir + fileName)) {
				if (in == null) {
					throw new IOException("missing resource " + resourceDir + fileName);
				}

				Path target = tempDir.resolve(fileName);

				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				target.toFile().deleteOnExit();
				copied.add(target);
			}
		}

		SymbolLookup lookup = null;

		// Libraries are loaded in manifest order; the last one is used for symbol binding.
		for (Path target : copied) {
			// Every library stays loaded for the life of the process because the lookup uses the
			// global arena, but only the last lookup is kept.
			lookup = SymbolLookup.libraryLookup(target.toAbsolutePath().toString(), Arena.global());
		}

		bind(lookup);
		return true;
	}

	/**
	 * Keeps trimmed, non-blank lines that don't start with '#', e.g. "  libheif.so  " becomes
	 * "libheif.so". A missing resource yields an empty list.
	 */
	private static List<String> readManifest(String path) throws Exception {
		List<String> entries = new ArrayList<>();
		try (InputStream in = LibheifDecoder.class.getResourceAsStream(path)) {
			if (in == null) {
				return entries;
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
						entries.add(trimmed);
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Each descriptor follows the C signature of the named function. sym throws
	 * IllegalStateException on the first missing symbol, which leaves AVAILABLE false.
	 */
	private static void bind(SymbolLookup lookup) {
		Linker linker = Linker.nativeLinker();
		ctxAlloc = linker.downcallHandle(sym(lookup, "heif_context_alloc"),
				FunctionDescriptor.of(ValueLayout.ADDRESS));
		ctxFree = linker.downcallHandle(sym(lookup, "heif_context_free"),
				FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
		readFromMemory = linker.downcallHandle(sym(lookup, "heif_context_read_from_memory_without_copy"),
				FunctionDescriptor.of(ERR, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
						ValueLayout.ADDRESS));
		getPrimaryHandle = linker.downcallHandle(sym(lookup, "heif_context_get_primary_image_handle"),
				FunctionDescriptor.of(ERR, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
		handleRelease = linker.downcallHandle(sym(lookup, "heif_image_handle_release"),
				FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
		thumbCount = linker.downcallHandle(sym(lookup, "heif_image_handle_get_number_of_thumbnails"),
				FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		thumbIds = linker.downcallHandle(sym(lookup, "heif_image_handle_get_list_of_thumbnail_IDs"),
				FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
		getThumb = linker.downcallHandle(sym(lookup, "heif_image_handle_get_thumbnail"),
				FunctionDescriptor.of(ERR, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		decodeImage = linker.downcallHandle(sym(lookup, "heif_decode_image"),
				FunctionDescriptor.of(ERR, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
						ValueLayout.ADDRESS));
		imageRelease = linker.downcallHandle(sym(lookup, "heif_image_release"),
				FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
		imgWidth = linker.downcallHandle(sym(lookup, "heif_image_get_primary_width"),
				FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		imgHeight = linker.downcallHandle(sym(lookup, "heif_image_get_primary_height"),
				FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		planeReadonly = linker.downcallHandle(sym(lookup, "heif_image_get_plane_readonly"),
				FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		scaleImage = linker.downcallHandle(sym(lookup, "heif_image_scale_image"),
				FunctionDescriptor.of(ERR, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
						ValueLayout.ADDRESS));
	}

	private static MemorySegment sym(SymbolLookup lookup, String name) {
		return lookup.find(name).orElseThrow(() -> new IllegalStateException("libheif symbol missing: " + name));
	}

	/**
	 * maxSize of zero or less disables downscaling, and fullSize skips the embedded thumbnail.
	 * Returns null for a null file, unreadable content, HEIF input without libheif, or any thrown
	 * error.
	 */
	static byte[] decode(File file, int maxSize, boolean fullSize) {
		if (file == null) {
			return null;
		}
		try {
			byte[] bs = Files.readAllBytes(file.toPath());

			// Non-ftyp input is handled by ImageIO even when libheif failed to load.
			if (!isIsoBmff(bs)) {
				return transcodeNonHeif(bs, maxSize);
			}
			if (!AVAILABLE) {
				return null;
			}
			return decodeHeif(bs, file, maxSize, fullSize);
		} catch (Throwable e) {
			warnOnce("[heif-ffm] decode failed for " + file.getName() + ": " + e);
			return null;
		}
	}

	// ISO base media files carry an "ftyp" box type at byte offset 4.
	private static boolean isIsoBmff(byte[] bs) {
		// Requires at least 12 bytes, covering the box size, the "ftyp" type and the major brand.
		return bs.length >= 12 && bs[4] == 'f' && bs[5] == 't' && bs[6] == 'y' && bs[7] == 'p';
	}

	private static byte[] transcodeNonHeif(byte[] bs, int maxSize) throws Exception {
		// Checks for the JPEG start bytes FF D8 FF.
		boolean isJpeg = bs.length > 3 && ((bs[0] & 0xff) == 0xFF) && ((bs[1] & 0xff) == 0xD8) && ((bs[2] & 0xff) == 0xFF);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bs));

		if (image == null) {
			return null;
		}
		image = toRgb(image);
		// Thumbnails fits the image into a maxSize square while keeping its aspect ratio, e.g.
		// 4000x3000 with maxSize 1024 becomes 1024x768.
		if (maxSize > 0 && Math.max(image.getWidth(), image.getHeight()) > maxSize) {
			return encodeJpeg(Thumbnails.of(image).size(maxSize, maxSize).asBufferedImage());
		}
		if (isJpeg) {
			// A JPEG that needs no downscaling is returned as its original bytes, without
			// re-encoding.
			return bs;
		}
		return encodeJpeg(image);
	}

	private static byte[] decodeHeif(byte[] bs, File file, int maxSize, boolean fullSize) {
		try {
			try (Arena arena = Arena.ofConfined()) {
				// The file is copied into native memory because libheif reads it without copying.
				// The context must be freed before the arena closes, which the inner finally
				// ensures.
				MemorySegment inputData = arena.allocate(bs.length);

				MemorySegment.copy(bs, 0, inputData, ValueLayout.JAVA_BYTE, 0, bs.length);
				MemorySegment ctx = (MemorySegment) ctxAlloc.invoke();

				if (ctx.equals(MemorySegment.NULL)) {
					return null;
				}
				// These start as NULL so the finally block releases only what was actually
				// obtained.
				MemorySegment primaryHandle = MemorySegment.NULL, thumbHandle = MemorySegment.NULL;
				MemorySegment image = MemorySegment.NULL;

				try {
					if (failed((MemorySegment) readFromMemory.invoke(arena, ctx, inputData, (long) bs.length, MemorySegment.NULL),
							file)) {
						return null;
					}

					MemorySegment primaryHandlePtr = arena.allocate(ValueLayout.ADDRESS);

					if (failed((MemorySegment) getPrimaryHandle.invoke(arena, ctx, primaryHandlePtr), file)) {
						return null;
					}
					primaryHandle = primaryHandlePtr.get(ValueLayout.ADDRESS, 0);

					MemorySegment decodeHandle = primaryHandle;

					// Prefer the embedded thumbnail unless the full-size image is requested.
					if (!fullSize && (int) thumbCount.invoke(primaryHandle) > 0) {
						MemorySegment thumbIdBuf = arena.allocate(ValueLayout.JAVA_INT, 1);

						if ((int) thumbIds.invoke(primaryHandle, thumbIdBuf, 1) > 0) {
							MemorySegment thumbOut = arena.allocate(ValueLayout.ADDRESS);

							if (!failedQuiet((MemorySegment) getThumb.invoke(arena, primaryHandle,
									thumbIdBuf.get(ValueLayout.JAVA_INT, 0), thumbOut))) {
								thumbHandle = thumbOut.get(ValueLayout.ADDRESS, 0);
								decodeHandle = thumbHandle;
							}
						}
					}

					MemorySegment imageOut = arena.allocate(ValueLayout.ADDRESS);
					MemorySegment decodeResult = (MemorySegment) decodeImage.invoke(arena, decodeHandle, imageOut,
							HEIF_COLORSPACE_RGB, HEIF_CHROMA_INTERLEAVED_RGB, MemorySegment.NULL);

					// If decoding the thumbnail fails, the primary image is decoded instead; a
					// failure of the primary image itself is logged below.
					if (failedQuiet(decodeResult) && !decodeHandle.equals(primaryHandle)) {
						decodeResult = (MemorySegment) decodeImage.invoke(arena, primaryHandle, imageOut,
								HEIF_COLORSPACE_RGB, HEIF_CHROMA_INTERLEAVED_RGB, MemorySegment.NULL);
					}
					if (failed(decodeResult, file)) {
						return null;
					}
					image = imageOut.get(ValueLayout.ADDRESS, 0);

					int width = (int) imgWidth.invoke(image), height = (int) imgHeight.invoke(image);

					if (width <= 0 || height <= 0) {
						return null;
					}
					// Example: 4032x3024 with maxSize 1024 gives scale 0.254, so 1024x768. If
					// scaling fails, the unscaled image is still encoded.
					if (maxSize > 0 && Math.max(width, height) > maxSize) {
						double scale = (double) maxSize / Math.max(width, height);
						int scaledW = Math.max(1, (int) Math.round(width * scale));
						int scaledH = Math.max(1, (int) Math.round(height * scale));
						MemorySegment scaledOut = arena.allocate(ValueLayout.ADDRESS);

						if (!failedQuiet((MemorySegment) scaleImage.invoke(arena, image, scaledOut, scaledW, scaledH, MemorySegment.NULL))) {
							// The unscaled image is released here, because the finally block
							// releases only whatever image holds at the end.
							imageRelease.invoke(image);
							image = scaledOut.get(ValueLayout.ADDRESS, 0);
							width = scaledW;
							height = scaledH;
						}
					}
					MemorySegment strideBuf = arena.allocate(ValueLayout.JAVA_INT);
					MemorySegment plane = (MemorySegment) planeReadonly.invoke(image, HEIF_CHANNEL_INTERLEAVED, strideBuf);
					if (plane.equals(MemorySegment.NULL)) {
						return null;
					}
					int stride = strideBuf.get(ValueLayout.JAVA_INT, 0);
					// The returned pointer has zero length until reinterpret gives it stride times
					// height bytes. The stride can exceed width*3 because rows may carry padding.
					MemorySegment planeData = plane.reinterpret((long) stride * height);
					byte[] rgb = new byte[width * height * 3];

					// Copy row by row, dropping any stride padding.
					for (int row = 0; row < height; row++) {
						MemorySegment.copy(planeData, ValueLayout.JAVA_BYTE, (long) row * stride, rgb, row * width * 3, width * 3);
					}
					return encodeJpeg(wrapRgb(rgb, width, height));
				} finally {
					// Releases in reverse order of acquisition: the image, then the thumbnail
					// handle, then the primary handle, then the context.
					if (!image.equals(MemorySegment.NULL)) {
						imageRelease.invoke(image);
					}
					if (!thumbHandle.equals(MemorySegment.NULL)) {
						handleRelease.invoke(thumbHandle);
					}
					if (!primaryHandle.equals(MemorySegment.NULL)) {
						handleRelease.invoke(primaryHandle);
					}
					ctxFree.invoke(ctx);
				}
			}
		} catch (Throwable e) {
			warnOnce("[heif-ffm] decode failed for " + file.getName() + ": " + e);
			return null;
		}
	}

	/**
	 * Reads only the code field. A nonzero code is logged through warnOnce together with the file
	 * name.
	 */
	private static boolean failed(MemorySegment result, File file) {
		int code = result.get(ValueLayout.JAVA_INT, 0);

		if (code == 0) {
			return false;
		}
		warnOnce("[heif-ffm] libheif error " + code + " on " + file.getName());
		return true;
	}

	private static void warnOnce(String message) {
		if (!warnedOnce) {
			warnedOnce = true;
			log.warn(message);
		} else {
			log.debug(message);
		}
	}

	/**
	 * Same check without logging, used where a fallback exists or where a failure is not fatal.
	 */
	private static boolean failedQuiet(MemorySegment result) {
		return result.get(ValueLayout.JAVA_INT, 0) != 0;
	}

	private static BufferedImage wrapRgb(byte[] rgb, int width, int height) {
		// Pixel stride 3 with band offsets 0, 1, 2 matches libheif's interleaved R, G, B bytes,
		// and the scanline stride is width*3 because the rows were copied without padding.
		WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length),
				width, height, width * 3, 3, new int[] { 0, 1, 2 }, null);
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);

		return new BufferedImage(model, raster, false, null);
	}

	private static BufferedImage toRgb(BufferedImage image) {
		int type = image.getType();

		// These types are returned unchanged. Any other type, such as one with alpha or an indexed
		// palette, is drawn onto a new TYPE_INT_RGB image. That image starts zeroed, so
		// transparent pixels become black.
		if (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR || type == BufferedImage.TYPE_BYTE_GRAY) {
			return image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();

		try {
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return rgb;
	}

	private static byte[] encodeJpeg(BufferedImage image) throws Exception {
		// Uses the first registered JPEG writer, at an explicit quality of 0.88.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();

		try {
			ImageWriteParam param = writer.getDefaultWriteParam();

			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(0.88f);

			ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);

			// The image stream is closed before toByteArray so that all buffered output has
			// reached the byte array.
			try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), param);
			}
			return out.toByteArray();
		} finally {
			writer.dispose();
		}
	}
}
