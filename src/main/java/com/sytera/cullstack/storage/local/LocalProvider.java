package com.sytera.cullstack.storage.local;

import com.sytera.cullstack.storage.RemoteEntry;
import com.sytera.cullstack.storage.RemotePath;
import com.sytera.cullstack.storage.StorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * StorageProvider for the local filesystem. Wraps java.nio.file.Files —
 * no extra deps, no auth, no caching needed.
 *
 * The provider id is "local". The root is the user's home directory.
 */
public final class LocalProvider implements StorageProvider {

    public static final String ID = "local";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "This Mac"; }
    @Override public String icon() { return "💻"; }

    @Override public RemotePath root() {
        // Read at call time. Local paths are absolute filesystem paths under this root.
        return new RemotePath(ID, System.getProperty("user.home"));
    }

    @Override
    public List<RemoteEntry> list(RemotePath path) throws IOException {
        File dir = toFile(path);
        if (!dir.isDirectory()) throw new IOException("Not a directory: " + dir);
        // listFiles returns null if the directory can't be read. In that case an empty list is
        // returned instead of throwing.
        File[] kids = dir.listFiles();
        List<RemoteEntry> out = new ArrayList<>();
        if (kids == null) return out;
        for (File f : kids) {
            // Child paths are absolute. Size is 0 for anything that is not a regular file, such as
            // folders.
            out.add(new RemoteEntry(
                    new RemotePath(ID, f.getAbsolutePath()),
                    f.getName(),
                    f.isDirectory(),
                    f.isFile() ? f.length() : 0,
                    f.lastModified(),
                    null,
                    null));
        }
        return out;
    }

    @Override
    public RemoteEntry stat(RemotePath path) throws IOException {
        File f = toFile(path);
        // Unlike list, the entry keeps the caller's RemotePath unchanged.
        if (!f.exists()) throw new IOException("Not found: " + f);
        return new RemoteEntry(path, f.getName(), f.isDirectory(),
                f.isFile() ? f.length() : 0, f.lastModified(), null, null);
    }

    @Override
    public File localCopy(RemotePath path) {
        // The local filesystem IS the source of truth — no copy needed.
        return toFile(path);
    }

    @Override
    public InputStream open(RemotePath path) throws IOException {
        return new FileInputStream(toFile(path));
    }

    @Override
    public void write(RemotePath path, InputStream source) throws IOException {
        File f = toFile(path);
        // Overwrites an existing file. The parent folder must already exist. The source stream is
        // not closed here.
        Files.copy(source, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void delete(RemotePath path) throws IOException {
        File f = toFile(path);
        // A folder is removed along with its contents. A path that doesn't exist is a no-op with
        // no error.
        if (f.isDirectory()) deleteRecursive(f.toPath());
        else if (f.exists() && !f.delete()) throw new IOException("Could not delete " + f);
    }

    @Override
    public void move(RemotePath source, RemotePath target) throws IOException {
        // REPLACE_EXISTING overwrites a target file. A non-empty target folder still makes
        // Files.move throw.
        Files.move(toFile(source).toPath(), toFile(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void copy(RemotePath source, RemotePath target) throws IOException {
        Path from = toFile(source).toPath(), to = toFile(target).toPath();
        // A folder is copied along with its contents. The walk lists each folder before its
        // children, so it exists before they are copied into it; the list is taken first, so a
        // target inside the source is not walked.
        if (!Files.isDirectory(from)) { Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING); return; }
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : walk.toList())
                Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void mkdir(RemotePath path) throws IOException {
        // Creates any missing parents, and succeeds if the folder already exists.
        Files.createDirectories(toFile(path).toPath());
    }

    private static File toFile(RemotePath p) {
        // Uses the path string as-is and ignores providerId. A relative path resolves against the
        // working directory.
        return new File(p.path());
    }

    private static void deleteRecursive(Path root) throws IOException {
        // Children sort after their parents, so reverse order deletes leaves first.
        try (Stream<Path> walk = Files.walk(root)) {
            File failed = walk.sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .filter(file -> !file.delete())
                .findFirst()
                .orElse(null);
            if (failed != null) throw new IOException("Could not delete " + failed);
        }
    }
}
