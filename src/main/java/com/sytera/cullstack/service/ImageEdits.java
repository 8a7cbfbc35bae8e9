package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image edits for local and backend items.
 *
 * {@link ImageEditService} edits files on the LOCAL filesystem; a
 * backend image has no local file. This is the one door for both:
 *
 *     local                  ->  edit the local file directly
 *     backend, connected     ->  download, edit, upload (replace or new
 *                                sibling), seed the cache with the
 *                                edited bytes
 *     backend, offline-      ->  edit the offline copy; an overwrite is
 *     protected                 queued as a content change, a new file
 *                                as a new remote file in the outbox
 *
 * Directories, parent-navigation entries and headers are rejected.
 */
public final class ImageEdits {

    private static final Logger log = LoggerFactory.getLogger(ImageEdits.class);

    private ImageEdits() {}

    /** Result of applying an edit to a library item. */
    public record Outcome(FileItem item, boolean replaced) {}

    /** True when this item can be edited. */
    public static boolean canEdit(FileItem item) {
        // Structural entries are rejected before any backend lookup. A local item is editable only
        // when it has a file.
        if (item == null || item.isDirectory() || item.isParentNav() || item.isHeader()) return false;
        if (item.isLocal()) return item.getLocalFile() != null;
        if (!RemoteBackends.isWritable(item)) return false;
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        if (adapter != null && adapter.isConnected()) return true;
        // A disconnected backend item is editable only through an offline copy.
        return editableOffline(item);
    }

    /** A disconnected item that an offline pin protects and that has a
     *  full offline copy on disk. */
    static boolean editableOffline(FileItem item) {
        return OfflinePins.get().protects(item)
                && OfflineStore.get().hasOfflineCopy(OfflinePins.defaultHome(), item);
    }

    /** Apply {@code edit}; a remote overwrite goes through the Trash. */
    public static Outcome apply(FileItem item, ImageEditService.Edit edit) throws IOException {
        return apply(item, edit, true);
    }

    /**
     * Apply {@code edit}.
     *
     * @param inPlace only for a connected remote item whose edit overwrote
     *                its input: true replaces the original with Trash
     *                protection; false parks the original beside itself
     *                while the edit takes its place, then deletes it.
     */
    public static Outcome apply(FileItem item, ImageEditService.Edit edit, boolean inPlace) throws IOException {
        if (item == null || item.isDirectory()) throw new IOException("Nothing to edit");
        if (edit == null) throw new IOException("No edit given");
        // Routing order: local, then a writability gate, then the live adapter, then the offline
        // copy. A live connection wins over an offline copy.
        if (item.isLocal()) return applyLocal(item, edit);
        if (!RemoteBackends.isWritable(item)) throw new IOException("Not connected: " + item.getName());
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        if (adapter != null && adapter.isConnected()) return applyRemote(adapter, item, edit, inPlace);
        if (editableOffline(item)) return applyOffline(item, edit);
        throw new IOException("Not connected: " + item.getName());
    }

    // ── local ───────────────────────────────────────────────────────────

    private static Outcome applyLocal(FileItem item, ImageEditService.Edit edit) throws IOException {
        File local = item.getLocalFile();
        if (local == null) throw new IOException("No file for " + item.getName());
        File result = run(edit, local);
        // ImageEditService returns the input itself when it overwrote it. Path equality is
        // therefore the only signal that the original was replaced.
        boolean replaced = same(result, local);
        afterChange(item, replaced);
        return new Outcome(FileItem.ofLocal(result), replaced);
    }

    // ── remote, offline-protected ───────────────────────────────────────

    private static Outcome applyOffline(FileItem item, ImageEditService.Edit edit) throws IOException {
        String path = RemoteBackends.pathOf(item);
        if (path == null || path.isEmpty()) throw new IOException("No remote path for " + item.getName());
        File cached = FileResolver.cachedFileFor(item);
        if (cached == null) throw new IOException("Not connected: " + item.getName());

        OfflineStore store = OfflineStore.get();
        Path work = Files.createTempDirectory("cullstack-edit-");
        try {
            // The working copy keeps the item's name so the edit sees the real extension. The
            // HEIC/RAW copy rule and encoder choice both depend on it.
            File input = work.resolve(item.getName()).toFile();
            // The edit works on a temp copy. The cache only changes through writeCache, after the
            // edit succeeded.
            Files.copy(cached.toPath(), input.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File result = run(edit, input);
            boolean unchanged = same(result, input);
            long now = System.currentTimeMillis();

            if (unchanged) {
                // Overwrite: the cache takes the edited bytes and the content
                // change is queued for upload on reconnect. A failed cache write fails the edit,
                // since the cache holds the only copy of the edited bytes.
                writeCache(item, result);
                // Size and time come from the edited bytes. The same values go into the returned
                // item so the listing matches the queued change.
                store.noteEdited(item, result.length(), now);
                store.enqueue(item, OfflineStore.Kind.CONTENT);
                afterChange(item, true);
                FileItem updated = OfflineStore.remoteFile(item.getSource(), item.getName(), path,
                        result.length(), now, item.getProfileId());
                return new Outcome(updated, true);
            }

            // The edit wrote a new file: stage it as a new sibling under a
            // name that is free in the store's listing (CopyNames on a clash).
            String parent = RemoteBackends.parentOf(path);
            List<String> siblings = new ArrayList<>();
            // The original's own name always counts as taken, so an edit that yields "photo.jpg"
            // from "photo.jpg" gets a CopyNames name.
            siblings.add(item.getName());
            for (FileItem sib : store.list(OfflinePins.defaultHome(), item.getSource(),
                    item.getProfileId(), parent, false)) siblings.add(sib.getName());
            String stem = stemOf(item.getName());
            String ext = extOf(result.getName());
            String firstPick = stem + "." + ext;
            String name = siblings.contains(firstPick)
                    ? CopyNames.next(firstPick, false, siblings) : firstPick;
            String newPath = RemoteCopy.join(parent, name);

            FileItem staged = OfflineStore.remoteFile(item.getSource(), name, newPath, result.length(),
                    now, item.getProfileId());
            // Seed the cache so the new file resolves locally. As above, a failed cache write
            // fails the edit, since the cache holds the only copy of the new file's bytes.
            writeCache(staged, result);
            store.noteNewFile(item.getSource(), item.getProfileId(), newPath, result.length(), now);
            store.enqueue(staged, OfflineStore.Kind.NEW_FILE);
            return new Outcome(staged, false);
        } finally {
            // The work directory is removed on success and on failure; seeded cache copies live
            // elsewhere.
            deleteTree(work);
        }
    }

    // ── remote, live ────────────────────────────────────────────────────

    private static Outcome applyRemote(RemoteAdapter adapter, FileItem item,
                                       ImageEditService.Edit edit, boolean inPlace) throws IOException {
        String path = RemoteBackends.pathOf(item);
        if (path == null || path.isEmpty()) throw new IOException("No remote path for " + item.getName());
        String dir = RemoteBackends.parentOf(path);

        Path work = Files.createTempDirectory("cullstack-edit-");
        try {
            File input = work.resolve(item.getName()).toFile();
            fetch(adapter, item, path, input);
            File result = run(edit, input);
            boolean unchanged = same(result, input);

            String targetPath;
            if (unchanged) {
                targetPath = inPlace
                        ? replaceInPlace(adapter, item, path, dir, result)
                        : replaceAside(adapter, item, path, dir, result);
            } else {
                // The edit wrote a new file: upload it beside the original
                // under a free name with the result's extension.
                String name = freeName(adapter, dir, item.getName(), result);
                targetPath = RemoteCopy.join(dir, name);
                put(adapter, targetPath, result);
            }

            // Re-listed rather than built locally, so the returned item carries the server's own
            // size and modification time.
            FileItem fresh = find(adapter, dir, nameOf(targetPath));
            if (fresh == null) throw new IOException("Saved, but it could not be found again at " + targetPath);
            // The edit knows its own bytes: seed the cache with them.
            seedCache(fresh, result);
            // Record the upload as synced on protected trees.
            if (OfflinePins.get().protects(fresh)) {
                OfflineStore.get().noteSynced(fresh.getSource(), fresh.getProfileId(), targetPath,
                        fresh.getSize(), fresh.getLastModified());
            }
            // The embedding is dropped only when the original itself was replaced; a new sibling
            // leaves it valid.
            afterChange(item, unchanged);
            return new Outcome(fresh, unchanged);
        } finally {
            deleteTree(work);
        }
    }

    // ── transfer helpers (size-verified) ────────────────────────────────

    /** Download {@code path} to {@code local}, from the cache when the
     *  cached size matches the item's size (or that size is unknown). */
    private static void fetch(RemoteAdapter adapter, FileItem item, String path, File local) throws IOException {
        long size = item.getSize();
        File cached = FileResolver.cachedFileFor(item);
        // A size of 0 or less counts as unknown, and any cached copy is then accepted.
        if (cached != null && (size <= 0 || cached.length() == size)) {
            Files.copy(cached.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        adapter.downloadFile(path, local);
        if (!local.isFile()) throw new IOException("Could not fetch " + item.getName());
        if (size > 0 && local.length() != size) {
            throw new IOException(item.getName() + ": incomplete download ("
                    + local.length() + " of " + size + " bytes)");
        }
    }

    /** Upload and verify by remote size where the adapter offers one; a
     *  missing size skips verification instead of failing the write. A
     *  size mismatch deletes the upload and fails. */
    static void put(RemoteAdapter adapter, String remotePath, File local) throws IOException {
        adapter.uploadFile(remotePath, local);
        long remote;
        try {
            remote = adapter.sizeOf(remotePath);
        } catch (IOException e) {
            // An IOException from sizeOf means no stat support; the upload stands unverified.
            return; // no stat support - nothing to verify against
        }
        // A reported size of 0 or less is also treated as unknown. Only a positive mismatch fails.
        if (remote > 0 && remote != local.length()) {
            // The short upload is removed before failing so no truncated file stays under
            // remotePath.
            try { adapter.deleteFile(remotePath); } catch (IOException ignored) {}
            throw new IOException(local.getName() + ": upload incomplete ("
                    + remote + " of " + local.length() + " bytes)");
        }
    }

    /** Dot-prefixed temp name the edited file is uploaded under before it
     *  replaces the original. */
    static String editTempName(String name) {
        // "a.jpg" becomes ".a.jpg.cullstack-edit" in the same folder.
        return "." + name + ".cullstack-edit";
    }

    /** Replace IN PLACE, with Trash protection: upload to a temp name
     *  first, only THEN send the original to the Trash, then move the
     *  verified temp over it. If the upload or the trash fails the temp
     *  is deleted and the original is not changed. If the final move
     *  fails, the original is put back from the Trash when possible,
     *  else it stays recoverable there. Keeps the item's name. */
    static String replaceInPlace(RemoteAdapter adapter, FileItem item, String path,
                                 String dir, File result) throws IOException {
        String tmp = RemoteCopy.join(dir, editTempName(item.getName()));
        // The upload is verified before the original is touched. A failed put throws with nothing
        // else changed.
        put(adapter, tmp, result);
        TrashService.Entry entry;
        try {
            entry = TrashService.trashRemote(adapter, item, true);
        } catch (IOException e) {
            quietlyDelete(adapter, tmp);
            throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                    + ". The original was not changed.", e);
        }
        try {
            adapter.moveFile(tmp, path);
        } catch (IOException e) {
            // Put back first, then drop the temp. The message tells the user which state the
            // original ended in.
            boolean undone = putBack(adapter, entry);
            quietlyDelete(adapter, tmp);
            throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                    + (undone
                        ? ". The original is back where it was."
                        : ". The original is safe in the Trash; use Put Back."), e);
        }
        return path;
    }

    /** Replace WITHOUT the Trash: upload edit -> temp sibling, move
     *  original aside -> sibling, then move edit -> original. Any failure
     *  leaves the original recoverable (untouched, or parked beside itself);
     *  it is only deleted once the replacement has landed. */
    static String replaceAside(RemoteAdapter adapter, FileItem item, String path,
                               String dir, File result) throws IOException {
        String tmp = RemoteCopy.join(dir, editTempName(item.getName()));
        String aside = RemoteCopy.join(dir, asideName(item.getName()));
        put(adapter, tmp, result);
        try {
            // Parking is a move, not a delete: until the final step the original always exists
            // under one of two names.
            adapter.moveFile(path, aside); // move the old file out of the way
        } catch (IOException e) {
            quietlyDelete(adapter, tmp);
            throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                    + ". The original was not changed.", e);
        }
        try {
            adapter.moveFile(tmp, path); // edited file takes the original's place
        } catch (IOException e) {
            try { adapter.moveFile(aside, path); } // restore the original
            catch (IOException restoreFailed) {
                // If the restore fails, the edited upload also stays at its temp name.
                throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                        + ". The original is beside it as " + asideName(item.getName()) + ".", e);
            }
            quietlyDelete(adapter, tmp);
            throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                    + ". The original is back where it was.", e);
        }
        // Deletion happens only after the edited file holds the original's path. A failed delete
        // leaves the parked copy behind.
        quietlyDelete(adapter, aside); // replacement landed - the original can go
        return path;
    }

    /** Dot-prefixed name the original is parked under while it is replaced. */
    static String asideName(String name) {
        return "." + name + ".cullstack-aside";
    }

    /** Put a trashed item back, best effort: list the folder it was
     *  trashed into, find it by name, hand it to {@link TrashService#restoreRemote}.
     *  A failure here is logged and reported as "not undone", never rethrown. */
    private static boolean putBack(RemoteAdapter adapter, TrashService.Entry entry) {
        try {
            // Trashed items sit under "<trash>/files/<relPath>". The listing is of that path's
            // parent folder, matched by the entry's name.
            String dir = RemoteBackends.parentOf(entry.root().trashPath() + "/files/" + entry.relPath());
            FileItem back = find(adapter, dir, entry.name());
            if (back == null) return false;
            TrashService.restoreRemote(adapter, back, true, false);
            return true;
        } catch (IOException e) {
            log.warn("[edit] could not put {} back after a failed replace: {}", entry.name(), e.getMessage());
            return false;
        }
    }

    /** A name that does not clash in {@code dir}: the original's stem with
     *  the result's extension, or the next CopyNames name when taken in a
     *  fresh listing. */
    private static String freeName(RemoteAdapter adapter, String dir, String original, File result)
            throws IOException {
        String name = stemOf(original) + "." + extOf(result.getName());
        List<String> taken = new ArrayList<>();
        // The listing is fresh, not cached, so names created since the last refresh still count as
        // taken.
        for (FileItem sib : adapter.listFiles(dir)) {
            if (!sib.isParentNav() && !sib.isHeader()) taken.add(sib.getName());
        }
        return taken.contains(name) ? CopyNames.next(name, false, taken) : name;
    }

    /** Re-find an item by name in a fresh listing of {@code dir}. */
    private static FileItem find(RemoteAdapter adapter, String dir, String name) throws IOException {
        for (FileItem sib : adapter.listFiles(dir)) {
            if (!sib.isParentNav() && !sib.isHeader() && name.equals(sib.getName())) return sib;
        }
        return null;
    }

    // ── cache + follow-ups ──────────────────────────────────────────────

    /** Put the EDITED bytes into the cache under {@code item}, best effort. */
    private static void seedCache(FileItem item, File result) {
        try {
            writeCache(item, result);
        } catch (Exception e) {
            log.debug("[edit] could not seed cache for {}: {}", item.getName(), e.getMessage());
        }
    }

    /** Put the EDITED bytes into the cache under {@code item}; any failure is thrown. */
    private static void writeCache(FileItem item, File result) throws IOException {
        File cached = FileResolver.cacheDestFor(item);
        if (cached == null) throw new IOException("No cache location for " + item.getName());
        File dir = cached.getParentFile();
        if (dir != null) dir.mkdirs();
        // Temp + atomic move, so a reader (or a crash) never sees half
        // an image under the real cache name.
        Path tmp = cached.toPath().resolveSibling(cached.getName() + ".part");
        Files.copy(result.toPath(), tmp, StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(tmp, cached.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** After the item itself was replaced, drop its cached embedding. */
    static void afterChange(FileItem item, boolean replaced) {
        if (replaced && item != null) EmbeddingCache.invalidate(item);
    }

    // ── helpers ─────────────────────────────────────────────────────────

    /** Run the edit; a null result is an error, never "keep the input". */
    private static File run(ImageEditService.Edit edit, File input) throws IOException {
        File result;
        try {
            result = edit.apply(input);
        } catch (IOException e) {
            // IOExceptions pass through unchanged. Anything else is wrapped, using toString() when
            // it has no message.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
        if (result == null) throw new IOException("The edit produced nothing");
        return result;
    }

    /** Is {@code result} the input itself (overwrite mode) rather than a new file? */
    private static boolean same(File result, File input) {
        return result.getAbsoluteFile().equals(input.getAbsoluteFile());
    }

    private static void quietlyDelete(RemoteAdapter adapter, String remotePath) {
        try { adapter.deleteFile(remotePath); } catch (IOException ignored) {}
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> all = Files.walk(root)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // its delete runs.
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {}
    }

    private static String nameOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String stemOf(String name) {
        int dot = name.lastIndexOf('.');
        // As in ImageEditService, a leading-dot name like ".hidden" is all stem.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extOf(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(dot + 1) : "";
    }
}
