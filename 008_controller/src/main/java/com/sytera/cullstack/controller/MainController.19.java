/*
 * Filters and selects items in a pane's file grid. applyGridFilter reads the pane's filter
 * settings into locals and installs one predicate on the pane's filtered list. That predicate also
 * reads fields and preferences each time it runs, so CLIP scores, the current folder and the
 * AI-detection switch take effect without rebuilding it. The date helpers turn preset names or
 * dialog picks into epoch-millisecond bounds, and creation times are cached per file path and
 * modification time. The selection helpers keep each pane's selected set and its anchor item and
 * index in step for single, toggle and range selection.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.Optional;
import javafx.scene.Scene;

public final class MainController {

    /**
     * Root folder whose path prefix is stripped from an item's parent path, so the text filter
     * matches only the part below it.
     */
    private File currentLocalDir;
    private Scene scene;
    /**
     * When non-null and a text filter is set, these scores replace name, path, comment and
     * metadata matching entirely.
     */
    private java.util.Map<FileItem, Float> clipScores;

 /**
  * Filter settings are copied into locals once, so later changes to the pane's settings show only
  * after this method runs again.
  */
 private void applyGridFilter(PaneState pane) {
        var rs = RatingsStore.get();
        int    minRating     = pane.getMinRating();
        int    tagFilter      = pane.getTagFilterId();
        String flagFilter    = pane.getFlagFilter();
        String colorFilter    = pane.getColorFilter();
        String textFilter     = pane.getTextFilter();
        String dateFilter     = pane.getDateFilter();
        long dateFrom;
        long dateTo;
        // Explicit bounds come from the pane; a non-positive upper bound means open-ended, e.g.
        // dateTo 0 becomes Long.MAX_VALUE.
        if ("range".equals(dateFilter) || "specific".equals(dateFilter)) {
            dateFrom = pane.getDateFrom();
            long rt = pane.getDateTo();
            dateTo = rt > 0L ? rt : Long.MAX_VALUE;
        } else {
 // A preset name such as "7d" gives local midnight six days ago as the lower bound, with no upper
 // bound.
 dateFrom = dateCutoffMillis(dateFilter);
            dateTo = Long.MAX_VALUE;
        }
        String mediaMode    = AppPreferences.getMediaFilterMode(); // global, not per pane
        String stackFilter = pane.getStackFilter();
        String aiFilter    = pane.getAiFilter();

        // Each check returns false at its first failure, so an item must pass every enabled filter
        // in order; the text filter comes last and its result is final.
        pane.filtered().setPredicate(item -> {
            if (item == null) return false;

            // Directories skip the media, date, stack, rating, tag, flag, color and AI filters;
            // the parent-navigation entry is always shown, and other folders are hidden only by a
            // text filter.
            if (item.isDirectory()) {
                if (item.isParentNav()) return true;

                if (textFilter != null && !textFilter.isEmpty()) {
                    String itemName = item.getName();
                    if (itemName == null) return false;
                    // Only the name is lowercased here, so the match ignores case only when the
                    // filter text is already lowercase.
                    return itemName.toLowerCase().contains(textFilter);
                }
                return true;
            }
            // Items that belong to none of the listed source kinds are always hidden.
            if (!item.isLocal() && !item.isWebDAV() && !item.isSFTP() && !item.isDropbox() && !item.isOneDrive() && !item.isPhotos() && !item.isGooglePhotos() && !item.isMobile())
                return false;
 // In isolation mode only members of the pane's isolation set pass.
 if (pane.isIsolate() && !pane.isolationSet().contains(item))
                return false;

            // ── Media type filter ────────────────────────────────
            if ("images".equals(mediaMode)) {
                if (item.isVideo()) return false;
            } else if ("videos".equals(mediaMode)) {
                if (item.isImage()) return false;
            }

            // ── Date created range filter ─────────────────────────
            if (dateFrom > 0 || dateTo < Long.MAX_VALUE) {
                long created = itemCreationMillis(item);
                if (created < dateFrom || created > dateTo) return false;
            }

 // "stacks_only" shows only stacked items, and from a collapsed stack only its pick; "stacks_flat"
 // shows every stacked item; any other value keeps unstacked items and hides the non-pick members
 // of collapsed stacks.
 String sp = StableKey.of(item);
            String stackId = rs.getStackId(sp);
            if ("stacks_only".equals(stackFilter)) {
 if (stackId == null) return false;
                if (rs.isStackCollapsed(stackId) && !rs.isStackPick(sp)) return false;
            } else if ("stacks_flat".equals(stackFilter)) {
 if (stackId == null) return false;
            } else {
                if (stackId != null && rs.isStackCollapsed(stackId) && !rs.isStackPick(sp))
                    return false;
            }

            // ── Rating filter ────────────────────────────────────
            if (minRating > 0 && rs.getStars(item) < minRating) return false;

            // ── Tag filter ───────────────────────────────────────
            if (tagFilter >= 0) {
                boolean hasTag = false;
                for (var t : rs.tagsForFile(item)) {
                    if (t.id() == tagFilter) { hasTag = true; break; }
                }
                if (!hasTag) return false;
            }

            // ── Flag filter ──────────────────────────────────────
            var flag = rs.getFlag(item);
            // A null flag filter counts as "All", and values without a case, such as "All", pass
            // every item.
            switch (flagFilter == null ? "All" : flagFilter) {
                case "Pick"     -> { if (flag != RatingsStore.Flag.PICK) return false; }
                case "Reject"   -> { if (flag != RatingsStore.Flag.REJECT) return false; }
                case "Unflagged"-> { if (flag != RatingsStore.Flag.NONE) return false; }
            }

            // ── Color filter ──────────────────────────────────────
            if (colorFilter != null && !"All".equals(colorFilter)) {
                var color = rs.getColor(item);
                if ("None".equals(colorFilter)) {
                    if (color != RatingsStore.ColorLabel.NONE) return false;
                } else {
                    if (!color.name().equalsIgnoreCase(colorFilter)) return false;
                }
            }

            // ── AI content filter ────────────────────────────────
            if (AppPreferences.isAiDetectionEnabled()) {
                if (aiFilter != null && !"all".equals(aiFilter)) {
                    var fm = item.getLocalFile();
                    if (fm != null && item.isImage()) {
                        boolean isAi = PromptMetadata.isLikelyAi(fm);
                        if ("ai_only".equals(aiFilter)     && !isAi) return false;
                        if ("non_ai_only".equals(aiFilter) && isAi)  return false;
                    } else {
 if ("ai_only".equals(aiFilter)) return false;
                    }
                }
            }


            // -- Text filter ------------------------------------
            if (textFilter != null && !textFilter.isEmpty()) {
                // CLIP mode active?
                if (clipScores != null) {
                    // Items not in the CLIP result set are hidden
                    var score = clipScores.get(item);
                    // The threshold is read from preferences for each item; items without a score
                    // are hidden.
                    return score != null && score >= clipScoreThreshold();
                }
                String iName = item.getName();
 if(iName.toLowerCase().contains(textFilter)) return true;
                // --- Source directory / path ---
                File f = item.getLocalFile();
                if (f != null && f.getParentFile() != null) {
                    String dirPath = f.getParentFile().getPath();
                    // Relative portion only (strip current folder prefix)
                    if (currentLocalDir != null) {
                        String rootPath = currentLocalDir.getPath();
                        if (dirPath.startsWith(rootPath)) {
                            dirPath = dirPath.substring(rootPath.length());
                        }
                    }
                    if (!dirPath.isEmpty() && dirPath.toLowerCase().contains(textFilter))
                        return true;
                }
                // --- Comment text ---
                String comment = rs.getComment(item);
                if (comment != null && !comment.isEmpty() && comment.toLowerCase().contains(textFilter))
                    return true;
                // --- Prompt metadata ---
                File fm = item.getLocalFile();
                if (fm != null && item.isImage()) {
                    // Prompt, negative prompt, model and source are searched only for image files;
                    // a null result skips this step.
                    PromptMetadata meta = PromptMetadata.read(fm);
                    if (meta != null) {
                        if ((contains(meta.prompt,   textFilter))) return true;
                        if ((contains(meta.negative,  textFilter))) return true;
                        if ((contains(meta.model,     textFilter))) return true;
                        if ((contains(meta.source,    textFilter))) return true;
                    }
                }
                return false;
            }
            return true;
        });
        // Sync the status file count with what's currently shown.
        if (pane.id == 1) updateStatusFileCount(pane.filtered().size());
 }

    /** Current CLIP similarity threshold from preferences. */
    private float clipScoreThreshold() {
        // Read on every call, with no caching here.
        return AppPreferences.getClipSimilarityThreshold();
    }

    /** True if {@code haystack} contains {@code needleLower}. Null-safe. */
    private static boolean contains(String haystack, String needleLower) {
        // Only the haystack is lowercased, so the needle must already be lowercase for a
        // case-insensitive match.
        return haystack != null && haystack.toLowerCase().contains(needleLower);
    }

    /**
     * Millisecond timestamp for a quick date-range cutoff filter.
     * Returns the local midnight at the start of the named range, or 0 for none.
     */
    private static long dateCutoffMillis(String range) {
        // "7d" and "30d" count today plus 6 or 29 earlier days. "month" and "year" start on day
        // one of the current month or year. Unknown names return 0, meaning no lower bound.
        if (range == null || "All".equals(range)) return 0L;
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        java.time.LocalDate today = java.time.LocalDate.now(zone);
        java.time.LocalDate start = switch (range) {
            case "today"  -> today;
            case "7d"     -> today.minusDays(6);
            case "30d"    -> today.minusDays(29);
            case "month"  -> today.withDayOfMonth(1);
            case "year"   -> today.withDayOfYear(1);
            default       -> null;
        };
        if (start == null) return 0L;
        // Midnight is taken in the system default zone, so the cutoff follows the local calendar
        // day.
        return start.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * Keys combine the absolute path and the last-modified time, so a changed file gets a new
     * entry. The concurrent map allows access from more than one thread.
     */
    private final java.util.Map<String, Long> creationTimeCache = new java.util.concurrent.ConcurrentHashMap<>();
 /**
     * Returns the item's creation timestamp as epoch millis, falling back to
     * last-modified. Used by the date-range filter.
     */
    private long itemCreationMillis(FileItem item) {
        // Items without a local file use their own last-modified value and are not cached. A
        // non-positive creation time, or any exception while reading attributes, falls back to the
        // file's last-modified time.
        if (item == null) return 0L;
        File f = item.getLocalFile();
        if (f == null) return item.getLastModified();
        String cacheKey = f.getAbsolutePath() + "|" + f.lastModified();
        Long cached = creationTimeCache.get(cacheKey);
        if (cached != null) return cached;
        long result;
        try {
            java.nio.file.attribute.BasicFileAttributes attrs =
                java.nio.file.Files.readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes.class);
            result = attrs.creationTime().toMillis();
            if (result <= 0) result = f.lastModified();
        } catch (Exception ex) {
            result = f.lastModified();
        }
        // Once it holds more than 200,000 entries, the whole cache is emptied before the new entry
        // is added.
        if (creationTimeCache.size() > 200_000) creationTimeCache.clear();
        creationTimeCache.put(cacheKey, result);
        return result;
    }


 /**
  * Formats the lower bound as yyyy-MM-dd. "specific", or an upper bound that is non-positive or
  * open, gives only that date; otherwise both dates are joined with an en dash.
  */
 private static String formatDateWindow(String filter, long from, long to) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        java.time.format.DateTimeFormatter fmt =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String a = java.time.Instant.ofEpochMilli(from).atZone(zone).toLocalDate().format(fmt);
        if ("specific".equals(filter) || to <= 0 || to == Long.MAX_VALUE) return a;
        String b = java.time.Instant.ofEpochMilli(to).atZone(zone)
                                   .toLocalDate().format(fmt);
        return a + " \u2013 " + b;
    }

    /**
     * Show a small modal asking the user for a date or a from→to range.
     * Returns {@code {fromMillis, toMillis}} on OK, or {@code null} when the
     * dialog is cancelled or the user leaves the picker empty. Times are
     * computed at midnight in {@link java.time.ZoneId#systemDefault()} so
     * the cutoff tracks the user's wall-clock day, not UTC.
     *
     * @param singleDay {@code true} → "On date" prompt with one date picker;
     *                  {@code false} → "Date range" dialog with From/To pickers.
     */
    private long[] promptDateRange(boolean singleDay) {
        // Both pickers start at today, but the To picker is placed in the grid only in range mode.
        java.time.LocalDate today = java.time.LocalDate.now();
        javafx.scene.control.DatePicker fPick = new javafx.scene.control.DatePicker(today);
        javafx.scene.control.DatePicker tPick = new javafx.scene.control.DatePicker(today);
        javafx.scene.layout.GridPane gp = new javafx.scene.layout.GridPane();
        gp.setHgap(10); gp.setVgap(10);
        gp.setPadding(new javafx.geometry.Insets(14));
        if (singleDay) {
            gp.add(new javafx.scene.control.Label(Messages.t("datefilter.on")), 0, 0);
            gp.add(fPick, 1, 0);
        } else {
            gp.add(new javafx.scene.control.Label(Messages.t("datefilter.from")), 0, 0);
            gp.add(fPick, 1, 0);
            gp.add(new javafx.scene.control.Label(Messages.t("datefilter.to")),   0, 1);
            gp.add(tPick, 1, 1);
        }
 javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dlg = owned(new javafx.scene.control.Dialog<>());
        dlg.setTitle(Messages.t(singleDay ? "datefilter.specific_title"
                                 : "datefilter.range_title"));
        dlg.getDialogPane().setContent(gp);
        dlg.getDialogPane().getButtonTypes().addAll(
            javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);
        // Copies the main scene's stylesheets so the dialog uses the same styling.
        if (scene != null)
            dlg.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        Optional<javafx.scene.control.ButtonType> r = dlg.showAndWait();
        // Closing the dialog, or choosing Cancel, returns null.
        if (r.isEmpty() || r.get() != javafx.scene.control.ButtonType.OK) return null;
        java.time.LocalDate from = fPick.getValue();
        if (from == null) return null;
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        long fromMs, toMs;
        if (singleDay) {
            fromMs = from.atStartOfDay(zone).toInstant().toEpochMilli();
            // The upper bound is the next local midnight minus 1 ms, so the whole chosen day is
            // included, ending at 23:59:59.999.
            toMs   = from.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L;
        } else {
            // An empty To picker falls back to From, and reversed dates are swapped, so fromMs is
            // never after toMs.
            java.time.LocalDate to = tPick.getValue() != null ? tPick.getValue() : from;
            if (to.isBefore(from)) { java.time.LocalDate tmp = from; from = to; to = tmp; }
            fromMs = from.atStartOfDay(zone).toInstant().toEpochMilli();
            toMs   = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L;
        }
        return new long[]{ fromMs, toMs };
    }

    // ── Selection helpers (paned grid) ──

    private static boolean isUnselectable(FileItem fi) {
        // Null items, parent-navigation entries and headers can never be selected.
        return fi == null || fi.isParentNav() || fi.isHeader();
    }

    /**
     * Replaces the whole selection and records this item and its sorted index as the anchor for
     * later range selection.
     */
    private void selectSingle(FileItem fi, int sortedIndex, PaneState pane) {
        if (isUnselectable(fi)) return;
        pane.selected().clear();
        pane.selected().add(fi);
        pane.setLastSelection(fi);
        pane.setLastSelectionIndex(sortedIndex);
        if (pane.grid() != null) pane.grid().requestFocus();
    }

    /**
     * Flips this item's membership and moves the anchor to it, leaving other selected items as
     * they are.
     */
    private void toggleSelection(FileItem fi, int sortedIndex, PaneState pane) {
        if (isUnselectable(fi)) return;
        if (pane.selected().contains(fi))
            pane.selected().remove(fi);
        else
            pane.selected().add(fi);
        pane.setLastSelection(fi);
        pane.setLastSelectionIndex(sortedIndex);
        if (pane.grid() != null) pane.grid().requestFocus();
    }

    private void rangeSelect(FileItem fi, int sortedIndex, PaneState pane) {
        if (isUnselectable(fi)) return;
        // With no anchor index (negative), a range click acts as a single selection.
        if (pane.getLastSelectionIndex() < 0) {
            selectSingle(fi, sortedIndex, pane);
            return;
        }
        // Selects the inclusive span between anchor and click, stops at the end of the sorted
        // list, and skips unselectable items. The anchor index is not moved, so anchor 3 then
        // clicks at 7 and 1 give 3..7, then 1..3.
        int from = Math.min(pane.getLastSelectionIndex(), sortedIndex);
        int to   = Math.max(pane.getLastSelectionIndex(), sortedIndex);
        pane.selected().clear();
        for (int i = from; i <= to && i < pane.sorted().size(); i++) {
            FileItem candidate = pane.sorted().get(i);
            if (!isUnselectable(candidate)) pane.selected().add(candidate);
        }
        pane.setLastSelection(fi);
        if (pane.grid() != null) pane.grid().requestFocus();
    }

    /**
     * Returns the item's parent folder relative to the pane's source folder. It is empty when that
     * folder is the source folder itself or lies outside it, when either file is missing, or when
     * relativize throws.
     */
    private static String relativeSubpath(PaneState pane, FileItem fi) {
        try {
            File root = pane.getSourceDir();
            File f    = fi.getLocalFile();
            if (root == null || f == null || f.getParentFile() == null) return "";
            String rel = root.toPath().relativize(f.getParentFile().toPath()).toString();
            return (rel.isEmpty() || rel.startsWith("..")) ? "" : rel;
        } catch (Exception e) {
            return "";
        }
    }

}
