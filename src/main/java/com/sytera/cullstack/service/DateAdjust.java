package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Per-file capture-date shifting and batch application. {@link #shifted} and {@link #fixed} only
 *  derive new values (the UI previews them); {@link #apply} performs the writes. */
public final class DateAdjust {

    private DateAdjust() {}

    /** What {@link #apply} should write to the files themselves. */
    public record Options(boolean writeFiles, boolean setFileTime) { }

    /** Batch outcome: {@code changed} = store updated; {@code written} = files/sidecars touched;
     *  {@code noDate} = skipped (no target date and caller did not ask to apply unset ones);
     *  {@code notWritten} = not writable; {@code previous} = each touched file's capture date
     *  before (null = it had none). */
    public record Result(int changed, int written, int noDate, int notWritten,
                         List<String> failures, Map<FileItem, LocalDateTime> previous) { }

    /** Shift plan: each file's current capture date plus {@code delta} ({@code null} = file has no
     *  resolvable date → cannot shift). */
    public static Map<FileItem, LocalDateTime> shifted(List<FileItem> files, Duration delta) {
        Map<FileItem, LocalDateTime> plan = new LinkedHashMap<>();
        for (FileItem f : files) {
            // Nulls and directories are left out of the plan entirely, so apply never sees or
            // counts them.
            if (f == null || f.isDirectory()) continue;
            LocalDateTime d = CaptureDates.of(f);
            // A null is kept so apply can count the file under noDate. withNano(0) truncates to
            // whole seconds, e.g. 10:00:00.750 plus 1h gives 11:00:00.
            plan.put(f, d == null ? null : d.plus(delta).withNano(0));
        }
        return plan;
    }

    /** Fixed plan: the same date and time for every file. */
    public static Map<FileItem, LocalDateTime> fixed(List<FileItem> files, LocalDateTime dateTime) {
        Map<FileItem, LocalDateTime> plan = new LinkedHashMap<>();
        for (FileItem f : files) {
            if (f == null || f.isDirectory()) continue;
            // dateTime must be non-null.
            plan.put(f, dateTime.withNano(0));
        }
        return plan;
    }

    /** Signed duration taking {@code f}'s capture date to {@code target} (null = no date). */
    public static Duration toward(FileItem f, LocalDateTime target) {
        LocalDateTime cur = CaptureDates.of(f);
        // Only the target is truncated, so the result can keep the current date's fraction. For
        // example, from 10:00:00.5 to 11:00:00 gives PT59M59.5S.
        return cur == null ? null : Duration.between(cur, target.withNano(0));
    }

    public interface Progress {
        void at(int index, String name);
    }

    /** Writes a remote file's capture date. JPEGs are rewritten through {@link ImageEdits#apply};
     *  other files get their remote XMP sidecar updated (downloaded, edited in a temp folder, then
     *  stored through {@link ImageEdits#put}). Pass {@code null} to clear the date. */
    static void writeRemote(FileItem item, LocalDateTime dt) throws IOException {
        String n = item.getName().toLowerCase(Locale.ROOT);
        // Case-insensitive, with Locale.ROOT so the lowercasing does not depend on the user's
        // locale.
        if (!n.endsWith(".jpg") && !n.endsWith(".jpeg")) {
            RemoteAdapter adapter = FileResolver.adapterFor(item);
            if (adapter == null || !adapter.isConnected()) {
                throw new IOException("Not connected: " + item.getName());
            }
            String remotePath = RemoteBackends.pathOf(item);
            if (remotePath == null || remotePath.isEmpty()) {
                throw new IOException("No remote path for " + item.getName());
            }
            Path tmp = Files.createTempDirectory("cullstack-date-");
            try {
                // Empty stand-in so the sidecar gets the right name beside it.
                File stand = tmp.resolve(item.getName()).toFile();
                Files.createFile(stand.toPath());
                File sidecar = XmpSidecarService.sidecarFor(stand);
                String remoteSidecar = RemoteCopy.join(RemoteBackends.parentOf(remotePath), sidecar.getName());
                boolean exists = adapter.exists(remoteSidecar);
                // Starting from the existing sidecar keeps its other contents in the edit.
                if (exists) adapter.downloadFile(remoteSidecar, sidecar);
                // Clearing a date when no sidecar exists needs no write. The finally block still
                // removes the temp folder.
                if (dt == null && !exists) return;
                XmpSidecarService.writeCaptureDate(stand, dt, false);
                // Uploaded only if the write actually produced a sidecar file.
                if (sidecar.isFile()) ImageEdits.put(adapter, remoteSidecar, sidecar);
            } finally {
                try (Stream<Path> walk = Files.walk(tmp)) {
                    // Reverse order deletes children before their folders, because a non-empty
                    // directory cannot be deleted.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) { }
            }
            return;
        }
        ImageEdits.apply(item, f -> { ExifDateWriter.write(f, dt); return f; }, false);
    }

    /** Applies a plan (files → new date; {@code null} = clear, only when {@code applyUnset}).
     *  Failures collect per file without aborting the batch; {@code cancelled} stops between files
     *  and returns the partial result (nothing already written is rolled back). */
    public static Result apply(Map<FileItem, LocalDateTime> plan, Options opts, boolean applyUnset,
                               BooleanSupplier cancelled, Progress progress) {
        int changed = 0, written = 0, noDate = 0, notWritten = 0, idx = 0;
        List<String> failures = new ArrayList<>();
        Map<FileItem, LocalDateTime> previous = new LinkedHashMap<>();
        for (Map.Entry<FileItem, LocalDateTime> e : plan.entrySet()) {
            // Checked only between files, so the current file always finishes.
            if (cancelled != null && cancelled.getAsBoolean()) break;
            FileItem f = e.getKey();
            LocalDateTime target = e.getValue();
            if (progress != null) progress.at(idx, f.getName());
            // idx is 0-based and also counts skipped entries, so progress follows plan position.
            idx++;
            if (target == null && !applyUnset) { noDate++; continue; }

            // Read before any write so that previous can record the old date for undo.
            LocalDateTime capBefore = CaptureDates.of(f);
            String key = StableKey.of(f);
            File local = f.isLocal() ? f.getLocalFile() : null;
            try {
                if (opts.writeFiles()) {
                    if (local != null && local.isFile()) {
                        // Supported formats get the date written in place; the rest get a sidecar.
                        if (ExifDateWriter.supports(local)) ExifDateWriter.write(local, target);
                        else XmpSidecarService.writeCaptureDate(local, target);
                        written++;
                    } else if (!f.isLocal() && ImageEdits.canEdit(f)) {
                        writeRemote(f, target);
                        written++;
                    } else {
                        // Falls through: the date is still stored as an override below.
                        notWritten++; // not writable at all → store-only
                    }
                }
                // Store the date as an override unless the file itself now reads back the target
                // date; in that case any prior override is cleared.
                LocalDateTime fileDate = local != null ? CaptureDates.fromFile(local) : null;
                // For remote items local is null, so the override is always stored, even after a
                // successful remote write.
                boolean fileAuthoritative = local != null
                        && (target == null ? fileDate == null : target.equals(fileDate));
                RatingsStore.get().setCaptureDate(key, fileAuthoritative
                        ? null
                        : (target != null ? target : null));
                // Stamp the file time so filesystem sorts follow the new capture date (local only).
                if (opts.setFileTime() && target != null && local != null && local.isFile()) {
                    FileDateRepair.applyDate(local, target.atZone(
                            java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
                }
                // Only successful files are recorded. A failed file is absent from previous and
                // not counted in changed.
                previous.put(f, capBefore);
                changed++;
            } catch (Exception ex) {
                failures.add(f.getName() + ": " + ex.getMessage());
            } finally {
                // In finally so cached dates are re-read even after a partial write failed.
                CaptureDates.forget(f);
            }
        }
        return new Result(changed, written, noDate, notWritten, failures, previous);
    }
}
