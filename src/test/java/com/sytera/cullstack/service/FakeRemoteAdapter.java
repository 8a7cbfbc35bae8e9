package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A {@link RemoteAdapter} backed by a real local directory. It reports itself
 * as a remote source and can simulate failures on demand:
 *
 * <ul>
 *   <li>{@link #refuseAllCreates} - every {@code mkdir} is refused.
 *   <li>{@link #refuseCreateUnder} - {@code mkdir} under that prefix is refused
 *       (everything else still works).
 *   <li>{@link #moveFailsFrom} - any move whose source path contains that
 *       substring fails.
 *   <li>{@link #deleteFailsUnder} - deleting under that prefix fails.
 * </ul>
 *
 * Paths are {@code /}-separated and absolute under the sandbox root.
 */
final class FakeRemoteAdapter implements RemoteAdapter {

	static {
		// Profile ids here are "fake-profile-N", so any "trash.known." preference keyed by one is
		// removed from the user preference node when the JVM exits. Any failure during cleanup is
		// ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class);
				for (String key : prefs.keys()) {
					if (key.startsWith("trash.known.fake-profile-"))
						prefs.remove(key);
				}
				// Flush so the removals reach the backing store before the process ends.
				prefs.flush();
			} catch (Exception ignored) {}
		}, "fake-adapter-prefs-cleanup"));
	}

	private final File root;
	private final FileItem.Source source;

	// -- failure injection --------------------------------------------------
	String refuseCreateUnder, moveFailsFrom, deleteFailsUnder;
	String listFailsUnder;
	boolean refuseAllCreates;
	boolean uploadAlwaysFails, createFolderAlwaysFails;
	int moves, creates, uploads, deletes, listings, downloads;
	int copies;

	/**
	 * Only the "disconnected" flag decides this. None of the file operations below check it.
	 */
	public boolean isConnected() { return !disconnected; }

	/** Off by default: tests start with no range support regardless of {@code source}. */
	boolean servesRanges;

	/**
	 * Returns null unless servesRanges is set. The offset is not used here.
	 */
	public RangeReader openRange(String path, long offset) throws IOException {
		return servesRanges ? RangeReader.of(local(path)) : null;
	}

	FakeRemoteAdapter(File root) {
		this(root, FileItem.Source.SFTP);
	}

	FakeRemoteAdapter(File root, FileItem.Source source) {
		this.root = root;
		this.source = source;
		this.root.mkdirs();
	}

	// -- fixture helpers (real local I/O on purpose) -------------------------

	private File local(String p) {
		// A null path means the root. The leading slash is dropped, so "/" and "" both map to the
		// root folder itself.
		String rel = p == null ? "/" : p;
		if (rel.startsWith("/")) rel = rel.substring(1);
		return rel.isEmpty() ? root : new File(root, rel.replace('/', File.separatorChar));
	}

	String put(String p, String content) throws IOException {
		File f = local(p);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return p;
	}

	String read(String p) throws IOException {
		return Files.readString(local(p).toPath());
	}

	boolean has(String p) {
		return local(p).exists();
	}

	FileItem item(String p) {
		File f = local(p);
		// The name is the text after the last '/': "/a/b.txt" gives "b.txt", and a path with no
		// slash is used whole.
		String name = p.substring(p.lastIndexOf('/') + 1);
		boolean dir = f.isDirectory();
		// A directory's meaningful size is 0, exactly as on a real server.
		long size = dir ? 0 : f.length();
		return switch (source) {
		case WEBDAV -> FileItem.ofWebDAV(name, p, dir, size, f.lastModified(), profileId);
		case DROPBOX -> FileItem.ofDropbox(name, p, dir, size, f.lastModified(), profileId);
		case ONEDRIVE -> FileItem.ofOneDrive(name, p, dir, size, f.lastModified(), profileId);
		default -> FileItem.ofSFTP(name, p, dir, size, f.lastModified(), profileId);
		};
	}

	// -- RemoteAdapter --------------------------------------------------------

	private static final java.util.concurrent.atomic.AtomicInteger SEQ = new java.util.concurrent.atomic.AtomicInteger();
	/**
	 * SEQ is shared by all instances, so every adapter gets its own id: the first is
	 * "fake-profile-1".
	 */
	private final String profileId = "fake-profile-" + SEQ.incrementAndGet();

	public String getProfileId() { return profileId; }
	public FileItem.Source source() { return source; }
	public String backendName() { return "Fake"; }

	public String urlScheme() { return "fake"; }

	public String displayUrl(String host, String port) { return "fake://" + host; }

	/** From the Nth listing (0-based), {@link #listFiles} fails - a dropped connection. */
	int listSucceedsFor = -1;
	/** Runs once right AFTER the next successful listing is gathered, then clears itself. */
	Runnable afterNextList;

	public List<FileItem> listFiles(String path) throws IOException {
		// Injected failures are checked before "listings" is counted, so a refused listing is not
		// counted.
		if (listFailsUnder != null && under(path, listFailsUnder))
			throw new IOException("Listing failed: " + path);
		// With listSucceedsFor = 2, listings 0 and 1 succeed. Every later call throws, because the
		// counter stays at 2.
		if (listSucceedsFor >= 0 && listings >= listSucceedsFor)
			throw new IOException("Connection reset");
		listings++;
		Runnable hook = afterNextList;
		// The hook is cleared before listing. If listNow throws, the hook is used up without
		// running.
		afterNextList = null;
		if (hook == null)
			return listNow(path);
		// Gather first, then run the hook before the listing is returned.
		List<FileItem> snapshot = listNow(path);
		// The snapshot is already taken, so whatever the hook changes is not in the returned list.
		hook.run();
		return snapshot;
	}

	private List<FileItem> listNow(String path) throws IOException {
		// listFiles returns null for a missing path or a plain file, which is reported as a
		// missing folder.
		File[] children = local(path).listFiles();
		if (children == null)
			throw new IOException("No such folder: " + path);
		List<FileItem> out = new ArrayList<>();
		// Avoids a double slash: base "/" gives "/a", and "/x" gives "/x/a".
		String base = path.endsWith("/") ? path : path + "/";
		for (File c : children)
			out.add(item(base + c.getName()));
		// Sorting by name makes the order independent of the local filesystem.
		out.sort(Comparator.comparing(FileItem::getName));
		return out;
	}

	/** Simulate: starting at/after this many streamed bytes, the connection drops. */
	long downloadFailsAfterBytes = -1;

	public void downloadFile(String remotePath, File dest) throws IOException {
		downloadFile(remotePath, dest, null);
	}

	public void downloadFile(String remotePath, File dest, java.util.function.BooleanSupplier isCancelled) throws IOException {
		File src = local(remotePath);
		if (!src.isFile())
			throw new IOException("No such file: " + remotePath);
		downloads++;
		try (InputStream in = new FileInputStream(src) {
					long seen = 0;

					@Override
					public int read(byte[] b) throws IOException {
						// Routed through the three-argument read so these bytes are counted too.
						return read(b, 0, b.length);
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						if (downloadFailsAfterBytes >= 0 && seen >= downloadFailsAfterBytes)
							throw new IOException("Connection reset");
						// Each read is capped at the bytes left before the limit. With a limit of
						// 10, the first read returns at most 10 bytes and the next one throws.
						int got = super.read(b, off, Math.max(1, downloadFailsAfterBytes < 0 ? len : (int) Math.min(len, downloadFailsAfterBytes - seen)));
						if (got > 0)
							seen += got;
						return got;
					}
				};
				OutputStream out = new FileOutputStream(dest)) {
			Transfers.copy(in, out, isCancelled);
		}
	}

	public void uploadFile(String remoteDestPath, File localSource) throws IOException {
		// Checked before anything else, so nothing is written and "uploads" is not counted.
		if (uploadAlwaysFails)
			throw new IOException("quota exceeded");
		File dest = local(remoteDestPath);
		// The parent folder is not created. A missing parent is an error, as on a remote.
		if (dest.getParentFile() != null && !dest.getParentFile().isDirectory())
			throw new IOException("No such folder: " + remoteDestPath);
		Files.copy(localSource.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		uploads++;
	}

	public void deleteFile(String remotePath) throws IOException {
		// Injected failures are not counted, but a delete of a missing path is.
		if (deleteFailsUnder != null && under(remotePath, deleteFailsUnder))
			throw new IOException("Timed out waiting for SFTP transfer channel");
		deletes++;
		File f = local(remotePath);
		if (!f.exists())
			throw new IOException("No such file: " + remotePath);
		// Mirror a real server: DELETE of a non-empty folder is an error, not a
		// recursive wipe.
		if (!deletesFoldersNatively && f.isDirectory()) {
			String[] children = f.list();
			if (children != null && children.length > 0)
				throw new IOException("Directory not empty: " + remotePath);
		}
		// Reaching here means a file, an empty folder, or any folder when deletesFoldersNatively
		// is set.
		deleteRecursive(f);
	}

	public boolean deletesFoldersNatively() { return deletesFoldersNatively; }

	/** When set, deleting a non-empty folder removes it together with its contents. Off by default. */
	boolean deletesFoldersNatively;

	public void moveFile(String from, String to) throws IOException {
		// Matches a substring anywhere in the source path, not a folder prefix. A null source
		// never triggers it.
		if (moveFailsFrom != null && from != null && from.contains(moveFailsFrom))
			throw new IOException("Connection reset");
		// Fails only when exactly one of the two paths lies under the prefix. Moves wholly inside
		// or wholly outside it go through.
		if (separateFilesystemUnder != null
				&& under(from, separateFilesystemUnder) != under(to, separateFilesystemUnder))
			throw new IOException("Cross-device link");
		File src = local(from), dst = local(to);
		if (!src.exists())
			throw new IOException("No such file: " + from);
		if (dst.getParentFile() != null && !dst.getParentFile().isDirectory())
			throw new IOException("No such folder: " + to);
		if (!src.renameTo(dst))
			throw new IOException("Rename refused: " + from);
		// The counter and the hook are touched only after a successful rename.
		moves++;
		Runnable hook = afterNextMove;
		afterNextMove = null;
		if (hook != null)
			hook.run();
	}

	/** Runs once right AFTER the next completed move, then clears itself. */
	Runnable afterNextMove;

	public void moveFileNoOverwrite(String fromPath, String toPath) throws IOException {
		// Checked before moveFile runs, so an existing target is refused even when the rename
		// itself would succeed.
		if (local(toPath).exists())
			throw new IOException("412 Precondition Failed: " + toPath);
		moveFile(fromPath, toPath);
	}

	public void createFolder(String path) throws IOException {
		// Counted before any refusal, so refused attempts count too.
		creates++;
		// This is a plain string prefix, not under(): "/a" also refuses "/ab".
		if (refuseAllCreates || refuseCreateUnder != null && path.startsWith(refuseCreateUnder))
			throw new IOException("Permission denied: " + path);
		File folder = local(path);
		boolean made = folder.mkdir(); // mkdir, NOT mkdirs: a parent that isn't there must be an error, as on a remote
		// Checked after mkdir, so the folder really exists even though an error is reported.
		if (createFolderAlwaysFails)
			throw new IOException("MKCOL refused: " + path);
		if (!made && !folder.isDirectory()) // already existing is fine; a missing parent is not
			throw new IOException("Could not create: " + path);
	}

	/** Models a server that copies folders itself. Off by default. */
	boolean copiesFoldersNatively;

	public boolean copiesFoldersNatively() { return copiesFoldersNatively; }

	public void copyFile(String fromPath, String toPath) throws IOException {
		// Counted before the copy, so failed copies count.
		copies++;
		// There is no REPLACE_EXISTING, so an existing target throws. For a folder, Files.copy
		// creates only the empty folder, without its contents.
		Files.copy(local(fromPath).toPath(), local(toPath).toPath());
	}

	/** True when {@code path} is {@code folder} itself or lies below it. */
	private static boolean under(String path, String folder) {
		// "/a" matches "/a" and "/a/x" but not "/ab". A folder of "/" matches every absolute path.
		return path.equals(folder) || path.startsWith(folder.endsWith("/") ? folder : folder + "/");
	}

	/** Paths under this prefix live on another filesystem - a rename across it fails. */
	String separateFilesystemUnder;

	/** Simulate the transport dropping, then coming back later (true = disconnected). */
	boolean disconnected;

	private static void deleteRecursive(File f) throws IOException {
		if (f.isDirectory()) {
			try (java.util.stream.Stream<java.nio.file.Path> w = Files.walk(f.toPath())) {
				// Reverse order puts every path before its parent ("/a/b" before "/a"), so folders
				// are empty when deleted.
				w.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		} else if (!f.delete()) {
			throw new IOException("Could not delete: " + f);
		}
	}
}
