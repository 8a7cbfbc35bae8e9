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
 * Applies an {@link ImageEditService} edit to a {@link FileItem} and persists
 * the result. The pixel work is {@link ImageEditService}'s; this class only
 * moves the bytes to somewhere that can be edited and back.
 *
 *   LOCAL        edited where it is.
 *   CONNECTED    download a working copy → edit → upload back, either replacing
 *                the original or as a new file beside it.
 *   OFFLINE      edit a copy of the cached file, seed the cache with the result
 *                and queue the change for the next sync.
 *
 * Folders are not edited, as {@link #canEdit} says.
 */
public final class ImageEdits {

    private static final Logger log = LoggerFactory.getLogger(ImageEdits.class);

    private ImageEdits() { }

    /**
     * @param item     the entry that now points at the edited result. For an
     *                 in-place replace it is the original's entry with updated
     *                 metadata; otherwise it is the new file.
     * @param replaced true when the edit replaced the original in place; false
     *                 when a neighbouring file was written instead.
     */
    public record Outcome(FileItem item, boolean replaced) { }

    /** True when {@code item} is something {@link #apply} can rewrite. */
    public static boolean canEdit(FileItem item) {
        // Same order as apply: local first, then writable, then connected, then pinned offline. A
        // change to one should be mirrored in the other.
        if (item == null || item.isDirectory() || item.isParentNav() || item.isHeader()) {
            return false;
        }
        // A local entry needs a backing file, because applyLocal refuses one without it.
        if (item.isLocal()) return item.getLocalFile() != null;
        // anything remote must be writable, and either connected or editable offline
        if (!RemoteBackends.isWritable(item)) return false;
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        if (adapter != null && adapter.isConnected()) return true;
        return editableOffline(item);
    }

    /**
     * True when {@code item} can be edited with the adapter disconnected: it is
     * pinned offline and an offline copy of it exists.
     */
    static boolean editableOffline(FileItem item) {
        // Both checks are needed. A pin without a stored copy has nothing to edit, and a stored
        // copy that is not pinned does not qualify.
        return OfflinePins.get().protects(item)
                && OfflineStore.get().hasOfflineCopy(OfflinePins.defaultHome(), item);
    }

    /**
     * Apply {@code edit} to {@code item} and persist the result.
     *
     * @throws IOException with a message suitable for showing the user
     */
    public static Outcome apply(FileItem item, ImageEditService.Edit edit) throws IOException {
        if (item == null || item.isDirectory()) {
            throw new IOException("Nothing to edit");
        }
        if (edit == null) throw new IOException("No edit given");

        if (item.isLocal()) return applyLocal(item, edit);

        // Anything remote must at least be writable.
        if (!RemoteBackends.isWritable(item)) {
            // A read-only remote gets the same message as a disconnected one.
            throw new IOException("Not connected: " + item.getName());
        }
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        if (adapter != null && adapter.isConnected()) {
            return applyRemote(adapter, item, edit);
        }
        if (editableOffline(item)) {
            return applyOffline(item, edit);
        }
        throw new IOException("Not connected: " + item.getName());
    }

    // ── Local ───────────────────────────────────────────────────────────────

    private static Outcome applyLocal(FileItem item, ImageEditService.Edit edit) throws IOException {
        File source = item.getLocalFile();
        if (source == null) throw new IOException("No file for " + item.getName());

        File result = run(edit, source);
        // The edit either rewrites source (and returns the same path) or writes a neighbouring
        // file; the returned path alone tells which.
        boolean replaced = same(result, source);

        afterChange(item, replaced);
        return new Outcome(FileItem.ofLocal(result), replaced);
    }

    // ── Offline: cache and queue ────────────────────────────────────────────

    private static Outcome applyOffline(FileItem item, ImageEditService.Edit edit) throws IOException {
        String remotePath = RemoteBackends.pathOf(item);
        if (remotePath == null || remotePath.isEmpty()) {
            throw new IOException("No remote path for " + item.getName());
        }
        File source = FileResolver.cachedFileFor(item);
        if (source == null) throw new IOException("Not connected: " + item.getName());

        OfflineStore store = OfflineStore.get();

        // Edit a copy, never the cache itself: the edit may yet fail, and a
        // failure leaves the cache copy exactly as it was.
        Path work = Files.createTempDirectory("cullstack-edit-");
        try {
            File working = work.resolve(item.getName()).toFile();
            Files.copy(source.toPath(), working.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File result = run(edit, working);
            // Compared with the working copy, not the cache file, because the edit only ever sees
            // working.
            boolean replaced = same(result, working);
            long now = System.currentTimeMillis();

            if (replaced) {
                // Seed the cache with the edited pixels so the offline viewer shows
                // the change immediately, then record and queue the overwrite.
                seedCache(item, result);
                store.noteEdited(item, result.length(), now);
                store.enqueue(item, OfflineStore.Kind.CONTENT);
                afterChange(item, true);
                // The returned entry carries the local size and the time now, since no server
                // listing is available offline.
                FileItem edited = OfflineStore.remoteFile(item.getSource(), item.getName(),
                        remotePath, result.length(), now, item.getProfileId());
                return new Outcome(edited, true);
            }

            // New file beside the original, under a name the folder does not use.
            String parent = RemoteBackends.parentOf(remotePath);
            List<String> taken = new ArrayList<>();
            // The original's own name counts as taken, so a result with the same extension gets a
            // copy name instead of colliding with it.
            taken.add(item.getName());
            for (FileItem sibling : store.list(OfflinePins.defaultHome(),
                    item.getSource(), item.getProfileId(), parent, false)) {
                taken.add(sibling.getName());
            }
            // Keeps the original stem and takes the extension from the result, so "IMG_1.HEIC"
            // edited into "IMG_1.jpg" is named "IMG_1.jpg".
            String name = stemOf(item.getName()) + "." + extOf(result.getName());
            if (taken.contains(name)) name = CopyNames.next(name, false, taken);

            String newPath = RemoteCopy.join(parent, name);
            FileItem created = OfflineStore.remoteFile(item.getSource(), name, newPath,
                    result.length(), now, item.getProfileId());
            seedCache(created, result);
            store.noteNewFile(item.getSource(), item.getProfileId(), newPath, result.length(), now);
            store.enqueue(created, OfflineStore.Kind.NEW_FILE);
            return new Outcome(created, false);
        } finally {
            // seedCache has already copied result out, so the temporary tree can go whether or not
            // anything threw.
            deleteTree(work);
        }
    }

    // ── Remote / connected: round-trip ──────────────────────────────────────

    private static Outcome applyRemote(RemoteAdapter adapter, FileItem item,
                                       ImageEditService.Edit edit) throws IOException {
        String remotePath = RemoteBackends.pathOf(item);
        if (remotePath == null || remotePath.isEmpty()) {
            throw new IOException("No remote path for " + item.getName());
        }
        String parent = RemoteBackends.parentOf(remotePath);

        // Work in a temporary directory that is removed unconditionally.
        Path work = Files.createTempDirectory("cullstack-edit-");
        try {
            File working = work.resolve(item.getName()).toFile();
            fetch(adapter, item, remotePath, working);

            File result = run(edit, working);
            boolean replaced = same(result, working);

            String finalPath;
            if (replaced) {
                finalPath = replaceInPlace(adapter, item, remotePath, parent, result);
            } else {
                String name = freeName(adapter, parent, item.getName(), result);
                String newPath = RemoteCopy.join(parent, name);
                put(adapter, newPath, result);
                finalPath = newPath;
            }

            // Re-listing the folder gives the server's own size and modification time, and those
            // are what noteSynced records.
            FileItem edited = find(adapter, parent, nameOf(finalPath));
            if (edited == null) {
                // The write went through but the folder no longer shows it.
                throw new IOException("Saved, but it could not be found again at " + finalPath);
            }

            // Refresh the cache and, when the file is pinned, record this version
            // as synced.
            seedCache(edited, result);
            if (OfflinePins.get().protects(edited)) {
                OfflineStore.get().noteSynced(edited.getSource(), edited.getProfileId(),
                        finalPath, edited.getSize(), edited.getLastModified());
            }
            // Passes item, not edited, because the embedding to drop belongs to the original
            // entry.
            afterChange(item, replaced);
            return new Outcome(edited, replaced);
        } finally {
            deleteTree(work);
        }
    }

    // ── Backend helpers ─────────────────────────────────────────────────────

    private static void fetch(RemoteAdapter adapter, FileItem item, String remotePath,
                              File target) throws IOException {
        // Reuse the cached copy when its size still matches, and only go back
        // to the backend when it does not.
        long expect = item.getSize();
        File cached = FileResolver.cachedFileFor(item);
        // An expected size of 0 or less means the size is unknown, so any cached copy is accepted.
        if (cached != null && (expect <= 0 || cached.length() == expect)) {
            Files.copy(cached.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        // A downloaded file is checked against the expected size only when that size is positive.
        adapter.downloadFile(remotePath, target);
        if (!target.isFile()) throw new IOException("Could not fetch " + item.getName());
        if (expect > 0 && target.length() != expect) {
            throw new IOException(item.getName() + ": incomplete download ("
                    + target.length() + " of " + expect + " bytes)");
        }
    }

    /**
     * Upload {@code local} to {@code remotePath}, then verify the server now
     * holds the whole file. A truncated upload is deleted and reported.
     */
    static void put(RemoteAdapter adapter, String remotePath, File local) throws IOException {
        adapter.uploadFile(remotePath, local);
        long actual;
        try {
            actual = adapter.sizeOf(remotePath);
        } catch (IOException e) {
            // Cannot verify: the upload returned, so accept it.
            return;
        }
        // Only a positive size that differs proves a truncated upload.
        if (actual > 0 && actual != local.length()) {
            // never leave a truncated file behind
            try { adapter.deleteFile(remotePath); } catch (IOException ignored) { }
            throw new IOException(local.getName() + ": upload incomplete ("
                    + actual + " of " + local.length() + " bytes)");
        }
    }

    /**
     * Temporary sibling name for the replacement-in-place upload; dot-prefixed
     * so it does not share a path with the original.
     */
    static String editTempName(String name) {
        // "IMG_1.HEIC" becomes ".IMG_1.HEIC.cullstack-edit". It sits in the same parent, so the
        // final move stays within one folder.
        return "." + name + ".cullstack-edit";
    }

    /**
     * Replace {@code remotePath} with {@code local}, keeping its name. The
     * replacement goes up under a temporary sibling name, the original is moved
     * to the Trash, and the upload is then moved onto the original path.
     * Returns the path the finished file occupies.
     */
    static String replaceInPlace(RemoteAdapter adapter, FileItem item, String remotePath,
                                 String parent, File local) throws IOException {
        // Order matters. The upload goes first, so a failed upload never touches the original. The
        // trash step comes second to free the path, and the move comes last.
        String tempPath = RemoteCopy.join(parent, editTempName(item.getName()));
        put(adapter, tempPath, local);

        // The old bytes must be safe before the old path is touched. If this
        // throws, the folder is exactly as it was — at the cost of a stray temp
        // file, which is removed below.
        TrashService.Entry saved;
        try {
            saved = TrashService.trashRemote(adapter, item);
        } catch (IOException e) {
            quietlyDelete(adapter, tempPath);
            throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                    + ". The original was not changed.", e);
        }

        try {
            // The original is in the Trash now, so its path is free.
            adapter.moveFile(tempPath, remotePath);
            return remotePath;
        } catch (IOException e) {
            // Move the original back so a failed replace leaves the folder where
            // it started. If that also fails the file is in the Trash, not gone,
            // and the error says so.
            boolean recovered = putBack(adapter, saved);
            quietlyDelete(adapter, tempPath);
            throw new IOException("Could not replace " + item.getName() + ": " + e.getMessage()
                    + (recovered
                    ? ". The original is back where it was."
                    : ". The original is safe in the Trash; use Put Back."), e);
        }
    }

    /** Move a just-trashed original back over its name. Best-effort. */
    private static boolean putBack(RemoteAdapter adapter, TrashService.Entry saved) {
        try {
            // The trashed copy sits under the trash root's files directory at its relative path,
            // so the lookup searches that copy's parent folder.
            String dir = RemoteBackends.parentOf(
                    saved.root().trashPath() + "/files/" + saved.relPath());
            FileItem item = find(adapter, dir, saved.name());
            // If the copy is not found there, it counts as not recovered, and the error then
            // points the user to Put Back.
            if (item == null) return false;
            TrashService.restoreRemote(adapter, item, true, false);
            return true;
        } catch (IOException e) {
            log.warn("[edit] could not put {} back after a failed replace: {}", saved.name(), e.getMessage());
            return false;
        }
    }

    private static String freeName(RemoteAdapter adapter, String parent, String name, File result)
            throws IOException {
        String want = stemOf(name) + "." + extOf(result.getName());
        List<String> taken = new ArrayList<>();
        // Parent-nav and header rows are listing entries, not names in use.
        for (FileItem sibling : adapter.listFiles(parent)) {
            if (!sibling.isParentNav() && !sibling.isHeader()) taken.add(sibling.getName());
        }
        // Copy naming, so the file lands beside the original the way a copy does.
        return taken.contains(want) ? CopyNames.next(want, false, taken) : want;
    }

    private static FileItem find(RemoteAdapter adapter, String parent, String name) throws IOException {
        for (FileItem item : adapter.listFiles(parent)) {
            // The name must match exactly, including case.
            if (!item.isParentNav() && !item.isHeader() && name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    // ── Cache and bookkeeping ───────────────────────────────────────────────

    /** Overwrite the file's cache entry with {@code result}, atomically where possible. */
    private static void seedCache(FileItem item, File result) {
        try {
            File dest = FileResolver.cacheDestFor(item);
            if (dest == null) return;
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            // Copy to a ".part" sibling and then rename, so a reader of dest sees either the old
            // file or the whole new one.
            Path part = dest.toPath().resolveSibling(dest.getName() + ".part");
            Files.copy(result.toPath(), part, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(part, dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where rename cannot be atomic, a plain replacing move is used instead.
                Files.move(part, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Cache failures are logged and swallowed, because the edit itself has already been
            // saved by this point.
            log.debug("[edit] could not seed cache for {}: {}", item.getName(), e.getMessage());
        }
    }

    /** Drops the stale embedding of a file that was replaced in place. */
    static void afterChange(FileItem item, boolean replaced) {
        // A new neighbouring file has no stale embedding; only a replaced original does.
        if (!replaced || item == null) return;
        EmbeddingCache.invalidate(item);
    }

    // ── misc ────────────────────────────────────────────────────────────────

    private static File run(ImageEditService.Edit edit, File source) throws IOException {
        File result;
        try {
            result = edit.apply(source);
        } catch (IOException e) {
            // An IOException passes through with its message unchanged.
            throw e;
        } catch (Exception e) {
            // A null message falls back to toString, so the user always sees some text.
            throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
        if (result == null) throw new IOException("The edit produced nothing");
        return result;
    }

    private static boolean same(File a, File b) {
        // Compared by absolute path only; no file contents are read.
        return a.getAbsoluteFile().equals(b.getAbsoluteFile());
    }

    private static String nameOf(String remotePath) {
        // "a/b/c.jpg" gives "c.jpg"; a path without a slash is returned whole.
        int slash = remotePath.lastIndexOf('/');
        return slash >= 0 ? remotePath.substring(slash + 1) : remotePath;
    }

    private static String stemOf(String name) {
        int dot = name.lastIndexOf('.');
        // Because dot must be above 0, a leading-dot name stays whole: ".hidden" stays ".hidden",
        // while "a.b.jpg" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        // A name with no dot gives ""; a leading-dot name yields the text after the dot.
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    private static void quietlyDelete(RemoteAdapter adapter, String remotePath) {
        try { adapter.deleteFile(remotePath); } catch (IOException ignored) { }
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order deletes children before their directories. Failures are ignored,
            // so leftovers may stay in the temp directory.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) { }
    }
}
