package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DestinationNames;
import com.sytera.cullstack.service.FileOpRows;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.LocalCopy;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.controlsfx.control.GridCell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);
    Stage primaryStage;
    int activeGridPane = 1;
    final AppChrome chrome = new AppChrome(this);
    final DragState drag = new DragState();
    /** One entry per in-flight file operation; mutated on the FX thread. */
    final ObservableList<FileOpProgressDialog> activeFileOps = FXCollections.observableArrayList();

    /** SimpleNameGridCell handles single-click, double-click, context menu, and drag for each grid item. */
    private final class SimpleNameGridCell extends GridCell<FileItem> {

        private final PaneState pane;
        private final Label name = new Label();
        private final SetChangeListener<FileItem> selectionListener;
        private final ChangeListener<FileItem> backCursorListener;
        private final Consumer<File> hasMediaListener;

        SimpleNameGridCell(PaneState pane) {
            this.pane = pane;
            name.setMouseTransparent(true);
            name.setMaxWidth(Double.MAX_VALUE);
            name.setStyle("-fx-text-fill: -cs-text; -fx-padding: 2 6 2 6;");
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER_LEFT);
            setStyle("-fx-padding: 0; -fx-background-color: transparent;");
            selectionListener = change -> {
                // A set change carries either an added or a removed element; whichever it is, only
                // the cell showing that item needs restyling.
                FileItem newItem = change.wasAdded() ? change.getElementAdded() : change.getElementRemoved();
                if (newItem != null && newItem == getItem()) refreshStyle();
            };
            backCursorListener = (o, oldItem, newItem) -> {
                FileItem thisItem = getItem();
                // Both the cell the back cursor left and the cell it moved to must repaint, so
                // either the old or the new value can match.
                if (thisItem != null && (oldItem == thisItem || newItem == thisItem)) refreshStyle();
            };
            hasMediaListener = anyFolder -> {
                FileItem item = getItem();
                if (item == null || !item.isDirectory()) return;
                // Only react to a scan that finished for this cell's folder.
                File local = item.getLocalFile();
                if (local == null || !local.equals(anyFolder)) return;
                // Touch the node on the FX application thread only.
                Runnable recheck = () -> setOpacity(isDimFolder(item) ? 0.5 : 1.0);
                // Scan completions may be reported off the FX thread, so the opacity change is
                // posted to it unless already there.
                if (Platform.isFxApplicationThread()) recheck.run();
                else Platform.runLater(recheck);
            };
            // Listeners live only while the cell is in a scene, so the pane state and the shared
            // media cache stop calling cells that were removed. On attach, opacity and style are
            // re-applied because changes made while detached were not seen.
            sceneProperty().addListener((o, oldScene, newScene) -> {
                if (newScene != null) {
                    pane.selected().addListener(selectionListener);
                    pane.backCursor.addListener(backCursorListener);
                    HasMediaCache.addScanCompleteListener(hasMediaListener);
                    FileItem item = getItem();
                    if (item != null) {
                        setOpacity(isDimFolder(item) ? 0.5 : 1.0);
                        refreshStyle();
                    }
                } else {
                    pane.selected().removeListener(selectionListener);
                    pane.backCursor.removeListener(backCursorListener);
                    HasMediaCache.removeScanCompleteListener(hasMediaListener);
                }
            });
        }

        @Override
        protected void updateItem(FileItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                setOpacity(1.0); // cell recycling: never let a prior folder's dim leak onto an empty cell
                setOnMouseClicked(null);
                setOnContextMenuRequested(null);
                setOnDragDetected(null);
                return;
            }

            name.setText(item.isParentNav() ? Messages.parentNavLabel() : item.getName());
            applyNameStyle(item);
            setGraphic(name);
            // Folders that isDimFolder reports are drawn at half opacity; every other item is set
            // back to full, because recycled cells keep their last opacity.
            setOpacity(isDimFolder(item) ? 0.5 : 1.0);
            refreshStyle();

            // Handlers are reassigned on every update so each lambda captures the item currently
            // shown.
            setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.MIDDLE) {
                    if (item.isDirectory() && !item.isParentNav()) openItemInNewTab(item, pane);
                    return;
                }
                if (e.getButton() != MouseButton.PRIMARY) return;
                // Swallow the presses that trail a folder navigation.
                if (FolderClickGuard.swallows(e.getClickCount())) { e.consume(); return; }
                int idx = pane.sorted().indexOf(item);
                // A double-click opens media items in the media view and everything else through
                // openItem, and skips the selection handling below.
                if (e.getClickCount() == 2) {
                    if (item.isImage() || item.isVideo()) openMediaItem(item, pane);
                    else openItem(item, pane);
                    return;
                }
                if (!item.isParentNav() && !item.isDirectory()) {
                    // Single-click under a modifier = multi-select;
                    // plain single-click selects and previews.
                    if (e.isShortcutDown()) toggleSelection(item, idx, pane);
                    else if (e.isShiftDown()) rangeSelect(item, idx, pane);
                    else selectSingle(item, idx, pane);
                    // Only the active pane drives the preview; clicks in the other pane still
                    // select.
                    if (pane.id == activeGridPane) showPreview(item);
                    return;
                }
                // Alt = "open in new tab" without navigating the current pane.
                if (!item.isParentNav() && e.isAltDown()) { openItemInNewTab(item, pane); return; }
                // Cmd/Shift modifiers turn folder clicks into multi-select
                // (`..` never modifies).
                if (!item.isParentNav() && (e.isShortcutDown() || e.isShiftDown())) {
                    // Shortcut wins over Shift when both are held.
                    if (e.isShortcutDown()) toggleSelection(item, idx, pane);
                    else rangeSelect(item, idx, pane);
                    return;
                }
                // Plain folder or `..` click: select first, then navigate, then arm the guard.
                selectSingle(item, idx, pane);
                openFolderItem(item, pane);
                // Don't let the tail of this click navigate whatever row lands under the cursor.
                FolderClickGuard.folderOpened();
            });

            setOnContextMenuRequested(e -> {
                // Close whatever context menu is already open.
                hideExistingContextMenus();
                // `..` and header rows get no menu; consuming the event keeps any other handler
                // from showing one.
                if (item.isParentNav() || item.isHeader()) {
                    e.consume();
                    return;
                }
                // Right-clicking outside the selection replaces it with this item, so the batch
                // menu acts on what was clicked; inside it, a multi-selection is kept.
                if (!pane.selected().contains(item)) {
                    int idx = pane.sorted().indexOf(item);
                    selectSingle(item, idx, pane);
                }
                chrome.buildBatchContextMenu(pane).show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            });

            // `..` and header rows cannot be dragged; the else branch clears a drag handler left
            // by the item this cell showed before.
            if (!item.isParentNav() && !item.isHeader()) {
                setOnDragDetected(e -> {
                    if (e.getButton() != MouseButton.PRIMARY) return;
                    List<FileItem> payload = dragPayloadFor(item, pane);
                    if (payload.isEmpty()) return;
                    // Drag state records whether the shortcut key was held at drag start and is
                    // cleared again in the drag-done handler.
                    drag.begin(e.isShortcutDown());
                    Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    writeDragItems(cc, payload);
                    db.setContent(cc);
                    e.consume();
                });
                setOnDragDone(e -> drag.end());
            } else {
                setOnDragDetected(null);
            }

            // Only the `..` row accepts drops; dropping on it targets the folder that
            // resolveParentNavDest returns for this pane.
            if (item.isParentNav()) {
                setOnDragOver(e -> {
                    if (DragPayload.present(e.getDragboard())) {
                        e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    }
                    e.consume();
                });
                setOnDragDropped(e -> {
                    List<FileItem> items = DragPayload.from(e.getDragboard());
                    // An empty payload or no resolvable destination reports the drop as not
                    // completed.
                    if (items.isEmpty()) { e.setDropCompleted(false); e.consume(); return; }
                    Object dest = resolveParentNavDest(pane);
                    if (dest == null) { e.setDropCompleted(false); e.consume(); return; }
                    routeDrop(e, items, dest, pane);
                    e.consume();
                });
            } else {
                setOnDragOver(null);
                setOnDragDropped(null);
            }
        }

        /** Re-applies the name text and styles to the cell's current item. */
        void settingsChanged() {
            FileItem item = getItem();
            if (item == null || isEmpty()) return;
            name.setText(item.isParentNav() ? Messages.parentNavLabel() : item.getName());
            applyNameStyle(item);
            refreshStyle();
        }

        /** Padding + background zebra + highlight for selected or cursor cells. */
        private void refreshStyle() {
            FileItem it = getItem();
            // A cell is highlighted when its item is selected or is the back cursor.
            boolean isCursor = it != null && (pane.selected().contains(it) || it == pane.backCursor.get());
            String bg;
            if (isCursor) bg = "#2d5e8e";
            else {
                int idx = getIndex();
                // Zebra striping: odd indices get the darker row, even ones stay transparent, e.g.
                // index 3 gives #262626 and index 4 transparent. An index below zero (cell not
                // placed) is transparent.
                bg = (idx >= 0 && (idx & 1) == 1) ? "#262626" : "transparent";
            }
            setStyle("-fx-padding: 0; -fx-background-color: " + bg + ";");
            if (it != null) applyNameStyle(it);
        }

        private void applyNameStyle(FileItem it) {
            // Same highlight rule as refreshStyle, so text turns white exactly on the highlighted
            // background.
            boolean cursor = pane.selected().contains(it) || (it == pane.backCursor.get());
            String color = it.isDirectory()
                ? (cursor ? "white" : "#0a84ff")
                : (cursor ? "white" : "#ddd");
            String weight = it.isDirectory() ? " -fx-font-weight: bold;" : "";
            name.setStyle("-fx-text-fill: " + color + "; -fx-padding: 2 6 2 6;" + weight);
        }
    }

    @FunctionalInterface
    private interface PairScorer {
        PairScoreResult score(Map<FileItem, float[]> vectors, List<FileItem> items, Map<FileItem, Long> values);
    }

    private record PairScoreResult(long[] pairs, int maxDistance) {}

    /** Live scan-in-progress modal: progress bar + status label + cancel. */
    final class ScanProgress {
        final Stage stage = new Stage();
        final ProgressBar bar = new ProgressBar(0);
        final Label status = new Label();
        private final AtomicBoolean cancelled = new AtomicBoolean();

        ScanProgress(String title, String initialMsg) {
            Window owner = Dialogs.activeWindow();
            // Falls back to the primary stage when no window is active.
            stage.initOwner(owner != null ? owner : primaryStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(Messages.t(title));
            bar.setPrefWidth(360);
            bar.setMaxWidth(Double.MAX_VALUE);
            status.setText(initialMsg);
            status.setStyle("-fx-text-fill: -cs-text;");
            Button cancel = new Button(Messages.t("common.cancel"));
            cancel.setCancelButton(true);
            cancel.setOnAction(e -> cancel());
            HBox buttons = new HBox(cancel);
            buttons.setAlignment(Pos.CENTER_RIGHT);
            VBox card = new VBox(8, status, bar, buttons);
            card.setPadding(new Insets(16, 16, 14, 16));
            card.setStyle("-fx-background-color: -cs-bg-panel;");
            stage.setScene(new Scene(card));
            // The window close button is consumed and routed to cancel(), which closes the stage
            // itself, so both paths flip the cancelled flag.
            stage.setOnCloseRequest(e -> { e.consume(); cancel(); });
            stage.show();
        }

        boolean isCancelled() { return cancelled.get(); }

        /** Bar fraction + status line. */
        void update(int done, int total, String msg) {
            // A total of zero leaves the bar unchanged instead of dividing by zero, e.g. done 3 of
            // 12 gives 0.25.
            if (total > 0) bar.setProgress((double) done / total);
            status.setText(msg);
        }

        void indeterminate() { bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS); }

        void close() { stage.close(); }

        /** Idempotent (cancel-button click AND window close may both fire). Flips
         *  the cancelled flag, closes the stage and shows one status message. */
        void cancel() {
            // Only the first caller wins the compare-and-set, so the stage closes and the status
            // message shows once.
            if (!cancelled.compareAndSet(false, true)) return;
            stage.close();
            showStatusMessage(Messages.t("status.scan_cancelled"));
        }
    }

    private static final class Row {
        final PrivacyScanner.Report report;
        final SimpleBooleanProperty checkedProperty;

        Row(PrivacyScanner.Report report, boolean initialChecked) {
            this.report = report;
            this.checkedProperty = new SimpleBooleanProperty(initialChecked);
            // A non-removable entry can't be checked.
            if (!report.removable()) {
                // Any later attempt to check this row is reverted to false.
                checkedProperty.addListener((o, was, now) -> {
                    if (now) checkedProperty.set(false);
                });
            }
        }
    }

    enum ConflictAction {
        SKIP,
        OVERWRITE,
        KEEP_BOTH,
        CANCEL
    }

    /**
     * Progress dialog for local file operations: overall progress bar at top,
     * then a scrolling stack of per-file rows that mount on
     * {@link #beginFile(String,long)} and unmount on {@link #endFile(int,long,boolean)}.
     */
    final class FileOpProgressDialog implements LocalFileOp.Rows {

        private final Stage stage;
        private final ProgressBar overallBar = new ProgressBar(0.0);
        private final Label titleLbl;
        private final Label countLbl = new Label("");
        private final Label etaLbl   = new Label("");
        private final VBox  perFileBox = new VBox(4);
        /** Fixed-height scrolling viewport around {@code perFileBox}, so the
         *  window does not grow with the number of rows. */
        private ScrollPane perFileScroll;

        private final long totalBytes;
        private final int  totalFiles;
        private final AtomicLong    doneBytes = new AtomicLong();
        private final AtomicInteger doneFiles = new AtomicInteger();
        private final AtomicBoolean cancelled = new AtomicBoolean();

        final LocalCopy.Lanes lanes = new LocalCopy.Lanes(4);
        final DestinationNames names = new DestinationNames();

        private Button cancelBtn;

        /** Live rows keyed by bookkeeping id. */
        private final FileOpRows book = new FileOpRows();

        /** Painted per-file rows keyed by the same id, FX thread only. */
        private final Map<Integer, FileProgressRow> nodes = new HashMap<>();
        /** Set while a coalesced repaint is queued. */
        private final AtomicBoolean repaintPending = new AtomicBoolean();
        /** Shows the dialog a beat late, so a fast op never shows it at all. */
        private final PauseTransition deferShow;
        private boolean closed = false;

        /** Sliding window of {@code {bytesDone, nanoTime}} samples. FX thread only. */
        private final ArrayDeque<long[]> overallSamples = new ArrayDeque<>();
        /**
         * Five seconds expressed in nanoseconds.
         */
        private static final long OVERALL_RATE_WINDOW_NANOS = 5_000_000_000L;
        /** FX-thread timestamp of the last overall refresh, used for throttling. */
        private long lastOverallPaintNanos = 0L;

        /** 1 Hz wall-clock tick. */
        private Timeline ticker;

        /** Creation time of the dialog. */
        private final long openedNanos = System.nanoTime();
        /**
         * Average time per finished unsized row, e.g. 6 s summed over 3 rows gives 2 s each;
         * updated on the FX thread only.
         */
        private long itemNanosSum;   // Σ processing time of completed unsized rows
        private int itemsTimed;

        FileOpProgressDialog(String title, int totalFiles, long totalBytes) {
            this.totalFiles = totalFiles;
            this.totalBytes = totalBytes;

            // Singular or plural title, with a byte total appended only when the total is
            // positive.
            this.titleLbl = new Label(
                (totalFiles == 1 ? Messages.t("progress.items_one", title)
                                 : Messages.t("progress.items_n", title, totalFiles))
                + (totalBytes > 0 ? " · " + formatBytes(totalBytes) : ""));
            titleLbl.setStyle("-fx-font-weight: bold;");
            countLbl.setStyle("-fx-text-fill: -cs-text-soft;");
            etaLbl.setStyle("-fx-text-fill: -cs-text-soft;");
            overallBar.setPrefWidth(480);
            overallBar.setMaxWidth(Double.MAX_VALUE);

            perFileScroll = new ScrollPane(perFileBox);
            perFileScroll.setFitToWidth(true);
            // The viewport is sized for four rows; more rows scroll instead of growing the window.
            perFileScroll.setPrefHeight(rowsHeight(4));
            perFileScroll.setStyle("-fx-background: -cs-bg-panel; -fx-background-color: -cs-bg-panel;");
            perFileBox.setPadding(new Insets(2, 4, 2, 4));

            cancelBtn = new Button(Messages.t("activities.cancel"));
            cancelBtn.setOnAction(e -> _lambda$new$0(e));
            HBox buttons = new HBox(cancelBtn);
            buttons.setAlignment(Pos.CENTER_RIGHT);

            VBox root = new VBox(10, titleLbl, overallBar, countLbl, etaLbl,
                new Separator(), perFileScroll, buttons);
            root.setPadding(new Insets(14));
            root.setPrefWidth(520);
            // The 200 ms delay means an op that finishes sooner never shows a window.
            deferShow = new PauseTransition(Duration.millis(200));

            stage = new Stage();
            stage.setTitle(title + "…");
            stage.initOwner(primaryStage);
            // Non-modal, so the rest of the app stays usable during the operation.
            stage.initModality(Modality.NONE);
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.setOnCloseRequest(e -> _lambda$new$1(e));
            deferShow.setOnFinished(e -> _lambda$new$2(e));
            deferShow.play();
            ticker = new Timeline(new KeyFrame(Duration.seconds(1), e -> _lambda$new$3(e)));
            ticker.setCycleCount(Timeline.INDEFINITE);
            ticker.play();
            // Registers the op in activeFileOps, which is mutated on the FX thread, so this
            // constructor must run there.
            activeFileOps.add(this);
            UndoStack.get().fileOperation();
        }

        /** Summary line shown in the title label. */
        String summaryText() { return titleLbl.getText(); }

        /** Observable overall fraction (driven by {@code overallBar}). */
        ReadOnlyDoubleProperty overallProgressProperty() { return overallBar.progressProperty(); }

        /** Observable count summary text. */
        ReadOnlyStringProperty countTextProperty() { return countLbl.textProperty(); }

        /** Shows the dialog right away; a no-op once the op has finished. */
        void reopen() {
            if (closed) return;
            deferShow.stop();
            stage.show();
            stage.toFront();
        }

        /** Hides the dialog for the duration of a modal prompt. */
        void pauseForDialog() {
            deferShow.stop();
            // Hiding is skipped when the stage is not showing or the op has already closed.
            if (stage.isShowing() && !closed) stage.hide();
        }

        /** Ends a {@link #pauseForDialog()} pause by re-arming the delayed show. */
        void resumeAfterDialog() {
            if (closed) return;
            // playFromStart restarts the full 200 ms delay rather than resuming a partial one.
            deferShow.playFromStart();
        }

        /** Returns a row id used to push subsequent progress with
         *  {@link #updateFile(int,long)}. Mounts the row in the per-file column. */
        @Override
        public int beginFile(File sourceFile, long size) {
            return beginFile(sourceFile.getName(), size);
        }

        /** Name-based begin (the {@link #beginFile(File,long)} core). */
        public int beginFile(String name, long size) {
            // The id is allocated synchronously on the caller's thread while the node is mounted
            // later on the FX thread, so updates for this id may arrive before its node exists.
            FileOpRows.Row r = book.begin(name, size);
            if (log.isDebugEnabled()) log.debug("[fileop] row {} begin {} ({} bytes)", r.id, name, size);
            Platform.runLater(() -> {
                // Rows begun after the dialog closed are never mounted.
                if (closed) return;
                FileProgressRow row = new FileProgressRow(r,
                        () -> itemsTimed == 0 ? 0 : (double) itemNanosSum / itemsTimed);
                nodes.put(r.id, row);
                perFileBox.getChildren().add(row.container);
                row.paint();
            });
            return r.id;
        }

        /** Retitles a live row. */
        void updateFileName(int id, String name) {
            FileOpRows.Row r = book.get(id);
            if (r == null) return;
            Platform.runLater(() -> {
                FileProgressRow row = nodes.get(id);
                if (!closed && row != null) row.nameLbl.setText(name);
            });
        }

        /** Marks a row busy and pulses the coalesced repaint. */
        void updateFileBusy(int id) {
            // busy returns null for an unknown or ended id, and then nothing is repainted.
            if (book.busy(id) != null) scheduleRepaint();
        }

        /** Records this row's new byte total; pulses the coalesced repaint. */
        @Override
        public void updateFile(int id, long totalBytes) {
            FileOpRows.Row r = book.update(id, totalBytes);
            if (r == null) return;
            // Completion is logged only for rows with a known positive size.
            if (log.isDebugEnabled() && totalBytes >= r.size && r.size > 0)
                log.debug("[fileop] row {} {} complete at {} bytes", r.id, r.name, totalBytes);
            scheduleRepaint();
        }

        /** Coalesces progress bursts into one queued repaint. */
        private void scheduleRepaint() {
            // Only the caller that flips the flag posts a repaint; bursts arriving before it runs
            // fold into that one.
            if (repaintPending.compareAndSet(false, true)) {
                Platform.runLater(this::repaintRows);
            }
        }

        /** Repaints every row and, throttled, the overall summary. */
        private void repaintRows() {
            // The flag is cleared before painting, so updates arriving mid-paint schedule another
            // repaint instead of being dropped.
            repaintPending.set(false);
            if (closed) return;
            long now = System.nanoTime();
            for (FileProgressRow row : nodes.values()) row.paint();
            // Throttle the overall refresh to roughly every 33 ms.
            if (now - lastOverallPaintNanos > 33_000_000L) {
                lastOverallPaintNanos = now;
                refreshOverall();
            }
        }

        /** Finalizes a row and counts it as a done file. */
        void endFile(int id, long actualBytes) {
            endFile(id, actualBytes, true);
        }

        /** Finalizes a row: adds the final byte count, optionally bumps the done
         *  counter, and unmounts the row.
         *  @param countDone whether the row counts as a done file */
        @Override
        public void endFile(int id, long actualBytes, boolean countDone) {
            FileOpRows.Row r = book.end(id);
            // A second end for the same id returns here, so counters are bumped only once per row.
            if (r == null) return; // already ended
            if (log.isDebugEnabled()) log.debug("[fileop] row {} end {} ({} of {} bytes reported)",
                    r.id, r.name, r.bytes(), r.size);
            if (countDone) doneFiles.incrementAndGet();
            // A non-positive byte count leaves the done-bytes total unchanged.
            if (actualBytes > 0) doneBytes.addAndGet(actualBytes);
            Platform.runLater(() -> {
                if (closed) return;
                FileProgressRow row = nodes.remove(id);
                if (row != null) {
                    perFileBox.getChildren().remove(row.container);
                    // Only unsized rows feed the average item time.
                    if (row.row.size <= 0) {
                        // Time from the row's start until its removal on the FX thread.
                        itemNanosSum += System.nanoTime() - row.startNanos;
                        itemsTimed++;
                    }
                }
                // This refresh is not throttled, so the count reflects each finished row.
                refreshOverall();
            });
        }

        @Override
        public void addDoneFiles(int n) {
            // Zero or negative counts are ignored.
            if (n <= 0) return;
            doneFiles.addAndGet(n);
            Platform.runLater(() -> { if (!closed) refreshOverall(); });
        }
    }
}
