package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheBuildRunner;
import com.sytera.cullstack.service.CacheStore;
import com.sytera.cullstack.service.CaptureDates;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PerceptualHash;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.SimilarShots;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");

    // Per-pane notice banner. Each pane has its own.
    private final RelinkBanner relinkBanner1 = new RelinkBanner();
    private final RelinkBanner relinkBanner2 = new RelinkBanner();

    /** Grid filter state shared by the panes. */
    final GridFilter filter = new GridFilter(this);

    /** The running cache build's activity, or null when none is running. */
    private volatile BackgroundActivity cacheBuildActivity;

    /**
     * Pending remote-thumbnail counters per connection, keyed by
     * {@code connectionKey(source, profileId)}. Reads are clamped to ≥ 0.
     */
    private final ConcurrentHashMap<String, AtomicInteger>
            pendingThumbnailsByConnection = new ConcurrentHashMap<>();

    /**
     * Group similar shots in a pane into new stacks, by perceptual hash distance and capture time.
     * Shots that match an existing stack's pick join that stack instead. With {@code widen} the
     * capture time is ignored. The scan runs off the FX thread; the outcome is shown on the pane's
     * banner with an Undo.
     */
    void groupSimilarShots(PaneState s, boolean widen) {
        if (s == null) {
            return;
        }
        if (!requireGate(FeatureGate::manualAutoStack)) {
            return;
        }
        RatingsStore ratings = RatingsStore.get();
        // Pane id 1 uses the first banner, and any other id uses the second.
        RelinkBanner homeBanner = s.id == 1 ? relinkBanner1 : relinkBanner2;
        List<FileItem> candidates = new ArrayList<>();
        // Membership here is by object identity, not equals, so an item counts as visible only if
        // s.sorted() holds the very instance found in s.items().
        Set<FileItem> visible = Collections.newSetFromMap(new IdentityHashMap<>());
        visible.addAll(s.sorted());
        // Picks of existing stacks, mapped to their stack id: their matches join that stack.
        int alreadyStacked = 0;
        int filtered = 0;
        Map<FileItem, String> candidateStackIds = new IdentityHashMap<>();
        for (FileItem it : s.items()) {
            if (it == null || it.isDirectory() || it.isParentNav() || it.isHeader() || !it.isImage()) {
                continue;
            }
            String sk = StableKey.of(it);
            // Without a stable key an item cannot be recorded in a stack, so it is skipped.
            if (sk == null || sk.isEmpty()) {
                continue;
            }
            String sid = s.stacks().stackId(sk);
            if (sid != null) {
                alreadyStacked++;
                if (s.stacks().isPick(sk)) {
                    candidateStackIds.put(it, sid);
                }
                // Stacked items are counted before the visibility check, so members hidden by the
                // filter still count as already stacked. Picks take part even when hidden.
                continue;                   // already stacked — only its pick takes part
            }
            if (!visible.contains(it)) {
                filtered++;                 // exists in the folder but the filter hides it
                continue;
            }
            candidates.add(it);
        }
        final int stackedTotal = alreadyStacked;
        final int filteredTotal = filtered;
        final int considered = candidates.size();
        // A single shot with no stack pick to match has nothing to pair with. One shot plus at
        // least one pick can still join that pick's stack.
        if (candidates.isEmpty() || (candidates.size() == 1 && candidateStackIds.isEmpty())) {
            // Say why nothing can be grouped; a folder holding only subfolders gets its own message.
            boolean foldersOnly = s.items().stream().anyMatch(i ->
                        i != null && i.isDirectory() && !i.isParentNav())
                    && s.items().stream().noneMatch(i ->
                        i != null && !i.isDirectory() && i.isImage());
            // Reasons are checked in this order: hidden shots first, then a lone shot, then
            // everything already stacked, then a folder of subfolders only.
            homeBanner.showNotice(
                    filtered > 0 ? Messages.t("group.all_shown_grouped", filtered)
                    : candidates.size() == 1 ? Messages.t("group.one_left")
                    : alreadyStacked > 0 ? Messages.t("group.all_grouped")
                    : foldersOnly ? Messages.t("group.nothing_folders")
                    : Messages.t("group.nothing"), null, null);
            if (filtered > 0) {
                homeBanner.setTag("group-filter");
            }
            return;
        }
        // Stack picks join the pool so their matching shots can be added to their stacks.
        candidates.addAll(candidateStackIds.keySet());
        // The pane's location at start. Results are shown on the banner only if the pane still
        // shows this location when they arrive.
        String guard = paneLocationKey(s);
        BackgroundActivity ga = beginActivity(Messages.t("group.running"));
        AtomicBoolean cancelled = new AtomicBoolean();
        ga.setOnCancel(() -> cancelled.set(true));
        executor.submit(() -> {
            // Phase 1: perceptual hash and capture time for each candidate.
            List<FileItem> photos = new ArrayList<>();
            List<Long> hashes = new ArrayList<>();
            List<Long> times = new ArrayList<>();
            CacheStore idx = CacheStore.get();
            try {
                // Parallel with cooperative cancel. The per-index result arrays are disjoint
                // writes, then compacted in original order, so the result doesn't depend on
                // the worker count.
                int n = candidates.size();
                Long[] hArr = new Long[n];
                Long[] tArr = new Long[n];
                AtomicInteger done = new AtomicInteger();
                forEachParallel(n, scanWorkers(candidates), i -> {
                    FileItem item = candidates.get(i);
                    File f = item.getLocalFile();
                    Long hv;
                    Long tv = null;
                    // Only local files get a capture time. For other items the time stays null.
                    if (f != null && f.isFile()) {
                        // Local file: cached hash if present, else compute and cache it.
                        hv = idx.getCachedPerceptualHash(f);
                        if (hv == null) {
                            hv = PerceptualHash.dHash(f);
                            if (hv != null) {
                                idx.putPerceptualHash(f, hv);
                            }
                        }
                        LocalDateTime cap = CaptureDates.of(item);
                        tv = cap == null ? null
                                : cap.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    } else {
                        // No local file: hash a decoded analysis image; no capture time.
                        hv = PerceptualHash.dHash(ImageService.analysisImage(item, 64, false));
                    }
                    hArr[i] = hv;
                    tArr[i] = tv;
                    int d = done.incrementAndGet();
                    // The hash scan fills only the first half of the progress bar (0.5 * d / n).
                    // At d = n = 40 the bar reaches 0.5.
                    ga.update(0.5 * d / n, Messages.t("activities.cache_build_progress",
                            d, n));
                }, cancelled::get);
                // On cancel nothing is grouped. Hashes computed before the cancel stay cached.
                if (cancelled.get()) {
                    ga.finish();
                    return;
                }
                // This drops entries without a hash and keeps the original order, so photos,
                // hashes and times stay index-aligned. The indices that SimilarShots returns refer
                // to photos.
                for (int i = 0; i < n; i++) {
                    if (hArr[i] != null) {
                        photos.add(candidates.get(i));
                        hashes.add(hArr[i]);
                        times.add(tArr[i]);
                    }
                }
            } catch (Throwable t) {
                log.warn("[group] " + t.getMessage());
                ga.finish();
                return;                      // nothing to group from
            }
            // Phase 2: cluster by hash distance; with widen, capture time is ignored.
            List<List<FileItem>> found = new ArrayList<>();
            int tooSpread = 0;
            // These are candidates whose hash came back null and so were left out of clustering.
            int shortShots = candidates.size() - photos.size();     // candidates without a readable hash
            List<List<Integer>> groups;
            // The widen path passes Long.MAX_VALUE where the normal path passes its time limits,
            // so capture time no longer keeps shots apart.
            if (widen) {
                groups = SimilarShots.groups(hashes, times, 12, Long.MAX_VALUE,
                        cancelled::get);
                if (cancelled.get()) {
                    ga.finish();
                    return;
                }
            } else {
                groups = SimilarShots.groups(hashes, times, 12, 60000L,
                        10, 600000L, 30000L,
                        burstLook(photos), cancelled::get);
                if (cancelled.get()) {
                    ga.finish();
                    return;
                }
            }
            // Groups containing a stack pick feed that stack; the rest become new stacks.
            Map<String, List<FileItem>> extras = new LinkedHashMap<>();
            for (List<Integer> group : groups) {
                // The cast holds because the collector builds an ArrayList. The list must be
                // mutable because found members are sorted in place at 240.
                ArrayList<FileItem> members = (ArrayList<FileItem>) group.stream()
                        .map(photos::get).collect(Collectors.toCollection(ArrayList::new));
                List<FileItem> promoted = members.stream()
                        .filter(candidateStackIds::containsKey).toList();
                if (!promoted.isEmpty()) {
                    List<FileItem> rest = members.stream()
                            .filter(i -> !candidateStackIds.containsKey(i)).toList();
                    if (!rest.isEmpty()) {
                        // If a group holds picks of several stacks, all its other members join the
                        // stack of the first pick listed. The picks themselves are never moved.
                        extras.computeIfAbsent(candidateStackIds.get(promoted.get(0)),
                                k -> new ArrayList<>()).addAll(rest);
                    }
                } else if (distinctShots(members) < 2) {
                    tooSpread++;        // matched, but fewer than two distinct shots
                } else {
                    found.add(members);
                }
            }
            // New stacks start collapsed unless the preference says stacks open expanded.
            boolean identified = !AppPreferences.isStackDefaultExpanded();
            Map<String, List<FileItem>> newStacks = new LinkedHashMap<>();
            int inGroups = 0;
            for (List<FileItem> members : found) {
                // Natural, case-insensitive name order makes keys.get(0), the first name, the
                // stack's initial top.
                members.sort(Comparator.comparing(FileItem::getName,
                        NaturalOrder.CASE_INSENSITIVE));
                List<String> keys = members.stream().map(StableKey::of).toList();
                String stackId = ratings.createStack(keys, keys.get(0), identified);
                // A null id means no stack was created. Those members are left out of newStacks
                // and inGroups.
                if (stackId != null) {
                    newStacks.put(stackId, members);
                    inGroups += members.size();
                }
            }
            int joined = 0;
            List<String> joinedKeys = new ArrayList<>();
            // Every joined key is recorded, so Undo can take it out of its stack again.
            for (Map.Entry<String, List<FileItem>> e : extras.entrySet()) {
                List<String> keys = e.getValue().stream().map(StableKey::of).toList();
                ratings.addToStack(e.getKey(), keys);
                joinedKeys.addAll(keys);
                joined += keys.size();
            }
            final int finalTooSpread = tooSpread;
            final int finalShortShots = shortShots;
            final int finalJoined = joined;
            final int finalJoinedStacks = extras.size();
            final int finalInGroups = inGroups;
            final int finalCandidates = considered;
            final int finalStacked = stackedTotal;
            final int finalFiltered = filteredTotal;
            Platform.runLater(() -> {
                RelinkBanner topBar = s.id == 1 ? relinkBanner1 : relinkBanner2;
                ga.finish();
                // In the join-only case, Undo removes just the joined keys, because no stacks were
                // created.
                Runnable undo = () -> executor.submit(() -> {
                    for (String k : joinedKeys) {
                        ratings.removeFromStack(k);
                    }
                    Platform.runLater(() -> filter.applyGridFilter(s));
                });
                if (newStacks.isEmpty() && finalJoined > 0) {
                    // The grid is refreshed even if the pane has moved on. Only the notice depends
                    // on the guard.
                    filter.applyGridFilter(s);          // the join did the grouping
                    if (paneLocationKey(s).equals(guard)) {
                        topBar.showNotice(Messages.t(finalJoined == 1 ? "group.joined_one"
                                        : finalJoinedStacks == 1 ? "group.joined_one_stack" : "group.joined",
                                        finalJoined, finalJoinedStacks),
                                Messages.t("group.undo"), () -> { topBar.hide(); undo.run();
                                                                 showStatusMessage(Messages.t("group.undone")); });
                    }
                    return;
                }
                if (newStacks.isEmpty()) {
                    if (paneLocationKey(s).equals(guard)) {
                        // Nothing grouped: explain what was left out and why.
                        StringBuilder reason = new StringBuilder(Messages.t(widen ? "group.none_found_any_time"
                                        : "group.none_found_detail", finalCandidates));
                        if (finalShortShots > 0) {
                            reason.append(' ').append(Messages.t("group.extra_unread", finalShortShots));
                        }
                        if (finalStacked > 0) {
                            reason.append(' ').append(Messages.t("group.extra_stacked", finalStacked));
                        }
                        if (finalFiltered > 0) {
                            reason.append(' ').append(Messages.t("group.extra_filtered", finalFiltered));
                        }
                        if (finalTooSpread > 0) {
                            reason.append(' ').append(Messages.t(finalTooSpread == 1
                                    ? "group.extra_pairs_one" : "group.extra_pairs", finalTooSpread));
                        }
                        // This offers no follow-up when too-spread matches reach half the
                        // considered shots. For example, 5 too-spread groups out of 10 considered
                        // gives 5 * 2 >= 10, so the notice only explains.
                        if (finalTooSpread > 0 && finalTooSpread * 2 >= finalCandidates) {
                            // Most matches were set aside: explain only, offer no follow-up.
                            topBar.showNotice(reason.toString(), null, null);
                        } else if (widen) {
                            topBar.showNotice(reason.toString(),
                                    Messages.t("group.choose_how_alike"), () -> autoStackBySimilarity(s));
                        } else {
                            topBar.showNotice(reason.toString(),
                                    Messages.t("group.look_again"), () -> groupSimilarShots(s, true));
                        }
                    }
                } else {
                    filter.applyGridFilter(s);
                    ArrayList<String> createdIds = new ArrayList<>(newStacks.keySet());
                    // re is handed to putBestFramesOnTop. undone makes the completion callback
                    // drop its notice once Undo has been pressed.
                    AtomicBoolean re = new AtomicBoolean();
                    AtomicBoolean undone = new AtomicBoolean();
                    Runnable oneClick = () -> { undone.set(true); re.set(true); topBar.hide();
                        executor.submit(() -> {
                            // Created stacks are dissolved first, then joined keys are removed, so
                            // one Undo reverts the whole run.
                            for (String sid : createdIds) {     // new stacks and joins, undone together
                                ratings.unstack(sid);
                            }
                            for (String k : joinedKeys) {
                                ratings.removeFromStack(k);
                            }
                            Platform.runLater(() -> { filter.applyGridFilter(s);
                                                      showStatusMessage(Messages.t("group.undone")); });
                        }); };
                    topBar.showNotice(Messages.t(newStacks.size() == 1 ? "group.choosing_one"
                                    : "group.choosing", newStacks.size(), finalInGroups)
                            + (finalJoined == 0 ? "" : " " + Messages.t(finalJoined == 1 ? "group.extra_joined_one"
                                                                           : "group.extra_joined", finalJoined)),
                            Messages.t("group.undo"), oneClick);
                    putBestFramesOnTop(newStacks, ratings, re, (n, total) -> {
                        // If the work was undone or the pane left the location, this late notice
                        // would bring back an Undo for stacks that may be gone, so it is skipped.
                        if (undone.get() || !paneLocationKey(s).equals(guard)) {
                            return;
                        }
                        topBar.showNotice(Messages.t(newStacks.size() == 1 ? "group.done_one"
                                        : "group.done", newStacks.size(), finalInGroups)
                                + (finalJoined == 0 ? "" : " " + Messages.t(finalJoined == 1 ? "group.extra_joined_one"
                                                                               : "group.extra_joined", finalJoined)),
                                Messages.t("group.undo"), oneClick);
                    });
                }
            });
        });
    }

    /**
     * "Unstack all" — dissolve every stack that has members in this pane, after a confirmation.
     * The header shows the stack count and the member count; the dissolve runs on the worker and
     * the grid is refreshed afterwards on the FX thread.
     */
    void unstackAllInFolder(PaneState s) {
        if (s == null) {
            return;
        }
        if (!requireGate(FeatureGate::stackEdits)) {
            return;
        }
        RatingsStore ratings = RatingsStore.get();
        // Collect the distinct stack ids of the pane's items.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        int members = 0;
        // This walks s.items(), not the filtered view, so stacks whose members are all hidden by
        // the filter are dissolved too.
        for (FileItem it : s.items()) {
            if (it == null || it.isDirectory() || it.isParentNav() || it.isHeader()) {
                continue;
            }
            String sk = StableKey.of(it);
            String sid = ratings.getStackId(sk);
            if (sid != null) {
                ids.add(sid);
                members++;
            }
        }
        if (ids.isEmpty()) {
            showStatusMessage(Messages.t("stack.unstack_all_none"));
            return;
        }
        if (!showConfirmDialog(
                Messages.t("stack.unstack_all"),
                Messages.t("stack.unstack_all_header", ids.size(), members),
                Messages.t("stack.unstack_all_body"))) {
            return;
        }
        (s.id == 1 ? relinkBanner1 : relinkBanner2).hide();
        executor.submit(() -> {
            for (String id : ids) {
                ratings.unstack(id);
            }
            Platform.runLater(() -> {
                filter.applyGridFilter(s);
                refreshCurrentView();
                showStatusMessage(Messages.t("stack.unstack_all_done", ids.size()));
            });
        });
    }

    /**
     * Clean up orphaned records. Confirms first, runs the cleanup on the worker, then reports how
     * many records were removed.
     */
    void runOrphanCleanup() {
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(Messages.t("dlg.clean_orphans.title"));
        confirm.setHeaderText(Messages.t("dlg.clean_orphans.header"));
        confirm.setContentText(Messages.t("dlg.clean_orphans.content"));
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog without choosing a button counts as Cancel.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // The cleanup runs on the worker. The result dialog must be built on the FX thread.
        executor.submit(() -> {
            int removed = RatingsStore.get().cleanupOrphans();
            Platform.runLater(() -> {
                Alert done = Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
                done.setTitle(Messages.t("dlg.clean_orphans.title"));
                done.setHeaderText(null);
                done.setContentText(Messages.t("dlg.clean_orphans.done_message", removed));
                done.showAndWait();
            });
        });
    }

    // ---- CellHost ----
    /** Adds {@code count} pending thumbnails to a remote item's connection counter. No-op for local
     *  items or a missing profile id. */
    @Override
    public void thumbnailPending(FileItem remote, int count) {
        // count is added as given, so a negative count lowers the counter. Reads clamp below zero.
        if (remote == null || remote.isLocal() || remote.getProfileId() == null) {
            return;
        }
        pendingThumbnailsByConnection
                .computeIfAbsent(connectionKey(remote.getSource(), remote.getProfileId()), k -> new AtomicInteger())
                .addAndGet(count);
    }

    /** Key for a per-connection pending counter: {@code "source:profileId"}. */
    private static String connectionKey(FileItem.Source source, String profileId) {
        return source + ":" + profileId;
    }

    /** Pending remote thumbnails for one connection, clamped to ≥ 0. */
    private int pendingThumbnailsFor(FileItem.Source source, String profileId) {
        // A missing source or profile has no counter and reads as 0.
        if (source == null || profileId == null) return 0;
        AtomicInteger a = pendingThumbnailsByConnection.get(connectionKey(source, profileId));
        return a == null ? 0 : Math.max(0, a.get());
    }

    // ---- Background Activities ----

    /**
     * One cache-build progress line: "done/total · bytes added", plus failures, and either a
     * paused note or the time left when an estimate is known.
     */
    private void cacheBuildProgress(int done, int total, int failed, long added, double etaSeconds, boolean full) {
        // The volatile field is read once, so a build that ends between the check and the update
        // cannot cause a null dereference.
        BackgroundActivity act = cacheBuildActivity;
        if (act == null) {
            return; // no cache build running
        }
        String msg = Messages.t("activities.cache_build_progress_bytes",
                        done, total, humanSize(added))
                + (failed > 0 ? Messages.t("status.cache_build_failed_suffix", failed) : "")
                + (full ? "  ·  " + Messages.t("activities.cache_build_paused")
                        : (etaSeconds >= 0 ? "  ·  " + Messages.t("activities.cache_build_eta", formatDuration(etaSeconds)) : ""));
        // Example: 30 of 120 gives 0.25. With total 0, -1 is passed instead of dividing.
        act.update(total > 0 ? done / (double) total : -1, msg);
    }

    /** The status text for a finished, cancelled or limit-stopped cache build, plus an optional note. */
    private String cacheBuildSummary(CacheBuildRunner.Summary s, String foldersNote) {
        String size = humanSize(s.bytesAdded());
        // Disk-full and cap-reached stops use their own messages. The failure, offline and folders
        // notes are left out.
        if (s.stop() == CacheBuildRunner.Stop.DISK_FULL) {
            return Messages.t("status.cache_build_disk_full", s.done(), s.total(), size);
        }
        if (s.stop() == CacheBuildRunner.Stop.CAP_REACHED) {
            return Messages.t("status.cache_build_cap_reached", s.done(), s.total(), size);
        }
        String failNote = s.failed() > 0 ? Messages.t("status.cache_build_failed_suffix", s.failed()) : "";
        String sizeNote = Messages.t("status.cache_build_bytes_suffix", size);
        // Mention offline retention only when something was kept.
        String offline = s.keptOfflineBytes() > 0
                ? Messages.t("status.cache_build_offline_suffix", humanSize(s.keptOfflineBytes()))
                : "";
        return Messages.t(s.stop() == CacheBuildRunner.Stop.CANCELLED
                                      ? "status.cache_build_cancelled" : "status.cache_build_done",
                              s.done(), s.total(),
                              failNote + sizeNote + offline + (foldersNote == null ? "" : foldersNote),
                              String.format(Locale.ROOT, "%.1f", s.elapsedNanos() / 1e9));
    }

    /** The app's directory under the user's home, created if missing. */
    private static File cacheDisk() {
        File c = new File(System.getProperty("user.home"), ".cullstack");
        // For an existing directory mkdirs does nothing. Its result is not checked.
        c.mkdirs();
        return c;
    }

}
