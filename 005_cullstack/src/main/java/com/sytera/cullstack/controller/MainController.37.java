package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * EXIF reads for the side panel run on this pool.
     */
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    // ---- Progress overlay ----
    ProgressIndicator previewSpinner;
    PauseTransition previewSpinnerDelay;

    // ---- Preview ----
    private javafx.scene.layout.HBox previewPhotoToolbar;
    private java.util.List<FileItem> previewImageList = java.util.List.of();
    /**
     * -1 goes with an empty previewImageList and means no image is selected.
     */
    private int                      previewImageIndex = -1;

    private boolean previewCropActive;
    private javafx.scene.image.ImageView  previewImageView;

    private VideoPlayerControl previewPlayer;

    private java.io.File              previewPendingFullFile;
    private boolean                   previewFullRequested = false;
    /**
     * Load generation. Incremented by {@link #clearPreview} on every
     * preview switch so an image load that started earlier can tell that
     * its result is stale.
     */
    private final AtomicInteger previewLoadEpoch = new AtomicInteger(0);
    private javafx.scene.control.Label previewInfoLabel;
    private javafx.scene.control.TextArea previewCommentField;
    private com.sytera.cullstack.model.FileItem previewCommentItem;
    private com.sytera.cullstack.ui.RatingBadge previewRatingBadge;
    private String previewCommentLastSaved = "";

    // ---- IPTC editor — inline metadata editor in the preview panel ----
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, javafx.scene.control.TextField>
            iptcFieldEditors = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    /**
     * Last value per field known to match the store; a field counts as dirty when its text differs
     * from this.
     */
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, String>
            iptcLastSaved = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, javafx.scene.control.Label>
            iptcFieldCounters = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    private javafx.scene.control.Label iptcKeywordsLabel;

    // ---- EXIF side panel — collapsible TitledPane showing the file's metadata ----
    javafx.scene.control.TitledPane exifPanel;
    private javafx.scene.layout.GridPane exifGrid;
    private javafx.animation.Timeline previewDebounceTimer;
    private volatile int previewVideoGen;
    // Generation for the EXIF panel, bumped on every refresh. A pending
    // background task or the 300 ms delay compares its captured gen to the
    // live counter and bails on mismatch.
    private long exifGeneration;
    /**
     * One shared delay for remote EXIF reads; playFromStart restarts it rather than queueing
     * another.
     */
    private final javafx.animation.PauseTransition exifDelay =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(300));

    /** Live count of active-pane selected items. Bound to action-row visibility. */
    private final IntegerProperty activeSelectionCountProperty = new SimpleIntegerProperty(0);

    /**
     * Needs previewImageView and previewInfoLabel built, since they are used without null checks;
     * every other widget here is optional.
     */
    private void clearPreview() {
        if (previewDebounceTimer != null) { previewDebounceTimer.stop(); previewDebounceTimer = null; }
        if (previewSpinnerDelay != null) previewSpinnerDelay.stop();
        if (previewSpinner != null) previewSpinner.setVisible(false);
        previewVideoGen++;
        previewLoadEpoch.incrementAndGet();  // invalidate any in-flight image load
        previewPendingFullFile = null;
        previewFullRequested   = false;
        // Drop pan/zoom state.
        resetPreviewZoom();
        // Drop transient crop state.
        if (previewCropActive) exitPreviewCropMode(false);
        if (previewPlayer != null) {
            previewPlayer.dispose();
            previewPlayer.setVisible(false);
            previewPlayer.setManaged(false);
        }
        if (previewPhotoToolbar != null) {
            previewPhotoToolbar.setVisible(false);
            previewPhotoToolbar.setManaged(false);
        }
        previewImageList = java.util.List.of();
        previewImageIndex = -1;
        previewImageView.setImage(null);
        previewImageView.setVisible(false);
        previewInfoLabel.setText("");

        // Commit any pending comment edits.
        savePreviewCommentIfDirty();
        // Same flush for the IPTC inline editor.
        commitDirtyIptcFields();
        // Must stay after the comment and IPTC flushes above: both return early once
        // previewCommentItem is null, so clearing it first would silently drop pending edits.
        previewCommentItem = null;
        if (previewRatingBadge != null) previewRatingBadge.refresh();
        previewCommentLastSaved = "";
        if (previewCommentField != null) {
            previewCommentField.setText("");
            previewCommentField.setDisable(true);
        }
        // With previewCommentItem now null, this clears and disables every IPTC field and empties
        // iptcLastSaved, so no stale field stays dirty for the next file.
        refreshIptcEditorFromStore();
        // With no item, this only bumps exifGeneration and empties the grid, which cancels any
        // EXIF read still pending for the old file.
        refreshExifPanel();
    }

    /**
     * Commits whatever is currently in every dirty IPTC field to the store
     * and pushes the matching undo command.
     */
    private void commitDirtyIptcFields() {
        // Each field is checked on its own, so only changed fields push an undo command and a
        // clean field adds nothing.
        for (com.sytera.cullstack.service.IptcStore.Field f : iptcFieldEditors.keySet()) {
            saveIptcFieldIfDirty(f);
        }
    }

    private void savePreviewCommentIfDirty() {
        if (previewCommentItem == null || previewCommentField == null) {
            return;
        }
        // Comments are only persisted when the feature is enabled.
        if (!com.sytera.cullstack.license.FeatureGate.comments()) return;
        String current = previewCommentField.getText();
        if (current == null) {
            current = "";
        }
        // Unchanged text causes no store write; null text counts as empty.
        if (current.equals(previewCommentLastSaved)) {
            return;
        }
        RatingsStore.get().setComment(previewCommentItem, current);
        previewCommentLastSaved = current;
    }

    /**
     * Builds the collapsible IPTC metadata editor pane. Initial visibility
     * follows {@link AppPreferences#isShowIptcEditor()} and the IPTC editor
     * feature gate.
     */
    private TitledPane buildIptcEditorPane() {
        // Three-column grid: label, a fill-the-rest column for the field,
        // then a column for the apply-to-selection button.
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.setPadding(new Insets(8, 12, 8, 12));
        javafx.scene.layout.ColumnConstraints labelCol =
                new javafx.scene.layout.ColumnConstraints();
        labelCol.setMinWidth(80);
        labelCol.setPrefWidth(90);
        labelCol.setHalignment(javafx.geometry.HPos.RIGHT);
        javafx.scene.layout.ColumnConstraints fieldCol =
                new javafx.scene.layout.ColumnConstraints();
        fieldCol.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        fieldCol.setFillWidth(true);
        javafx.scene.layout.ColumnConstraints conflictCol =
                new javafx.scene.layout.ColumnConstraints();
        conflictCol.setHgrow(javafx.scene.layout.Priority.NEVER);
        grid.getColumnConstraints().addAll(labelCol, fieldCol, conflictCol);

        int gridRow = 0;

        // One row per IPTC field: label, text field with a character counter
        // below it, and an apply-to-selection button.
        for (com.sytera.cullstack.service.IptcStore.Field f :
                com.sytera.cullstack.service.IptcStore.Field.values()) {
            // The label key is built from the lowercased enum constant name, so a constant named
            // CITY reads "iptc.field.city".
            String prefix = "iptc.field." + f.name().toLowerCase();
            javafx.scene.control.Label label = new javafx.scene.control.Label(Messages.t(prefix));
            label.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");

            javafx.scene.control.TextField field = new javafx.scene.control.TextField();
            field.setStyle("-fx-font-size: 0.85em;");

            field.focusedProperty().addListener((obs, o, n) -> _lambda$buildIptcEditorPane$0(f, obs, o, n));
            field.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED,
                    ke -> _lambda$buildIptcEditorPane$1(f, ke));
            // commitDirtyIptcFields and refreshIptcEditorFromStore reach only fields registered
            // here; before this runs, both do nothing for fields.
            iptcFieldEditors.put(f, field);

            javafx.scene.control.Label counter = new javafx.scene.control.Label();
            counter.setStyle("-fx-text-fill: -cs-text-faint; -fx-font-size: 0.85em;");
            iptcFieldCounters.put(f, counter);
            field.textProperty().addListener((obs, old, newVal) -> _lambda$buildIptcEditorPane$2(f, obs, old, newVal));

            javafx.scene.layout.VBox fieldWrap = new javafx.scene.layout.VBox(2, field, counter);

            javafx.scene.control.Button applyBtn = new javafx.scene.control.Button("⇲");
            applyBtn.setTooltip(new javafx.scene.control.Tooltip(Messages.t("iptc.apply_to_selection")));
            applyBtn.setStyle("-fx-padding: 2 6 2 6; -fx-font-size: 0.85em;");
            applyBtn.setOnAction(e -> _lambda$buildIptcEditorPane$3(f, e));
            // Visible only with multi-select.
            applyBtn.visibleProperty().bind(activeSelectionCountProperty.greaterThan(1));
            applyBtn.managedProperty().bind(applyBtn.visibleProperty());

            grid.add(label, 0, gridRow);
            grid.add(fieldWrap, 1, gridRow);
            grid.add(applyBtn, 2, gridRow);
            gridRow++;
        }

        // Keywords — read-only summary of the file's tags plus a manage button.
        javafx.scene.control.Label keywordsLabel =
                new javafx.scene.control.Label(Messages.t("iptc.field.keywords"));
        keywordsLabel.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");
        iptcKeywordsLabel = new javafx.scene.control.Label("");
        iptcKeywordsLabel.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");
        iptcKeywordsLabel.setWrapText(true);
        javafx.scene.control.Button keywordsBtn =
                new javafx.scene.control.Button(Messages.t("iptc.manage_tags"));
        keywordsBtn.setStyle("-fx-padding: 2 6 2 6; -fx-font-size: 0.85em;");
        keywordsBtn.setOnAction(e -> _lambda$buildIptcEditorPane$4(e));
        grid.add(keywordsLabel, 0, gridRow);
        grid.add(iptcKeywordsLabel, 1, gridRow);
        grid.add(keywordsBtn, 2, gridRow);
        gridRow++;

        // Template row: apply a saved preset or save the current values as one.
        javafx.scene.control.Label tplLabel =
                new javafx.scene.control.Label(Messages.t("iptc.field.template"));
        tplLabel.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");
        javafx.scene.control.Button applyTemplateBtn =
                new javafx.scene.control.Button(Messages.t("iptc.template.apply"));
        applyTemplateBtn.setStyle("-fx-padding: 2 8 2 8; -fx-font-size: 0.85em;");
        applyTemplateBtn.setOnAction(e -> _lambda$buildIptcEditorPane$5(applyTemplateBtn, e));
        javafx.scene.control.Button saveTemplateBtn =
                new javafx.scene.control.Button(Messages.t("iptc.template.save"));
        saveTemplateBtn.setStyle("-fx-padding: 2 8 2 8; -fx-font-size: 0.85em;");
        saveTemplateBtn.setOnAction(e -> _lambda$buildIptcEditorPane$6(e));
        javafx.scene.layout.HBox templateBtns =
                new javafx.scene.layout.HBox(6, applyTemplateBtn, saveTemplateBtn);
        grid.add(tplLabel, 0, gridRow);
        grid.add(templateBtns, 1, gridRow);
        // column 2 stays empty for the template row.

        javafx.scene.control.TitledPane pane =
                new javafx.scene.control.TitledPane(Messages.t("iptc.section_title"), grid);
        pane.setExpanded(false);
        pane.setStyle("-fx-text-fill: -cs-text;");
        javafx.scene.layout.VBox.setMargin(pane, new Insets(0, 8, 8, 8));
        // Shown only when the preference and the feature gate both allow it.
        boolean show = AppPreferences.isShowIptcEditor()
                && com.sytera.cullstack.license.FeatureGate.iptcEditor();
        pane.setVisible(show);
        pane.setManaged(show);

        // External IPTC change subscription: refresh the editor when the
        // record of the shown file changes.
        com.sytera.cullstack.service.IptcStore.get().addChangeListener(key -> {
            if (previewCommentItem == null) return;
            if (!key.equals(com.sytera.cullstack.service.StableKey.of(previewCommentItem))) return;
            javafx.application.Platform.runLater(this::refreshIptcEditorFromStore);
        });
        return pane;
    }

    /**
     * Builds the EXIF side panel. Initial visibility follows
     * {@link AppPreferences#isShowExifPanel()}.
     */
    private javafx.scene.control.TitledPane buildExifPanel() {
        exifGrid = new javafx.scene.layout.GridPane();
        exifGrid.setHgap(10);
        exifGrid.setVgap(2);
        exifGrid.setPadding(new Insets(6, 8, 8, 8));

        javafx.scene.control.TitledPane pane =
                new javafx.scene.control.TitledPane(Messages.t("exif.section_title"), exifGrid);
        pane.setExpanded(false);
        pane.setStyle("-fx-text-fill: -cs-text;");
        javafx.scene.layout.VBox.setMargin(pane, new Insets(0, 8, 8, 8));
        boolean show = AppPreferences.isShowExifPanel();
        pane.setVisible(show);
        pane.setManaged(show);
        return pane;
    }

    /**
     * Refreshes the preview-pane EXIF panel for the currently-shown item.
     * Bumps {@link #exifGeneration} on every call so any pending delay or
     * background task that hasn't yet published bails out instead of
     * overwriting a newer state. While reading, the panel title shows
     * "Reading…"; local items load immediately, remote items after
     * {@link #exifDelay}.
     */
    void refreshExifPanel() {
        if (exifGrid == null || exifPanel == null) return;
        // Bump the gen first so any in-flight or already-scheduled work bails out.
        final long gen = ++exifGeneration;
        // Cancels the delay for an earlier remote item so its task never starts.
        exifDelay.stop();
        exifGrid.getChildren().clear();
        exifPanel.setText(Messages.t("exif.section_title"));
        final FileItem item = previewCommentItem;
        // A hidden panel reads nothing and keeps no pending work, so showing it again needs
        // another refresh. A collapsed but visible panel still reads.
        if (item == null || !exifPanel.isVisible()) return;
        final Runnable task = () -> {
            if (gen != exifGeneration) return;
            exifPanel.setText(Messages.t("exif.section_title") + " — " +
                    Messages.t("dlg.metadata.reading"));
            executor.submit(() -> {
                java.util.LinkedHashMap<String, String> info = new java.util.LinkedHashMap<>();
                com.sytera.cullstack.service.MetadataReport.Readable readable = null;
                try {
                    // Checked again on the worker so a read that was superseded while queued is
                    // skipped.
                    if (gen == exifGeneration) {
                        readable = com.sytera.cullstack.service.MetadataReport.readable(
                                item,
                                item.isLocal() ? null : adapterFor(item),
                                false);
                        if (readable != null) {
                            info = com.sytera.cullstack.service.ImageService
                                    .getExifSummary(readable.file());
                        }
                    }
                } catch (Exception e) {
                    // metadata load failed — leave info empty
                    log.debug("EXIF panel: " + item.getName() + ": " + e.getMessage());
                } finally {
                    // Runs even when reading fails, so a temporary copy of a remote file is always
                    // removed.
                    if (readable != null && readable.temporary()) readable.file().delete();
                }
                final java.util.LinkedHashMap<String, String> fin = info;
                Platform.runLater(() -> {
                    // Checked once more on the FX thread because a newer refresh may have started
                    // while the read was in progress.
                    if (gen != exifGeneration) return;
                    showExif(fin);
                });
            });
        };
        // Local items load at once. Remote items wait 300 ms, and each call restarts the delay, so
        // paging quickly through remote files reads only the last one.
        if (item.isLocal()) task.run();
        else { exifDelay.setOnFinished(e -> _lambda$refreshExifPanel$3(task, e)); exifDelay.playFromStart(); }
    }

    private void showExif(java.util.LinkedHashMap<String, String> info) {
        exifGrid.getChildren().clear();
        // Resetting the title here also removes the "Reading…" suffix the task set.
        if (info.isEmpty()) {
            javafx.scene.control.Label none = new javafx.scene.control.Label(Messages.t("exif.no_data"));
            none.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            exifGrid.add(none, 0, 0);
            exifPanel.setText(Messages.t("exif.section_title"));
            return;
        }
        // Promote a short camera summary into the header so the panel
        // is glanceable when collapsed: "EXIF — Sony A7 III · 24mm · ISO 400".
        StringBuilder header = new StringBuilder();
        // These keys must match the ones produced by getExifSummary. Missing keys are skipped, and
        // the separator goes only between parts that are present: with no camera the header reads
        // "24mm · ISO 400".
        String camera = info.get("Camera");
        if (camera != null) header.append(camera);
        String focal = info.get("Focal length");
        if (focal != null) header.append(header.length() > 0 ? " · " : "").append(focal);
        String iso = info.get("ISO");
        if (iso != null) header.append(header.length() > 0 ? " · " : "").append(iso);
        String headerText = Messages.t("exif.section_title");
        if (header.length() > 0) headerText += " — " + header;
        exifPanel.setText(headerText);

        int row = 0;
        for (var e : info.entrySet()) {
            javafx.scene.control.Label k = new javafx.scene.control.Label(e.getKey() + ":");
            k.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            javafx.scene.control.Label v = new javafx.scene.control.Label(e.getValue());
            v.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");
            v.setWrapText(true);
            v.setMaxWidth(220);
            exifGrid.add(k, 0, row);
            exifGrid.add(v, 1, row);
            row++;
        }
        // Maps button for the GPS value, in the value column below the rows.
        String gps = info.get("GPS");
        if (gps != null) {
            javafx.scene.control.Button btn = new javafx.scene.control.Button(
                    Messages.t("dialog.info.open_in_maps"));
            btn.setStyle("-fx-padding: 1 6 1 6; -fx-font-size: 0.85em;");
            btn.setOnAction(e -> _lambda$showExif$0(gps, e));
            // Placed in the value column on the row after the last entry, since row now equals the
            // entry count.
            exifGrid.add(btn, 1, row);
        }
    }

    // ------------------------------------------------------------------
    // IPTC editor — refresh / save / template
    // ------------------------------------------------------------------

    /**
     * Pulls the saved IPTC record for {@link #previewCommentItem} into the editor
     * fields. With no item, clears and disables the fields. The store-change
     * listener also calls it for external writes.
     */
    private void refreshIptcEditorFromStore() {
        if (previewCommentItem == null) {
            iptcFieldEditors.values().forEach(tf -> { tf.setText(""); tf.setDisable(true); });
            iptcFieldCounters.forEach((f, lab) -> updateIptcFieldCounter(f, 0));
            iptcLastSaved.clear();
            if (iptcKeywordsLabel != null) iptcKeywordsLabel.setText("");
            return;
        }
        // A Record is expected from the store even for a file with no IPTC data, since r.get is
        // called on it directly.
        com.sytera.cullstack.service.IptcStore.Record r =
                com.sytera.cullstack.service.IptcStore.get().get(previewCommentItem);
        for (var entry : iptcFieldEditors.entrySet()) {
            var f = entry.getKey();
            javafx.scene.control.TextField tf = entry.getValue();
            // Missing values show and count as empty strings, matching how saveIptcFieldIfDirty
            // treats a null field text.
            String v = r.get(f);
            String s = (v == null) ? "" : v;
            // Skip while the user is mid-edit so an external sync doesn't
            // wipe in-progress typing.
            if (!tf.isFocused()) tf.setText(s);
            tf.setDisable(false);
            iptcLastSaved.put(f, s);
            updateIptcFieldCounter(f, s.length());
        }
        // Keywords are a read-only summary of the tags applied to the file.
        if (iptcKeywordsLabel != null) {
            java.util.List<com.sytera.cullstack.service.RatingsStore.Tag> tags =
                    com.sytera.cullstack.service.RatingsStore.get().tagsForFile(previewCommentItem);
            // Tag names are joined in store order with ", ".
            if (tags.isEmpty()) {
                iptcKeywordsLabel.setText(Messages.t("iptc.no_keywords"));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tags.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(tags.get(i).name());
                }
                iptcKeywordsLabel.setText(sb.toString());
            }
        }
    }

    /**
     * Commits the field's current text to the store + pushes an
     * {@link UndoStack.Command} that flips between the new value and the
     * {@link #iptcLastSaved}. No-op when the value didn't change since last
     * save — keeps the undo log free of "edit to same value" noise.
     */
    private void saveIptcFieldIfDirty(
            com.sytera.cullstack.service.IptcStore.Field f) {
        if (previewCommentItem == null) return;
        javafx.scene.control.TextField tf = iptcFieldEditors.get(f);
        if (tf == null) return;
        String cur = (tf.getText() == null) ? "" : tf.getText();
        String prev = iptcLastSaved.getOrDefault(f, "");
        if (cur.equals(prev)) return;
        // Over-limit text is never saved and iptcLastSaved is left alone, so the field stays dirty
        // and is rechecked on every later commit.
        if (cur.length() > f.maxLength) {
            // Over the field's limit: leave it unsaved.
            return;
        }
        FileItem item = previewCommentItem;
        // There is no direct store write here; the forward runnable is the only setField call. It
        // captures item, cur and prev now, so undo and redo hit the right file after the preview
        // moves.
        UndoStack.get().push(new UndoStack.Command(
                () -> com.sytera.cullstack.service.IptcStore.get().setField(item, f, cur),
                () -> com.sytera.cullstack.service.IptcStore.get().setField(item, f, prev),
                "Edit " + f.name().toLowerCase() + " on " + item.getName()));
        iptcLastSaved.put(f, cur);
    }

    private void updateIptcFieldCounter(
            com.sytera.cullstack.service.IptcStore.Field f, int len) {
        javafx.scene.control.Label lab = iptcFieldCounters.get(f);
        if (lab == null) return;
        lab.setText(len + " / " + f.maxLength);
        // Yellow above 90 %, red above the limit.
        String color;
        // Example with maxLength 64: up to 57 is grey, 58 to 64 yellow (above 57.6), and 65 or
        // more red. Exactly at the limit is still yellow.
        if (len > f.maxLength)         color = "#e53935";
        else if (len > f.maxLength * 0.9) color = "#fbc02d";
        else                            color = "#666";
        lab.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 0.85em;");
    }

    /**
     * Pops a context menu listing every saved template, plus a "Manage…"
     * entry, below the anchor node.
     */
    private void openApplyIptcTemplateMenu(javafx.scene.Node anchor) {
        java.util.List<String> names = com.sytera.cullstack.service.IptcStore.get().listTemplateNames();
        javafx.scene.control.ContextMenu cm = scaledMenu();
        if (names.isEmpty()) {
            javafx.scene.control.MenuItem none = mi("⊘",
                    Messages.t("iptc.template.none"));
            none.setDisable(true);
            cm.getItems().add(none);
        } else {
            for (String name : names) {
                javafx.scene.control.MenuItem mi = mi("❖", name);
                mi.setOnAction(e -> _lambda$openApplyIptcTemplateMenu$0(name, e));
                cm.getItems().add(mi);
            }
            // The separator is added only when there are templates above the "Manage…" entry.
            cm.getItems().add(new javafx.scene.control.SeparatorMenuItem());
        }
        javafx.scene.control.MenuItem manage = mi("⚙",
                Messages.t("iptc.template.manage"));
        manage.setOnAction(e -> _lambda$openApplyIptcTemplateMenu$1(e));
        cm.getItems().add(manage);
        // Opens at the anchor's bottom-left corner in screen coordinates.
        javafx.geometry.Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        cm.show(anchor, b.getMinX(), b.getMaxY());
    }

    /**
     * Applies a saved template to the active-pane selection, or to the
     * previewed file when nothing is selected. Every non-blank template
     * value is written into each local file's record. Pushes one
     * aggregated undo entry covering every changed file.
     */
    private void applyIptcTemplate(String name) {
        com.sytera.cullstack.service.IptcStore store =
                com.sytera.cullstack.service.IptcStore.get();
        com.sytera.cullstack.service.IptcStore.Record template =
                store.getTemplate(name);
        // An empty template does nothing and pushes no undo entry.
        if (template.isEmpty()) return;
        PaneState st = activePane();
        java.util.List<FileItem> targets;
        // A non-empty selection takes priority; the previewed file is used only when nothing is
        // selected.
        if (st != null && !st.selected().isEmpty()) {
            targets = new java.util.ArrayList<>(st.selected());
        } else if (previewCommentItem != null) {
            targets = java.util.List.of(previewCommentItem);
        } else return;
        // Templates only apply to local files.
        targets = targets.stream()
                .filter(x -> x != null && x.isLocal() && x.getLocalFile() != null)
                .toList();
        if (targets.isEmpty()) return;

        java.util.Map<FileItem,
                com.sytera.cullstack.service.IptcStore.Record> forwardPriors =
                new java.util.LinkedHashMap<>();
        // Full records are taken before the command is pushed, so undo restores each file exactly,
        // including fields the template left alone.
        for (FileItem f : targets) forwardPriors.put(f, store.get(f));

        final java.util.List<FileItem> ft = targets;
        UndoStack.get().push(new UndoStack.Command(
                () -> {
                    // The record is read again when the command runs, so a redo merges onto
                    // whatever the file holds then. Blank template values never clear a field.
                    for (FileItem f : ft) {
                        var cur = store.get(f);
                        for (com.sytera.cullstack.service.IptcStore.Field fld :
                                com.sytera.cullstack.service.IptcStore.Field.values()) {
                            String tv = template.get(fld);
                            if (tv != null && !tv.isBlank()) cur = cur.with(fld, tv);
                        }
                        store.setAll(f, cur);
                    }
                },
                () -> {
                    for (var e : forwardPriors.entrySet()) {
                        store.setAll(e.getKey(), e.getValue());
                    }
                },
                "Apply IPTC template '" + name + "' to " + ft.size() + " files"));

        // The editor is refreshed only when the previewed file was one of the targets.
        if (previewCommentItem != null && ft.contains(previewCommentItem)) {
            refreshIptcEditorFromStore();
        }
    }

    /**
     * Snapshots the current IPTC-field editor values into a fresh saved
     * template. Empty fields are omitted. A name prompt is required.
     */
    private void saveCurrentAsIptcTemplate() {
        com.sytera.cullstack.service.IptcStore.Record snapshot =
                com.sytera.cullstack.service.IptcStore.Record.EMPTY;
        // Reads the editor text, not the store, so unsaved and over-limit values are included in
        // the template.
        for (var e : iptcFieldEditors.entrySet()) {
            String v = e.getValue().getText();
            if (v != null && !v.isBlank()) {
                snapshot = snapshot.with(e.getKey(), v);
            }
        }
        if (snapshot.isEmpty()) {
            javafx.scene.control.Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(
                    javafx.scene.control.Alert.AlertType.INFORMATION);
            a.setTitle(Messages.t("iptc.template.save_dialog_title"));
            a.setHeaderText(null);
            a.setContentText(Messages.t("iptc.template.empty_warning"));
            a.showAndWait();
            return;
        }
        javafx.scene.control.TextInputDialog dlg = com.sytera.cullstack.ui.Dialogs.owned(
                new javafx.scene.control.TextInputDialog());
        dlg.setTitle(Messages.t("iptc.template.save_dialog_title"));
        dlg.setHeaderText(Messages.t("iptc.template.save_dialog_header"));
        dlg.setContentText(Messages.t("iptc.template.name_label"));
        final var fSnapshot = snapshot;
        dlg.showAndWait().ifPresent(name -> {
            // Only the name is trimmed, not field values. A cancelled dialog or a blank name saves
            // nothing.
            String n = name == null ? "" : name.trim();
            if (n.isEmpty()) return;
            com.sytera.cullstack.service.IptcStore.get().saveTemplate(n, fSnapshot);
        });
    }
}
