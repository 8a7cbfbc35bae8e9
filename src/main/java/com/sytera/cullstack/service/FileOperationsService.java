/*
 * Keeps an in-memory clipboard of items plus a cut flag, and runs paste, delete and duplicate
 * against the local filesystem. Each copy or cut call replaces the whole clipboard and sets the
 * flag. Paste reads only the local files, moves or copies each into a target directory under a
 * free name, and empties the clipboard after a cut. Delete either trashes through TrashService or
 * removes recursively, and batch deletes keep going past failures. Paste and duplicate share the
 * directory copier and the free-name chooser.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File operations: clipboard, paste, delete, and duplicate.
 */
public final class FileOperationsService {

    /**
     * Holds local and non-local items alike, but paste and getClipboardFiles use only local items
     * that have a file.
     */
    private final List<FileItem> clipboardItems = new ArrayList<>();
    /**
     * True when the clipboard was filled by a cut; paste then moves instead of copying and clears
     * the clipboard afterwards.
     */
    private boolean clipboardCut;

    public void copyToClipboard(File source) {
        // List.of rejects null, so the single-file overloads need a non-null file.
        copyToClipboard(List.of(source));
    }

    public void copyToClipboard(List<File> sources) {
        // A null list leaves the clipboard empty but still resets the cut flag.
        clipboardItems.clear();
        if (sources != null) {
            for (File s : sources) {
                clipboardItems.add(FileItem.ofLocal(s));
            }
        }
        clipboardCut = false;
    }

    public void copyItemsToClipboard(List<FileItem> items) {
        clipboardItems.clear();
        if (items != null) {
            for (FileItem item : items) {
                // Null entries, parent-navigation rows and header rows are dropped, so only real
                // entries reach paste.
                if (item != null && !item.isParentNav() && !item.isHeader()) {
                    clipboardItems.add(item);
                }
            }
        }
        clipboardCut = false;
    }

    public void cutToClipboard(File source) {
        cutToClipboard(List.of(source));
    }

    public void cutToClipboard(List<File> sources) {
        clipboardItems.clear();
        if (sources != null) {
            for (File s : sources) {
                clipboardItems.add(FileItem.ofLocal(s));
            }
        }
        clipboardCut = true;
    }

    public void cutItemsToClipboard(List<FileItem> items) {
        clipboardItems.clear();
        if (items != null) {
            for (FileItem item : items) {
                if (item != null && !item.isParentNav() && !item.isHeader()) {
                    clipboardItems.add(item);
                }
            }
        }
        clipboardCut = true;
    }

    public File getClipboard() {
        if (clipboardItems.isEmpty()) return null;
        FileItem first = clipboardItems.get(0);
        // Only the first item is checked; a non-local first item gives null even when later items
        // are local.
        return first.isLocal() ? first.getLocalFile() : null;
    }

    public List<File> getClipboardFiles() {
        List<File> out = new ArrayList<>();
        for (FileItem item : clipboardItems) {
            if (item.isLocal() && item.getLocalFile() != null) out.add(item.getLocalFile());
        }
        return out;
    }

    public List<FileItem> getClipboardItems() {
        return List.copyOf(clipboardItems);
    }

    public int clipboardSize() {
        return clipboardItems.size();
    }

    /**
     * A non-local item counts as present without any check, so a clipboard of only non-local items
     * passes paste's check and then pastes nothing, returning null.
     */
    public boolean hasClipboard() {
        for (FileItem item : clipboardItems) {
            if (item.isLocal()) {
                if (item.getLocalFile() != null && item.getLocalFile().exists()) return true;
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean isClipboardCut() {
        return clipboardCut;
    }

    public void clearClipboard() {
        clipboardItems.clear();
        clipboardCut = false;
    }

    /** @return the last resulting destination file, or {@code null} if nothing was copied/moved. */
    public File paste(File targetDir) throws IOException {
        if (!hasClipboard()) {
            throw new IllegalStateException("Nothing in clipboard");
        }
        File lastDest = null;
        IOException firstError = null;
        List<File> sources = getClipboardFiles();
        for (File source : sources) {
            // Sources deleted or moved away since the copy are skipped without error.
            if (source == null || !source.exists()) continue;
            File dest = new File(targetDir, source.getName());
            // On a name clash, for example when "a.jpg" already exists in targetDir, CopyNames
            // picks a name that is not in the directory's current listing.
            if (dest.exists()) {
                dest = nextNameIn(targetDir, source.getName(), source.isDirectory());
            }
            try {
                if (clipboardCut) {
                    Files.move(source.toPath(), dest.toPath());
                } else if (source.isDirectory()) {
                    copyDirectoryRecursive(source.toPath(), dest.toPath());
                } else {
                    Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                }
                lastDest = dest;
            } catch (IOException e) {
                // Later sources are still tried after a failure; only the first error is rethrown
                // after the loop, and lastDest keeps the last success.
                if (firstError == null) firstError = e;
            }
        }
        // After a cut the clipboard is emptied even if some moves failed, so those sources cannot
        // be pasted again from it.
        if (clipboardCut) {
            clipboardItems.clear();
            clipboardCut = false;
        }
        if (firstError != null) throw firstError;
        return lastDest;
    }

    public void delete(File file) throws IOException {
        delete(file, false);
    }

    /**
     * Trash the file, or permanently delete it when {@code permanent} is set.
     */
    public void delete(File file, boolean permanent) throws IOException {
        if (permanent) {
            deleteRecursive(file);
        } else {
            TrashService.trash(file);
        }
    }

    private static void deleteRecursive(File file) throws IOException {
        if (file.isDirectory()) {
            try (Stream<Path> walk = Files.walk(file.toPath())) {
                File[] failed = new File[1];
                // Reverse order puts a child path after its parent's reversal point, so contents
                // are deleted before their directories; every entry is attempted and only the
                // first failure is reported.
                walk.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(f -> {
                        if (!f.delete() && failed[0] == null) failed[0] = f;
                    });
                if (failed[0] != null) {
                    throw new IOException("Could not delete: " + failed[0].getAbsolutePath());
                }
            }
        } else if (!file.delete()) {
            // A single file that cannot be deleted raises an error. Entries inside a directory
            // walk raise one after the walk.
            throw new IOException("Could not delete: " + file.getAbsolutePath());
        }
    }

    /**
     * Trash each of {@code files}. A failure on one does not stop the rest; the first
     * error (if any) is returned so the caller can report it.
     *
     * @return the first {@link IOException} encountered, or {@code null} if all succeeded
     */
    public IOException deleteBatch(List<File> files) {
        return deleteBatch(files, false);
    }

    /** Trash (or permanently delete) each of {@code files}; first error returned. */
    public IOException deleteBatch(List<File> files, boolean permanent) {
        IOException first = null;
        // A null list throws NullPointerException here rather than returning an error.
        for (File f : files) {
            try {
                delete(f, permanent);
            } catch (IOException e) {
                if (first == null) first = e;
            }
        }
        return first;
    }

    /** @return the duplicate destination file. */
    public File duplicate(File source) throws IOException {
        // The copy is placed beside the source under a free name from the same listing rule paste
        // uses.
        File dest = resolveDuplicateName(source);
        if (source.isDirectory()) {
            copyDirectoryRecursive(source.toPath(), dest.toPath());
        } else {
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        return dest;
    }

    private static void copyDirectoryRecursive(Path source, Path target)
            throws IOException {
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                // The walk yields the source itself first, whose empty relative path resolves to
                // target, so target is created before anything inside it.
                Path dst = target.resolve(source.relativize(src));
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dst);
                } else {
                    Path parent = dst.getParent();
                    if (parent != null) Files.createDirectories(parent);
                    // Without REPLACE_EXISTING an existing destination file makes the copy fail,
                    // aborting the rest of the walk.
                    Files.copy(src, dst, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static File resolveDuplicateName(File source) {
        // getParentFile is null for a bare name; nextNameIn then passes no listing to CopyNames.
        return nextNameIn(source.getParentFile(), source.getName(), source.isDirectory());
    }

    /** Free copy name for {@code name} inside {@code dir}, chosen by {@link CopyNames#next}. */
    private static File nextNameIn(File dir, String name, boolean directory) {
        // File.list returns null when dir is not a directory or cannot be read, and that null is
        // passed on as "no listing".
        String[] names = dir == null ? null : dir.list();
        return new File(dir, CopyNames.next(name, directory,
                names == null ? null : Arrays.asList(names)));
    }
}
