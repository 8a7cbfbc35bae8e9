package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Background pool for file-manager work (listings, transfers). */
    final ExecutorService executor = Crash.cachedPool("fm-worker");
    final GridFilter filter = new GridFilter(this);
    /** Progress dialogs of the file ops currently running. */
    final ObservableList<FileOpProgressDialog> activeFileOps = FXCollections.observableArrayList();

    /** A row in the privacy review list: a finding plus whether the user
     *  currently wants it removed. Non-removable findings can never be
     *  checked (see {@link PrivacyScanner.Report#removable}).
     *  The checked state is a property bound to the row's checkbox, so
     *  ticking or unticking a row updates this object directly. */
    private static final class Row {
        final PrivacyScanner.Report report;
        final javafx.beans.property.SimpleBooleanProperty checkedProperty;
        Row(PrivacyScanner.Report r, boolean c) {
            report = r;
            checkedProperty = new javafx.beans.property.SimpleBooleanProperty(c);
            // Non-removable findings can never be checked.
            if (!r.removable()) {
                checkedProperty.addListener((o, a, b) -> {
                    if (b) checkedProperty.set(false);
                });
            }
        }
    }

    /** What the user chose in the name-conflict dialog. */
    enum ConflictAction { SKIP, OVERWRITE, KEEP_BOTH, CANCEL }

    /** Floating panel with overall and per-file progress bars for a batch
     *  file op. Overall progress is bytes-based when the byte total is
     *  known, file-count-based otherwise. */
    final class FileOpProgressDialog implements LocalFileOp.Rows {
        private final javafx.stage.Stage stage;
        private final javafx.scene.control.ProgressBar overallBar =
                new javafx.scene.control.ProgressBar(0);
        private final javafx.scene.control.Label countLbl = new javafx.scene.control.Label("");
        private final javafx.scene.control.Label etaLbl = new javafx.scene.control.Label("");
        private final long totalBytes;
        private final int totalFiles;
        private final java.util.concurrent.atomic.AtomicLong doneBytes = new java.util.concurrent.atomic.AtomicLong();
        private final java.util.concurrent.atomic.AtomicInteger doneFiles = new java.util.concurrent.atomic.AtomicInteger();
        /** Per-file rows of the running op; {@code nodes} holds their UI rows. */
        private final com.sytera.cullstack.service.FileOpRows book =
                new com.sytera.cullstack.service.FileOpRows();
        private final java.util.Map<Integer, FileProgressRow> nodes =
                new java.util.HashMap<>();
        /** User-cancel flag for the whole batch. */
        private final java.util.concurrent.atomic.AtomicBoolean cancelled =
                new java.util.concurrent.atomic.AtomicBoolean();
        private javafx.scene.control.Button cancelBtn;
        /** Delays showing the dialog. */
        private final javafx.animation.PauseTransition deferShow;
        private boolean closed = false;
        // Rolling overall-progress samples for the ETA (per-file ETA
        // lives in each FileProgressRow).
        private final java.util.ArrayDeque<long[]> overallSamples = new java.util.ArrayDeque<>();
        private static final long RATE_WINDOW_NANOS = 5_000_000_000L;
        private javafx.scene.control.ScrollPane perFileScroll;
        /** Periodic repaint of the per-file rows. */
        private javafx.animation.Timeline ticker;
        private final long openedNanos = System.nanoTime();

        /** Bump the bytes-done counter and refresh on the FX thread. */
        @Override
        public void addDoneBytes(long n) {
            // Zero or negative byte counts are ignored, so the overall bar never moves backwards
            // and no empty refresh gets queued.
            if (n <= 0) return;
            doneBytes.addAndGet(n);
            // The refresh runs later on the FX thread and may arrive after close(), so it checks
            // the closed flag first.
            Platform.runLater(() -> { if (!closed) refreshOverall(); });
        }

        @Override
        public void skipFile() { addDoneFiles(1); }

        /** True after {@link #cancel()}. */
        boolean isCancelled() { return cancelled.get(); }

        /** Flip the cancel flag and disable the cancel button. */
        void cancel() {
            cancelled.set(true);
            if (cancelBtn != null) cancelBtn.setDisable(true);
        }

        private void refreshOverall() {
            long inFlight = book.inFlightBytes();
            // Bytes of files still copying are added to the finished bytes so the bar moves during
            // large single files.
            long done = doneBytes.get() + inFlight;
            // Finished plus in-flight bytes can overshoot the total; for example 80 done plus 30
            // in flight against a total of 100 is clamped to 100.
            if (totalBytes > 0 && done > totalBytes) done = totalBytes;
            countLbl.setText(Messages.t("progress.files_done", doneFiles.get(), totalFiles)
                    + (totalBytes > 0 ? "  ·  " + formatBytes(done) + " / " + formatBytes(totalBytes) : ""));
            double p = totalBytes > 0
                    ? Math.min(1.0, (double) done / (double) totalBytes)
                    : Math.min(1.0, (double) doneFiles.get() / Math.max(1, totalFiles));
            overallBar.setProgress(p);

            // ETA: rolling bytes/sec over the last ~5s of overall progress.
            long now = System.nanoTime();
            overallSamples.addLast(new long[]{ now, done });
            // Samples older than 5s are dropped, so the oldest sample left anchors the rate
            // window.
            while (!overallSamples.isEmpty()
                    && now - overallSamples.peekFirst()[0] > RATE_WINDOW_NANOS) {
                overallSamples.pollFirst();
            }
            if (totalBytes <= 0) {
                // Byte total unknown: extrapolate from the per-file average
                // since the dialog opened.
                int finished = doneFiles.get();
                // No estimate is shown before the first file finishes or once all have finished.
                // For example, 4 of 10 done after 10s is 2.5s each, so 6 left gives 15s.
                if (finished > 0 && finished < totalFiles) {
                    double avgSecs = (now - openedNanos) / 1e9 / finished;
                    etaLbl.setText(Messages.t("progress.eta_items",
                            formatDuration(avgSecs * (totalFiles - finished))));
                } else {
                    etaLbl.setText("");
                }
                return;
            }
            // The ETA stays blank at 0% and at 100%.
            if (p >= 1.0 || p <= 0.0) { etaLbl.setText(""); return; }
            // A rate needs at least two samples.
            if (overallSamples.size() < 2) { etaLbl.setText(""); return; }
            long[] oldest = overallSamples.peekFirst();
            long dt = now - oldest[0];
            long db = done - oldest[1];
            // A stalled or non-advancing window would give an infinite or negative ETA, so it is
            // left blank instead.
            if (dt <= 0 || db <= 0) { etaLbl.setText(""); return; }
            // For example, 400 MB gained over 4s is 100 MB/s; with 400 MB left the ETA is 4s.
            double bps = db / (dt / 1e9);
            long remaining = totalBytes > 0 ? (totalBytes - done) : 0;
            if (totalBytes > 0 && bps > 0) {
                etaLbl.setText(Messages.t("progress.eta",
                        formatDuration(remaining / bps), formatBytes((long) bps)));
            } else {
                etaLbl.setText("");
            }
        }

        /** Height of {@code rows} stacked file rows (about 1.85em each,
         *  plus 6px). */
        private static double rowsHeight(int rows) {
            // Each row height is rounded up to whole pixels. With a 13px default font, 13 × 1.85 =
            // 24.05 rounds up to 25, so 3 rows are 81px.
            return rows * Math.ceil(javafx.scene.text.Font.getDefault().getSize() * 1.85) + 6;
        }

        /** Size the per-file list for {@code n} rows, clamped to 1–6. */
        void expectRows(int n) {
            perFileScroll.setPrefHeight(rowsHeight(Math.max(1, Math.min(6, n))));
            // Only a visible stage is resized; a stage not yet shown takes its size when it opens.
            if (stage.isShowing()) stage.sizeToScene();
        }

        void close() {
            // Set first so FX-thread refreshes still queued from workers become no-ops.
            closed = true;
            deferShow.stop();
            if (ticker != null) ticker.stop();
            if (stage.isShowing()) stage.close();
            // Also drops the dialog from the list of running ops, whether or not it was ever
            // shown.
            activeFileOps.remove(this);
        }
    }

    /** Per-file progress row: file name, ETA label and progress bar. The
     *  ETA label is hidden while empty. {@code avgItemNanos} feeds the
     *  estimated bar of rows whose size is unknown (capped at 0.95). */
    private static final class FileProgressRow {
        final javafx.scene.layout.HBox container;
        final javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(0);
        final javafx.scene.control.Label nameLbl;
        final javafx.scene.control.Label etaLbl = new javafx.scene.control.Label("");
        final com.sytera.cullstack.service.FileOpRows.Row row;
        final long startNanos = System.nanoTime();
        final java.util.ArrayDeque<long[]> samples = new java.util.ArrayDeque<>();
        static final long RATE_WINDOW_NANOS = 2_000_000_000L;
        /** Wait this long before showing an ETA. */
        static final long ETA_WARMUP_NANOS = 500_000_000L;
        /** May be null: unknown-size rows then show only the row's own
         *  progress. */
        final java.util.function.DoubleSupplier avgItemNanos;

        FileProgressRow(com.sytera.cullstack.service.FileOpRows.Row row,
                        java.util.function.DoubleSupplier avgItemNanos) {
            this.row = row;
            this.avgItemNanos = avgItemNanos;
            nameLbl = new javafx.scene.control.Label(row.name);
            // A zero minimum width lets the name shrink and ellipsize instead of pushing the bar
            // out of the row.
            nameLbl.setMinWidth(0);
            nameLbl.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(nameLbl, Priority.ALWAYS);
            // Center ellipsis keeps both the head and the extension of
            // long names visible.
            nameLbl.setStyle("-fx-text-fill: -cs-text;"
                    + " -fx-text-overrun: center-ellipsis;");
            // Fixed bar width so a narrow row keeps its bar readable.
            bar.setPrefWidth(160);
            bar.setMinWidth(160);
            bar.setMaxWidth(160);
            etaLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            // Keep the ETA at its preferred width.
            etaLbl.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            container = new javafx.scene.layout.HBox(8, nameLbl, etaLbl, bar);
            container.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            container.setMaxWidth(Double.MAX_VALUE);
            // Hide the ETA while empty so the name label gets the spare
            // width.
            etaLbl.managedProperty().bind(etaLbl.textProperty().isNotEmpty());
            etaLbl.visibleProperty().bind(etaLbl.textProperty().isNotEmpty());
        }

        /** Pull the row's progress into the bar and update the ETA from
         *  the recent byte rate. */
        void paint() {
            long now = System.nanoTime();
            long bytes = row.bytes();
            double frac = row.progress();
            // The bar is written only when the value changed, which avoids redundant property
            // updates on every tick.
            if (bar.getProgress() != frac) bar.setProgress(frac);
            // Samples are recorded only after bytes start flowing, so idle time before the first
            // byte does not count toward the rate.
            if (bytes > 0) {
                samples.addLast(new long[]{ now, bytes });
                while (!samples.isEmpty()
                        && now - samples.peekFirst()[0] > RATE_WINDOW_NANOS) {
                    samples.pollFirst();
                }
            }
            long elapsed = now - startNanos;
            if (row.size <= 0) {
                // Unknown size: estimate from the average item time,
                // capped below 1.0, with no ETA.
                double avg = avgItemNanos == null ? 0.0 : avgItemNanos.getAsDouble();
                if (avg <= 0) return;
                // Elapsed time over the average item time is capped so an estimated bar never
                // looks finished. With a 2s average, 1s shows 0.5 and 3s shows 0.95.
                double f = Math.min(0.95, elapsed / avg);
                if (bar.getProgress() != f) bar.setProgress(f);
                return;
            }
            // ETA from the rolling byte rate over the last ~2s.
            if (bytes <= 0 || frac >= 1.0 || frac < 0.0
                    || elapsed < ETA_WARMUP_NANOS || samples.size() < 2) {
                etaLbl.setText(""); return;
            }
            long[] oldest = samples.peekFirst();
            long dt = now - oldest[0];
            long db = bytes - oldest[1];
            if (dt <= 0 || db <= 0) { etaLbl.setText(""); return; }
            double bps = db / (dt / 1e9);
            // For example, 60 MB left at 20 MB/s shows 3s.
            etaLbl.setText(formatDuration((row.size - bytes) / bps));
        }

    }

    /** Result of the conflict-resolution dialog: the action for this file,
     *  plus whether to apply it to all remaining conflicts. */
    record ConflictResult(ConflictAction action, boolean applyToAll) {}

    /** Destination picked in the copy/move folder dialog: exactly one of
     *  {@code localDir} / {@code remoteDir} is non-null. */
    record PickedDestination(File localDir, RemoteDest remoteDir) {
        /**
         * These factories are how the rule holds that exactly one of the two directories is
         * non-null.
         */
        static PickedDestination ofLocal(File dir)    { return new PickedDestination(dir, null); }
        static PickedDestination ofRemote(RemoteDest d) { return new PickedDestination(null, d); }
    }

    /** Shared state for one transfer's conflict resolution and progress
     *  accounting, bundled into a single parameter. */
    record TransferConflictCtx(
            AtomicReference<ConflictAction> remembered,
            Object lock,
            AtomicBoolean cancelAll,
            AtomicInteger skippedCount,
            int total,
            AtomicInteger processed,
            FileOpProgressDialog progress,
            boolean explicit,
            Set<String> createdDests,
            Map<FileItem, long[]> folderStats,
            TransferLedger ledger,
            AtomicInteger depth,
            Map<String, List<FileItem>> listings,
            AtomicInteger row,
            AtomicLong rowBytes) {}

    /** Folder-picker tree node over any source (local, Photos, remote):
     *  children are listed lazily on first expand. */
    private static final class AnyFolderPickerTreeItem extends TreeItem<FileItem> {
        private boolean loaded;
        private final MainController ctrl;

        AnyFolderPickerTreeItem(FileItem item, MainController ctrl) {
            super(item);
            this.ctrl = ctrl;
            // Placeholder child so the expand arrow shows before loading.
            getChildren().add(new TreeItem<>());
            expandedProperty().addListener((o, was, now) -> {
                if (Boolean.TRUE.equals(now) && !loaded) {
                    // The loaded flag is set before load() runs, so collapsing and expanding again
                    // does not list the folder a second time.
                    loaded = true;
                    load();
                }
            });
        }

        /** Re-list the children and select the one called {@code name}
         *  once they arrive. */
        void reloadAndSelect(TreeView<FileItem> tv, String name) {
            ListChangeListener<TreeItem<FileItem>> selectOnce = new ListChangeListener<>() {
                @Override
                public void onChanged(ListChangeListener.Change<? extends TreeItem<FileItem>> change) {
                    // The listener removes itself on the first change, which is the setAll from
                    // load(). It selects at most once even if the name is not found.
                    getChildren().removeListener(this);
                    for (TreeItem<FileItem> child : getChildren()) {
                        if (child.getValue() != null && name.equals(child.getValue().getName())) {
                            selectAndScroll(tv, child);
                            return;
                        }
                    }
                }
            };
            getChildren().addListener(selectOnce);
            // The loaded flag is set before expanding so the expand listener skips its own load
            // and only the explicit load() below runs.
            loaded = true;
            setExpanded(true);
            load();
        }

        private void load() {
            FileItem value = getValue();
            if (value == null) {
                getChildren().clear();
                return;
            }
            if (value.isLocal() && value.getLocalFile() != null) {
                List<TreeItem<FileItem>> children = new ArrayList<>();
                // listFiles returns null on an I/O error or when the path is not a directory; the
                // folder then shows no children.
                File[] files = value.getLocalFile().listFiles(File::isDirectory);
                if (files != null) {
                    Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                    for (File file : files) {
                        // Names starting with a dot are listed only when showing hidden files is
                        // enabled in preferences.
                        if (!file.getName().startsWith(".") || AppPreferences.isShowHidden()) {
                            children.add(new AnyFolderPickerTreeItem(FileItem.ofLocal(file), ctrl));
                        }
                    }
                }
                getChildren().setAll(children);
                return;
            }
            if (value.isPhotos()) {
                String photosAssetId = value.getPhotosAssetId();
                // Listing runs on the worker pool. Children are installed only on the FX thread,
                // because JavaFX scene changes must happen there.
                ctrl.executor.submit(() -> {
                    List<TreeItem<FileItem>> children = new ArrayList<>();
                    try {
                        PhotosService photos = PhotosService.getShared();
                        boolean atRoot = photosAssetId == null || photosAssetId.isBlank();
                        if (atRoot) {
                            // At the root, the all-photos entry is put ahead of the albums.
                            children.add(new TreeItem<>(photos.allPhotosEntry()));
                        }
                        for (FileItem item : photos.listAlbums(atRoot ? null : photosAssetId)) {
                            if (item.isPhotosFolder()) {
                                children.add(new AnyFolderPickerTreeItem(item, ctrl));
                            } else {
                                // Items that are not folders become plain tree items, so they get
                                // no lazy loading or expand arrow.
                                children.add(new TreeItem<>(item));
                            }
                        }
                    } catch (Exception e) {
                        log.error("[picker] photos listing failed: " + e.getMessage());
                    }
                    // This runs even after a failure, so the placeholder is always replaced, by a
                    // partial or empty list if need be.
                    Platform.runLater(() -> getChildren().setAll(children));
                });
                return;
            }
            if (value.isRemote()) {
                ctrl.executor.submit(() -> {
                    List<TreeItem<FileItem>> children = new ArrayList<>();
                    try {
                        RemoteAdapter adapter = ctrl.adapterFor(value);
                        // When no adapter is found for the item, the folder is shown with no
                        // children.
                        if (adapter != null) {
                            adapter.listFiles(RemoteBackends.pathOf(value)).stream()
                                    .filter(FileItem::isDirectory)
                                    .sorted(Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE))
                                    .forEach(dir -> children.add(new AnyFolderPickerTreeItem(dir, ctrl)));
                        }
                    } catch (Exception e) {
                        log.error("[picker] remote listing failed: " + e.getMessage());
                    }
                    Platform.runLater(() -> getChildren().setAll(children));
                });
                return;
            }
            // Sources that are not local, Photos or remote get no children.
            getChildren().clear();
        }

        @Override
        public boolean isLeaf() {
            // A folder counts as a leaf only once it has been loaded and found empty, so unloaded
            // folders keep their arrow.
            return loaded && getChildren().isEmpty();
        }
    }

    private record BouncedTab(PaneState pane, TabState tab, FileItem.Source src,
                              String profileId, String path, long at) {}

    private record ReturnTo(FileItem.Source source, String profileId, String path, File home) {}

}
