package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytera.cullstack.model.FileItem;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * What a Photos asset is called: named by the content it exports as, not by however the Photos library
 * chose to store it.
 */
class PhotosNamingTest {

	@Test
	void anEditedRawIsNamedAsTheJpegItExportsAs() {
		// The content type sets the extension, and the base of the original filename is kept.
		assertEquals("IMG_0001.jpg",
				PhotosNaming.contentName("IMG_0001.DNG", "FullSizeRender.jpg", "public.jpeg"));
		assertEquals("DSC_4410.jpg",
				PhotosNaming.contentName("DSC_4410.NEF", "FullSizeRender.jpg", "public.jpeg"));
		assertEquals("IMG_2222.jpg",
				PhotosNaming.contentName("IMG_2222.HEIC", "FullSizeRender.jpg", "public.jpeg"));
		// When the original extension already fits the type, the original name is kept as written,
		// upper case included.
		assertEquals("IMG_2222.HEIC",
				PhotosNaming.contentName("IMG_2222.HEIC", "FullSizeRender.heic", "public.heic"));
	}

	@Test
	void anOriginalKeepsItsNameExactly() {
		assertEquals("IMG_0001.DNG",
				PhotosNaming.contentName("IMG_0001.DNG", "IMG_0001.DNG", "com.adobe.raw-image"));
		assertEquals("_MG_7.CR2",
				PhotosNaming.contentName("_MG_7.CR2", "_MG_7.CR2", "com.canon.cr2-raw-image"));
		assertEquals("DSC_4410.NEF",
				PhotosNaming.contentName("DSC_4410.NEF", "DSC_4410.NEF", "com.nikon.raw-image"));
		// Either extension a type accepts counts as a match, so ".JPG" and ".jpeg" both survive.
		assertEquals("IMG_5.JPG", PhotosNaming.contentName("IMG_5.JPG", "IMG_5.JPG", "public.jpeg"));
		assertEquals("scan.jpeg", PhotosNaming.contentName("scan.jpeg", "scan.jpeg", "public.jpeg"));
		assertEquals("plate.TIFF", PhotosNaming.contentName("plate.TIFF", "plate.TIFF", "public.tiff"));
		assertEquals("clip.MOV",
				PhotosNaming.contentName("clip.MOV", "clip.MOV", "com.apple.quicktime-movie"));
	}

	@Test
	void theTypeDecidesAndTheResourceNameIsTheFallback() {
		// The type wins even over an original and resource that agree with each other.
		assertEquals("20260101_1.jpg",
				PhotosNaming.contentName("20260101_1.heic", "20260101_1.heic", "public.jpeg"));
		// A UTI whose extension we do not know falls back to the resource name's extension.
		assertEquals("IMG_9.jpg",
				PhotosNaming.contentName("IMG_9.ARW", "FullSizeRender.jpg", "com.example.unknown"));
		assertEquals("IMG_9.jpg", PhotosNaming.contentName("IMG_9.ARW", "FullSizeRender.jpg", null));
		assertEquals("IMG_9.jpg", PhotosNaming.contentName("IMG_9.ARW", "FullSizeRender.jpg", ""));
		// With no resource name, the type alone still decides.
		assertEquals("IMG_9.jpg", PhotosNaming.contentName("IMG_9.ARW", null, "public.jpeg"));
		// The type is trimmed and compared without regard to case.
		assertEquals("IMG_9.jpg", PhotosNaming.contentName("IMG_9.ARW", "FullSizeRender", " Public.JPEG "));
	}

	@Test
	void anEditedVideoIsNamedAsTheMovieItExportsAs() {
		// A replaced extension comes from the type, in lower case.
		assertEquals("clip.mov",
				PhotosNaming.contentName("clip.MP4", "FullSizeRender.mov", "com.apple.quicktime-movie"));
		assertEquals("clip.MP4", PhotosNaming.contentName("clip.MP4", "FullSizeRender.mp4", "public.mpeg-4"));
	}

	@Test
	void withNothingToGoOnTheNameIsLeftAlone() {
		// Nothing to go on: the name is exactly what it was.
		assertEquals("IMG_0001.DNG", PhotosNaming.contentName("IMG_0001.DNG", null, null));
		assertEquals("IMG_0001.DNG", PhotosNaming.contentName("IMG_0001.DNG", "",   ""));
		// A resource name with no extension and an unknown type gives nothing to go on.
		assertEquals("IMG_0001.DNG", PhotosNaming.contentName("IMG_0001.DNG", "FullSizeRender", "com.example.x"));
		// A resource name ending in a dot has no extension to take; leave the name rather than produce "x.".
		assertEquals("IMG_0001.DNG", PhotosNaming.contentName("IMG_0001.DNG", "trailing.", null));
		// No original filename at all: null passes straight through.
		assertNull(PhotosNaming.contentName(null, "a.jpg", "public.jpeg"));
		// An empty original stays empty rather than becoming ".jpg".
		assertEquals("", PhotosNaming.contentName("", "a.jpg", "public.jpeg"));
	}

	@Test
	void oddOriginalNames() {
		assertEquals("photo.jpg", // no extension to replace: append rather than guess
				PhotosNaming.contentName("photo", "FullSizeRender.jpg", "public.jpeg"));
		assertEquals("2026.11.25 beach.jpg", // a "." mid-name is not an extension; the LAST dot is the bar
				PhotosNaming.contentName("2026.11.25 beach.dng", "FullSizeRender.jpg", "public.jpeg"));
		assertEquals(".hidden.jpg", // extension-less dotfile
				PhotosNaming.contentName(".hidden", "FullSizeRender.jpg", "public.jpeg"));
		assertEquals("a.tar.JPG", PhotosNaming.contentName("a.tar.heic", "x.JPG", null),
				"only the last extension is replaced; one taken from a filename is kept as written");
	}

	@Test
	void fromAListingEntry() {
		// nameOf takes filename, contentName and contentType from the entry and applies the same
		// rule.
		assertEquals("IMG_0001.jpg",
				PhotosNaming.nameOf(DropboxService.parseJsonObject("{"
						+ "\"id\":\"AB12/L0/001\",\"filename\":\"IMG_0001.DNG\","
						+ "\"contentName\":\"FullSizeRender.jpg\",\"contentType\":\"public.jpeg\","
						+ "\"isVideo\":false,\"width\":4032,\"height\":3024,"
						+ "\"createdMs\":1,\"isFavorite\":false}")));
		assertEquals("IMG_0001.DNG",
				PhotosNaming.nameOf(DropboxService.parseJsonObject("{"
						+ "\"id\":\"AB12/L0/001\",\"filename\":\"IMG_0001.DNG\","
						+ "\"contentName\":\"IMG_0001.DNG\",\"contentType\":\"com.adobe.raw-image\","
						+ "\"isVideo\":false,\"width\":4032,\"height\":3024,"
						+ "\"createdMs\":1,\"isFavorite\":false}")));
		// An entry without content name or type keeps its filename.
		assertEquals("IMG_0001.DNG",
				PhotosNaming.nameOf(DropboxService.parseJsonObject("{"
						+ "\"id\":\"AB12/L0/001\",\"filename\":\"IMG_0001.DNG\","
						+ "\"isVideo\":false}")));
	}

	@Test
	void theCacheFileAndTheExportAreNamedByContent() {
		String assetId = "AB12CD34-0000-0000-0000-000000000000/L0/001";
		FileItem pick = FileItem.ofPhotos(
				PhotosNaming.contentName("IMG_0001.DNG", "FullSizeRender.jpg", "public.jpeg"),
				assetId, false, 0, 0);
		File dest = FileResolver.cacheDestFor(pick);
		assertNotNull(dest);
		// Only the suffix is fixed: the cache name ends with "_" plus the item's own name.
		assertTrue(dest.getName().endsWith("_IMG_0001.jpg"), dest.getName());
		// The name that goes to an export folder is the item's own.
		assertEquals("IMG_0001.jpg", new File("Exports", pick.getName()).getName());
		// The rating is keyed by asset identity, not display name.
		assertEquals("photos:" + assetId, StableKey.of(pick), "ratings follow the asset, not its name");
		// And a RAW-only original is still handed back under its own name.
		FileItem raw = FileItem.ofPhotos(
				PhotosNaming.contentName("IMG_0001.DNG", "IMG_0001.DNG", "com.adobe.raw-image"),
				assetId, false, 0, 0);
		assertTrue(FileResolver.cacheDestFor(raw).getName().endsWith("_IMG_0001.DNG"));
		assertEquals(StableKey.of(pick), StableKey.of(raw)); // same asset, same identity
	}
}
