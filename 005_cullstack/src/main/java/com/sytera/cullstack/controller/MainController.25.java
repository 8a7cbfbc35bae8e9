package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CopyNames;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.CompareView;
import com.sytera.cullstack.ui.CullingView;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.ui.FullImageViewer;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central controller - owns pane state, file operations and filter orchestration.
 *
 * <p><b>Decomposition:</b>
 * <ul>
 *   <li>{@link FileActions}  - handleDelete, handleCopy, handleCopyTo, handleMove,
 *       handleDuplicate</li>
 *   <li>{@link GridFilter}   - applyGridFilter</li>
 *   <li>{@link CellHost}     - cell operation delegate (interface)</li>
 * </ul>
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    // --- Shared fields (accessed by MainController and sub-controllers via package-private) -------
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    File currentLocalDir;

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    boolean splitGridEnabled = false;

    // Re-link banners, one per grid region.
    private final RelinkBanner relinkBanner1 = new RelinkBanner();
    private final RelinkBanner relinkBanner2 = new RelinkBanner();

    // Sub-controllers
    final FileActions    fileActions = new FileActions(this);
    final GridFilter     filter      = new GridFilter(this);
    final ObservableList<BackgroundActivity> backgroundActivities = FXCollections.observableArrayList();

    // --- Dialog helpers --------------------------------------------------------------------

    /** What to do with one name conflict in a copy/move batch. */
    enum ConflictAction { SKIP, OVERWRITE, KEEP_BOTH, CANCEL }

    /** Outcome of the "file already exists" prompt shown during a copy/move batch. */
    record ConflictResult(ConflictAction action, boolean applyToAll) {}

    /**
     * Strips EXIF / metadata from the pane-selected local images, either in place or
     * into copies in a chosen folder.
     */
    void openScrubExifDialog(PaneState p) {
        if (!requireGate(FeatureGate::privacyTools)) return;
        List<FileItem> picked = p.selected().stream()
                .filter(i -> !i.isDirectory() && i.isLocal() && i.getLocalFile() != null).toList();

        List<FileItem> items = picked.stream()
                .filter(i -> ExifScrubber.canScrub(i.getLocalFile())).toList();
        if (items.isEmpty()) {
            // The message says whether nothing suitable was selected, or the selection holds only
            // unsupported formats.
            showError(Messages.t(picked.isEmpty() ? "error.scrub_select_items" : "error.scrub_unsupported"));
            return;
        }

        CheckBox overwrite = new CheckBox(Messages.t("dlg.scrub.overwrite"));
        FolderPicker dest = new FolderPicker(
                currentLocalDir != null ? new File(currentLocalDir, "scrubbed") : null, "scrub");
        // Overwriting in place makes the destination irrelevant, so the picker is disabled and its
        // error cleared.
        overwrite.selectedProperty().addListener((o, was, now) -> {
            dest.setDisable(now);
            if (Boolean.TRUE.equals(now)) dest.setError(false);
        });

        Label explain = new Label(Messages.t("dlg.scrub.explain"));
        explain.setWrapText(true);
        explain.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");

        VBox content = new VBox(10,
                new Label(Messages.t("dlg.scrub.count", items.size())), explain, dest, overwrite);
        content.setPadding(new Insets(14));

        var d = Dialogs.owned(new Dialog<ButtonType>());
        d.setTitle(Messages.t("dlg.privacy.strip_title"));
        d.getDialogPane().setContent(content);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        d.getDialogPane().setPrefWidth(560);
        // Closing the dialog counts as cancel.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        final boolean inPlace = overwrite.isSelected();
        if (!inPlace) dest.rememberSelection();
        final File destDir = dest.getSelectedDirectory();
        if (destDir == null && !inPlace) { showError(Messages.t("error.could_not_create_dest", "")); return; }
        if (!inPlace && !destDir.exists() && !destDir.mkdirs()) {
            showError(Messages.t("error.could_not_create_dest", destDir)); return;
        }
        executor.submit(() -> {
            int done = 0;
            for (FileItem it : items) {
                File src = it.getLocalFile();
                try {
                    if (inPlace) {
                        ExifScrubber.scrubInPlace(src);
                    } else {
                        File out = new File(destDir, src.getName());
                        // On a name clash the scrubbed copy gets a keep-both name instead of
                        // replacing the existing file.
                        if (out.exists()) out = uniqueCopyName(destDir, src.getName());
                        ExifScrubber.scrub(src, out);
                    }
                    done++;
                } catch (Exception ex) {
                    // A failed file is logged and skipped, and the status then shows successes out
                    // of the total.
                    log.error("Scrub failed for " + src + ": " + ex.getMessage());
                }
            }
            // The lambda needs an effectively final copy of the count.
            final int n = done;
            Platform.runLater(() ->
                showStatusMessage("Scrubbed " + n + " / " + items.size()
                        + (inPlace ? " (originals overwritten)" : " → " + destDir.getName())));
        });
    }

    /**
     * Does the culling media mode ("images", "videos" or "both"; null means images)
     * let this item through? Folders never pass.
     */
    static boolean cullModeAccepts(String mode, FileItem item) {
        if (item == null || item.isDirectory()) return false;
        boolean video = item.isVideo();
        return switch (mode == null ? "images" : mode) {
            case "videos" -> video;
            case "both"   -> item.isImage() || video;
            // In images mode an item flagged as both image and video is left out. Any unknown mode
            // acts as "images".
            default       -> item.isImage() && !video;   // "images"
        };
    }

    /**
     * Maps each given item that belongs to a stack with 2+ members accepted by the
     * media mode to that stack's members, in grid order.
     */
    private Map<FileItem, List<FileItem>> cullStacks(PaneState p, List<FileItem> selected, String mode) {
        RatingsStore.StackSnapshot snap = p.stacks();
        if (snap.isEmpty()) return Map.of();
        // Only items the media mode accepts take part in stacks.
        Map<String, List<FileItem>> byStack = new HashMap<>();
        for (FileItem member : p.items()) {
            // Stacks are built from every pane item the media mode accepts, not just the culled
            // ones. A member may therefore be outside the culling list.
            if (member == null || member.isDirectory() || !cullModeAccepts(mode, member)) continue;
            String id = snap.stackId(StableKey.of(member));
            if (id != null) byStack.computeIfAbsent(id, k -> new ArrayList<>()).add(member);
        }
        // A null comparator leaves members in p.items() order.
        java.util.Comparator<FileItem> keepOrder = p.sorted().getComparator();
        if (keepOrder != null) byStack.values().forEach(m -> m.sort(keepOrder));
        Map<FileItem, List<FileItem>> out = new HashMap<>();
        for (FileItem it : selected) {
            String id = snap.stackId(StableKey.of(it));
            List<FileItem> members = id == null ? null : byStack.get(id);
            // A stack left with one member after media filtering is not treated as a stack.
            // Selected items of the same stack share one members list.
            if (members == null || members.size() <= 1) continue;
            out.put(it, Collections.unmodifiableList(members));
        }
        return out;
    }

    /**
     * Shows the culling-mode hint in the viewer, at most three times and only until
     * culling mode has been used; its action switches to culling mode on the current item.
     */
    private void maybeShowCullHint(PaneState p, FullScreenMediaViewer viewer) {
        if (AppPreferences.isCullingModeUsed()) return; // they know how now
        if (!FeatureGate.cullingMode()) return;
        int shown = AppPreferences.getCullHintShown();
        // The counter is raised each time the hint shows, so it appears on three viewer openings
        // at most.
        if (shown >= 3) return;
        AppPreferences.setCullHintShown(shown + 1);
        viewer.showHint(Messages.t("viewer.cull_hint", isMac() ? "⌘K" : "Ctrl+K"),
                Messages.t("viewer.cull_hint_switch"), () -> {
                    FileItem cur = viewer.currentItem();
                    viewer.hide();
                    if (cur != null) {
                        int gi = p.sorted().indexOf(cur);
                        // If the current item is filtered out of the grid, it is only recorded as
                        // the last selection.
                        if (gi >= 0) selectSingle(cur, gi, p);
                        else p.setLastSelection(cur);
                    }
                    openCullingMode(p);
                });
    }

    /** Opens the culling mode for the current selection or the pane's files. */
    void openCullingMode(PaneState p) {
        if (!requireGate(FeatureGate::cullingMode)) return;
        AppPreferences.setCullingModeUsed();   // first open silences the first-run hint
        // With several selected, cull exactly those. Otherwise cull the pane's files that
        // pass its content filter, in grid order, starting at the last selection.
        List<FileItem> candidates;
        int startIndex = 0;
        // A multi-selection is culled in selection order, not grid order.
        if (p.selected().size() > 1) {
            candidates = new ArrayList<>(p.selected());
        } else {
            Predicate<FileItem> cull = p.contentPredicate();
            List<FileItem> ordered = new ArrayList<>();
            for (FileItem it : p.items()) {
                if (it == null || it.isDirectory()) continue;
                if (cull != null && !cull.test(it)) continue;
                ordered.add(it);
            }
            java.util.Comparator<FileItem> order = p.sorted().getComparator();
            if (order != null) ordered.sort(order);
            candidates = ordered;
            if (p.getLastSelection() != null) {
                int idx = candidates.indexOf(p.getLastSelection());
                if (idx >= 0) startIndex = idx;
            }
        }
        FileItem entry = p.getLastSelection();   // where culling starts
        // Media scope from the culling preferences.
        String cullMode = AppPreferences.getCullMediaMode();
        List<FileItem> mediaItems = candidates.stream()
                .filter(i -> !i.isDirectory())
                .filter(i -> MainController.cullModeAccepts(cullMode, i))
                .toList();
        if (mediaItems.isEmpty()) {
            showStatusMessage(Messages.t(switch (cullMode) {
                case "videos" -> "culling.no_videos";
                case "both"   -> "culling.no_media";
                default       -> "culling.no_photos";
            }));
            return;
        }
        // Start on the last-selected item; if the media filter dropped it, start on the first.
        if (entry != null) {
            int i = mediaItems.indexOf(entry);
            startIndex = i >= 0 ? i : 0;
        } else if (startIndex >= mediaItems.size()) {
            startIndex = 0;
        }
        CullingView view = new CullingView(mediaItems, startIndex);
        view.setTagsHandler(this::openTagsDialog);
        view.setStacks(cullStacks(p, mediaItems, cullMode));
        // Videos play through the shared viewer; when playback stops, culling steps on.
        view.setVideoPlayer((item, onStop) -> playVideoFromCull(item, p, onStop,
                frames -> view.stepFrom(item, frames)));
        view.show();
    }

    /** Opens the pane's current images as a full-screen slideshow. */
    void openSlideshow(PaneState p) {
        if (p == null) return;
        List<FileItem> slideshowItems;
        int startIdx = 0;
        if (p.selected().size() > 1) {
            // Several selected: show only those, from the first. A single item shows the
            // pane's images, starting at that item.
            slideshowItems = p.selected().stream()
                    .filter(i -> i != null && !i.isDirectory() && i.isImage()).toList();
        } else {
            slideshowItems = p.filtered().stream()
                    .filter(i -> i != null && !i.isDirectory() && i.isImage()).toList();
            FileItem last = p.getLastSelection();
            if (last != null) {
                int i = slideshowItems.indexOf(last);
                if (i >= 0) startIdx = i;
            }
        }
        if (slideshowItems.isEmpty()) { showInfo(Messages.t("slideshow.no_images")); return; }

        FullScreenMediaViewer viewer = FullScreenMediaViewer.getInstance();
        FullImageViewer fiv = new FullImageViewer(
                slideshowItems, startIdx, viewer.stage(), viewer::hide, executor,
                (item, cb) -> fileActions.handleDelete(item, false, cb),
                fileActions::handleCopy,
                fileActions::handleCopyTo,
                fileActions::handleMove,
                fileActions::handleDuplicate);
        fiv.setOnEdit(this::refreshBothPanes);
        fiv.setActivityFactory(this::beginActivity);
        viewer.showImage(fiv);
        // Start only after the image has been shown.
        Platform.runLater(fiv::startSlideshow);
    }

    /** Compares up to eight selected images side by side. */
    void openCompareView(PaneState p) {
        // The cap of 8 applies after de-duplication, so in split-grid mode pane1's picks fill it
        // first.
        List<FileItem> photos = compareCandidates(p).stream().limit(8).toList();
        if (photos.size() < 2) return;

        // All local: show at once. Otherwise resolve each item to a displayable file
        // off the FX thread first.
        if (photos.stream().noneMatch(FileItem::isRemote)) {
            showCompare(photos.stream()
                    .map(FileItem::getLocalFile)
                    .filter(Objects::nonNull)
                    .toList());
            return;
        }
        showStatusMessage(Messages.t("compare.preparing"));
        executor.submit(() -> {
            List<File> resolved = new ArrayList<>();
            for (FileItem photo : photos) {
                try {
                    File file = FileResolver.resolveForDisplay(photo);
                    if (file != null) resolved.add(file);
                } catch (Exception ignored) {}
            }
            Platform.runLater(() -> {
                if (resolved.size() >= 2) showCompare(resolved);
                else showStatusMessage(Messages.t("compare.failed"));
            });
        });
    }

    private void showCompare(List<File> files) {
        if (files.size() < 2) return;
        new CompareView(files, executor).show();
    }

    /** Comparable selected images of this pane, or of both panes in split-grid mode, without duplicates. */
    List<FileItem> compareCandidates(PaneState p) {
        LinkedHashMap<String, FileItem> out = new LinkedHashMap<>();
        if (splitGridEnabled) {
            addCompareImages(pane1, out);
            addCompareImages(pane2, out);
        } else {
            addCompareImages(p, out);
        }
        return new ArrayList<>(out.values());
    }

    private void addCompareImages(PaneState p, Map<String, FileItem> out) {
        if (p == null) return;
        for (FileItem item : p.selected()) {
            if (!isComparable(item)) continue;
            String key = StableKey.of(item);
            // Items without a stable key fall back to identity. They are still included, but never
            // de-duplicated against each other.
            if (key == null || key.isEmpty()) key = "id:" + System.identityHashCode(item);
            out.putIfAbsent(key, item);
        }
    }

    private static boolean isComparable(FileItem item) {
        if (item == null || item.isDirectory() || !item.isImage()) return false;
        if (item.isLocal()) return item.getLocalFile() != null;
        // This check must come before isRemote, so that Google Photos items are excluded even
        // though they are remote.
        if (item.isGooglePhotos()) return false;
        return item.isRemote();
    }

    /** Is {@code ancestor} the folder itself, or somewhere above {@code candidate}? */
    static boolean isSameOrAncestor(File ancestor, File candidate) {
        if (ancestor == null || candidate == null) return false;
        try {
            String a = ancestor.getCanonicalPath();
            String c = candidate.getCanonicalPath();
            // Canonical paths resolve "." and ".." segments and symlinks first. Appending the
            // separator stops sibling prefixes from matching: with ancestor "/x/photos", the
            // candidate "/x/photos2/a.jpg" gives false and "/x/photos/a.jpg" gives true.
            return a.equals(c) || c.startsWith(a + File.separator);
        } catch (Exception ex) {
            return false;   // unresolvable path
        }
    }

    /** Throws if the copy at {@code target} differs in size from {@code source} (per file for folders). */
    static void verifyLocalCopy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            try (Stream<Path> walk = Files.walk(source.toPath())) {
                // Looping over the stream's iterator instead of forEach lets the recursive call
                // throw IOException, which a lambda could not.
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (!Files.isRegularFile(p)) continue;
                    // This mirrors the relative path under the target. With source "/a/b" and p =
                    // "/a/b/c/d.jpg", it checks target/c/d.jpg. Folders themselves are skipped, so
                    // empty folders are never compared.
                    File sub = target.toPath().resolve(source.toPath().relativize(p)).toFile();
                    verifyLocalCopy(p.toFile(), sub);
                }
            }
            return;
        }
        long want = source.length();
        long got = target.length();
        // Only lengths are compared, so a same-size copy with different bytes passes. A missing
        // target reads as length 0, so it passes only when the source is empty. Callers must keep
        // the source when this throws, as the message says.
        if (got != want) {
            throw new IOException(source.getName() + ": incomplete copy ("
                    + got + " of " + want + " bytes) — source not deleted");
        }
    }

    /** Move, but keep the rating/pick with the file. */
    static void moveBack(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath());
        // Ratings follow only after the move succeeds. Files.move with no options throws if the
        // target exists.
        RatingsStore.get().carryLocal(from, to, true);
    }

    /** Removes {@code dest} if it exists (only if empty, when asked to). */
    static void removeIfMade(File dest, boolean emptyOnly) throws IOException {
        if (!dest.exists()) return;
        if (emptyOnly) {
            String[] kids = dest.list();
            // A null listing, as for a plain file or an unreadable folder, counts as empty, so
            // deletion still goes ahead.
            if (kids != null && kids.length > 0) return; // not empty - don't touch
        }
        // If delete fails but the file is already gone, that is not treated as an error.
        if (!dest.delete() && dest.exists()) throw new IOException(dest.getAbsolutePath());
    }

    /**
     * Runs a file operation and always closes its progress dialog afterwards; a failure
     * is logged and shown as an error.
     */
    void guardProgress(FileOpProgressDialog dlg, Runnable work) {
        try {
            work.run();
        } catch (Throwable ex) {
            log.error("file operation failed: " + ex, ex);
            // String.valueOf turns a null message into "null" instead of throwing.
            String msg = String.valueOf(ex.getMessage());
            Platform.runLater(() -> showError(Messages.t("error.file_op_failed", msg)));
        } finally {
            // The dialog is closed on the FX thread even after a failure. Throwable catches Errors
            // too.
            Platform.runLater(dlg::close);
        }
    }

    BackgroundActivity beginActivity(String label) {
        // The removal callback needs the activity, but the activity is built with that callback.
        // The one-slot array lets the lambda read it once it is assigned.
        BackgroundActivity[] holder = new BackgroundActivity[1];
        BackgroundActivity activity = new BackgroundActivity(label,
                () -> backgroundActivities.remove(holder[0]));
        holder[0] = activity;
        // The list is only added to on the FX thread. When already on it, the add happens at once,
        // so the activity is listed before this returns.
        if (Platform.isFxApplicationThread()) {
            backgroundActivities.add(activity);
        } else {
            Platform.runLater(() -> backgroundActivities.add(activity));
        }
        return activity;
    }

    /** Total size and count of the regular files below a folder: {bytes, files}. */
    static long[] dirStatsOf(File dir) {
        final long[] stats = {0, 0};
        if (dir == null || !dir.isDirectory()) return stats;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                try {
                    // A file whose size cannot be read is left out of both totals. A failed walk
                    // returns whatever was counted so far.
                    stats[0] += Files.size(p);
                    stats[1]++;
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
        return stats;
    }

    /** Human-readable duration. */
    private static String formatDuration(double seconds) {
        if (seconds < 60) {
            // Under a minute this rounds, with a floor of 1, so 0.2 s shows 1 second. 59.6 s
            // rounds to 60 and still shows as seconds. Longer spans truncate: 125.7 s gives 2 min
            // 5 s, and 3725 s gives 1 h 2 min.
            return Messages.t("duration.seconds", (int) Math.max(1, Math.round(seconds)));
        }
        if (seconds < 3600) {
            return Messages.t("duration.minutes_seconds",
                    (int) (seconds / 60), (int) (seconds % 60));
        }
        return Messages.t("duration.hours_minutes",
                (int) (seconds / 3600), (int) ((seconds % 3600) / 60));
    }

    /**
     * Asks what to do with one item whose destination name is taken in a copy/move batch.
     */
    ConflictResult promptConflict(String name, int remaining, boolean sameDir) {
        Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        a.setTitle(Messages.t("conflict.title"));
        // Same-folder conflict: overwriting would copy a file onto itself, so that
        // option is not offered.
        a.setHeaderText(sameDir
                ? Messages.t("conflict.header_same", name)
                : Messages.t("conflict.header", name));
        ButtonType bSkip = new ButtonType(Messages.t("conflict.skip"));
        ButtonType bOver = new ButtonType(Messages.t("conflict.overwrite"));
        ButtonType bBoth = new ButtonType(Messages.t("conflict.keep_both"));
        ButtonType bCancel = new ButtonType(Messages.t("conflict.cancel_all"), ButtonBar.ButtonData.CANCEL_CLOSE);
        if (sameDir) a.getButtonTypes().setAll(bSkip, bBoth, bCancel);
        else a.getButtonTypes().setAll(bSkip, bOver, bBoth, bCancel);
        CheckBox all = new CheckBox(remaining > 1
                ? Messages.t("conflict.apply_all_n", remaining)
                : Messages.t("conflict.apply_all"));
        VBox body = new VBox(8, new Label(Messages.t("conflict.prompt")));
        // The apply-to-all box appears only when other conflicts remain.
        if (remaining >= 1) body.getChildren().add(all);
        body.setPadding(new Insets(14));
        a.getDialogPane().setContent(body);
        ThemeUtil.apply((Dialog<?>) a);
        Optional<ButtonType> pick = a.showAndWait();
        // Closing the alert without a button cancels the whole batch.
        if (pick.isEmpty() || pick.get() == bCancel) return new ConflictResult(ConflictAction.CANCEL, false);
        ConflictAction act;
        if (pick.get() == bSkip) act = ConflictAction.SKIP;
        else if (pick.get() == bBoth) act = ConflictAction.KEEP_BOTH;
        else act = ConflictAction.OVERWRITE;
        return new ConflictResult(act, all.isSelected());
    }

    /** A free "keep both" name in the destination folder, via {@link CopyNames}. */
    private static File uniqueCopyName(File destDir, String fileName) {
        boolean isDir = new File(destDir, fileName).isDirectory();
        String[] siblings = destDir.list();
        // An unreadable folder gives no siblings, so the name is chosen against an empty list.
        return new File(destDir, CopyNames.next(fileName, isDir,
                siblings == null ? List.of() : Arrays.asList(siblings)));
    }

    /** Existing scan-tag ids of the mark kinds, mapped to their {@link ScanTags.Kind}. */
    private static Map<Integer, ScanTags.Kind> markTags() {
        RatingsStore store = RatingsStore.get();
        Map<Integer, ScanTags.Kind> out = new HashMap<>();
        for (ScanTags.Kind k : new ScanTags.Kind[]{
                ScanTags.Kind.CLOSED_EYES, ScanTags.Kind.SOFT_EYES, ScanTags.Kind.BLURRY,
                ScanTags.Kind.EXPOSURE, ScanTags.Kind.NSFW, ScanTags.Kind.FACES, ScanTags.Kind.PEOPLE}) {
            // A null result means that kind's tag does not exist yet, and it is skipped.
            RatingsStore.Tag t = store.existingScanTag(k.id);
            if (t != null) out.put(t.id(), k);
        }
        return out;
    }

    /** Removes all marks from every file in the pane. */
    void removeAllMarks(PaneState p) {
        if (p == null) return;
        // Parent-navigation and header rows are not files and carry no marks.
        List<FileItem> items = new ArrayList<>(p.items().stream()
                .filter(i -> i != null && !i.isDirectory() && !i.isParentNav() && !i.isHeader())
                .toList());
        removeAllMarks(p, items);
    }

    /**
     * Strips all mark kinds from the given items and their stack members as one
     * undoable step, re-filters the pane and reports the result.
     * @return how many files lost marks.
     */
    int removeAllMarks(PaneState p, List<FileItem> batch) {
        RatingsStore store = RatingsStore.get();
        // Marks come off whole stacks, so a stack never ends up partly marked.
        List<FileItem> items = withStackMembers(p, batch); // whole stacks
        // Only mark kinds whose tag already exists are looked up. None are created, and with none
        // there is nothing to remove.
        Set<Integer> ids = markTags().keySet();
        int files = 0;
        if (!ids.isEmpty() && !items.isEmpty()) {
            // Snapshot before stripping so undo can restore exactly these.
            Set<String> keys = new LinkedHashSet<>();
            for (FileItem it : items) {
                String k = StableKey.of(it);
                if (k != null && !k.isEmpty()) keys.add(k);
            }
            var snap = store.scanTagsOf(keys, ids);
            files = snap.size();
            // When no file had marks, no undo entry is pushed.
            if (files > 0) {
                // The undo command holds its own set rather than the keySet view of the map from
                // markTags.
                Set<Integer> idsCopy = new HashSet<>(ids);
                UndoStack.get().push(new UndoStack.Command(
                        () -> { store.removeScanTags(snap.keySet(), idsCopy); filter.applyGridFilter(p); },
                        () -> { store.restoreScanTags(snap); filter.applyGridFilter(p); },
                        Messages.t("context.ai_remove_marks") + " " + files));
            }
        }
        showStatusMessage(Messages.t(files == 0 ? "marks.none"
                : files == 1 ? "marks.removed_one" : "marks.removed", files));
        // Hide the pane's re-link banner if it is showing results.
        if (files > 0) {
            // Any pane id other than 1 uses the second banner.
            RelinkBanner b = p.id == 1 ? relinkBanner1 : relinkBanner2;
            if (b.resultsFor() != null) b.hide();
        }
        return files;
    }
}
