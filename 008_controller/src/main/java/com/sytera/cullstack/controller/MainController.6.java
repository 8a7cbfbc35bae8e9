/*
 * Batch-checks the image entries of the active pane and can relaunch the running process. Each
 * flag action checks that its detector is usable and that the pane holds images, showing an
 * information alert and returning if not, then hands the scan to the shared worker pool. The
 * worker decodes each file, scores it and posts a progress line through Platform.runLater after
 * every item. When the loop ends, it switches back to the FX thread to replace the pane selection
 * with the flagged items, scroll to the first one and show a summary. The restart action rebuilds
 * the current command line from ProcessHandle, starts it and then exits.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.BlurQualityService;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.NSFWClassifier;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.imageio.ImageIO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * The cached pool creates threads on demand and reuses idle ones. Daemon threads mean an
     * unfinished scan does not keep the JVM alive once the application exits.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs NSFW classification on every visible image in the active pane,
     * caches each score and selects the matches.
     */
    private void flagNSFWInAllVisible() {
        // The preference is checked before the model, so a user who turned AI off never gets the
        // missing-model message.
        if (!AppPreferences.isAIEnabled()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        if (!NSFWClassifier.isModelAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.no_model", NSFWClassifier.MODEL_PATH.getAbsolutePath()),
                    ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState st = activePaneState();
        if (st == null) return;
        List<FileItem> items = new ArrayList<>();
        // Only image rows are kept: directories, parent-navigation entries and headers are
        // skipped. The sorted display order is kept, so flagged.get(0) is the earliest match on
        // screen.
        for (FileItem fi : st.sorted()) {
            if (!fi.isDirectory() && !fi.isParentNav() && !fi.isHeader() && fi.isImage()) items.add(fi);
        }
        if (items.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.batch.no_images"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        int total = items.size();
        // A one-element array lets the lambda change the counter. Both done and flagged are
        // written only by this single worker task, and the FX thread reads flagged only after the
        // loop has finished.
        final int[] done = {0};
        final List<FileItem> flagged = new ArrayList<>();
        executor.submit(() -> {
            long t0 = System.nanoTime();
            for (FileItem fi : items) {
                // Non-local items go through resolveRemoteFile. A null or non-regular result is
                // still counted, so done matches items.size(): with 10 items and 2 unresolvable,
                // doneTotal is still 10.
                File f = (fi.isLocal() && fi.getLocalFile() != null)
                        ? fi.getLocalFile()
                        : resolveRemoteFile(fi);
                if (f == null || !f.isFile()) { done[0]++; continue; }
                try {
                    // ImageIO.read returns null when no reader handles the format. Such files are
                    // counted but neither scored nor flagged.
                    BufferedImage img = ImageIO.read(f);
                    if (img != null) {
                        NSFWClassifier.Result r = NSFWClassifier.classify(img);
                        // The probability is cached for every decoded image, not only unsafe ones;
                        // only r.unsafe() decides flagging.
                        NSFWCache.put(fi, r.probability());
                        if (r.unsafe()) flagged.add(fi);
                    }
                } catch (Throwable ex) {
                    log.warn("[nsfw] {}: {}", fi.getName(), ex.getMessage());
                }
                done[0]++;
                // Copied into locals because the status lambda runs later, when done[0] may
                // already have moved on.
                int d = done[0];
                String name = fi.getName();
                Platform.runLater(() -> showStatusMessage(
                        Messages.t("ai.batch.progress", d, total, name)));
            }
            // Nanoseconds divided by 1,000,000 gives milliseconds, e.g. 2,500,000,000 ns becomes
            // 2500 ms.
            long elapsed = (System.nanoTime() - t0) / 1_000_000L;
            int flaggedCount = flagged.size();
            int doneTotal = done[0];
            Platform.runLater(() -> {
                // The selection is replaced, not extended. With no matches it ends up empty.
                st.selected().clear();
                st.selected().addAll(flagged);
                if (!flagged.isEmpty()) {
                    FileItem first = flagged.get(0);
                    // The index is checked because the item may no longer be in the sorted list
                    // when this runs. If it is gone, the selection is still set but the anchor and
                    // scroll are skipped.
                    int idx = st.sorted().indexOf(first);
                    if (idx >= 0) {
                        st.setLastSelection(first);
                        st.setLastSelectionIndex(idx);
                        scrollGridToItem(st, idx);
                    }
                }
                Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("ai.nsfw.done", doneTotal, flaggedCount, elapsed),
                        ButtonType.OK);
                a.setHeaderText(null); a.showAndWait();
            });
        });
    }

    /**
     * Runs blur detection on every visible image in the active pane and
     * selects the matches.
     */
    private void flagBlurryInAllVisible() {
        if (!BlurQualityService.isAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("quality.blur.unavailable"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState st = activePaneState();
        if (st == null) return;
        List<FileItem> items = new ArrayList<>();
        for (FileItem fi : st.sorted()) {
            if (!fi.isDirectory() && !fi.isParentNav() && !fi.isHeader() && fi.isImage()) items.add(fi);
        }
        if (items.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.batch.no_images"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        int total = items.size();
        final int[] done = {0};
        final List<FileItem> flagged = new ArrayList<>();
        executor.submit(() -> {
            long t0 = System.nanoTime();
            for (FileItem fi : items) {
                File f = (fi.isLocal() && fi.getLocalFile() != null)
                        ? fi.getLocalFile()
                        : resolveRemoteFile(fi);
                if (f == null || !f.isFile()) { done[0]++; continue; }
                try {
                    BufferedImage img = ImageIO.read(f);
                    if (img != null) {
                        BlurQualityService.Result r = BlurQualityService.score(img);
                        // Results that are not valid never flag an image, even if blurry() would
                        // return true.
                        if (r.isValid() && r.blurry()) flagged.add(fi);
                    }
                } catch (Throwable ex) {
                    log.warn("[blur] {}: {}", fi.getName(), ex.getMessage());
                }
                done[0]++;
                int d = done[0];
                String name = fi.getName();
                Platform.runLater(() -> showStatusMessage(
                        Messages.t("ai.batch.progress", d, total, name)));
            }
            long elapsed = (System.nanoTime() - t0) / 1_000_000L;
            int flaggedCount = flagged.size();
            int doneTotal = done[0];
            Platform.runLater(() -> {
                st.selected().clear();
                st.selected().addAll(flagged);
                if (!flagged.isEmpty()) {
                    FileItem first = flagged.get(0);
                    int idx = st.sorted().indexOf(first);
                    if (idx >= 0) {
                        st.setLastSelection(first);
                        st.setLastSelectionIndex(idx);
                        scrollGridToItem(st, idx);
                    }
                }
                Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("quality.blur.done", doneTotal, flaggedCount, elapsed),
                        ButtonType.OK);
                a.setHeaderText(null); a.showAndWait();
            });
        });
    }


    /**
     * Asks for confirmation, then relaunches the current process with its
     * original command line and exits.
     */
    private void offerRestart() {
        Alert a = ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("settings.restart_prompt"), ButtonType.YES, ButtonType.NO);
        a.setHeaderText(null);
        a.setTitle(Messages.t("settings.restart_title"));
        // showAndWait blocks until the dialog closes. An empty result or NO leaves the application
        // running.
        a.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.YES) return;
            try {
                ProcessHandle.Info info = ProcessHandle.current().info();
                // The command path may be unavailable on some platforms; restart is then reported
                // as failed without exiting.
                String cmd = info.command().orElse(null);
                if (cmd == null) {
                    showError(Messages.t("settings.restart_failed"));
                    return;
                }
                List<String> argList = new ArrayList<>();
                argList.add(cmd);
                // Arguments are appended after the command in their original order. If none are
                // reported, the child starts with the command alone.
                info.arguments().ifPresent(args -> argList.addAll(Arrays.asList(args)));
                // inheritIO gives the child this process's standard streams. The child is started
                // before exiting, so a launch failure lands in the catch and the current instance
                // stays open.
                new ProcessBuilder(argList).inheritIO().start();
                Platform.exit();
                // Platform.exit stops the FX toolkit. System.exit then ends the JVM even if
                // non-daemon threads are still running.
                System.exit(0);
            } catch (Exception ex) {
                showError(Messages.t("settings.restart_failed") + ": " + ex.getMessage());
            }
        });
    }


}
