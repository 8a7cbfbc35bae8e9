package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.SidecarExport;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.coobird.thumbnailator.Thumbnails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level UI logic. Owns two {@link PaneState}s (primary + split-grid secondary)
 * and exposes pane-scoped actions.
 *
 * <p>Disk I/O runs on background threads; UI updates come back via Platform.runLater.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");

    /* ---- Filesystem sources ---- */
    File currentLocalDir;

    /* ---- Panes ---- */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    /** True when Split Grid is active — two panes visible side-by-side. */
    boolean splitGridEnabled = false;

    /**
     * Resolve a filename template for one image. Supported tokens:
     * <pre>
     *   {name}     source basename, no extension
     *   {ext}      source extension (jpg, png, …)
     *   {date}     YYYY-MM-DD from file mtime
     *   {time}     HHMMSS
     *   {datetime} YYYYMMDD_HHMMSS
     *   {model}    model from the prompt metadata
     *   {prompt}   first 6 words of the prompt, slugified
     *   {seed}     prompt seed
     *   {sampler}  diffusion sampler
     *   {steps}    sampling steps
     *   {cfg}      CFG scale
     *   {size}     size from the prompt metadata
     *   {source}   source from the prompt metadata
     *   {rating}   star rating
     *   {tag}      first user tag (or empty)
     *   {index}    export position, zero-padded to 4 digits
     *   {width}    image pixel width
     *   {height}   image pixel height
     * </pre>
     * Unknown tokens resolve to an empty string.
     */
    private static String resolveTemplate(String template, FileItem item, long mtime, int exportIndex) {
        // A blank template keeps the source name and extension.
        if (template == null || template.isBlank()) template = "{name}.{ext}";
        File src = item.isLocal() ? item.getLocalFile() : null;
        com.sytera.cullstack.service.PromptMetadata pmDeep =
                src == null ? null : com.sytera.cullstack.service.PromptMetadata.read(src);
        com.sytera.cullstack.service.RatingsStore ratings =
                com.sytera.cullstack.service.RatingsStore.get();
        String fileName = item.getName();
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps dotfiles whole: ".env" gives base ".env" with an empty ext. "a.tar.gz"
        // gives base "a.tar" and ext "gz".
        String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot + 1) : "";
        java.util.Date date = new java.util.Date(mtime);
        String userTag = "";
        java.util.List<com.sytera.cullstack.service.RatingsStore.Tag> userTags = ratings.userTagsForFile(item);
        if (!userTags.isEmpty()) userTag = userTags.get(0).name();
        int stars = ratings.getStars(item);

        // Image dims from a header-only ImageIO reader; stay 0 when no reader fits.
        int width = 0, height = 0;
        if (src != null) {
            try (javax.imageio.stream.ImageInputStream in =
                         javax.imageio.ImageIO.createImageInputStream(src)) {
                if (in != null) {
                    java.util.Iterator<javax.imageio.ImageReader> it =
                            javax.imageio.ImageIO.getImageReaders(in);
                    if (it.hasNext()) {
                        javax.imageio.ImageReader r = it.next();
                        // The reader is forward-only and ignores metadata, so only the header is
                        // read. Index 0 is the first image of a multi-image file. Any exception
                        // below leaves both dimensions at 0.
                        r.setInput(in, true, true);
                        width = r.getWidth(0);
                        height = r.getHeight(0);
                        r.dispose();
                    }
                }
            } catch (Exception ignored) { }
        }

        java.util.Map<String, String> tokens = new java.util.HashMap<>();
        tokens.put("name", baseName);
        tokens.put("ext", ext);
        tokens.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(date));
        // A local SimpleDateFormat is made each call because the class is not thread-safe.
        // Formatting uses the default time zone.
        tokens.put("time", new java.text.SimpleDateFormat("HHmmss").format(date));
        tokens.put("datetime", new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(date));
        tokens.put("prompt", pmDeep != null && pmDeep.prompt != null
                ? slugify(pmDeep.prompt, 6) : "");
        tokens.put("seed",    pmDeep != null && pmDeep.seed    != null ? safe(pmDeep.seed)    : "");
        tokens.put("model",   pmDeep != null && pmDeep.model   != null ? safe(pmDeep.model)   : "");
        tokens.put("sampler", pmDeep != null && pmDeep.sampler != null ? safe(pmDeep.sampler) : "");
        tokens.put("steps",   pmDeep != null && pmDeep.steps   != null ? safe(pmDeep.steps)   : "");
        tokens.put("cfg",     pmDeep != null && pmDeep.cfg     != null ? safe(pmDeep.cfg)     : "");
        tokens.put("size",    pmDeep != null && pmDeep.size    != null ? safe(pmDeep.size)    : "");
        tokens.put("source",  pmDeep != null && pmDeep.source  != null ? safe(pmDeep.source)  : "");
        tokens.put("rating",  String.valueOf(stars));
        tokens.put("tag",     safe(userTag));
        tokens.put("index",   String.format("%04d", exportIndex));
        tokens.put("width",   String.valueOf(width));
        tokens.put("height",  String.valueOf(height));

        StringBuffer sb = new StringBuffer();
        // Only letters and underscores form a token, so "{2}" stays as typed and an unknown
        // "{foo}" becomes empty. For example, "{name}_{index}.{ext}" for cat.png at index 7 gives
        // "cat_0007.png".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{([a-zA-Z_]+)\\}").matcher(template);
        while (m.find()) {
            String key = m.group(1);
            String val = tokens.getOrDefault(key, "");
            // appendReplacement reads $ and \ in a replacement as group references. Every value is
            // quoted first, so a seed such as "a$1" is copied literally.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Lower-case, alphanumeric-only, first N words. Strips prompt weights
     *  (parens), LoRA tags (angle brackets), and embedding tags (square). */
    private static String slugify(String text, int n) {
        // For example, "A (masterpiece:1.2) cat <lora:x:0.8> on a [emb] red sofa, 4k" gives
        // "cat_on_red_sofa_4k". The bracketed parts are removed, and the one-letter "a" words are
        // dropped.
        String clean = text.replaceAll("[\\r\\n]+", " ")
                .replaceAll("\\([^)]*\\)", " ")
                .replaceAll("<[^>]*>", " ")
                .replaceAll("\\[[^\\]]*\\]", " ")
                .toLowerCase();
        // Any character outside a-z and 0-9 acts as a separator, including non-ASCII letters.
        String[] words = clean.split("[^a-z0-9]+");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String w : words) {
            if (w.isEmpty() || w.length() < 2) continue;
            if (sb.length() > 0) sb.append('_');
            sb.append(w);
            if (++count >= n) break;
        }
        // This falls back to "image", so a prompt with no usable words still yields a non-empty
        // {prompt}.
        return sb.length() == 0 ? "image" : sb.toString();
    }

    private static String safe(String s) {
        if (s == null) return "";
        // Strip FS-unsafe chars; keep as single word.
        return s.trim().replaceAll("[\\\\/:*?\"<>|]+", "_");
    }

    /* ---- Export ---- */

    void openExportDialog(PaneState P) {
        if (!requireGate(com.sytera.cullstack.license.FeatureGate::exportPipeline)) return;
        java.util.List<FileItem> selected = P.selected().stream()
                .filter(FileItem::isExportable).filter(FileItem::isImage).toList();
        if (selected.isEmpty()) return;

        ChoiceBox<String> formatCb = new ChoiceBox<>();
        formatCb.getItems().addAll("jpg", "png", "webp");
        formatCb.setValue(com.sytera.cullstack.util.AppPreferences.getExportFormat());

        TextField maxDimField = new TextField(String.valueOf(com.sytera.cullstack.util.AppPreferences.getExportMaxDim()));
        maxDimField.setPrefColumnCount(6);
        CheckBox keepOriginalSize = new CheckBox(Messages.t("dlg.export.original_size"));
        keepOriginalSize.setSelected(com.sytera.cullstack.util.AppPreferences.isExportOriginalSize());
        maxDimField.disableProperty().bind(keepOriginalSize.selectedProperty());

        Slider quality = new Slider(30, 100, com.sytera.cullstack.util.AppPreferences.getExportQuality());
        quality.setShowTickLabels(true); quality.setMajorTickUnit(10);
        Label qualityVal = new Label(String.valueOf((int) quality.getValue()));
        quality.valueProperty().addListener((o, a, b) -> _lambda$openExportDialog$1(qualityVal, o, a, b));

        // EXIF transfer and embedded XMP only take effect for JPEG output;
        // the XMP checkbox is disabled while the format isn't jpg.
        CheckBox transferExif = new CheckBox(Messages.t("dlg.export.keep_exif"));
        transferExif.setWrapText(true);
        transferExif.setSelected(com.sytera.cullstack.util.AppPreferences.isExportTransferExif());
        CheckBox includeXmp = new CheckBox(Messages.t("dlg.export.include_xmp"));
        includeXmp.setWrapText(true);
        includeXmp.setSelected(com.sytera.cullstack.util.AppPreferences.isExportIncludeXmp());
        includeXmp.disableProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> !"jpg".equalsIgnoreCase(formatCb.getValue()), formatCb.valueProperty()));

        FolderPicker destPicker = new FolderPicker(
                currentLocalDir != null ? new File(currentLocalDir, "export")
                                        : new File(System.getProperty("user.home"), "Cullstack Export"),
                "export");
        // "Same folder" toggle. Defaults on so output goes next to the source
        // files; turning it off enables the destination picker.
        CheckBox sameFolder = new CheckBox(Messages.t("dlg.export.same_folder"));
        sameFolder.setSelected(true);
        // If any selected item doesn't have a local file, disable the mode —
        // there's no source directory to drop output next to.
        if (selected.stream().anyMatch(it -> it.getLocalFile() == null)) {
            sameFolder.setSelected(false);
            sameFolder.setDisable(true);
        }
        destPicker.disableProperty().bind(sameFolder.selectedProperty());

        VBox content = new VBox(10,
                new Label(Messages.t("dlg.export.count", selected.size())),
                sameFolder,
                destPicker,
                new HBox(8, new Label(Messages.t("dlg.export.format_label")), formatCb,
                        new Label("  " + Messages.t("dlg.export.max_size_label")), maxDimField, keepOriginalSize),
                new HBox(8, new Label(Messages.t("settings.convert_quality")), quality, qualityVal),
                transferExif,
                includeXmp);
        content.setPadding(new Insets(14));
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.export.dialog_title"));
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog without pressing a button yields CANCEL through orElse, so only an
        // explicit OK proceeds.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // Only commit the folder picker's MRU + last-used when the user actually
        // chose the centralized mode. "Same folder" runs don't need it.
        boolean samePerFile = sameFolder.isSelected();
        // The picker's selection is remembered before the directory is checked or created.
        if (!samePerFile) destPicker.rememberSelection();
        File staticDestDir = samePerFile ? null : destPicker.getSelectedDirectory();
        if (!samePerFile && staticDestDir == null) { showError(Messages.t("error.could_not_create_dest", "")); return; }
        if (!samePerFile && !staticDestDir.exists() && !staticDestDir.mkdirs()) {
            showError(Messages.t("error.could_not_create_dest", staticDestDir));
            return;
        }

        String format = formatCb.getValue();
        int maxDim;
        // Unparseable input falls back to 2048 and values under 32 are raised to 32; there is no
        // upper cap. For example, "abc" gives 2048 and "10" gives 32. The field is parsed even
        // while original size is ticked, and the clamped value is what gets saved.
        try { maxDim = Integer.parseInt(maxDimField.getText().trim()); }
        catch (Exception e) { maxDim = 2048; }
        if (maxDim < 32) maxDim = 32;
        final int maxDimFinal = maxDim;
        final boolean originalSize = keepOriginalSize.isSelected();
        // The slider range of 30 to 100 maps to 0.30 to 1.00. The slider is continuous, so 85.6
        // gives 0.856 while the saved preference is truncated to 85.
        final float qualityVal01 = (float) quality.getValue() / 100.0f;

        // Preferences are saved only after OK and a usable destination. The early returns above
        // leave them unchanged.
        com.sytera.cullstack.util.AppPreferences.setExportFormat(format);
        com.sytera.cullstack.util.AppPreferences.setExportMaxDim(maxDimFinal);
        com.sytera.cullstack.util.AppPreferences.setExportOriginalSize(originalSize);
        com.sytera.cullstack.util.AppPreferences.setExportQuality((int) quality.getValue());
        final boolean keepExifFlag = transferExif.isSelected();
        com.sytera.cullstack.util.AppPreferences.setExportTransferExif(keepExifFlag);
        final boolean isJpegOutput = "jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format);
        final boolean writeXmp = includeXmp.isSelected();
        com.sytera.cullstack.util.AppPreferences.setExportIncludeXmp(writeXmp);

        // This work runs off the FX thread, so every control value is read into a final
        // beforehand. selected comes from toList() and is an unmodifiable snapshot, so selection
        // changes made during the run don't affect it.
        executor.submit(() -> {
            int ok = 0;
            for (FileItem it : selected) {
                File src = FileResolver.resolve(it);
                if (src == null) continue;
                try {
                    // Resolve the destination directory: source's parent when
                    // "Same folder" is on; the user-chosen directory otherwise.
                    File destDir = staticDestDir;
                    if (samePerFile) {
                        File srcLocal = it.getLocalFile();
                        if (srcLocal != null) destDir = srcLocal.getParentFile();
                    }
                    // Items skipped here or above are left out of the ok count but still count
                    // toward the total in the status.
                    if (destDir == null) continue;

                    String baseName = it.getName();
                    int dot = baseName.lastIndexOf('.');
                    if (dot > 0) baseName = baseName.substring(0, dot);
                    File out = new File(destDir, baseName + "." + format);
                    // When the target exists, the file name comes from uniqueCopyName instead.
                    if (out.exists()) out = uniqueCopyName(destDir, baseName + "." + format);

                    // HEIC / RAW are decoded to a BufferedImage first; other
                    // images go through Thumbnailator's file path.
                    Thumbnails.Builder<?> tb;
                    if (com.sytera.cullstack.service.ImageService.isHeicFile(src)
                            || com.sytera.cullstack.service.RawPreviewExtractor.isRawFile(src)) {
                        java.awt.image.BufferedImage bi =
                                com.sytera.cullstack.service.ImageService.readBufferedImageForExport(src);
                        if (bi == null) throw new java.io.IOException("decode failed: " + src);
                        boolean scale2 = !originalSize
                                && (bi.getWidth() > maxDimFinal || bi.getHeight() > maxDimFinal);
                        tb = Thumbnails.of(bi);
                        // Thumbnailator needs either size or scale before writing, so the
                        // no-resize path sets scale(1.0) rather than nothing. size(max, max) fits
                        // the image inside a square box and keeps the aspect ratio, so 6000x4000
                        // with max 2048 becomes about 2048x1365.
                        if (scale2) tb.size(maxDimFinal, maxDimFinal); else tb.scale(1.0);
                    } else {
                        // Unknown dimensions are treated as oversized.
                        int[] wh = originalSize ? null : com.sytera.cullstack.service.ImageService.sourceDimensions(src);
                        // A null dimension result counts as oversized, so a source whose header
                        // can't be read is still capped at the box.
                        boolean scale2 = !originalSize
                                && (wh == null || wh[0] > maxDimFinal || wh[1] > maxDimFinal);
                        tb = Thumbnails.of(src);
                        if (scale2) tb.size(maxDimFinal, maxDimFinal); else tb.scale(1.0);
                    }
                    tb.outputFormat(format).outputQuality(qualityVal01).toFile(out);

                    // Both steps run after toFile because they modify the file just written. With
                    // non-JPEG output, both are skipped even when ticked.
                    if (keepExifFlag && isJpegOutput) {
                        com.sytera.cullstack.service.ExifTransfer.copyEssentialExif(src, out, true);
                    }
                    // Embed XMP into the freshly-written JPEG.
                    if (writeXmp && isJpegOutput) {
                        com.sytera.cullstack.service.EmbeddedXmpWriter.write(out, it);
                    }
                    ok++;
                } catch (Exception e) { log.error("Export failed for " + src + ": " + e.getMessage()); }
            }
            final int finalOk = ok;
            // The status message and reloads go back to the FX thread. With split grid on, the
            // other pane is reloaded too, since it may show a folder just written to.
            Platform.runLater(() -> {
                showStatusMessage("Exported " + finalOk + " / " + selected.size()
                        + (samePerFile ? " next to the originals" : " to " + staticDestDir.getName()));
                reloadPaneInPlace(P);
                if (splitGridEnabled) {
                    PaneState other = (P.id == 1) ? pane2 : pane1;
                    if (other != null) reloadPaneInPlace(other);
                }
            });
        });
    }

    /**
     * Write XMP sidecars for the selected items. Items the
     * {@link SidecarExport} writer doesn't support are skipped; remote items
     * blocked offline are queued when pinned and skipped otherwise.
     */
    void exportSidecars(java.util.List<FileItem> selected, PaneState P) {
        if (!requireGate(com.sytera.cullstack.license.FeatureGate::xmpWriter)) return;
        executor.submit(() -> {
            int ok = 0, skipped = 0, deferred = 0;
            // One cache per run is shared by every export call in this loop and dropped
            // afterwards.
            java.util.Map<String, String> xmpCache =
                    new java.util.HashMap<>();
            for (FileItem it : selected) {
                // skipped counts unsupported items, offline items that aren't pinned, and failed
                // exports alike.
                if (!com.sytera.cullstack.service.SidecarExport.supports(it)) { skipped++; continue; }
                // The adapter stays null for local items.
                com.sytera.cullstack.service.RemoteAdapter adapter = it.isLocal() ? null : adapterFor(it);
                // Offline: pinned items are queued for later, the rest skipped.
                if (!it.isLocal()
                        && com.sytera.cullstack.service.OfflineStore.blocksFileOps(it, adapter)) {
                    if (com.sytera.cullstack.service.OfflinePins.get().protects(it)) {
                        com.sytera.cullstack.service.OfflineStore.get().enqueue(
                                it, com.sytera.cullstack.service.OfflineStore.Kind.XMP);
                        deferred++;
                    } else skipped++;
                    continue;
                }
                try { com.sytera.cullstack.service.SidecarExport.export(it, adapter, xmpCache); ok++; }
                catch (Exception ex) { skipped++; log.error("Sidecar export failed for " + it.getName() + ": " + ex.getMessage()); }
            }
            final int okFinal = ok, deferredFinal = deferred, skippedFinal = skipped;
            Platform.runLater(() -> {
                String msg = Messages.t("status.xmp_exported", okFinal)
                        + (deferredFinal > 0 ? "  " + Messages.t("offline.queued_writes", deferredFinal) : "")
                        + (skippedFinal > 0 ? "  " + Messages.t("status.xmp_skipped", skippedFinal) : "");
                showStatusMessage(msg);
                reloadPaneInPlace(P);
            });
        });
    }

    /**
     * Group image and video items by {@link #stackPrefixOf} and create a
     * stack for each group with 2+ members. The first item by natural name
     * order becomes the leader; the stack starts collapsed unless stacks
     * default to expanded. Ignores items already in a stack.
     */
    void autoStackByPrefix(PaneState P) {
        if (P == null) return;
        if (!com.sytera.cullstack.license.FeatureGate.manualAutoStack()) return;
        com.sytera.cullstack.service.RatingsStore ratings = com.sytera.cullstack.service.RatingsStore.get();
        // Group by extracted prefix.
        java.util.Map<String, java.util.List<FileItem>> groups = new java.util.LinkedHashMap<>();
        for (FileItem it : P.items()) {
            if (it == null || it.isDirectory() || it.isParentNav() || it.isHeader()) continue;
            if (!it.isImage() && !it.isVideo()) continue;
            String k = com.sytera.cullstack.service.StableKey.of(it);
            if (k == null || k.isEmpty()) continue;
            // Items already in a stack are never regrouped.
            if (P.stacks().stackId(k) != null) continue;
            String prefix = stackPrefixOf(it.getName());
            // Prefixes under two characters are ignored. "a_01.jpg" gives "a" and "_01.jpg" gives
            // "", so neither stacks.
            if (prefix == null || prefix.length() < 2) continue;
            groups.computeIfAbsent(prefix, x -> new java.util.ArrayList<>()).add(it);
        }
        int stacksCreated = 0, membersCollapsed = 0;
        for (java.util.Map.Entry<String, java.util.List<FileItem>> e : groups.entrySet()) {
            java.util.List<FileItem> members = e.getValue();
            if (members.size() < 2) continue;
            // Sort ascending by name so the FIRST member becomes leader.
            members.sort(java.util.Comparator.comparing(FileItem::getName, com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE));
            List<String> keys = members.stream()
                    .map(com.sytera.cullstack.service.StableKey::of)
                    .toList();
            String leaderKey = keys.get(0);
            // The last argument is the collapsed flag, the inverse of the expanded-by-default
            // preference.
            ratings.createStack(keys, leaderKey, !com.sytera.cullstack.util.AppPreferences.isStackDefaultExpanded());
            stacksCreated++;
            // This counts every member, including the leader.
            membersCollapsed += members.size();
        }
        Alert done = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
        done.setTitle(Messages.t("tools.autostack_prefix"));
        done.setHeaderText(null);
        done.setContentText(stacksCreated == 0
                ? Messages.t("tools.autostack_none")
                : Messages.t("tools.autostack_done", stacksCreated, membersCollapsed));
        // showAndWait only works on the FX application thread, so this method must be called from
        // it.
        done.showAndWait();
        // The view is refreshed only when at least one stack was created.
        if (stacksCreated > 0) refreshCurrentView();
    }

    /**
     * Returns the prefix used for grouping, or null for a null name. Heuristic:
     * <ol>
     *   <li>If the (extension-stripped) name ends in one or more numeric
     *       suffixes (separator + digits, or " (N)"), group by what precedes them.</li>
     *   <li>Else if a digit follows a space, hyphen or underscore, use the
     *       part before that separator.</li>
     *   <li>Else use the whole stem.</li>
     * </ol>
     * All prefixes are lower-cased for case-insensitive grouping.
     */
    private static String stackPrefixOf(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        // (1) trailing number suffixes
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^(.*?)([\\s\\-_]\\d+|\\s*\\(\\d+\\))+$").matcher(stem);
        if (m.matches()) {
            String prefix = m.group(1).trim().toLowerCase();
            return prefix;
        }
        // (2) first digit preceded by a separator; whatever's before the
        //     separator is the prefix.
        for (int i = 1; i < stem.length(); i++) {
            char c = stem.charAt(i);
            char prev = stem.charAt(i - 1);
            if (Character.isDigit(c) && (prev == '-' || prev == '_' || prev == ' ')) {
                return stem.substring(0, i - 1).toLowerCase();
            }
        }
        // No prefix candidate; use the whole stem so identical names group.
        return stem.toLowerCase();
    }

}
