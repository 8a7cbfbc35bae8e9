package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main application controller. */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Cached pool of daemon "fm-worker" threads for background work. */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Daemon threads, so a pending or running background task never keeps the JVM alive after
        // the UI exits.
        Thread t = new Thread(r, "fm-worker"); t.setDaemon(true); return t;
    });

    private Stage primaryStage; // owner of the progress dialogs

    /**
     * File-operation progress dialogs that are still open (shown or hidden). Several concurrent
     * ops are supported because each owns its own {@link FileOpProgressDialog}.
     */
    private final ObservableList<FileOpProgressDialog> activeFileOps = FXCollections.observableArrayList();

    /**
     * Cumulative progress dialog for file copy/move operations. Shown after a short delay; tracks
     * overall bytes plus one row with a real progress bar per concurrent file in flight.
     * Counters are thread-safe for callers running on background transfer workers.
     */
    private final class FileOpProgressDialog {
        private final Stage stage;
        private final ProgressBar overallBar = new ProgressBar(0.0);
        private final Label titleLbl;
        private final Label countLbl = new Label("");
        private final Label etaLbl   = new Label("");
        private final VBox  perFileBox = new VBox(4);
        private final long  totalBytes;
        private final int   totalFiles;
        private final AtomicLong  doneBytes  = new AtomicLong();
        private final AtomicInteger doneFiles = new AtomicInteger();
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicInteger nextRowId = new AtomicInteger();
        private final java.util.concurrent.ConcurrentHashMap<Integer, FileProgressRow> rows =
                new java.util.concurrent.ConcurrentHashMap<>();

        /** One-line summary of this op (its title + file count + byte total). */
        String summaryText() { return titleLbl.getText(); }
        /** The op's overall 0–1 progress. */
        javafx.beans.property.ReadOnlyDoubleProperty overallProgressProperty() { return overallBar.progressProperty(); }
        /** The op's "done / total files" counter text. */
        javafx.beans.property.ReadOnlyStringProperty countTextProperty() { return countLbl.textProperty(); }

        /** Defers showing the stage so it only pops up for operations that are actually slow —
         *  a fast copy completes before it fires and never gets in the way. */
        private final javafx.animation.PauseTransition deferShow;
        /**
         * Checked by every queued FX update, so callbacks still in the runLater queue when close()
         * runs do nothing instead of touching a finished dialog.
         */
        private boolean closed = false;

        /** Rolling window of (nanoTime, doneTotalBytes) for the overall-progress ETA/throughput
         *  estimate shown next to the overall bar. Capped time span — not just a sample count —
         *  so the estimate is stable-but-responsive across copies of any size. */
        private final java.util.ArrayDeque<long[]> overallSamples = new java.util.ArrayDeque<>();
        /**
         * Overall window is 5 s, longer than the 2 s per-file window, so the whole-batch estimate
         * swings less than a single file's.
         */
        private static final long OVERALL_RATE_WINDOW_NANOS = 5_000_000_000L;
        /** Throttle for the overall bar + overall ETA only (per-file rows stay per-callback so
         *  large files remain smooth). ~30 Hz. */
        private long lastOverallPaintNanos = 0L;

        /**
         * Builds a Stage, so this must run on the FX application thread; JavaFX rejects Stage
         * creation from other threads.
         */
        FileOpProgressDialog(String title, int totalFiles, long totalBytes) {
            this.totalFiles = totalFiles;
            this.totalBytes = totalBytes;
            // Example: title "Copy", 1 file, 0 bytes gives "Copy 1 item"; the byte part only
            // appears when totalBytes > 0.
            this.titleLbl   = new Label(title + " " + totalFiles + " item"
                    + (totalFiles == 1 ? "" : "s")
                    + (totalBytes > 0 ? " · " + formatBytes(totalBytes) : ""));
            this.titleLbl.setStyle("-fx-font-weight: bold;");
            countLbl.setStyle("-fx-text-fill: #aaa;");
            etaLbl.setStyle("-fx-text-fill: #aaa;");
            overallBar.setPrefWidth(480);

            ScrollPane scroll = new ScrollPane(perFileBox);
            scroll.setFitToWidth(true);
            scroll.setPrefHeight(160);
            scroll.setStyle("-fx-background: #2b2b2b; -fx-background-color: #2b2b2b;");
            perFileBox.setPadding(new javafx.geometry.Insets(2, 4, 2, 4));

            Button cancelBtn = new Button("Cancel");
            // Cancel only raises the flag; workers must poll isCancelled() and stop on their own.
            cancelBtn.setOnAction(e -> { cancelled.set(true); cancelBtn.setDisable(true); });
            HBox cancelRow = new HBox(cancelBtn);
            cancelRow.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

            VBox root = new VBox(10,
                    titleLbl,
                    overallBar,
                    countLbl,
                    etaLbl,
                    new Separator(),
                    scroll,
                    cancelRow);
            root.setPadding(new javafx.geometry.Insets(14));
            root.setPrefWidth(520);

            // The dialog is always created (so callers can use it immediately), but shown only after
            // a short delay — a fast copy finishes inside it and never pops up at all. Tracked in
            // activeFileOps so an in-progress op can be re-opened on demand.
            deferShow = new javafx.animation.PauseTransition(javafx.util.Duration.millis(200));
            stage = new Stage();
            stage.setTitle(title + "…");
            // The owner must be set before the stage is first shown; primaryStage is read once,
            // here.
            stage.initOwner(primaryStage);
            stage.initModality(Modality.NONE);
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            // Closing hides rather than destroys — the op keeps running in the background and can
            // be brought back with reopen(). Only close() (op completes) removes it.
            stage.setOnCloseRequest(e -> { e.consume(); deferShow.stop(); stage.hide(); });
            // The closed check covers a close() that lands while the delay is still running.
            deferShow.setOnFinished(e -> { if (!closed) stage.show(); });
            deferShow.play();
            // Registered here and removed only by close(), so an op that never calls close() stays
            // listed.
            activeFileOps.add(this);
        }

        /** Brings an in-progress (or just-created) dialog into view. */
        void reopen() {
            // After close() the stage is gone for good; reopening is a no-op.
            if (closed) return;
            deferShow.stop();
            stage.show();
            stage.toFront();
        }

        /**
         * Hides the dialog for the duration of another modal prompt (e.g. a same-name conflict
         * prompt) so it isn't left covering that prompt; {@link #resumeAfterDialog()} brings it
         * back. While it's hidden, the op keeps running and the dialog is still tracked in
         * {@code activeFileOps}.
         */
        void pauseForDialog() {
            // Stopping the timer first keeps a pending show from popping the dialog up over the
            // prompt.
            deferShow.stop();
            if (stage.isShowing() && !closed) stage.hide();
        }

        /**
         * Re-shows the dialog after a {@link #pauseForDialog()}-bracketed modal prompt dismisses.
         * Restarts the same show-delay {@link #deferShow} uses for a fresh op, so a copy that
         * completes just after the prompt closes never flashes the dialog back (its
         * {@code close()} stops the timer before it fires).
         */
        void resumeAfterDialog() {
            if (closed) return;
            // Restarts the full 200 ms delay rather than resuming, so a copy that finishes
            // meanwhile is never shown.
            deferShow.playFromStart();
        }

        /** Called on a worker thread when a new file starts. */
        int beginFile(String name, long size) {
            // Row ids start at 1 and are never reused within this dialog.
            int id = nextRowId.incrementAndGet();
            FileProgressRow row = new FileProgressRow(name, size);
            // Put into the map before the FX add is queued, so updateFile/endFile calls from this
            // worker find the row at once. runLater keeps submission order, so the add always runs
            // before that row's removal.
            rows.put(id, row);
            Platform.runLater(() -> {
                if (closed) return;
                perFileBox.getChildren().add(row.container);
            });
            return id;
        }

        /** Re-labels an already-allocated row. */
        void updateFileName(int id, String name) {
            FileProgressRow row = rows.get(id);
            // Unknown or already-ended ids are ignored.
            if (row == null) return;
            Platform.runLater(() -> { if (!closed) row.nameLbl.setText(name); });
        }

        /** Per-file progress — called on a worker thread. */
        void updateFile(int id, long done) {
            FileProgressRow row = rows.get(id);
            if (row == null) return;
            // Written on the worker and read by refreshOverall on the FX thread; the field is
            // volatile for that.
            row.lastBytes = done;
            Platform.runLater(() -> {
                if (closed) return;
                long now = System.nanoTime();
                // A zero-size file shows an empty bar and never gets an ETA.
                double frac = row.size > 0 ? Math.min(1.0, (double) done / row.size) : 0;
                row.bar.setProgress(frac);

                // Maintain bounded sliding window of (nanoTime, bytes) samples.
                row.samples.addLast(new long[]{now, done});
                // The sample just added is never pruned (age 0), so the window always holds at
                // least the latest point.
                while (!row.samples.isEmpty()
                        && (now - row.samples.peekFirst()[0]) > FileProgressRow.RATE_WINDOW_NANOS) {
                    row.samples.pollFirst();
                }

                long sinceStart = now - row.startNanos;
                boolean warm = sinceStart >= FileProgressRow.ETA_WARMUP_NANOS;
                // Example: oldest sample in the window at 1.0 s with 10 MB, now 3.0 s with 30 MB,
                // so the rate is 10 MB/s. For a 100 MB file, 70 MB remain, giving about 7 s.
                if (row.size > 0 && done > 0 && frac < 1.0 && warm && row.samples.size() >= 2) {
                    long[] first = row.samples.peekFirst();
                    long dt = now - first[0];
                    long dbytes = done - first[1];
                    if (dt > 0 && dbytes > 0) {
                        double rate = dbytes / (dt / 1e9);
                        double remainBytes = row.size - done;
                        double etaSec = remainBytes / rate;
                        row.etaLbl.setText(formatDuration(etaSec));
                    } else {
                        row.etaLbl.setText("");
                    }
                } else {
                    row.etaLbl.setText("");
                }

                // Overall bar + throttled overall ETA — redrawn at most every 33ms so large files
                // don't flood the FX queue with a full refresh per progress callback.
                if (now - lastOverallPaintNanos > 33_000_000L) {
                    lastOverallPaintNanos = now;
                    refreshOverall();
                }
            });
        }

        void endFile(int id, long finalBytes) { endFile(id, finalBytes, true); }

        /**
         * Removes the row and updates overall counters. With {@code countFile=false} only the
         * bytes are credited, not a finished file.
         * Runs on a worker thread; reads/writes only atomics and the hash map (same thread-safety
         * as {@link #updateFile}), then marshals the UI update onto the FX thread.
         */
        void endFile(int id, long finalBytes, boolean countFile) {
            // remove() makes a second endFile for the same id a no-op, so files and bytes are
            // never counted twice.
            FileProgressRow row = rows.remove(id);
            if (row == null) return;
            if (countFile) doneFiles.incrementAndGet();
            // Credited bytes move from the row's running lastBytes into doneBytes. The row has
            // just left the map, so refreshOverall does not count them twice.
            if (finalBytes > 0) doneBytes.addAndGet(finalBytes);
            Platform.runLater(() -> {
                if (closed) return;
                perFileBox.getChildren().remove(row.container);
                refreshOverall();
            });
        }

        /** Advances {@code doneFiles} by {@code n} without a matching row. */
        void addDoneFiles(int n) {
            // Zero or negative counts change nothing and queue no repaint.
            if (n <= 0) return;
            doneFiles.addAndGet(n);
            Platform.runLater(() -> { if (!closed) refreshOverall(); });
        }

        /** A file was skipped (dup, error). */
        void skipFile() {
            addDoneFiles(1);
        }

        boolean isCancelled() { return cancelled.get(); }

        /** FX thread: refreshes the overall byte bar + count and the overall ETA/throughput, from
         *  the bytes of completed files plus every in-flight file's latest progress. The caller
         *  is responsible for any paint-rate throttling. */
        private void refreshOverall() {
            // Done bytes are counted at file completion; in-flight adds lastBytes per running row
            // so the bar still "moves" before the first file finishes.
            long runningBytes = 0;
            // Iterating a ConcurrentHashMap while workers add or remove rows is allowed; the sum
            // may miss a row changing at that instant.
            for (FileProgressRow r : rows.values()) runningBytes += r.lastBytes;
            long displayDone = doneBytes.get() + runningBytes;
            // Clamped because reported progress can exceed the planned total, for example if a
            // file grew after sizing.
            if (totalBytes > 0 && displayDone > totalBytes) displayDone = totalBytes;
            countLbl.setText(doneFiles.get() + " / " + totalFiles + " files"
                    + (totalBytes > 0
                            ? "  ·  " + formatBytes(displayDone) + " / " + formatBytes(totalBytes)
                            : ""));
            // Byte-based when a byte total is known, otherwise file-based. Math.max(1, totalFiles)
            // avoids dividing by zero for an empty batch.
            double frac = totalBytes > 0
                    ? Math.min(1.0, (double) displayDone / totalBytes)
                    : Math.min(1.0, (double) doneFiles.get() / Math.max(1, totalFiles));
            overallBar.setProgress(frac);

            // Overall throughput + ETA: a sliding window over (time, bytes-done).
            // Rate over the window; remaining = totalBytes - done (byte model). Blank until there is
            // a full rate sample, and clears again once complete.
            long now = System.nanoTime();
            // A sample is added on every refresh, throttled or not, and dropped once older than 5
            // s.
            overallSamples.addLast(new long[]{now, displayDone});
            while (!overallSamples.isEmpty()
                    && (now - overallSamples.peekFirst()[0]) > OVERALL_RATE_WINDOW_NANOS) {
                overallSamples.pollFirst();
            }
            // Blank before any progress, once complete, and until there are two samples to take a
            // rate from.
            if (frac >= 1.0 || frac <= 0.0 || overallSamples.size() < 2) { etaLbl.setText(""); return; }
            long[] first = overallSamples.peekFirst();
            long dt = now - first[0];
            long dBytes = displayDone - first[1];
            if (dt <= 0 || dBytes <= 0) { etaLbl.setText(""); return; }
            double rateBps = dBytes / (dt / 1e9);
            // Example: 400 MB total, 100 MB done, rate 50 MB/s gives an ETA of 6 s. The rate is
            // shown as bytes per second, truncated to whole bytes.
            double remaining = totalBytes > 0 ? (totalBytes - displayDone) : 0;
            if (totalBytes > 0 && rateBps > 0) {
                etaLbl.setText(Messages.t("progress.eta",
                        formatDuration(remaining / rateBps), formatBytes((long) rateBps)));
            } else {
                etaLbl.setText("");
            }
        }

        void close() {
            // Set first, so FX updates queued before this point see it and bail out.
            closed = true;
            deferShow.stop();
            if (stage.isShowing()) stage.close();
            activeFileOps.remove(this);
        }
    }

    /** Per-file row widget — name + a real progress bar + a secondary ETA label. */
    private static final class FileProgressRow {
        final HBox container;
        final javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(0.0);
        final Label nameLbl;
        final Label etaLbl = new Label("");
        final long size;
        final long startNanos = System.nanoTime();
        volatile long lastBytes;
        // Sliding window of (nanoTime, bytes) samples — pruned to RATE_WINDOW_NANOS on each FX update.
        final java.util.ArrayDeque<long[]> samples = new java.util.ArrayDeque<>();
        /**
         * Per-file window; old samples are pruned on each FX update, so the rate reflects only the
         * last 2 s.
         */
        static final long RATE_WINDOW_NANOS = 2_000_000_000L; // 2 s — responsive yet smooth
        /** No ETA shown until the row has been live this long — suppresses the tiny-file early spike. */
        static final long ETA_WARMUP_NANOS = 500_000_000L; // 0.5 s

        FileProgressRow(String name, long size) {
            this.size = size;
            nameLbl = new Label(name);
            nameLbl.setMaxWidth(220);
            // Leading ellipsis keeps the end of a long name, usually the distinguishing part,
            // visible within 220 px.
            nameLbl.setStyle("-fx-text-fill: #ccc; -fx-text-overrun: leading-ellipsis;");
            bar.setPrefWidth(160);
            etaLbl.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-min-width: 80px;");
            container = new HBox(8, nameLbl, bar, etaLbl);
            container.setAlignment(Pos.CENTER_LEFT);
        }
    }

    private static final class Row {
        final PrivacyScanner.Report report;
        final SimpleBooleanProperty  checkedProperty;
        Row(PrivacyScanner.Report r, boolean checked) {
            report = r;
            checkedProperty = new SimpleBooleanProperty(checked);
        }
    }

    private enum ConflictAction { SKIP, OVERWRITE, KEEP_BOTH, CANCEL }

    /** Sort fields, each with the message key of its label. */
    private enum SortField {
        NAME("sort.name"),
        MODIFIED("sort.date_modified"),
        CREATED("sort.date_created"),
        SIZE("sort.size"),
        RATING("sort.rating"),
        FLAG("sort.flag"),
        MANUAL("sort.manual");

        final String labelKey;
        SortField(String labelKey) { this.labelKey = labelKey; }
        String label() { return Messages.t(labelKey); }
    }

    private record ConflictResult(ConflictAction action, boolean applyToAll) {}

    /** A chosen destination: either a local directory or a remote one. */
    private record PickedDestination(File localDir, RemoteDest remoteDir) {
        static PickedDestination ofLocal(File dir) { return new PickedDestination(dir, null); }
        static PickedDestination ofRemote(RemoteDest dest) { return new PickedDestination(null, dest); }
    }

    /** A remote directory destination; {@code path} has no trailing slash. */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        /** Null unless {@code item} is a real directory on a supported remote backend. */
        static RemoteDest fromItem(FileItem item) {
            // Navigation rows, headers and plain files are never destinations.
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            // Only these four backends yield a destination; any other source, local included,
            // gives null.
            switch (item.getSource()) {
                case WEBDAV:
                case SFTP:
                case DROPBOX:
                case ONEDRIVE:
                    // Normalised here so later path joins can rely on the no-trailing-slash rule.
                    return new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(path));
                default:
                    return null;
            }
        }
    }

    /**
     * The mutable state carried across one whole batch-copy operation — the conflict dialog's
     * remembered "apply to all" answer plus the shared flags/counters, bundled so they aren't
     * each handed around individually.
     */
    private record TransferConflictCtx(AtomicReference<ConflictAction> remembered, Object lock,
                                       AtomicBoolean cancelAll, AtomicInteger skippedCount, int total,
                                       AtomicInteger processed, FileOpProgressDialog progress) {}

    /**
     * Picker tree item for ANY-folder selection: lists every directory under this folder;
     * local directories are listed synchronously, remote folders in the background. Children
     * are loaded on first expand.
     */
    private static final class AnyFolderPickerTreeItem extends TreeItem<FileItem> {
        private boolean   loaded = false;

        private final MainController ctrl;

        AnyFolderPickerTreeItem(FileItem item, MainController ctrl) {
            super(item);
            this.ctrl = ctrl;
            // Placeholder child so the expand arrow shows before loading.
            getChildren().add(new TreeItem<>(null));
            expandedProperty().addListener((obs, was, now) -> {
                // loaded is set before loading, so children are fetched once only; collapsing and
                // re-expanding never refreshes them.
                if (Boolean.TRUE.equals(now) && !loaded) { loaded = true; load(); }
            });
        }

        private void load() {
            FileItem item = getValue();
            // The placeholder's own null value has nothing to list.
            if (item == null) { getChildren().clear(); return; }
            if (item.isLocal() && item.getLocalFile() != null) {
                java.util.List<TreeItem<FileItem>> kids = new java.util.ArrayList<>();
                // listFiles returns null if the folder can't be read or isn't a directory. The
                // item then ends up empty and shows as a leaf.
                File[] subs = item.getLocalFile().listFiles(File::isDirectory);
                if (subs != null) {
                    // Local folders sort case-insensitively by plain string order; remote ones
                    // below use NaturalOrder, so numbered names can order differently.
                    Arrays.sort(subs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                    for (File s : subs) {
                        // The hidden-name filter applies to local folders only; remote listings
                        // are not filtered.
                        if (!AppPreferences.isShowHidden() && s.getName().startsWith(".")) continue;
                        kids.add(new AnyFolderPickerTreeItem(FileItem.ofLocal(s), ctrl));
                    }
                }
                getChildren().setAll(kids);
            } else if (item.isRemote()) {
                // Remote listing runs on the worker pool. The placeholder stays visible until the
                // results arrive.
                ctrl.executor.submit(() -> {
                    List<TreeItem<FileItem>> kids = new java.util.ArrayList<>();
                    try {
                        RemoteAdapter a = ctrl.adapterFor(item);
                        if (a != null) {
                            a.listFiles(RemoteBackends.pathOf(item)).stream()
                                .filter(FileItem::isDirectory)
                                .sorted(Comparator.comparing(FileItem::getName,
                                        NaturalOrder.CASE_INSENSITIVE))
                                .forEach(r -> kids.add(new AnyFolderPickerTreeItem(r, ctrl)));
                        }
                    } catch (Exception ex) { log.error("[picker] remote listing failed: " + ex.getMessage()); }
                    // Tree children may only change on the FX thread; kids is not touched by the
                    // worker after this point.
                    Platform.runLater(() -> getChildren().setAll(kids));
                });
            } else {
                getChildren().clear();
            }
        }

        /**
         * Leaf only after loading found nothing, so an unexpanded folder always offers an arrow.
         */
        @Override public boolean isLeaf() { return loaded && getChildren().isEmpty(); }
    }

}
