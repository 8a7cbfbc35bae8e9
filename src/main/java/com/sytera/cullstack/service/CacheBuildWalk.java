package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The show-it-all enumerator. Walks remote or local folders and collects every image/video, tallying the
 * cost ({@link CacheBuildPlan.Totals}) along the way.
 *
 * <p>Swing-free: it runs on the caller's thread and reports through a plain {@link Progress}
 * callback. Each directory is listed once.
 */
public final class CacheBuildWalk {

    private static final Logger log = LoggerFactory.getLogger(CacheBuildWalk.class);

    private CacheBuildWalk() {}

    /** A running tally, delivered from the walk thread — marshal to the EDT before touching UI. */
    @FunctionalInterface
    public interface Progress {
        void update(int folders, CacheBuildPlan.Totals totals);
    }

    /** One walk's result. {@code items} holds the matched files in walk order; {@code cancelled}
     *  tells a cancelled walk from a complete one. */
    public record Result(List<FileItem> items, int folders, int foldersFailed,
                         CacheBuildPlan.Totals totals, boolean cancelled) {}

    // ── remote ───────────────────────────────────────────────────────────────

    /**
     * Walks {@code root} on a connected adapter, collecting items accepted by {@code isMedia} and
     * tallying every one via {@link CacheBuildPlan.Totals}. A directory whose listing fails is logged
     * and counted as failed rather than aborting. {@code cancelled} stops the walk and returns
     * whatever had been reached.
     */
    public static Result remote(RemoteAdapter adapter, String root, boolean recursive,
                                Predicate<String> isMedia, boolean fullRaw,
                                BooleanSupplier cancelled, Progress progress) {
        List<FileItem> found = new ArrayList<>();
        CacheBuildPlan.Totals totals = new CacheBuildPlan.Totals();
        int folders = 0;
        int failed = 0;
        ArrayDeque<String> frontier = new ArrayDeque<>();
        // A null root walks "/".
        frontier.push(root == null ? "/" : root);

        // The frontier is used as a stack, so the walk is depth-first and sibling folders are
        // visited in reverse listing order.
        while (!frontier.isEmpty()) {
            if (cancelled.getAsBoolean()) {
                return new Result(found, folders, failed, totals, true);
            }
            String path = frontier.pop();
            // Counted before listing, so folders whose listing fails are included in folders as
            // well as in foldersFailed.
            folders++;
            List<FileItem> entries;
            try {
                // A missing or disconnected adapter ends the walk with what was found so far,
                // reported as not cancelled.
                if (adapter == null || !adapter.isConnected()) break;
                entries = adapter.listFiles(path);
            } catch (Exception e) {
                failed++;
                log.warn("  skip " + path + ": " + e.getMessage());
                continue;
            }
            for (FileItem f : entries) {
                if (f.isParentNav() || f.isHeader()) continue;
                if (f.isDirectory()) {
                    if (recursive) {
                        String sub = RemoteBackends.pathOf(f);
                        // A subfolder whose path cannot be resolved is skipped without being
                        // counted as failed.
                        if (sub != null) frontier.push(sub);
                    }
                } else if (isMedia.test(f.getName())) {
                    found.add(f);
                    totals.add(f, fullRaw);
                }
            }
            // Progress is sent every 8th folder, as a snapshot, so the receiver never sees totals
            // change while the walk keeps adding.
            if ((folders & 7) == 0 && progress != null) {
                progress.update(folders, totals.snapshot());
            }
        }
        if (progress != null) progress.update(folders, totals.snapshot());
        return new Result(found, folders, failed, totals, false);
    }

    // ── local ────────────────────────────────────────────────────────────────

    /** Walks a local folder for images and videos, tallying totals the same way. */
    public static Result local(File root, boolean recursive, BooleanSupplier cancelled, Progress progress) {
        List<FileItem> found = new ArrayList<>();
        CacheBuildPlan.Totals totals = new CacheBuildPlan.Totals();
        int[] folders = {0};
        boolean cancelledNow = collectLocal(root, recursive, cancelled, found, totals, folders, progress);
        if (progress != null) progress.update(folders[0], totals.snapshot());
        return new Result(found, folders[0], 0, totals, cancelledNow);
    }

    /** @return true if the walk was cancelled. */
    private static boolean collectLocal(File dir, boolean recursive, BooleanSupplier cancelled,
                                        List<FileItem> out, CacheBuildPlan.Totals totals,
                                        int[] folders, Progress progress) {
        // A folder that is not a directory or cannot be listed is neither counted nor reported as
        // failed; local walks always report zero failed folders.
        if (dir == null || !dir.isDirectory()) return false;
        File[] children = dir.listFiles();
        if (children == null) return false;
        folders[0]++;
        for (File f : children) {
            if (cancelled.getAsBoolean()) return true;
            if (f.isDirectory()) {
                // Recursion depth follows folder depth, and a cancellation inside a subfolder
                // returns true all the way up.
                if (recursive && collectLocal(f, true, cancelled, out, totals, folders, progress)) return true;
            } else if (ImageService.isImageByType(f) || ImageService.isVideoByType(f)) {
                FileItem item = FileItem.ofLocal(f);
                out.add(item);
                // fullRaw is passed as false; local items are charged only a thumbnail whatever
                // its value.
                totals.add(item, false);
            }
        }
        if ((folders[0] & 7) == 0 && progress != null) progress.update(folders[0], totals.snapshot());
        return false;
    }
}
