package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.NetworkFailure;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.OfflineStore;
import com.sytera.cullstack.service.OfflineSync;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SpeedLog;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application controller.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    // ── State ─────────────────────────────────────────────────────────
    File currentLocalDir;
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    private Label statusLabel;
    private final RelinkBanner relinkBanner1 = new RelinkBanner();
    private final RelinkBanner relinkBanner2 = new RelinkBanner();
    TextField addressBar;

    final com.sytera.cullstack.controller.GridFilter filter =
            new com.sytera.cullstack.controller.GridFilter(this);
    final com.sytera.cullstack.controller.FolderTree tree =
            new com.sytera.cullstack.controller.FolderTree(this);

    private static final java.util.function.BooleanSupplier GATE_CLOUD = FeatureGate::cloudBackends;
    final Map<String, FileItem.Source> droppedProfiles = new LinkedHashMap<>();
    void openRemoteFolder(FileItem.Source source, String profileId, String path, PaneState pane) {
        if (!requireGate(GATE_CLOUD)) return;
        // The pane's running recursive walk is superseded and its virtual view cleared before the
        // new folder loads.
        supersedeRecursiveWalk(pane);
        pane.virtualView = null;
        // Photos has its own session and path loader and bypasses the adapter.
        if (source == FileItem.Source.PHOTOS) {
            ensurePhotosSession(pane);
            loadPhotosPath(pane, path);
            return;
        }
        RemoteAdapter adapter = adapterFor(source, profileId);
        if (adapter == null || !adapter.isConnected()) {
            // A read-only backend without a session keeps the reload path;
            // everything else tries the on-disk mirror.
            if (adapter == null && !RemoteBackends.isWritable(source)) {
                reloadPaneInPlace(pane);
                return;
            }
            openOfflineFolder(source, profileId, path, pane);
            return;
        }
        ConnectionProfile.Type protoType = RemoteBackends.typeOf(source);
        String protoName = RemoteBackends.backendName(source);
        ConnectionProfile liveProfile = ConnectionStore.get().byId(profileId);
        String profileLabel = liveProfile != null ? liveProfile.displayLabel() : null;
        // Pane 1 goes through setActiveSession, while pane 2 stores its remote target in its own
        // fields.
        if (pane.id == 1) {
            setActiveSession(profileId, protoType, path);
            Platform.runLater(() -> {
                // The address bar follows pane 1 only while that pane is active, but the loading
                // state is always set.
                if (activePane() == pane1) {
                    addressBar.setText(adapter.displayUrl(path, profileLabel));
                }
                setGridLoading(pane, true);
            });
        } else {
            pane2.remoteProfileId = profileId;
            pane2.remoteType = protoType;
            pane2.remotePath = path;
            Platform.runLater(() -> {
                setGridLoading(pane, true);
                tree.syncTreeToActivePane();
                if (pane == activePane()) refreshAddressBar();
            });
        }
        SpeedLog.folderStart(protoName, path);
        executor.submit(() -> {
            try {
                // This is a blocking listing, run off the FX thread.
                java.util.List<FileItem> rawList = adapter.listFiles(path);
                // Null, blank and "/" all count as the root, which gets no parent-nav.
                boolean atRoot = path == null || path.equals("/") || path.isBlank();
                java.util.List<FileItem> traversal = new java.util.ArrayList<>();
                // traversal is used only to derive fileCount.
                if (!atRoot) traversal.add(FileItem.parentNav());
                traversal.addAll(rawList);
                // Hidden files never show.
                java.util.List<FileItem> list = new java.util.ArrayList<>();
                if (!atRoot) list.add(FileItem.parentNav());
                for (FileItem it : rawList) {
                    // Hidden names are skipped before the media filter.
                    if (isBrowseHidden(it.getName())) continue;
                    // Show folders and media files only.
                    if (it.isDirectory() || isVisibleMediaFilename(it.getName())) list.add(it);
                }
                // traversal holds a parent-nav entry only when not at the root, so subtracting one
                // leaves the raw entry count, hidden and non-media entries included. For example,
                // 10 entries in a subfolder give traversal 11 and fileCount 10, even if the grid
                // shows fewer.
                int fileCount = atRoot ? traversal.size() : traversal.size() - 1;
                com.sytera.cullstack.service.CompanionIndex
                        .recordRemote(StableKey.forPath(source, profileId, path), rawList);
                com.sytera.cullstack.service.Dimensions
                        .prime(StableKey.forPath(source, profileId, path), "/");
                com.sytera.cullstack.service.FileDates
                        .prime(StableKey.forPath(source, profileId, path), "/");
                remoteFolderOpened(adapter, source, profileId, path, rawList, pane);
                if (com.sytera.cullstack.util.SpeedLog.ON) {
                    int fileOnly = (int) list.stream()
                            .filter(f -> !f.isDirectory() && !f.isParentNav()).count();
                    com.sytera.cullstack.util.SpeedLog.folderListed(rawList.size(), fileOnly);
                }
                Platform.runLater(() -> {
                    SpeedLog.folderShown();
                    // The pane is given its own copy of the filtered list.
                    pane.setCurrentItems(new java.util.ArrayList<>(list));
                    pane.items().setAll(list);
                    pane.selected().clear();
                    filter.applyGridFilter(pane);
                    refreshTabStrip(pane);
                    if (pane.id == 1) updateStatusFileCount(fileCount);
                    statusLabel.setText(Messages.t(pane.id == 2
                            ? "status.backend_listing_pane2" : "status.backend_listing",
                            protoName, path, fileCount));
                    setGridLoading(pane, false);
                });
                // Keep the offline mirror of this folder current.
                if (com.sytera.cullstack.service.OfflinePins.get()
                        .coveringFolder(source, profileId, path) != null) {
                    OfflineStore.get().noteListing(source, profileId, path, rawList, offlineHome());
                }
            } catch (Exception e) {
                // The loading state is cleared before the failure is classified.
                Platform.runLater(() -> setGridLoading(pane, false));
                if (!handleRemoteDisconnect(source, profileId, adapter, e)) {
                    Platform.runLater(() -> {
                        // A profile dropped while the listing was in flight is
                        // not reported as an error.
                        if (droppedProfiles.containsKey(profileId)
                                || !isProfileLive(profileId)) {
                            log.info("[network] listing ended by lost connection: "
                                    + e.getMessage());
                            return;
                        }
                        showError(Messages.t("error.remote_list_failed",
                                protoName, e.getMessage()));
                    });
                }
            }
        });
    }

    /** The directory the offline mirror lives under (the app data dir). */
    private static File offlineHome() {
        return com.sytera.cullstack.service.Database.DIR;
    }

    /**
     * Browse a remote folder offline from its local mirror, if a pinned folder
     * ({@link OfflinePins#coveringFolder}) covers it. {@code false} means
     * nothing is pinned there.
     */
    boolean openOfflineFolder(FileItem.Source source, String profileId, String path, PaneState pane) {
        OfflinePins.Pin pin = OfflinePins.get().coveringFolder(source, profileId, path);
        // With no covering pin the pane is left untouched.
        if (pin == null) return false;

        // A null or blank path is treated as the root "/".
        String folder = (path == null || path.isBlank()) ? "/" : path;
        ConnectionProfile.Type protoType = RemoteBackends.typeOf(source);
        String driveLabel = offlineDriveLabel(pin);

        // Retarget the pane like a live open does.
        pane.virtualView = null;
        if (pane.id == 1) {
            setActiveSession(profileId, protoType, folder);
            Platform.runLater(() -> {
                if (activePane() == pane1) {
                    addressBar.setText(Messages.t("offline.address",
                            driveLabel + (folder.equals(pin.root()) ? ""
                                    : folder.substring(pin.root().length()))));
                }
                setGridLoading(pane, true);
            });
        } else {
            pane2.remoteProfileId = profileId;
            pane2.remoteType = protoType;
            pane2.remotePath = folder;
            Platform.runLater(() -> {
                setGridLoading(pane, true);
                tree.syncTreeToActivePane();
                if (pane == activePane()) refreshAddressBar();
            });
        }

        executor.submit(() -> {
            OfflineStore store = OfflineStore.get();
            java.util.List<FileItem> raw = store.list(offlineHome(), source, profileId,
                    folder, pin.recursive());
            // A parent-nav leads every folder except the pin root.
            boolean atPinRoot = pin.root().equals(OfflinePins.normalizeRoot(folder));
            java.util.List<FileItem> list = new java.util.ArrayList<>();
            if (!atPinRoot) list.add(FileItem.parentNav());
            for (FileItem it : raw) {
                if (isBrowseHidden(it.getName())) continue;
                if (it.isDirectory() || isVisibleMediaFilename(it.getName())) list.add(it);
            }
            // Counts every mirrored entry, including hidden and non-media ones.
            int count = raw.size();
            // Pending and conflict counts cover the whole pin, not just the folder being shown.
            int pending = store.pendingCount(source, profileId, pin.root(), pin.recursive());
            int conflicts = store.conflictCount(source, profileId, pin.root(), pin.recursive());
            Platform.runLater(() -> {
                pane.setCurrentItems(new java.util.ArrayList<>(list));
                pane.items().setAll(list);
                pane.selected().clear();
                filter.applyGridFilter(pane);
                refreshTabStrip(pane);
                if (pane.id == 1) updateStatusFileCount(count);
                statusLabel.setText(Messages.t("offline.status_listing", driveLabel, count));
                showOfflineBanner(pane, source, profileId, driveLabel, pending, conflicts);
                setGridLoading(pane, false);
            });
        });
        return true;
    }

    /** Display label of a pin's profile. */
    private static String offlineDriveLabel(OfflinePins.Pin pin) {
        ConnectionProfile p = ConnectionStore.get().byId(pin.profileId());
        return OfflinePins.labelFor(pin, p == null ? null : p.name);
    }

    /** The offline banner (reusing the relink banner's UI): what's waiting,
     *  plus a Sync button only when changes are pending. */
    private void showOfflineBanner(PaneState pane, FileItem.Source source, String profileId,
                                   String driveLabel, int pending, int conflicts) {
        RelinkBanner banner = pane.id == 1 ? relinkBanner1 : relinkBanner2;
        // With nothing pending the button label is null. The sync action is still passed along.
        String msg = pending > 0
                ? Messages.t("offline.banner_pending", driveLabel, pending)
                : Messages.t("offline.banner", driveLabel);
        if (conflicts > 0) {
            msg += "  " + Messages.t("offline.banner_conflicts", conflicts);
        }
        banner.showNotice(msg,
                pending > 0 ? Messages.t("offline.sync_now") : null,
                () -> syncOffline(source, profileId, true));
    }

    /** A drive just connected: flush pending offline edits. Silent no-op
     *  when nothing is pending. */
    private void offlineDriveConnected(FileItem.Source source, String profileId) {
        // Avoids opening an activity row when there is nothing to send.
        if (OfflineStore.get().pending(source, profileId).isEmpty()) return;
        syncOffline(source, profileId, false);
    }

    // Reentry guard: at most one sync per drive at a time.
    private final java.util.Set<String> offlineSyncing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    // Keyed like the guard: at most one activity row per drive.
    private final java.util.Map<String, BackgroundActivity> offlineSyncRows =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Flush a drive's pending offline changes over its live adapter. Shows the
     * activity row, flashes the summary, and refreshes the panes afterwards.
     * At most one run per drive at a time.
     */
    void syncOffline(FileItem.Source source, String profileId, boolean interactive) {
        String driveLabel = profileLabel(ConnectionStore.get(), profileId,
                RemoteBackends.backendName(source));
        RemoteAdapter adapter = adapterFor(source, profileId);
        // A disconnected or missing session is reported only for interactive syncs. Automatic runs
        // return silently.
        if (adapter == null || !adapter.isConnected()) {
            if (interactive) {
                onFx(() -> showError(Messages.t("offline.sync_not_connected", driveLabel)));
            }
            return;
        }
        OfflineStore store = OfflineStore.get();
        if (store.pending(source, profileId).isEmpty()) {
            if (interactive) {
                onFx(() -> flashStatus(Messages.t("offline.nothing_to_sync", driveLabel)));
            }
            return;
        }
        String key = source.name() + ":" + profileId;
        // add() returns false when the key is already held, so a second call for the same drive
        // returns here. The finally block inside the worker task releases the key, even when the
        // sync throws.
        if (!offlineSyncing.add(key)) return; // already running

        // One activity row per drive, reused by re-syncs (see offlineSyncRows).
        BackgroundActivity stale = offlineSyncRows.remove(key);
        if (stale != null) stale.finish();
        BackgroundActivity row = beginActivity(Messages.t("activities.offline_sync", driveLabel));
        offlineSyncRows.put(key, row);
        executor.submit(() -> {
            try {
                OfflineSync.Result result = new OfflineSync(store, offlineHome())
                        .run(adapter, (done, total, file) ->
                                row.update(total == 0 ? -1 : (double) done / total,
                                        file == null
                                                ? Messages.t("activities.offline_sync_progress", done, total)
                                                : Messages.t("activities.offline_sync_progress_file",
                                                        done, total, file)));
                String msg = Messages.t(result.conflicts() > 0
                                ? "offline.sync_summary_conflicts" : "offline.sync_summary",
                        result.sent(), result.conflicts());
                if (result.failed() > 0) {
                    msg += Messages.t("offline.sync_summary_failed", result.failed());
                }
                // Fully synced drive: offer removing its pins and their local copies.
                java.util.List<OfflinePins.Pin> drivePins = new java.util.ArrayList<>();
                long drivePinBytes = 0;
                // Pins are offered for removal only when nothing on the drive is left unsent.
                // Their sizes are summed here, off the FX thread.
                if (store.allSynced(source, profileId)) {
                    for (OfflinePins.Pin p : OfflinePins.get().all()) {
                        if (p.source() == source
                                && p.profileId().equals(profileId == null ? "" : profileId)) {
                            drivePins.add(p);
                            // This is summed once per pin of the drive.
                            drivePinBytes += OfflinePins.get().bytesOf(offlineHome(), p);
                        }
                    }
                }
                // These are effectively-final copies for the FX lambda.
                long confirmed = drivePinBytes;
                final String finalMsg = msg;
                Platform.runLater(() -> {
                    if (!drivePins.isEmpty()) {
                        row.offer(
                                Messages.t("offline.remove_copy", humanSize(confirmed)),
                                () -> removeOfflinePins(drivePins, row));
                        row.complete(finalMsg + "  "
                                + Messages.t("offline.all_synced", driveLabel));
                        flashStatus(finalMsg);
                    } else {
                        row.complete(finalMsg);
                        flashStatus(finalMsg);
                    }
                    // The conflict alert opens after the activity row is completed.
                    if (result.conflicts() > 0) showOfflineConflicts(source, profileId, driveLabel);
                    refreshBothPanes();
                    tree.rebuildFolderTree();
                });
            } finally {
                offlineSyncing.remove(key);
            }
        });
    }

    /**
     * Runs the action at once on the FX thread, and otherwise queues it there.
     */
    private static void onFx(Runnable action) {
        if (Platform.isFxApplicationThread()) action.run(); else Platform.runLater(action);
    }

    /** One alert listing every recorded conflict of a drive; the changed-file
     *  conflict marks are cleared once it is shown. */
    private void showOfflineConflicts(FileItem.Source source, String profileId, String driveLabel) {
        OfflineStore store = OfflineStore.get();
        java.util.List<OfflineStore.Change> conflicts = store.conflicts(source, profileId);
        if (conflicts.isEmpty()) return;
        StringBuilder body = new StringBuilder();
        for (OfflineStore.Change c : conflicts) {
            if (body.length() > 0) body.append("\n\n");
            body.append(c.state() == OfflineStore.State.CONFLICT_DELETED
                    ? Messages.t("offline.conflict_deleted", c.name())
                    : Messages.t("offline.conflict_changed", c.name(), c.savedAs()));
        }
        Alert alert = Dialogs.ownedAlert(Alert.AlertType.WARNING, body.toString(), ButtonType.OK);
        alert.setTitle(Messages.t("offline.conflicts_title"));
        alert.setHeaderText(Messages.t("offline.conflicts_header", driveLabel));
        alert.getDialogPane().setPrefWidth(560);
        alert.show(); // non-blocking
        // show() does not wait, so this runs as soon as the alert opens, not when it is dismissed.
        // Only changed-file conflicts are cleared; deleted-file conflicts stay recorded and are
        // listed again next time.
        store.clearConflicts(source, profileId, OfflineStore.State.CONFLICT_CHANGED);
    }

    /** Remove drive pins off the FX thread, dismissing the drive's activity
     *  row with them. */
    private void removeOfflinePins(List<OfflinePins.Pin> drivePins, BackgroundActivity row) {
        if (drivePins.isEmpty()) return;
        OfflinePins.Pin first = drivePins.get(0);
        // Checked again because edits may have been queued between the offer and the click. The
        // first pin's drive stands for all of them, so callers pass pins of a single drive only.
        if (!OfflineStore.get().allSynced(first.source(), first.profileId())) {
            // Something is unsent again: confirm each pin separately.
            if (row != null) row.finish();
            for (OfflinePins.Pin p : drivePins) {
                // confirmRemoveOfflinePin blocks in showAndWait, so this runs on the FX thread and
                // asks about each pin in turn.
                confirmRemoveOfflinePin(p, null, null);
            }
            return;
        }
        executor.submit(() -> {
            // Removal runs on the worker. Status, row and tree are updated on the FX thread
            // afterwards.
            for (OfflinePins.Pin p : drivePins) removeOfflinePin(p);
            Platform.runLater(() -> {
                for (OfflinePins.Pin p : drivePins) {
                    flashStatus(Messages.t("offline.removed", offlineDriveLabel(p)));
                }
                if (row != null) row.finish();
                tree.rebuildFolderTree();
            });
        });
    }

    /** The shared offline pin-removal path: delete the mirror's local files,
     *  then forget the store's entries under the pin. Call off the FX thread. */
    CacheEvictor.Sweep removeOfflinePin(OfflinePins.Pin pin) {
        // Local files are deleted first, then the store entries under the pin are forgotten.
        // forgetUnder is given the full current pin list.
        CacheEvictor.Sweep sweep = OfflinePins.get().remove(offlineHome(), pin);
        OfflineStore.get().forgetUnder(pin, OfflinePins.get().all());
        return sweep;
    }

    /** Confirm a single pin's removal and run it. {@code done} runs on the FX
     *  thread after the removal. */
    void confirmRemoveOfflinePin(OfflinePins.Pin pin, String folderLabel, Runnable done) {
        String driveLabel = offlineDriveLabel(pin);
        OfflineStore.Unsent unsent = OfflineStore.get().unsentUnder(
                pin, OfflinePins.get().all());
        String header;
        // Deleted-file edits take priority over plain pending edits, which take priority over the
        // ordinary prompt. A null folderLabel shows as "…".
        if (unsent.deletedEdits() > 0) {
            header = Messages.t("offline.remove_confirm_kept", driveLabel,
                    unsent.total(), unsent.deletedEdits());
        } else if (unsent.pending() > 0) {
            header = Messages.t("offline.remove_confirm_pending", driveLabel, unsent.pending());
        } else {
            header = Messages.t("settings.offline_folders.remove_confirm", driveLabel,
                    folderLabel == null ? "…" : folderLabel);
        }
        Alert alert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, header,
                ButtonType.OK, ButtonType.CANCEL);
        // The header is cleared so the message shows only as content.
        alert.setHeaderText(null);
        alert.showAndWait().ifPresent(result -> {
            // Cancel and closing the dialog both leave the pin in place.
            if (result != ButtonType.OK) return;
            executor.submit(() -> {
                CacheEvictor.Sweep sweep = removeOfflinePin(pin);
                Platform.runLater(() -> {
                    showStatusMessage(Messages.t("settings.offline_folders.removed",
                            driveLabel, sweep.removed()));
                    tree.rebuildFolderTree();
                    if (done != null) done.run();
                });
            });
        });
    }

    /**
     * True (after showing an error) if any of the given items lies on a drive
     * whose file operations are blocked while it is offline.
     */
    boolean blockedOffline(java.util.Collection<FileItem> items) {
        // A null collection is never blocked.
        if (items == null) return false;
        for (FileItem it : items) {
            // Stops at the first blocked item, so only one error is shown.
            if (OfflineStore.blocksFileOps(it, adapterFor(it))) {
                String name = profileLabel(ConnectionStore.get(), it.getProfileId(),
                        RemoteBackends.backendName(it.getSource()));
                onFx(() -> showError(Messages.t("offline.blocked", name)));
                return true;
            }
        }
        return false;
    }

    /**
     * True (after showing an error) if the given writable remote destination
     * has no connected session.
     */
    boolean blockedOfflineDest(RemoteDest dest) {
        // A null destination or read-only backend is never blocked.
        if (dest == null || !RemoteBackends.isWritable(dest.source())) return false;
        RemoteAdapter a = adapterFor(dest.source(), dest.profileId());
        if (a != null && a.isConnected()) return false;
        String name = profileLabel(ConnectionStore.get(), dest.profileId(),
                RemoteBackends.backendName(dest.source()));
        onFx(() -> showError(Messages.t("offline.blocked", name)));
        return true;
    }

    /**
     * A browse on a remote session failed. On a network failure (or a dead SFTP
     * transport) the session is dropped and the tree rebuilt, and true is
     * returned; other failures return false.
     */
    private boolean handleRemoteDisconnect(FileItem.Source source, String profileId,
                                           RemoteAdapter adapter, Exception error) {
        // A dead SFTP transport counts as a lost connection even when the exception itself is not
        // recognised as a network failure.
        boolean dead = NetworkFailure.isNetworkFailure(error)
                || (adapter instanceof SFTPService sftp && !sftp.transportAlive());
        if (!dead) return false;
        log.info("[network] " + RemoteBackends.backendName(source)
                + " listing failed, dropping the session: " + rootCauseMessage(error));
        Platform.runLater(() -> {
            // The session is dropped on the FX thread. The tree is rebuilt only when a session was
            // actually dropped.
            if (dropSession(source, profileId, adapter)) tree.rebuildFolderTree();
        });
        return true;
    }

    /** True when {@code candidate} is {@code ancestor} or nested under it
     *  (remote posix paths). */
    static boolean remoteIsSameOrAncestor(String ancestor, String candidate) {
        if (ancestor == null || candidate == null) return false;
        String a = stripTrailingSlash(ancestor);
        String c = stripTrailingSlash(candidate);
        // The "/" suffix keeps sibling prefixes apart. For example, ancestor "/a" matches "/a" and
        // "/a/b" but not "/ab".
        return c.equals(a) || c.startsWith(a + "/");
    }

    /** Parent of a remote posix path; "/" for roots and top-level entries. */
    static String parentOfRemotePath(String path) {
        if (path == null || path.isEmpty() || path.equals("/")) return "/";
        String stripped = stripTrailingSlash(path);
        int slash = stripped.lastIndexOf('/');
        // For example, "/a/b/" gives "/a", "/a" (slash at 0) gives "/", and "a" (no slash) gives
        // "/".
        return slash <= 0 ? "/" : stripped.substring(0, slash);
    }

    void handleConvert(FileItem item, String targetFormat) {
        // Only local items backed by a file can be converted.
        if (item == null || !item.isLocal() || item.getLocalFile() == null) return;
        if (!requireGate(FeatureGate::exportPipeline)) return;
        executor.submit(() -> {
            File src = item.getLocalFile();
            try {
                // Strips only the last extension. For example, "IMG.1.CR2" becomes "IMG.1", and a
                // name without a dot stays whole.
                String nameWithoutExt = src.getName().replaceAll("(?i)\\.[^.]+$", "");
                File outFile = new File(src.getParentFile(), nameWithoutExt + "." + targetFormat);
                int counter = 2;
                // Never overwrites an existing file. For example, if photo.jpg exists, the output
                // becomes photo_2.jpg, then photo_3.jpg, and so on. Converting to the source's own
                // format therefore also gets a suffix.
                while (outFile.exists()) {
                    outFile = new File(src.getParentFile(), nameWithoutExt + "_" + counter + "." + targetFormat);
                    counter++;
                }
                // Effectively-final copy of the chosen output file for the FX lambda.
                File savedFile = outFile;
                // The preference is a percent, and this scales it to 0–1. For example, 85 becomes
                // 0.85. The WebP branch takes the raw percent instead.
                float q = AppPreferences.getConvertQuality() / 100f;
                if ("heic".equals(targetFormat)) {
                    // Native encode; a failure becomes the error message.
                    if (!com.sytera.cullstack.service.HeicDecoder.encode(src, outFile, "heic", q)) {
                        throw new java.io.IOException("Native HEIC encode failed for " + src.getName());
                    }
                } else if ("webp".equals(targetFormat)) {
                    // WebP goes through its own encoder, quality on the percent scale.
                    if (!com.sytera.cullstack.service.ImageService.encodeWebp(
                            src, outFile, com.sytera.cullstack.util.AppPreferences.getConvertQuality())) {
                        throw new java.io.IOException("WebP encode failed for " + src.getName());
                    }
                } else if ("tif".equals(targetFormat)) {
                    // TIF: decode for export and write through the image edit service.
                    java.awt.image.BufferedImage decoded =
                            com.sytera.cullstack.service.ImageService.readBufferedImageForExport(src);
                    if (decoded == null) {
                        throw new java.io.IOException("Could not decode: " + src.getName());
                    }
                    com.sytera.cullstack.service.ImageEditService.writeImage(outFile, decoded);
                } else {
                    // Everything else: decode for export, then write at full size
                    // through Thumbnailator.
                    java.awt.image.BufferedImage decoded =
                            com.sytera.cullstack.service.ImageService.readBufferedImageForExport(src);
                    if (decoded == null) {
                        throw new java.io.IOException("Could not decode: " + src.getName());
                    }
                    // scale(1.0) keeps the full pixel size.
                    net.coobird.thumbnailator.Thumbnails.of(new java.awt.image.BufferedImage[]{decoded})
                     .scale(1.0).outputFormat(targetFormat).outputQuality(q)
                     .toFile(outFile);
                    // JPEG target only: carry essential EXIF over from the source.
                    if ("jpg".equals(targetFormat)) {
                        com.sytera.cullstack.service.ExifTransfer
                                .copyEssentialExif(src, outFile, true);
                    }
                }
                // Carrying over the modification time is best effort. A failure here still reports
                // the conversion as saved.
                try {
                    java.nio.file.Files.setLastModifiedTime(outFile.toPath(),
                            java.nio.file.attribute.FileTime.fromMillis(src.lastModified()));
                } catch (Exception ignored) {}
                Platform.runLater(() -> {
                    showInfo(Messages.t("info.saved", savedFile.getName()));
                    // Reloads the current local folder, which need not be the folder the source
                    // file is in.
                    if (currentLocalDir != null) openLocalDirectory(currentLocalDir);
                });
            } catch (Exception ex) {
                Platform.runLater(() -> showError(Messages.t("error.conversion_failed", ex.getMessage())));
            }
        });
    }

}
