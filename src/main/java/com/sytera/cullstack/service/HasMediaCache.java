package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-folder verdict "is there any photo or video in here or below?", used to dim empty folders in
 * the tree and grid. Verdicts are computed by a bounded background walk ({@link #scan}) and kept
 * until {@link #invalidate}d. A folder that is too big to walk to the end, or can't be read, counts
 * as holding media, so nothing is dimmed by mistake.
 */
public final class HasMediaCache {

    private static final Logger log = LoggerFactory.getLogger(HasMediaCache.class);

    /** Directory entries a single scan looks at before it gives up and answers "has media". */
    private static final int MAX_ENTRIES = 20_000;

    private static final Map<File, Boolean> VERDICTS = new ConcurrentHashMap<>();
    private static final Set<File> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static final List<Consumer<File>> LISTENERS = new CopyOnWriteArrayList<>();

    private HasMediaCache() {}

    /** The cached verdict; null when the folder hasn't been scanned. */
    public static Boolean get(File dir) {
        return dir == null ? null : VERDICTS.get(dir);
    }

    /** Claims a scan of {@code dir}; false when one is already in flight. */
    public static boolean beginScan(File dir) {
        return dir != null && IN_FLIGHT.add(dir);
    }

    /** Releases the claim taken by {@link #beginScan}. */
    public static void endScan(File dir) {
        if (dir != null) IN_FLIGHT.remove(dir);
    }

    /** Forgets the verdict, e.g. after files were added or removed. */
    public static void invalidate(File dir) {
        if (dir != null) VERDICTS.remove(dir);
    }

    /** Listeners hear the folder of every finished scan, on the scanning thread. */
    public static void addScanCompleteListener(Consumer<File> listener) {
        LISTENERS.add(listener);
    }

    public static void removeScanCompleteListener(Consumer<File> listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Walks {@code dir} breadth-first, so media near the top is found soon, and stores the
     * verdict. Blocking. Hidden entries and symbolic links to folders are not followed.
     */
    public static boolean scan(File dir) {
        if (dir == null) return true;
        boolean hasMedia = walk(dir.toPath());
        VERDICTS.put(dir, hasMedia);
        for (Consumer<File> l : LISTENERS) {
            try {
                l.accept(dir);
            } catch (RuntimeException e) {
                log.debug("has-media listener failed: " + e);
            }
        }
        return hasMedia;
    }

    private static boolean walk(Path root) {
        Deque<Path> queue = new ArrayDeque<>();
        queue.add(root);
        int seen = 0;
        while (!queue.isEmpty()) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(queue.poll())) {
                for (Path p : entries) {
                    if (++seen > MAX_ENTRIES) return true;
                    String name = p.getFileName().toString();
                    if (name.startsWith(".")) continue;
                    if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) queue.add(p);
                    else if (FileItem.isMediaName(name)) return true;
                }
            } catch (IOException | java.nio.file.DirectoryIteratorException | SecurityException e) {
                // An unreadable folder may hold anything.
                return true;
            }
        }
        return false;
    }
}
