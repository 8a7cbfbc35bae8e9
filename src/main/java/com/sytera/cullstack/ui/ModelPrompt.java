package com.sytera.cullstack.ui;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.CLIPDownloader;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.util.Messages;

import javafx.application.Platform;

/**
 * The consent prompt for downloading AI models: what is being downloaded,
 * its size, its source and the licence it is published under are shown
 * before anything is fetched.
 */
public final class ModelPrompt {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ModelPrompt.class);

    /** Download size of the AI-search (CLIP) bundle. */
    private static final long CLIP_BYTES = 972029952L;

    private ModelPrompt() {}

    /** Callbacks run on the FX thread once a download run has finished,
     *  whatever its outcome. */
    public static final java.util.List<Runnable> ON_INSTALLED =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The progress dialog of the current or last unacknowledged download run. */
    private static javafx.scene.control.Alert running;

    /**
     * Offer the missing recommended models.
     *
     * @param context message shown when nothing is missing
     */
    public static void offer(String context) {
        offer(context, false);
    }

    /**
     * Offer every missing model, including the AI-search bundle when the
     * edition allows it.
     */
    public static void offerAll() {
        offer(null, true);
    }

    /** Models already downloaded, counting the AI-search bundle. */
    static int modelsInstalled() {
        int n = 0;
        for (ModelDownloader.Entry e : ModelDownloader.fetchable()) if (e.installed()) n++;
        if (com.sytera.cullstack.service.CLIPService.isAvailable()) n++;
        return n;
    }

    /**
     * The status text — {@code n / total models installed}, plus a note when
     * AI search needs the Pro edition.
     */
    public static String status() {
        String base = Messages.t("ai.models_status",
                modelsInstalled(), modelsTotal());
        // Only mention Pro when AI search is neither installed nor permitted.
        if (!com.sytera.cullstack.service.CLIPService.isAvailable()
                && !FeatureGate.semanticSearch()) {
            base += " " + Messages.t("ai.models_search_pro");
        }
        return base;
    }

    /** Total models: every fetchable entry plus the AI-search bundle. */
    static int modelsTotal() {
        return ModelDownloader.fetchable().size() + 1;
    }

    /** A size in megabytes, or in gigabytes from 1024 MB up. */
    static String sizeText(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        return mb >= 1024 ? String.format("%.1f GB", mb / 1024)
                : megabytes(bytes) + " MB";
    }

    /** A size in megabytes: one decimal below 10 MB, whole megabytes above. */
    static String megabytes(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(mb < 10 ? "%.1f" : "%.0f", mb);
    }

    /** The dialog's detail text: per model its feature, source page,
     *  licence and size. */
    public static String licenceList(java.util.List<ModelDownloader.Entry> missing) {
        StringBuilder sb = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
        for (ModelDownloader.Entry m : missing) {
            sb.append("\n\n")
                    .append(Messages.t(m.featureKey()))
                    .append("\n   ").append(m.sourcePage())
                    .append("\n   ").append(m.licence())
                    .append(", ").append(String.format("%.1f MB", m.bytes() / 1048576.0));
        }
        return sb.toString();
    }

    /**
     * Show the consent dialog and, on confirmation, download in the background.
     *
     * @param context message shown when nothing is missing (recommended offer only)
     * @param all     whether to offer every model, including AI search
     */
    private static void offer(String context, boolean all) {
        // A download run is still going and its progress dialog is open.
        if (running != null && running.isShowing()) {
            // Already downloading — bring the progress dialog to the front
            // instead of stacking a second confirmation over it.
            ((javafx.stage.Stage) running.getDialogPane().getScene().getWindow()).toFront();
            return;
        }
        // The run clears running when it ends, so a dialog that is set but hidden belongs to a run
        // still in progress whose window was closed. Showing it again reopens the progress view,
        // and no second run starts.
        if (running != null) { running.show(); return; }   // finished — show the result again
        java.util.List<ModelDownloader.Entry> missing = ModelDownloader.missing();
        // The AI-search bundle joins only the full offer, and only when it is
        // permitted but not yet installed.
        boolean withFree = all && !com.sytera.cullstack.service.CLIPService.isAvailable()
                && FeatureGate.semanticSearch();

        // There is nothing to fetch, so only an information box appears. The caller's context text
        // is used only for the recommended offer.
        if (missing.isEmpty() && !withFree) {
            javafx.scene.control.Alert done = Dialogs.ownedAlert(
                    javafx.scene.control.Alert.AlertType.INFORMATION,
                    // For the full offer the answer is the installed status.
                    !all && context != null ? context : status(),
                    javafx.scene.control.ButtonType.OK);
            done.setHeaderText(null);
            done.showAndWait();
            return;
        }

        long bytes = 0;
        for (ModelDownloader.Entry m : missing) bytes += m.bytes();
        // The bundle's size counts only when the bundle is part of this offer. For example,
        // CLIP_BYTES alone reads "927 MB" in the body.
        if (withFree) bytes += CLIP_BYTES;

        javafx.scene.control.ButtonType dl = new javafx.scene.control.ButtonType(
                Messages.t("ai.models_needed.download"),
                javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType later = new javafx.scene.control.ButtonType(
                Messages.t("ai.models_needed.later"),
                javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);

        javafx.scene.control.Alert a = Dialogs.ownedAlert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                Messages.t("ai.models_needed.body", sizeText(bytes)), dl, later);
        a.setTitle(Messages.t("ai.models_needed.title"));
        a.setHeaderText(Messages.t(all ? "ai.models_needed.header_all"
                : "ai.models_needed.header"));
        // The body carries the total size; the terms and the size of each
        // model ride along in the expandable area.
        String terms = licenceList(missing);
        if (withFree) {
            terms += "\n\n" + Messages.t("models.feature.ai_search")
                    + "\n   " + Messages.t("settings.plugins.semantic_source")
                    + "\n   " + megabytes(CLIP_BYTES) + " MB";
        }
        javafx.scene.control.TextArea list = new javafx.scene.control.TextArea(terms);
        list.setEditable(false);
        list.setWrapText(true);
        list.setPrefRowCount(10);
        a.getDialogPane().setExpandableContent(list);
        a.getDialogPane().setPrefWidth(520);

        // Closing the dialog without a button gives an empty result, which counts as "later". Only
        // the download button goes on.
        if (a.showAndWait().orElse(later) != dl) return;

        // recommendedOnly is !all: only the recommended offer later adds the "run again" hint.
        start(missing, withFree, !all);
    }

    /**
     * Download in the background, showing progress in a non-modal dialog.
     */
    private static void start(java.util.List<ModelDownloader.Entry> missing,
                              boolean withFree, boolean recommendedOnly) {
        // The bundle counts as one model, so the label reads "n of models".
        int models = missing.size() + (withFree ? 1 : 0);
        // Progress is bytes, not files: finished bytes plus the current
        // model's fraction of its size, over the whole set, gives one bar
        // that only moves forward, while "Model 2 of 3" says which one is
        // downloading.
        long total = 0;
        for (ModelDownloader.Entry m : missing)
            total += Math.max(1, m.bytes());
        if (withFree) total += CLIP_BYTES;
        // At least 1, so the progress divisions never divide by zero.
        final long totalFinal = Math.max(1, total);
        final java.util.concurrent.atomic.AtomicLong doneBytes =
                new java.util.concurrent.atomic.AtomicLong();

        javafx.scene.control.Label line = new javafx.scene.control.Label(
                Messages.t("ai.models_needed.progress", 1, models, ""));
        line.setWrapText(true);
        javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.layout.VBox body = new javafx.scene.layout.VBox(10, line, bar);
        body.setStyle("-fx-padding: 0.5em 0 0 1em;");

        javafx.scene.control.Alert dlg = Dialogs.ownedAlert(
                javafx.scene.control.Alert.AlertType.NONE);
        // Non-modal while running — the rest of the app stays usable.
        dlg.initModality(javafx.stage.Modality.NONE);
        dlg.setTitle(Messages.t("ai.models_needed.title"));
        dlg.setHeaderText(null);
        dlg.getDialogPane().setContent(body);
        dlg.getDialogPane().setPrefWidth(460);
        dlg.getButtonTypes().setAll(javafx.scene.control.ButtonType.CLOSE);
        // Set before the worker starts, so an offer during the run finds this dialog rather than
        // opening a new prompt.
        running = dlg;
        dlg.show();

        Thread t = new Thread(() -> {
            String failure = null;
            for (int i = 0; i < missing.size(); i++) {
                ModelDownloader.Entry e = missing.get(i);
                int position = i + 1;
                try {
                    // The callback runs on the download thread, and UI work is posted to the FX
                    // thread.
                    ModelDownloader.download(e, (file, got, size) -> Platform.runLater(() -> {
                        // The server-reported fraction is scaled to the catalogue size, so the
                        // entry keeps its share of the bar. For example, with a 100 MB entry, a
                        // reported size of 200 and got = 50, frac is 25 MB.
                        long frac = size > 0 ? Math.min(got, size) * Math.max(1, e.bytes()) / size : 0;
                        // This is capped at 1.0, so the bar never goes past full.
                        double p = Math.min(1.0, (doneBytes.get() + frac) / (double) totalFinal);
                        String figure = size > 0
                                ? String.format("%.0f%%", 100.0 * p)
                                : String.format("%.1f MB", got / (1024.0 * 1024));
                        line.setText(Messages.t("ai.models_needed.progress",
                                position, models, figure));
                        // With an unknown size (≤ 0), the bar becomes indeterminate (-1) and the
                        // label shows megabytes received instead of a percentage.
                        bar.setProgress(size > 0 ? p : -1);
                    }));
                    // Only a finished download advances doneBytes. A failed entry adds nothing,
                    // and the loop goes on to the next entry.
                    doneBytes.addAndGet(Math.max(1, e.bytes()));
                } catch (Throwable ex) {
                    log.error("[models] download failed: " + e.filename(), ex);
                    // Only the first failure's message is kept for the dialog; later ones are only
                    // logged.
                    if (failure == null)
                        failure = ex.getMessage() != null ? ex.getMessage()
                                : ex.getClass().getSimpleName();
                }
            }
            // Same bar: the AI-search bundle joins the queue after the
            // catalogue, and reset() lets the service pick up its files.
            if (withFree) {
                long clipTotal = CLIP_BYTES;
                // The bundle reports progress per file. Keeping each file's latest count and
                // summing them gives a cumulative figure for the whole bundle.
                java.util.concurrent.ConcurrentHashMap<String, Long> soFar =
                        new java.util.concurrent.ConcurrentHashMap<>();
                try {
                    com.sytera.cullstack.service.CLIPService.reset();
                    CLIPDownloader.download((file, got, size) -> {
                        soFar.put(file, got);
                        long g = soFar.values().stream().mapToLong(Long::longValue).sum();
                        double p = Math.min(1.0, g / (double) clipTotal);
                        Platform.runLater(() -> {
                            double all = Math.min(1.0, (doneBytes.get() + p * clipTotal) / (double) totalFinal);
                            line.setText(Messages.t("ai.models_needed.progress",
                                    models, models, String.format("%.0f%%", 100.0 * all)));
                            bar.setProgress(all);
                        });
                    }, null);
                    com.sytera.cullstack.service.CLIPService.reset();
                } catch (Throwable ex) {
                    log.error("[models] AI search download failed", ex);
                    if (failure == null)
                        failure = ex.getMessage() != null ? ex.getMessage()
                                : ex.getClass().getSimpleName();
                }
            }

            // This copy is effectively final so the FX lambda can capture it.
            final String result = failure;
            Platform.runLater(() -> {
                // The bar is filled on failure too: the line text carries the outcome.
                bar.setProgress(1);
                line.setText(result == null
                        ? status() + (recommendedOnly
                                ? " " + Messages.t("ai.models_needed.run_again") : "")
                        : Messages.t("ai.models_needed.failed", result));
                dlg.getButtonTypes().setAll(javafx.scene.control.ButtonType.OK);
                // Cleared here, so the next offer checks the models again instead of reopening
                // this dialog.
                running = null;
                // Callbacks run after success and failure alike. A RuntimeException in one does
                // not stop the rest.
                for (Runnable r : ON_INSTALLED)
                    try { r.run(); } catch (RuntimeException ignore) { }
                // The outcome is shown even if the dialog was closed meanwhile.
                if (!dlg.isShowing()) dlg.show();
            });
        }, "model-download");
        // The daemon flag keeps a running download from holding the JVM open at exit.
        t.setDaemon(true);
        t.start();
    }

}
