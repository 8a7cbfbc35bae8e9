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
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

/**
 * A remote backed by a local folder, with switches for the failures a real
 * server shows. Each adapter gets a fresh profile id, so state one test keys
 * by it does not reach the next; the trash keys the fake profiles leave in
 * the preferences are cleared on exit.
 */
final class FakeRemoteAdapter implements RemoteAdapter {
    private final File root;
    private final FileItem.Source source;

    FakeRemoteAdapter(File root) {
        this(root, FileItem.Source.SFTP);
    }

    FakeRemoteAdapter(File root, FileItem.Source source) {
        this.root = root;
        this.source = source;
        // The root is made up front so that listing it works before any put.
        root.mkdirs();
    }

    /**
     * null, "/" and "" all map to root. One leading slash is dropped, so "/a/b" and "a/b" name the
     * same file.
     */
    private File local(String remote) {
        String p = remote == null ? "/" : remote;
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p.isEmpty() ? root : new File(root, p.replace('/', File.separatorChar));
    }

    /** Writes the text at the path, making its folders; returns the path. */
    String put(String remote, String content) throws IOException {
        File f = local(remote);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Files.writeString(f.toPath(), content);
        return remote;
    }

    String read(String remote) throws IOException {
        return Files.readString(local(remote).toPath());
    }

    boolean has(String remote) {
        return local(remote).exists();
    }

    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * SEQ is static, so ids stay distinct across every adapter in the JVM.
     */
    private final String profileId = "fake-profile-" + SEQ.incrementAndGet();

    static {
        // Drop the trash keys the fake profiles left in the user preferences.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Failures are swallowed here, since a shutdown hook has no test left to fail.
            try {
                Preferences prefs = Preferences.userNodeForPackage(AppPreferences.class);
                for (String key : prefs.keys()) {
                    // Only keys carrying a fake profile id are dropped; the rest of the node is
                    // left alone.
                    if (key.startsWith("trash.known.fake-profile-")) {
                        prefs.remove(key);
                    }
                }
                prefs.flush();
            } catch (Exception ignored) {
            }
        }, "fake-adapter-prefs-cleanup"));
    }

    @Override public String getProfileId() { return profileId; }

    @Override public FileItem.Source source() {
        return source;
    }

    @Override public String backendName() {
        return "Fake";
    }

    @Override public String urlScheme() {
        return "fake";
    }

    @Override public String displayUrl(String remotePath, String server) {
        return "fake://" + remotePath;
    }

    /** Serve ranged reads from the local file; off, no range reader. */
    boolean servesRanges;

    @Override public RangeReader openRange(String remote, long length) throws IOException {
        // null tells the caller that ranged reads are unsupported. The length argument is not
        // used.
        return servesRanges ? RangeReader.of(local(remote)) : null;
    }

    /** Fail every listing under this folder. */
    String listFailsUnder;

    /** After this many listings every further one fails. */
    int listSucceedsFor = -1;
    /** Run once, after the next listing has been taken. */
    Runnable afterNextList;

    int listings;

    @Override public List<FileItem> listFiles(String path) throws IOException {
        // This check runs before counting, so listings refused by listFailsUnder do not use up
        // listSucceedsFor.
        if (listFailsUnder != null && under(path, listFailsUnder)) {
            throw new IOException("Listing failed: " + path);
        }
        // With listSucceedsFor = 2, the first two counted listings pass and every one after them
        // fails.
        if (listSucceedsFor >= 0 && listings >= listSucceedsFor) {
            throw new IOException("Connection reset");
        }
        listings++;
        Runnable action = afterNextList;
        // The action is cleared before it runs, so an action that lists again does not fire
        // itself.
        afterNextList = null;
        if (action != null) {
            // The result is taken before the action runs, so the listing returned lacks the
            // action's changes, as a stale listing would.
            List<FileItem> result = listNow(path);
            action.run();
            return result;
        }
        return listNow(path);
    }

    private List<FileItem> listNow(String path) throws IOException {
        File[] kids = local(path).listFiles();
        if (kids == null) {
            throw new IOException("No such folder: " + path);
        }
        List<FileItem> items = new ArrayList<>();
        // This avoids a double slash: listing "/" gives "/name", and listing "/a" gives "/a/name".
        String prefix = path.endsWith("/") ? path : path + "/";
        for (File k : kids) {
            // Items are always built with ofSFTP, whatever source this adapter reports.
            items.add(FileItem.ofSFTP(k.getName(), prefix + k.getName(), k.isDirectory(),
                    k.length(), k.lastModified(), getProfileId()));
        }
        // Sorted by name because File.listFiles gives no fixed order.
        items.sort(Comparator.comparing(FileItem::getName));
        return items;
    }

    int downloads;
    /** Drop the connection after this many bytes have crossed. */
    long downloadFailsAfterBytes = -1;

    @Override public void downloadFile(String remote, File localTarget) throws IOException {
        downloadFile(remote, localTarget, null);
    }

    @Override public void downloadFile(String remote, File localTarget, BooleanSupplier cancelled)
            throws IOException {
        File src = local(remote);
        if (!src.isFile()) {
            throw new IOException("No such file: " + remote);
        }
        // Counted once the source exists and before any byte moves, so failed transfers count too.
        downloads++;
        try (InputStream in = new FileInputStream(src) {
            long seen = 0;
            // Routed through the three-argument read so the byte limit applies whichever overload
            // the copy calls.
            @Override public int read(byte[] b) throws IOException {
                return read(b, 0, b.length);
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // Once the limit is reached, the next read throws. A limit of 0 fails on the first
                // read.
                if (downloadFailsAfterBytes >= 0 && seen >= downloadFailsAfterBytes) {
                    throw new IOException("Connection reset");
                }
                // The request is trimmed to the bytes left before the limit, so exactly that many
                // cross: with a limit of 1000, 900 seen and 8192 asked, 100 are read.
                int n = super.read(b, off, Math.max(1, downloadFailsAfterBytes < 0
                        ? len : (int) Math.min(len, downloadFailsAfterBytes - seen)));
                if (n > 0) {
                    seen += n;
                }
                return n;
            }
        }; OutputStream out = new FileOutputStream(localTarget)) {
            // Both streams close even when the copy throws, and what was already written stays in
            // the target.
            Transfers.copy(in, out, cancelled);
        }
    }

    /** When set, every upload fails. */
    boolean uploadAlwaysFails;
    int uploads;

    @Override public void uploadFile(String remote, File localSource) throws IOException {
        if (uploadAlwaysFails) {
            throw new IOException("quota exceeded");
        }
        File dst = local(remote);
        // Upload makes no folders, so a missing parent fails the call.
        if (dst.getParentFile() != null && !dst.getParentFile().isDirectory()) {
            throw new IOException("No such folder: " + remote);
        }
        Files.copy(localSource.toPath(), dst.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Counted only after the copy lands.
        uploads++;
    }

    int deletes;
    /** Fail deletions beneath this folder, as a flaky channel would. */
    String deleteFailsUnder;

    @Override public void deleteFile(String remote) throws IOException {
        // Refused deletions are not counted, but a missing file is.
        if (deleteFailsUnder != null && under(remote, deleteFailsUnder)) {
            throw new IOException("Timed out waiting for SFTP transfer channel");
        }
        deletes++;
        File f = local(remote);
        if (!f.exists()) {
            throw new IOException("No such file: " + remote);
        }
        // A folder holding files does not come down with one delete unless
        // the backend deletes folders natively.
        if (!deletesFoldersNatively && f.isDirectory()) {
            String[] inside = f.list();
            if (inside != null && inside.length > 0) {
                throw new IOException("Directory not empty: " + remote);
            }
        }
        // Folders reach here only when empty, or when deletesFoldersNatively is set.
        deleteRecursive(f);
    }

    private static void deleteRecursive(File f) throws IOException {
        if (f.isDirectory()) {
            try (Stream<Path> walk = Files.walk(f.toPath())) {
                // Reverse order puts each path after its children, so every folder is emptied
                // before its own delete. A failed single delete goes unreported.
                walk.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        } else if (!f.delete()) {
            throw new IOException("Could not delete: " + f);
        }
    }

    /** Fail moves whose source path contains this marker, as a dying
     *  connection would. */
    String moveFailsFrom;
    /** Run once, after the next move lands. */
    Runnable afterNextMove;
    int moves;

    @Override public void moveFile(String remoteFrom, String remoteTo) throws IOException {
        // This is a substring match on the source, not a folder prefix.
        if (moveFailsFrom != null && remoteFrom != null && remoteFrom.contains(moveFailsFrom)) {
            throw new IOException("Connection reset");
        }
        // Inside and outside the boundary are two filesystems: a rename
        // across it is refused.
        if (separateFilesystemUnder != null
                && under(remoteFrom, separateFilesystemUnder)
                != under(remoteTo, separateFilesystemUnder)) {
            throw new IOException("Cross-device link");
        }
        File src = local(remoteFrom);
        File dst = local(remoteTo);
        if (!src.exists()) {
            throw new IOException("No such file: " + remoteFrom);
        }
        if (dst.getParentFile() != null && !dst.getParentFile().isDirectory()) {
            throw new IOException("No such folder: " + remoteTo);
        }
        // Plain rename: the local filesystem's own rules apply.
        if (!src.renameTo(dst)) {
            throw new IOException("Rename refused: " + remoteFrom);
        }
        moves++;
        // The action runs only after a successful rename, and it is cleared first so it fires
        // once.
        Runnable a = afterNextMove;
        afterNextMove = null;
        if (a != null) {
            a.run();
        }
    }

    @Override public void moveFileNoOverwrite(String remoteFrom, String remoteTo)
            throws IOException {
        File dst = local(remoteTo);
        // This existence check runs before any of moveFile's failure switches.
        if (dst.exists()) {
            // Refused as a 412 would refuse it.
            throw new IOException(
                    "412 Precondition Failed: " + remoteTo);
        }
        moveFile(remoteFrom, remoteTo);
    }

    /** Refuse new folders beneath this path (permissions, read-only). */
    String refuseCreateUnder;
    /** Create the folder, then report failure anyway. */
    boolean createFolderAlwaysFails;
    /** Refuse every creation, as a folder the caller cannot write to does. */
    boolean refuseAllCreates;
    int creates;

    @Override public void createFolder(String remote) throws IOException {
        // Counted before any refusal, so refused creates count too.
        creates++;
        // This is a plain prefix match, so refusing "/a" also refuses "/ab".
        if (refuseAllCreates || (refuseCreateUnder != null && remote.startsWith(refuseCreateUnder))) {
            throw new IOException("Permission denied: " + remote);
        }
        File f = local(remote);
        boolean created = f.mkdir();
        // The folder has already been made when this throws, so it exists although the call
        // failed.
        if (createFolderAlwaysFails) {
            throw new IOException("MKCOL refused: " + remote);
        }
        // An existing folder counts as success. mkdir makes no parents, so a missing parent fails.
        if (!created && !f.isDirectory()) {
            throw new IOException("Could not create: " + remote);
        }
    }

    /** Report that folders copy in one call, as on S3. */
    boolean copiesFoldersNatively;
    /** Delete a folder in one call, as S3 does. Off makes deleteFile refuse
     *  a folder that still has files in it. */
    boolean deletesFoldersNatively;
    int copies;

    @Override public boolean copiesFoldersNatively() {
        return copiesFoldersNatively;
    }

    @Override public boolean deletesFoldersNatively() {
        return deletesFoldersNatively;
    }

    @Override public void copyFile(String remoteFrom, String remoteTo) throws IOException {
        copies++;
        // Without REPLACE_EXISTING, an existing target throws. A folder copies as an empty folder.
        Files.copy(local(remoteFrom).toPath(), local(remoteTo).toPath());
    }

    /** Rename across a boundary beneath this folder, as two mounts under
     *  one path are two filesystems. */
    String separateFilesystemUnder;

    private static boolean under(String path, String base) {
        // This matches the base itself or anything below a slash after it: "/a" covers "/a/x" but
        // not "/ab".
        return path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/");
    }

    /** Connected unless a test has set disconnected. */
    @Override public boolean isConnected() {
        return !disconnected;
    }

    boolean disconnected;

}
