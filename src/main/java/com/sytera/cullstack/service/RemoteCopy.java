package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Copies a file or folder within one remote backend. Folders are walked and
 * copied file by file with {@link RemoteAdapter#copyFile} unless the backend
 * copies folders natively.
 */
public final class RemoteCopy {

    private RemoteCopy() { }

    /** Recursive file count and byte total under {@code from}. */
    public static long[] count(RemoteAdapter adapter, String from,
                               BooleanSupplier cancelled) throws IOException {
        long files = 0;
        long bytes = 0;
        for (FileItem entry : adapter.listFiles(from)) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                // Cancellation is checked before each entry and ends the count with
                // Transfers.Cancelled.
                throw new Transfers.Cancelled();
            }
            String name = entry.getName();
            // Skipping "." and ".." stops a listing that reports them from recursing forever.
            if (name == null || name.isEmpty()
                    || ".".equals(name) || "..".equals(name)) {
                continue;
            }
            if (entry.isDirectory()) {
                long[] nested = count(adapter, join(from, name), cancelled);
                files += nested[0];
                bytes += nested[1];
            } else {
                files++;
                // Negative sizes count as 0 bytes rather than lowering the total.
                bytes += Math.max(0L, entry.getSize());
            }
        }
        // Index 0 holds the file count and index 1 the byte total.
        return new long[]{files, bytes};
    }

    /** Receives each file copied during a tree walk. */
    public interface Listener {
        void copied(String name, long bytes);
    }

    /** Copies without a progress listener. */
    public static void copy(RemoteAdapter adapter, String from, String to,
                            boolean directory, BooleanSupplier cancelled) throws IOException {
        copy(adapter, from, to, directory, cancelled, null);
    }

    /**
     * Copies a file, or a folder by walking it when the backend cannot copy
     * folders itself; the listener is told about each file copied in the walk.
     */
    public static void copy(RemoteAdapter adapter, String from, String to,
                            boolean directory, BooleanSupplier cancelled, Listener listener)
            throws IOException {
        if (adapter == null) {
            throw new IOException("not connected");
        }
        if (directory && !adapter.copiesFoldersNatively()) {
            // A null check becomes "never cancelled", so copyTree can call it unconditionally.
            copyTree(adapter, from, to, cancelled == null ? (() -> false) : cancelled, listener);
        } else {
            // Either a single file, or a folder the backend copies in one call.
            adapter.copyFile(from, to);
        }
    }

    /**
     * Creates {@code to} and copies every file under {@code from} into it,
     * recursing into subfolders.
     */
    public static void copyTree(RemoteAdapter adapter, String from, String to,
                                BooleanSupplier cancelled, Listener listener) throws IOException {
        if (cancelled.getAsBoolean()) {
            throw new Transfers.Cancelled();
        }
        // The destination is created first, so an empty source folder still produces an empty
        // copy.
        adapter.createFolder(to);
        for (FileItem entry : adapter.listFiles(from)) {
            if (cancelled.getAsBoolean()) {
                throw new Transfers.Cancelled();
            }
            String name = entry.getName();
            if (name == null || name.isEmpty()
                    || ".".equals(name) || "..".equals(name)) {
                continue;
            }
            String childFrom = join(from, name);
            String childTo = join(to, name);
            if (entry.isDirectory()) {
                copyTree(adapter, childFrom, childTo, cancelled, listener);
            } else {
                // A failure here throws and leaves the files already copied in place.
                adapter.copyFile(childFrom, childTo);
                if (listener != null) {
                    listener.copied(name, Math.max(0L, entry.getSize()));
                }
            }
        }
    }

    /** Joins remote paths without producing a doubled slash. */
    static String join(String parent, String child) {
        String root = parent == null ? "" : parent;
        // join("/a//", "b") gives "/a/b", join("/", "b") gives "/b", and join(null, "b") gives
        // "/b".
        while (root.length() > 1 && root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if ("/".equals(root)) {
            root = "";
        }
        return root + "/" + child;
    }

}
