package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the changes queued in {@link OfflineStore} while the drive was offline, directly through
 * the {@link RemoteAdapter}. Edited content replaces the drive's copy only when the drive's copy is
 * unchanged since the edit's baseline; otherwise the edit is uploaded beside it under a
 * {@link #CONFLICT_SUFFIX} name, or kept locally when the original was deleted.
 */
public final class OfflineSync {

    private static final Logger log = LoggerFactory.getLogger(OfflineSync.class);

    /** The suffix a colliding edit wears. */
    static final String CONFLICT_SUFFIX = " (offline edit)";

    private final OfflineStore offline;
    private final File home;

    public OfflineSync(OfflineStore offline, File home) {
        this.offline = offline;
        this.home = home;
    }

    /** What one run did. */
    public record Result(int sent, int conflicts, int failed) {
        public boolean clean() { return conflicts == 0 && failed == 0; }
        public int total() { return sent + conflicts + failed; }
    }

    @FunctionalInterface
    public interface Listener {
        /** Called before each change; {@code name} is null for the closing tick ({@code done == total}). */
        void progress(int done, int total, String name);
    }

    public Result run(RemoteAdapter adapter, Listener listener) {
        // A missing or disconnected adapter sends nothing and leaves the whole queue pending.
        if (adapter == null || !adapter.isConnected()) return new Result(0, 0, 0);
        List<OfflineStore.Change> changes = offline.pending(adapter.source(), adapter.getProfileId());
        // Folder listings cached for this run; entries are dropped whenever a folder changes.
        Map<String, Map<String, FileItem>> listings = new HashMap<>();
        int sent = 0, conflicts = 0, failed = 0, done = 0;
        for (OfflineStore.Change c : changes) {
            // done counts changes already finished, so the first call reports 0 of the total.
            if (listener != null) listener.progress(done, changes.size(), c.name());
            try {
                boolean conflicted = switch (c.kind()) {
                    case CONTENT -> syncContent(adapter, c, listings);
                    case CSV -> {
                        CompanionRefresh.writeCsvBeside(adapter, itemFor(c));
                        // Writing a companion file changes the folder, so its cached listing is
                        // dropped before later lookups. CSV and XMP changes always count as sent.
                        listings.remove(c.dir());
                        offline.remove(c);
                        yield false;
                    }
                    case XMP -> {
                        SidecarExport.export(itemFor(c), adapter);
                        listings.remove(c.dir());
                        offline.remove(c);
                        yield false;
                    }
                    case NEW_FILE -> syncNewFile(adapter, c, listings);
                };
                if (conflicted) conflicts++; else sent++;
            } catch (Exception e) {
                // Any failure is recorded on that change, and the run carries on with the next
                // one.
                offline.failed(c, e.getMessage());
                failed++;
                log.warn("[offline] " + c.kind() + " for " + c.path() + " not sent: " + e.getMessage());
            }
            done++;
        }
        if (listener != null) listener.progress(done, changes.size(), null);
        return new Result(sent, conflicts, failed);
    }

    /**
     * One edited file: replaced in place when the drive's copy still matches the stored baseline
     * size and date; otherwise a vanished file is {@link OfflineStore.State#CONFLICT_DELETED} and a
     * changed one is {@link OfflineStore.State#CONFLICT_CHANGED}. {@code true} = conflict.
     */
    private boolean syncContent(RemoteAdapter adapter, OfflineStore.Change c,
                                Map<String, Map<String, FileItem>> listings) throws IOException {
        File bytes = localCopy(c);
        OfflineStore.Entry entry = offline.entry(c.source(), c.profileId(), c.path());
        // The folder is re-listed so the baseline comparison sees the drive's present state, not a
        // listing cached earlier in this run.
        listings.remove(c.dir());
        FileItem current = lookup(adapter, listings, c.dir(), c.name());
        if (current == null) {
            // A missing original may be a replace that stopped between its two steps.
            if (finishInterruptedSwap(adapter, c, bytes, listings)) return false;
            offline.markConflict(c, OfflineStore.State.CONFLICT_DELETED, null);
            log.info("[offline] " + c.path() + " was deleted on the drive; the edit stays here");
            return true;
        }
        // A missing entry or baseline counts as changed. Size and date must both match exactly.
        boolean undamaged = entry != null && entry.hasBaseline()
                && current.getSize() == entry.baseSize()
                && current.getLastModified() == entry.baseMtime();
        if (undamaged) {
            ImageEdits.replaceInPlace(adapter, OfflineStore.remoteFile(c.source(), c.name(),
                    c.path(), current.getSize(), current.getLastModified(), c.profileId()),
                    c.path(), c.dir(), bytes);
            landed(c, bytes, adapter, listings);
            return false;
        }
        String saved = uploadBeside(adapter, listings, c.dir(), c.name(), bytes);
        offline.markConflict(c, OfflineStore.State.CONFLICT_CHANGED, saved);
        // The drive's present size and date become the new baseline after the edit was saved
        // beside the file.
        offline.noteSynced(c.source(), c.profileId(), c.path(), current.getSize(), current.getLastModified());
        // The local copy is deleted only after uploadBeside returned, since that call throws if
        // the upload fails. The delete result is ignored.
        bytes.delete();
        log.info("[offline] " + c.path() + " changed on the drive; the edit was saved beside it as " + saved);
        return true;
    }

    /**
     * Completes a replace whose edit is still parked under its temporary name while the original
     * name is empty. {@code true} when the parked file was moved into place.
     */
    private boolean finishInterruptedSwap(RemoteAdapter adapter, OfflineStore.Change c, File bytes,
                                          Map<String, Map<String, FileItem>> listings) throws IOException {
        String parked = ImageEdits.editTempName(c.name());
        FileItem temp = lookup(adapter, listings, c.dir(), parked);
        if (temp == null) return false;
        // A parked file of a different size is not this edit.
        if (temp.getSize() > 0 && temp.getSize() != bytes.length()) return false;
        try {
            adapter.moveFileNoOverwrite(RemoteCopy.join(c.dir(), parked), c.path());
        } catch (IOException taken) {
            // The move refused to overwrite, so the folder is re-listed to tell a reappeared
            // original from any other failure.
            listings.remove(c.dir());
            if (lookup(adapter, listings, c.dir(), c.name()) != null) {
                throw new IOException(c.name() + " reappeared on the drive while its edit was being"
                        + " finished; judged again next sync");
            }
            throw taken;
        }
        landed(c, bytes, adapter, listings);
        log.info("[offline] " + c.path() + ": finished a swap an earlier sync left half done");
        return true;
    }

    /**
     * The edit has landed: drops the queued change and records the drive's size and date. The local
     * copy's mtime is bumped to now, and restored if the drive's state could not be recorded.
     */
    private void landed(OfflineStore.Change c, File bytes, RemoteAdapter adapter,
                        Map<String, Map<String, FileItem>> listings) {
        long truthful = bytes.lastModified();
        // The local mtime stays at now only if the drive's state is recorded below. Otherwise the
        // earlier value is put back.
        bytes.setLastModified(System.currentTimeMillis());
        // The queued change is dropped before re-listing, so a failed re-list does not resend an
        // upload that already landed.
        offline.remove(c);
        listings.remove(c.dir());
        if (!recordLanded(adapter, listings, c, bytes)) bytes.setLastModified(truthful);
    }

    /**
     * A new file: uploaded under its own name when that name is free, otherwise beside it under a
     * conflict name. {@code true} = conflict.
     */
    private boolean syncNewFile(RemoteAdapter adapter, OfflineStore.Change c,
                                Map<String, Map<String, FileItem>> listings) throws IOException {
        File bytes = localCopy(c);
        listings.remove(c.dir());
        // A name taken by this exact, case-sensitive key goes to a conflict name. Unlike a content
        // conflict, the local bytes are kept.
        if (lookup(adapter, listings, c.dir(), c.name()) == null) {
            ImageEdits.put(adapter, c.path(), bytes);
            landed(c, bytes, adapter, listings);
            return false;
        }
        String saved = uploadBeside(adapter, listings, c.dir(), c.name(), bytes);
        offline.markConflict(c, OfflineStore.State.CONFLICT_CHANGED, saved);
        return true;
    }

    /** The locally cached edited file; fails if it is missing or empty. */
    private File localCopy(OfflineStore.Change c) throws IOException {
        File bytes = OfflineStore.cachedOriginal(home, c.source(), c.profileId(), c.path());
        // An empty file is treated the same as a missing one.
        if (!bytes.isFile() || bytes.length() == 0) {
            throw new IOException("the edited copy of " + c.name() + " is no longer on this computer");
        }
        return bytes;
    }

    /**
     * Records the drive's size and date for the landed file from a fresh listing.
     *
     * @return whether anything was recorded
     */
    private boolean recordLanded(RemoteAdapter adapter, Map<String, Map<String, FileItem>> listings,
                                 OfflineStore.Change c, File bytes) {
        FileItem now;
        try {
            now = lookup(adapter, listings, c.dir(), c.name());
        } catch (IOException ioe) {
            log.debug("[offline] " + c.path() + " sent, but the folder could not be re-listed: " + ioe.getMessage());
            return false;
        }
        // If the uploaded name is absent from the fresh listing, nothing is recorded.
        if (now == null) return false;
        offline.noteSynced(c.source(), c.profileId(), c.path(), now.getSize(), now.getLastModified());
        return true;
    }

    /**
     * An upload that must not overwrite: {@link #CONFLICT_SUFFIX "(offline edit)"} if free,
     * {@link CopyNames#next} past that. Refreshes {@code listings}.
     *
     * @return the name the bytes actually carry
     */
    private String uploadBeside(RemoteAdapter adapter, Map<String, Map<String, FileItem>> listings,
                                String dir, String name, File bytes) throws IOException {
        String saved = conflictName(name, new ArrayList<>(listing(adapter, listings, dir).keySet()));
        ImageEdits.put(adapter, RemoteCopy.join(dir, saved), bytes);
        // The upload added a name, so the cached listing is stale.
        listings.remove(dir);
        return saved;
    }

    /** The edit's conflict name, made unique against the given names (case-insensitively). */
    static String conflictName(String name, List<String> drivePaths) {
        // With dot > 0, "IMG_1.jpg" becomes "IMG_1 (offline edit).jpg", "a.tar.gz" becomes "a.tar
        // (offline edit).gz", and ".hidden" becomes ".hidden (offline edit)".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name) + CONFLICT_SUFFIX
                + (dot > 0 ? name.substring(dot) : "");
        List<String> names = new ArrayList<>(drivePaths.size());
        for (String s : drivePaths) names.add(s.toLowerCase(Locale.ROOT));
        return names.contains(base.toLowerCase(Locale.ROOT))
                ? CopyNames.next(base, false, drivePaths) : base;
    }

    /** The item an export writes for; a stand-in with zero size and date when the store has none. */
    private FileItem itemFor(OfflineStore.Change c) {
        OfflineStore.Entry entry = offline.entry(c.source(), c.profileId(), c.path());
        // When the store has no entry, the item carries size 0 and date 0.
        return entry != null ? entry.item()
                : OfflineStore.remoteFile(c.source(), c.name(), c.path(), 0, 0, c.profileId());
    }

    private static FileItem lookup(RemoteAdapter adapter,
                                   Map<String, Map<String, FileItem>> listings,
                                   String dir, String name) throws IOException {
        return listing(adapter, listings, dir).get(name);
    }

    private static Map<String, FileItem> listing(RemoteAdapter adapter,
                                                 Map<String, Map<String, FileItem>> listings,
                                                 String dir) throws IOException {
        Map<String, FileItem> map = listings.get(dir);
        // A listing is reused until some step drops it after changing that folder.
        if (map != null) return map;
        map = new HashMap<>();
        for (FileItem f : adapter.listFiles(dir)) {
            // Navigation and header rows and nameless entries are skipped. Keys are exact names,
            // so lookups are case-sensitive while conflictName compares case-insensitively.
            if (!f.isParentNav() && !f.isHeader() && f.getName() != null) map.put(f.getName(), f);
        }
        listings.put(dir, map);
        return map;
    }
}
