/*
 * Exports the selected images of a pane as resized copies and groups a pane's images into stacks,
 * by file-name prefix, perceptual hash, CLIP embeddings, capture time or detected faces. Each
 * action runs its dialogs on the JavaFX thread and hands the heavy per-file work to the shared
 * daemon executor. It returns to the FX thread through Platform.runLater to update progress,
 * reload panes or show a results dialog. The similarity, semantic, burst and face paths all encode
 * each candidate pair as one long: the first index is shifted left by 40 bits, the second by 16,
 * and the distance sits in the low 16 bits. Those indices point into the list of items that
 * produced a usable hash, embedding or face, not into the pane's item list.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.ExifTransfer;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawPreviewExtractor;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.coobird.thumbnailator.Thumbnails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Threads are created on demand and reused while idle, so several exports or stacking jobs can
     * run at once. They are daemon threads named fm-worker, so an unfinished job does not keep the
     * JVM alive after the UI closes.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * When set, it seeds the export dialog's default destination with an "export" subfolder of
     * this directory; when null, the field starts empty.
     */
    private File currentLocalDir;

    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    /**
     * When true, an export also reloads the other pane, because both panes may show the folder
     * that received the new files.
     */
    private boolean splitGridEnabled = false;

    /**
     * maxDistance gives the upper end of the distance scale the pairs were scored on: 100 for
     * semantic pairs and 70 for burst pairs.
     */
    private record PairScoreResult(long[] pairs, int maxDistance) {}


    private void openExportDialog(PaneState st) {
        if (!requireGate(FeatureGate::exportPipeline)) return;
        // Keeps only image files from the listed backends, so directories and non-image items are
        // dropped before the count shown in the dialog is taken.
        List<FileItem> picks = st.selected().stream()
                .filter(fi -> !fi.isDirectory()
                        && fi.isImage()
                        && (fi.isLocal() || fi.isWebDAV() || fi.isSFTP()
                            || fi.isDropbox() || fi.isOneDrive()))
                .toList();
        if (picks.isEmpty()) return;

        ChoiceBox<String> cb = new ChoiceBox<>();
        cb.getItems().addAll("jpg", "png", "webp");
        cb.setValue(AppPreferences.getExportFormat());
        TextField size = new TextField(String.valueOf(AppPreferences.getExportMaxDim()));
        size.setPrefColumnCount(6);
        Slider slider = new Slider(30, 100, AppPreferences.getExportQuality());
        slider.setShowTickLabels(true);
        slider.setMajorTickUnit(10);
        Label qLbl = new Label(String.valueOf((int) slider.getValue()));
        // Keeps the number label beside the slider in step with the slider's current value.
        slider.valueProperty().addListener((obs, o, n) -> _lambda$openExportDialog$1(qLbl, obs, o, n));
        CheckBox keepExif = new CheckBox("Keep EXIF metadata (date, camera, GPS, copyright) — uncheck for web");
        keepExif.setWrapText(true);
        keepExif.setSelected(AppPreferences.isExportTransferExif());
        TextField destField = new TextField(currentLocalDir != null ? new File(currentLocalDir, "export").getAbsolutePath() : "");
        destField.setPrefColumnCount(40);
        Button browse = new Button(Messages.t("common.browse"));
        browse.setOnAction(ev -> _lambda$openExportDialog$2(destField, ev));

        CheckBox saveNextToOriginal = new CheckBox("Save each file next to the original");
        saveNextToOriginal.setSelected(true);
        // While "next to the original" is checked, the destination path and Browse button are
        // disabled, since no destination folder is used.
        destField.disableProperty().bind(saveNextToOriginal.selectedProperty());
        browse.disableProperty().bind(saveNextToOriginal.selectedProperty());

        VBox content = new VBox(10,
                new Label("Export " + picks.size() + " image" + (picks.size() == 1 ? "" : "s")),
                saveNextToOriginal,
                new HBox(8, new Label(Messages.t("common.destination")), destField, browse),
                new HBox(8, new Label(Messages.t("dlg.export.format_label")), cb,
                        new Label("  " + Messages.t("dlg.export.max_size_label")), size),
                new HBox(8, new Label(Messages.t("settings.convert_quality")), slider, qLbl),
                keepExif);
        content.setPadding(new javafx.geometry.Insets(12));

        Dialog<ButtonType> dialog = owned(new Dialog<>());
        dialog.setTitle(Messages.t("dlg.export.dialog_title"));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> r1 = dialog.showAndWait();
        // Closing the dialog without pressing a button gives an empty Optional, which is treated
        // the same as Cancel.
        if (r1.orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        boolean sameFolder = saveNextToOriginal.isSelected();
        final File dest = sameFolder ? null : new File(destField.getText());
        // The destination is created only when it is in use and missing; if mkdirs fails, the
        // export stops before any work is queued.
        if (!sameFolder && !dest.exists() && !dest.mkdirs()) {
            showError(Messages.t("error.could_not_create_dest", dest));
            return;
        }
        final String fmt = cb.getValue();
        int maxDim;
        try { maxDim = Integer.parseInt(size.getText().trim()); } catch (Exception ex) { maxDim = 2048; }
        final int maxDimF = Math.max(32, maxDim);
        // The slider runs from 30 to 100, so quality always lands between 0.3 and 1.0; 85 on the
        // slider becomes 0.85.
        final float quality = (float) slider.getValue() / 100.0f;
        AppPreferences.setExportFormat(fmt);
        AppPreferences.setExportMaxDim(maxDimF);
        AppPreferences.setExportQuality((int) slider.getValue());
        final boolean transferExif = keepExif.isSelected();
        AppPreferences.setExportTransferExif(transferExif);

        // EXIF is copied only into JPEG output, so the Keep EXIF box has no effect on png or webp
        // exports.
        final boolean isJpegTarget = "jpg".equalsIgnoreCase(fmt) || "jpeg".equalsIgnoreCase(fmt);

        executor.submit(() -> {
            int ok = 0;
            // Each file is handled on its own: an exception is logged and skips that file only, so
            // ok counts the files actually written.
            for (FileItem fi : picks) {
                File src = FileResolver.resolve(fi);
                if (src == null) continue;
                try {
                    File target = sameFolder ? null : dest;
                    if (sameFolder) {
                        File local = fi.getLocalFile();
                        // In same-folder mode the output goes beside the local file when there is
                        // one, otherwise beside the resolved source file.
                        target = local != null ? local.getParentFile() : src.getParentFile();
                    }
                    if (target == null) continue;
                    String base = fi.getName();
                    int dot = base.lastIndexOf('.');
                    // Only the last extension is stripped, and a leading dot is kept, so "a.b.CR2"
                    // becomes "a.b.jpg" and ".hidden" becomes ".hidden.jpg".
                    if (dot > 0) base = base.substring(0, dot);
                    File out = new File(target, base + "." + fmt);
                    // An existing file is never overwritten; uniqueCopyName supplies another name
                    // in the same folder.
                    if (out.exists()) out = uniqueCopyName(target, base + "." + fmt);
                    // HEIC and RAW sources are first decoded to a BufferedImage by ImageService; a
                    // null decode throws, so the file counts as failed rather than producing an
                    // empty output.
                    if (ImageService.isHeicFile(src) || RawPreviewExtractor.isRawFile(src)) {
                        BufferedImage img = ImageService.readBufferedImage(src);
                        if (img == null) throw new IOException("decode failed: " + src);
                        // size(max, max) fits the longer side within maxDimF and keeps the aspect
                        // ratio.
                        Thumbnails.of(img).size(maxDimF, maxDimF).outputFormat(fmt)
                                .outputQuality(quality).toFile(out);
                    } else {
                        Thumbnails.of(src).size(maxDimF, maxDimF).outputFormat(fmt)
                                .outputQuality(quality).toFile(out);
                    }
                    if (transferExif && isJpegTarget) {
                        ExifTransfer.copyEssentialExif(src, out, true);
                    }
                    ok++;
                } catch (Exception ex) {
                    log.error("Export failed for " + src + ": " + ex.getMessage());
                }
            }
            final int doneCount = ok;
            // The status message and pane reloads touch JavaFX nodes, so they run on the FX thread
            // only after every file has been tried.
            Platform.runLater(() -> {
                showStatusMessage("Exported " + doneCount + " / " + picks.size()
                        + (sameFolder ? " next to the originals" : " to " + dest.getName()));
                reloadPaneInPlace(st);
                if (splitGridEnabled) {
                    PaneState other = (st.id == 1) ? pane2 : pane1;
                    if (other != null) reloadPaneInPlace(other);
                }
            });
        });
    }

    /**
     * Groups unstacked images and videos whose names share a burst-style prefix, creating one
     * stack for each group that has at least two members.
     */
    private void autoStackByPrefix(PaneState st) {
        if (st == null) return;
        if (!FeatureGate.manualAutoStack()) return;
        var store = com.sytera.cullstack.service.RatingsStore.get();
        // A LinkedHashMap keeps groups in the order their first member appears in the pane.
        java.util.Map<String, java.util.List<FileItem>> groups = new java.util.LinkedHashMap<>();
        for (FileItem fi : st.items()) {
            if (fi == null || fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (!(fi.isImage() || fi.isVideo())) continue;
            String key = com.sytera.cullstack.service.StableKey.of(fi);
            if (key == null || key.isEmpty()) continue;
            // Items already in a stack are skipped, so running this again never moves an item from
            // one stack to another.
            if (store.getStackId(key) != null) continue;
            String prefix = stackPrefixOf(fi.getName());
            // Prefixes shorter than two characters are dropped to avoid grouping unrelated files
            // that merely start with the same letter.
            if (prefix == null || prefix.length() < 2) continue;
            groups.computeIfAbsent(prefix, k -> new java.util.ArrayList<>()).add(fi);
        }
        int stacks = 0;
        int grouped = 0;
        for (var e : groups.entrySet()) {
            java.util.List<FileItem> members = e.getValue();
            if (members.size() < 2) continue;
            // Members are sorted in natural, case-insensitive order, so "x_2" comes before "x_10",
            // and the first sorted key is passed as the stack's lead item.
            members.sort(java.util.Comparator.comparing(FileItem::getName,
                    com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE));
            java.util.List<String> keys = members.stream()
                    .map(com.sytera.cullstack.service.StableKey::of).toList();
            // The third argument is the inverse of the stack-expanded-by-default preference.
            store.createStack(keys, keys.get(0), !com.sytera.cullstack.util.AppPreferences.isStackDefaultExpanded());
            stacks++;
            grouped += members.size();
        }
        Alert a = ownedAlert(Alert.AlertType.INFORMATION);
        a.setTitle(Messages.t("tools.autostack_prefix"));
        a.setHeaderText(null);
        a.setContentText(stacks == 0
                ? Messages.t("tools.autostack_none")
                : Messages.t("tools.autostack_done", stacks, grouped));
        a.showAndWait();
        if (stacks > 0) refreshCurrentView();
    }

    /**
     * The extension is removed first; a dot at index 0 counts as no extension, so the whole name
     * is used.
     */
    private static String stackPrefixOf(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        // Group 1 is the shortest head followed by one or more numeric suffixes such as "-01",
        // "_1234" or " (2)". "IMG_1234 (2)" gives "img", and "Beach-01" gives "beach".
        java.util.regex.Pattern burst = java.util.regex.Pattern.compile(
                "^(.*?)([\\s\\-_]\\d+|\\s*\\(\\d+\\))+$");
        java.util.regex.Matcher m = burst.matcher(base);
        if (m.matches()) {
            return m.group(1).trim().toLowerCase();
        }
        // If the regex fails, the name is cut before the first digit that follows '-', '_' or a
        // space. "trip_2a" gives "trip"; with no such digit, the whole lowercased base is
        // returned.
        for (int i = 1; i < base.length(); i++) {
            char c = base.charAt(i);
            char prev = base.charAt(i - 1);
            if (Character.isDigit(c) && (prev == '-' || prev == '_' || prev == ' ')) {
                return base.substring(0, i - 1).toLowerCase();
            }
        }
        return base.toLowerCase();
    }

    /**
     * Candidates are images with a readable local file and a non-empty key that are not yet
     * stacked. The counters are there only to pick the message shown when fewer than two
     * candidates remain.
     */
    private void autoStackBySimilarity(PaneState st) {
        if (st == null) return;
        if (!FeatureGate.manualAutoStack()) return;
        var store = com.sytera.cullstack.service.RatingsStore.get();
        int totalImages = 0, alreadyStacked = 0, missingFile = 0;
        java.util.List<FileItem> candidates = new java.util.ArrayList<>();
        for (FileItem fi : st.items()) {
            if (fi == null || fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (!fi.isImage()) continue;
            totalImages++;
            java.io.File f = fi.getLocalFile();
            if (f == null || !f.isFile()) { missingFile++; continue; }
            String key = com.sytera.cullstack.service.StableKey.of(fi);
            if (key == null || key.isEmpty()) continue;
            if (store.getStackId(key) != null) { alreadyStacked++; continue; }
            candidates.add(fi);
        }
        if (candidates.size() < 2) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION);
            a.setTitle(Messages.t("tools.autostack_similarity"));
            a.setHeaderText(null);
            String msg;
            if (totalImages == 0) {
                msg = Messages.t("tools.autostack_no_images");
            } else if (alreadyStacked > 0 && alreadyStacked >= totalImages - missingFile) {
                msg = Messages.t("tools.autostack_all_stacked", alreadyStacked);
            } else {
                msg = Messages.t("tools.autostack_none");
            }
            a.setContentText(msg);
            a.showAndWait();
            return;
        }
        log.debug(String.format(
                "[autostack-sim] %d images in pane · %d candidates · %d already stacked · %d non-local",
                totalImages, candidates.size(), alreadyStacked, missingFile));

        javafx.stage.Stage dialog = new javafx.stage.Stage();
        Window owner = activeWindow();
        if (owner != null) dialog.initOwner(owner);
        // The progress window is application-modal but opened with show(), so this method returns
        // at once and the worker closes the window later.
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        dialog.setTitle(Messages.t("tools.autostack_similarity"));
        javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(0);
        bar.setPrefWidth(360);
        javafx.scene.control.Label lbl = new javafx.scene.control.Label(
                Messages.t("tools.autostack_phash_progress", 0, candidates.size()));
        lbl.setStyle("-fx-text-fill: #ddd;");
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(8, lbl, bar);
        box.setPadding(new javafx.geometry.Insets(16));
        box.setStyle("-fx-background-color: #2b2b2b;");
        dialog.setScene(new javafx.scene.Scene(box));
        dialog.show();

        executor.submit(() -> {
            com.sytera.cullstack.service.CacheStore cache = com.sytera.cullstack.service.CacheStore.get();
            java.util.Map<FileItem, Long> hashes = new java.util.LinkedHashMap<>();
            int done = 0;
            for (FileItem fi : candidates) {
                java.io.File f = fi.getLocalFile();
                // Cached hashes are reused, and newly computed ones are stored. Images whose hash
                // is null drop out of the comparison entirely.
                Long h = cache.getCachedPerceptualHash(f);
                if (h == null) {
                    h = com.sytera.cullstack.service.PerceptualHash.dHash(f);
                    if (h != null) cache.putPerceptualHash(f, h);
                }
                if (h != null) hashes.put(fi, h);
                // The count is copied into a fresh local each pass, so each runLater callback
                // shows the value reached at that point.
                int d = ++done;
                Platform.runLater(() -> {
                    bar.setProgress(d / (double) candidates.size());
                    lbl.setText(Messages.t("tools.autostack_phash_progress", d, candidates.size()));
                });
            }
            java.util.List<FileItem> hashed = new java.util.ArrayList<>(hashes.keySet());
            // A 64-bit hash XOR has 0 to 64 set bits, so 65 bins cover every possible distance.
            int[] histo = new int[65];
            // Every unordered pair is compared once. For example, 50 hashed images give 50*49/2 =
            // 1225 pairs.
            int totalPairs = hashed.size() * (hashed.size() - 1) / 2;
            long[] pairs = new long[totalPairs];
            int pi = 0;
            for (int i = 0; i < hashed.size(); i++) {
                long hi = hashes.get(hashed.get(i));
                for (int j = i + 1; j < hashed.size(); j++) {
                    long hj = hashes.get(hashed.get(j));
                    int dist = Long.bitCount(hi ^ hj);
                    if (dist < histo.length) histo[dist]++;
                    // For i=3, j=7 and dist=12, this gives (3<<40)|(7<<16)|12 = 3298535342092. j
                    // must fit in the 24 bits between the shifts so it does not collide with i.
                    pairs[pi++] = ((long) i << 40) | ((long) j << 16) | (dist & 0xFFFFL);
                }
            }
            StringBuilder sb = new StringBuilder("[autostack-sim] hash histogram:");
            for (int d = 0; d < histo.length; d++) {
                if (histo[d] > 0) sb.append(" d=").append(d).append(":").append(histo[d]);
            }
            log.debug(sb.toString());
            log.debug(String.format("[autostack-sim] hashes=%d · pairs=%d", hashes.size(), pairs.length));
            Platform.runLater(() -> {
                dialog.close();
                showAutoStackResultsDialog(hashed, pairs, histo, store);
            });
        });
    }

    private void autoStackBySemantics(PaneState st) {
        if (!FeatureGate.aiAutoStack()) return;
        if (!checkClipReady("tools.autostack_semantic")) return;
        // The pair distance comes from cosineToDistance on the two CLIP embeddings, and every pair
        // is kept, with 100 as the reported maximum.
        runAiAutoStack(st, "tools.autostack_semantic", "tools.autostack_semantic_hint",
                30, 60, 15, 30, 45, (embeddings, hashed, hashes) -> {
            int n = hashed.size();
            long[] pairs = new long[n * (n - 1) / 2];
            int pi = 0;
            for (int i = 0; i < n; i++) {
                float[] a = embeddings.get(hashed.get(i));
                for (int j = i + 1; j < n; j++) {
                    float[] b = embeddings.get(hashed.get(j));
                    int d = cosineToDistance(a, b);
                    pairs[pi++] = ((long) i << 40) | ((long) j << 16) | (d & 0xFFFFL);
                }
            }
            return new PairScoreResult(pairs, 100);
        }, false);
    }

    private void autoStackByBurst(PaneState st) {
        if (!FeatureGate.aiAutoStack()) return;
        if (!checkClipReady("tools.autostack_burst")) return;
        final int BURST_MAX_SECONDS = 60;
        // The hashes map is read here as timestamps in milliseconds, divided by 1000 into whole
        // seconds. Images without a timestamp are left out of every pair.
        runAiAutoStack(st, "tools.autostack_burst", "tools.autostack_burst_hint",
                25, 60, 10, 25, 40, (embeddings, hashed, hashes) -> {
            int n = hashed.size();
            java.util.List<Long> burstPairs = new java.util.ArrayList<>();
            for (int i = 0; i < n; i++) {
                Long ti = hashes.get(hashed.get(i));
                if (ti == null) continue;
                float[] a = embeddings.get(hashed.get(i));
                for (int j = i + 1; j < n; j++) {
                    Long tj = hashes.get(hashed.get(j));
                    if (tj == null) continue;
                    long dtMs = Math.abs(ti - tj);
                    long dt = dtMs / 1000L;
                    // Only pairs taken at most 60 seconds apart are kept, so the pair list is
                    // usually shorter than n*(n-1)/2 and is collected in a growable list.
                    if (dt > BURST_MAX_SECONDS) continue;
                    float[] b = embeddings.get(hashed.get(j));
                    int clipDist = Math.min(70, cosineToDistance(a, b));
                    int timeDist = (int) Math.min(30L, dt);
                    // Each pair takes the larger of the time and visual distances, so both must be
                    // small for the pair to score close. dt=12 s with clip=45 gives 45, and dt=50
                    // s with clip=5 gives 30, the time cap.
                    int d = Math.max(timeDist, clipDist);
                    burstPairs.add(((long) i << 40) | ((long) j << 16) | (d & 0xFFFFL));
                }
            }
            long[] pairs = new long[burstPairs.size()];
            for (int i = 0; i < pairs.length; i++) pairs[i] = burstPairs.get(i);
            return new PairScoreResult(pairs, 70);
        }, true);
    }

    private void autoStackByFaces(PaneState st) {
        if (!FeatureGate.aiAutoStack()) return;
        // The detector model is required in both modes; without it, the user gets a notice and
        // nothing runs.
        if (!com.sytera.cullstack.service.FaceDetector.isModelAvailable()) {
            Alert notice = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("tools.autostack_faces_no_model"), ButtonType.OK);
            notice.setHeaderText(null);
            notice.showAndWait();
            return;
        }
        // With a face-embedding model, faces are compared by identity; otherwise padded face crops
        // go through CLIP, which must then be ready.
        boolean identityMode = com.sytera.cullstack.service.FaceEmbedder.isModelAvailable();
        if (!identityMode && !checkClipReady("tools.autostack_faces")) return;
        if (st == null) return;

        java.util.List<FileItem> candidates = collectAutoStackCandidates(st);
        if (candidates.size() < 2) {
            showNoCandidatesAlert("tools.autostack_faces");
            return;
        }
        Stage prog = makeAutoStackProgress("tools.autostack_faces", candidates.size());
        // These casts depend on the progress window's layout: a VBox whose first child is the
        // label and whose second child is the bar.
        VBox box = (VBox) prog.getScene().getRoot();
        ProgressBar bar = (ProgressBar) box.getChildren().get(1);
        Label lbl = (Label) box.getChildren().get(0);

        executor.submit(() -> {
            java.util.Map<FileItem, java.util.List<float[]>> facesByImage = new java.util.LinkedHashMap<>();
            int done = 0;
            for (FileItem fi : candidates) {
                try {
                    java.awt.image.BufferedImage img = decodeForAutoStack(fi);
                    if (img != null) {
                        java.util.List<com.sytera.cullstack.service.FaceDetector.Face> faces =
                                com.sytera.cullstack.service.FaceDetector.detect(img);
                        java.util.List<float[]> vecs = new java.util.ArrayList<>();
                        for (com.sytera.cullstack.service.FaceDetector.Face f : faces) {
                            // Detections below 0.6 confidence are ignored, so an image whose faces
                            // all fall below it counts as having no faces.
                            if (f.confidence() < 0.6f) continue;
                            float[] emb;
                            if (identityMode) {
                                emb = embedAlignedFace(img, f);
                            } else {
                                java.awt.image.BufferedImage crop = cropFaceWithPadding(img, f, 0.50f);
                                emb = crop == null ? null : CLIPService.encodeImage(crop);
                            }
                            if (emb != null) vecs.add(emb);
                        }
                        if (!vecs.isEmpty()) facesByImage.put(fi, vecs);
                    }
                } catch (Throwable t) {
                    log.warn("[autostack-faces] " + fi.getName() + ": " + t.getMessage());
                }
                done++;
                final int d = done;
                Platform.runLater(() -> {
                    bar.setProgress(d / (double) candidates.size());
                    lbl.setText(Messages.t("tools.autostack_face_progress", d, candidates.size()));
                });
            }
            List<FileItem> withFaces = new ArrayList<>(facesByImage.keySet());
            // Pairs need at least two images with a usable face; otherwise the window closes with
            // a notice and no results dialog.
            if (withFaces.size() < 2) {
                Platform.runLater(() -> {
                    prog.close();
                    Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                            Messages.t("tools.autostack_faces_no_pairs"), ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
                return;
            }
            int n = withFaces.size();
            int[] histo = new int[101];
            long[] pairs = new long[n * (n - 1) / 2];
            int pi = 0;
            for (int i = 0; i < n; i++) {
                java.util.List<float[]> ai = facesByImage.get(withFaces.get(i));
                for (int j = i + 1; j < n; j++) {
                    java.util.List<float[]> bj = facesByImage.get(withFaces.get(j));
                    int best = Integer.MAX_VALUE;
                    // Two images are as close as their most similar pair of faces. For example, 2
                    // faces against 3 give 6 comparisons, and the smallest distance is kept.
                    for (float[] a : ai) for (float[] b : bj) {
                        int d = cosineToDistance(a, b);
                        if (d < best) best = d;
                    }
                    // Distances are capped at 100, so the 101 histogram bins cover every value.
                    int dist = Math.min(100, best);
                    if (dist < histo.length) histo[dist]++;
                    pairs[pi++] = ((long) i << 40) | ((long) j << 16) | (dist & 0xFFFFL);
                }
            }
            Platform.runLater(() -> {
                prog.close();
                // The identity and CLIP modes use different fixed threshold and histogram values,
                // since the two embeddings produce different distance ranges.
                int algoThreshold = identityMode ? 40 : 25;
                int histoMin = identityMode ? 25 : 10;
                int histoMax = 80;
                int histoPrimary = identityMode ? 40 : 25;
                int histoMedium = identityMode ? 55 : 40;
                String hint = identityMode
                        ? "tools.autostack_faces_hint_identity" : "tools.autostack_faces_hint";
                showAutoStackResultsDialog(Messages.t("tools.autostack_faces"),
                        Messages.t(hint), withFaces, pairs, histo,
                        algoThreshold, histoMax, histoMin, histoPrimary, histoMedium,
                        RatingsStore.get());
            });
        });
    }
}
