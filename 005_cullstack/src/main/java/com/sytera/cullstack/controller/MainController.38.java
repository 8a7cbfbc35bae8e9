package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ShortcutList;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class MainController implements CellHost {

    /**
     * Each pane restores its saved view mode at construction.
     */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    // ---- shared chrome ----
    Stage primaryStage;
    private Label statusLabel;
    private Label trialIndicator;
    private Label pane1SelectionStatus;
    private Label pane2SelectionStatus;
    TextField addressBar;

    File currentLocalDir;

    private final Map<IptcStore.Field, TextField> iptcFieldEditors = new EnumMap<>(IptcStore.Field.class);

    Scene scene;

    private PauseTransition statusRevert;
    private String lastGateMessage;
    private long lastGateMessageAt;

    private void openManageIptcTemplatesDialog() {
        Stage win = new Stage();
        win.initOwner(primaryStage);
        win.initModality(Modality.APPLICATION_MODAL);
        win.setTitle(Messages.t("iptc.template.manage_dialog_title"));
        VBox list = new VBox(4);
        list.setPadding(new Insets(12));
        list.setMinWidth(360);
        // Single-element holder so the lambda can refer to itself. Each delete handler re-runs
        // refresh[0] to rebuild the list after a removal.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            list.getChildren().clear();
            java.util.List<String> names = IptcStore.get().listTemplateNames();
            // An empty template list shows a placeholder instead of rows.
            if (names.isEmpty()) {
                Label none = new Label(Messages.t("iptc.template.none"));
                none.setStyle("-fx-text-fill: -cs-text-dim;");
                list.getChildren().add(none);
                return;
            }
            for (String n : names) {
                Label nameLbl = new Label(n);
                nameLbl.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(nameLbl, Priority.ALWAYS);
                Button del = new Button(Messages.t("common.delete"));
                del.setOnAction(e -> {
                    // The gate is checked on every click, not when the dialog opens. A refused
                    // click leaves the template and the list untouched.
                    if (FeatureGate.require(FeatureGate.Feature.IPTC_TEMPLATES)) {
                        IptcStore.get().deleteTemplate(n);
                        refresh[0].run();
                    }
                });
                HBox row = new HBox(8, nameLbl, del);
                row.setAlignment(Pos.CENTER_LEFT);
                list.getChildren().add(row);
            }
        };
        refresh[0].run();
        Button closeBtn = new Button(Messages.t("common.close"));
        closeBtn.setCancelButton(true);
        closeBtn.setOnAction(e -> win.close());
        HBox bar = new HBox(closeBtn);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(0, 12, 14, 12));
        VBox root = new VBox(8, list, bar);
        win.setScene(new Scene(root));
        win.showAndWait();
    }

    private void applyIptcFieldToSelection(IptcStore.Field f) {
        TextField tf = iptcFieldEditors.get(f);
        // A field with no registered editor is ignored.
        if (tf == null) return;
        // Read before saveIptcFieldIfDirty so the batch uses exactly what the editor showed. A
        // null text is treated as an empty value.
        String val = tf.getText() == null ? "" : tf.getText();
        saveIptcFieldIfDirty(f);
        PaneState state = activePane();
        if (state == null || state.selected() == null || state.selected().isEmpty()) return;
        // Copied so that later selection changes do not alter which items the undo command
        // touches.
        List<FileItem> targets = new ArrayList<>(state.selected());
        // With one selected item, nothing beyond the save above happens. Only multi-selections get
        // a batch command on the undo stack.
        if (targets.size() < 2) return;
        // Keeps each item's prior value, including nulls, in selection order. Undo writes them
        // back one by one rather than as a batch.
        Map<FileItem, String> prev = new LinkedHashMap<>();
        for (FileItem item : targets) {
            prev.put(item, IptcStore.get().get(item).get(f));
        }
        UndoStack.get().push(new UndoStack.Command(
            () -> IptcStore.get().setFieldBatch(targets, f, val),
            () -> {
                for (var e : prev.entrySet()) {
                    IptcStore.get().setField(e.getKey(), f, e.getValue());
                }
            },
            "Set " + f.name().toLowerCase() + " on " + targets.size() + " items"));
        showStatusMessage("Applied " + f.name().toLowerCase() + " to " + targets.size() + " items");
    }

    private String buildPreviewInfo(String displayFileName, File file, long fileSize, Image img,
                                    int[] webpDims, PromptMetadata md) {
        // WebP dimensions, when given, override the image's own. Without them, img must be
        // non-null.
        int imgW = webpDims != null ? webpDims[0] : (int) img.getWidth();
        int imgH = webpDims != null ? webpDims[1] : (int) img.getHeight();
        // Integer division for KB: 1023 gives "1023 B", 1536 gives "1 KB", and 1572864 gives "1.5
        // MB". The decimal separator follows the default locale.
        String sizeStr = fileSize < 1024 ? fileSize + " B"
                : fileSize < 1024 * 1024 ? (fileSize / 1024) + " KB"
                : String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
        // A new formatter per call, since SimpleDateFormat is not safe to share across threads.
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(file.lastModified()));
        StringBuilder sb = new StringBuilder();
        sb.append(displayFileName != null ? displayFileName : file.getName())
          .append('\n').append(imgW).append(" \u00d7 ").append(imgH).append(" px")
          .append("  |  ").append(sizeStr)
          .append("  |  ").append(date);
        if (md != null) {
            sb.append("\n\n").append("\u2500\u2500 ").append(md.source).append(" \u2500\u2500");
            if (md.prompt != null && !md.prompt.isBlank()) sb.append('\n').append("Prompt: ").append(md.prompt.trim());
            if (md.negative != null && !md.negative.isBlank()) sb.append('\n').append("Negative: ").append(md.negative.trim());
            StringBuilder params = new StringBuilder();
            appendParam(params, "Model", md.model);
            appendParam(params, "Sampler", md.sampler);
            appendParam(params, "Steps", md.steps);
            appendParam(params, "CFG", md.cfg);
            appendParam(params, "Seed", md.seed);
            appendParam(params, "Size", md.size);
            // The parameter line is omitted when every value is blank.
            if (!params.isEmpty()) sb.append('\n').append(params);
        }
        return sb.toString();
    }

    /**
     * Separators go only between present values. Model "x" and Seed "5" with the rest blank gives
     * "Model: x  |  Seed: 5".
     */
    private static void appendParam(StringBuilder sb, String label, String value) {
        if (value == null || value.isBlank()) return;
        if (!sb.isEmpty()) sb.append("  |  ");
        sb.append(label).append(": ").append(value.trim());
    }

    private String buildVideoPreviewInfo(File file) {
        long size = file.length();
        // Has no bytes branch, so files under 1024 bytes show "0 KB".
        String sizeStr = size < 1024 * 1024
                ? (size / 1024) + " KB"
                : String.format("%.1f MB", size / (1024.0 * 1024.0));
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(file.lastModified()));
        return file.getName() + "\n" + sizeStr + "\n" + date;
    }

    /** Applies the theme to this window and every other open window, then
     *  repaints both panes' grids. */
    void applyTheme(boolean dark) {
        applyBaseChrome(dark);
        ThemeUtil.apply(scene);
        ThemeUtil.refreshAllOpenWindows();
        // Grids may not exist yet when the theme is applied during startup.
        if (pane1 != null && pane1.gridView != null) repaintGrid(pane1);
        if (pane2 != null && pane2.gridView != null) repaintGrid(pane2);
    }

    /** Set the base background surfaces (the {@link Scene} fill + the root's
     *  {@code -fx-background-color}) to the theme's base color. */
    private void applyBaseChrome(boolean dark) {
        // Nothing to style before the main scene exists.
        if (scene == null) return;
        String base = dark ? "#1a1a1a" : "#ececec";
        scene.setFill(Color.web(base));
        javafx.scene.Parent root = scene.getRoot();
        if (root == null) return;
        // Swap just the background-color declaration, preserving the rest of the
        // root's inline style.
        String style = root.getStyle() == null ? "" : root.getStyle();
        // Removes every background-color declaration, in any letter case and with or without a
        // trailing semicolon, so repeated theme switches never stack them. For example,
        // "-fx-padding: 4; -fx-background-color: #fff" becomes "-fx-padding: 4;".
        style = style.replaceAll("(?i)\\s*-fx-background-color:[^;]*;?", "").trim();
        // Guarantees a separator before the appended declaration when other inline styles remain.
        if (!style.isEmpty() && !style.endsWith(";")) style += ";";
        root.setStyle(style + " -fx-background-color: " + base + ";");
    }

    void showStatusMessage(String msg) {
        showStatusMessage(msg, 3);
    }

    void showStatusMessage(String msg, double holdSeconds) {
        statusLabel.setText(msg);
        // Stops the older timer so it cannot revert a newer message early.
        if (statusRevert != null) statusRevert.stop();
        statusRevert = new PauseTransition(Duration.seconds(holdSeconds));
        statusRevert.setOnFinished(e -> {
            // Reverts only if the label still shows this message. Any text set since then is left
            // alone.
            if (msg.equals(statusLabel.getText())) refreshFolderStatus();
        });
        statusRevert.play();
    }

    private void refreshTrialIndicator() {
        if (trialIndicator == null) return;
        LicenseService ls = LicenseService.get();
        LicenseService.TrialState ts = ls.trialState();
        String trialErr = ls.lastTrialNetworkError();
        // Branch order sets priority: an active trial, then pending, then an unreachable server,
        // then the start-trial offer. The unreachable case applies only with no license, no
        // started trial and a recorded network error.
        boolean trialActive = ts.started() && ts.active();
        boolean apiUnreachable = !ls.hasLicense() && !ts.started()
            && trialErr != null && !trialErr.isBlank();
        if (trialActive) {
            trialIndicator.setText(Messages.t("status.trial_days", ts.daysRemaining()));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.trial_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else if (ts.pending()) {
            trialIndicator.setText(Messages.t("status.trial_pending"));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.trial_pending_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else if (apiUnreachable) {
            trialIndicator.setText(Messages.t("status.license_server_unreachable"));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.license_server_unreachable_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else if (ls.canStartTrial()) {
            trialIndicator.setText(Messages.t("status.start_trial"));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.start_trial_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else {
            // Unmanaged as well as hidden, so the status bar leaves no empty gap.
            trialIndicator.setText("");
            trialIndicator.setVisible(false);
            trialIndicator.setManaged(false);
        }
    }

    /** Gate a feature action: returns {@code true} when permitted; otherwise
     *  shows a short locked message and returns {@code false}. */
    boolean requireGate(java.util.function.BooleanSupplier ok) {
        if (ok.getAsBoolean()) return true;
        showGateMessage();
        return false;
    }

    private void showGateMessage() {
        String m = FeatureGate.lockedMessage();
        long now = System.currentTimeMillis();
        // Repeated locked clicks within 7 seconds are ignored while the same message is still on
        // screen. If the label has changed in the meantime, the message shows again for 8 seconds.
        if (m.equals(lastGateMessage) && now - lastGateMessageAt < 7000
                && statusLabel != null && m.equals(statusLabel.getText())) {
            return;
        }
        lastGateMessage = m;
        lastGateMessageAt = now;
        showStatusMessage(m, 8);
    }

    /** Keeps the control disabled while the supplier reports the feature as
     *  unavailable; re-evaluated whenever the license tier changes. */
    static void bindDisableTo(Control c, java.util.function.BooleanSupplier disable) {
        // The control is disabled exactly when the supplier returns false, so pass an "allowed"
        // check. It is re-evaluated only when the tier changes, not when other inputs to the
        // supplier change.
        c.disableProperty().bind(Bindings.createBooleanBinding(
            () -> !disable.getAsBoolean(), LicenseService.get().tierProperty()));
    }

    static void bindDisableUnlessOn(ToggleButton b, java.util.function.BooleanSupplier premium) {
        // A selected toggle stays enabled without the premium tier, so it can still be switched
        // off. Once off, it locks.
        b.disableProperty().bind(Bindings.createBooleanBinding(
            () -> !premium.getAsBoolean() && !b.isSelected(),
            LicenseService.get().tierProperty(), b.selectedProperty()));
    }

    static void bindDisableUnlessOn(CheckMenuItem it, java.util.function.BooleanSupplier premium) {
        it.disableProperty().bind(Bindings.createBooleanBinding(
            () -> !premium.getAsBoolean() && !it.isSelected(),
            LicenseService.get().tierProperty(), it.selectedProperty()));
    }

    static void bindDisableTo(MenuItem it, java.util.function.BooleanSupplier disable) {
        it.disableProperty().bind(Bindings.createBooleanBinding(
            () -> !disable.getAsBoolean(), LicenseService.get().tierProperty()));
    }

    private void restoreAddressBar() {
        // Always reflects pane 1, whichever pane is active.
        RemoteAdapter adapter = adapterFor(RemoteBackends.sourceOf(pane1.remoteType), pane1.remoteProfileId);
        String text;
        if (pane1.remoteType == ConnectionProfile.Type.PHOTOS) {
            text = photosTrailLabel(pane1.remotePath, false);
        } else if (adapter != null) {
            ConnectionProfile p = ConnectionStore.get().byId(pane1.remoteProfileId);
            text = adapter.displayUrl(pane1.remotePath, p != null ? p.displayLabel() : null);
        } else {
            text = currentLocalDir != null ? currentLocalDir.getAbsolutePath() : "";
        }
        addressBar.setText(text);
    }

    /**
     * Subtracts at most one parent-nav entry wherever it sits in the list. For example, 5 entries
     * including ".." gives 4.
     */
    static int contentCount(PaneState pane) {
        if (pane == null) return 0;
        int n = pane.filtered().size();
        for (com.sytera.cullstack.model.FileItem i : pane.filtered()) {
            if (i != null && i.isParentNav()) { n--; break; }
        }
        return Math.max(0, n);
    }

    void updateStatusFileCount(int count) {
        statusLabel.setText(statusLine(pane1, count));
    }

    void updateStatusForActivePane() {
        PaneState pane = activePane();
        if (pane == null) return;
        statusLabel.setText(statusLine(pane, contentCount(pane)));
    }

    String statusLine(PaneState pane, int count) {
        return statusLocation(pane) + "  |  " + Messages.t("status.n_items", count);
    }

    private String statusLocation(PaneState pane) {
        if (pane.virtualView != null && pane.virtualView.isTrash()) {
            return Messages.t("tree.trash");
        }
        if (pane.remoteType == ConnectionProfile.Type.PHOTOS) {
            return photosTrailLabel(pane.remotePath, false);
        }
        RemoteAdapter a = adapterFor(RemoteBackends.sourceOf(pane.remoteType), pane.remoteProfileId);
        if (a != null) {
            return a.backendName() + ": " + (pane.remotePath != null ? pane.remotePath : "/");
        }
        // Pane 1 tracks its local folder in currentLocalDir; any other pane uses its own source
        // dir.
        File dir = (pane.id == 1) ? currentLocalDir : pane.getSourceDir();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    private void flashStatus(String msg) {
        // Uses its own 4-second timer and does not cancel statusRevert, so a pending
        // showStatusMessage timer still runs. That timer reverts only if its own message is still
        // showing.
        statusLabel.setText(msg);
        PauseTransition p = new PauseTransition(Duration.seconds(4));
        p.setOnFinished(e -> {
            if (msg.equals(statusLabel.getText())) refreshFolderStatus();
        });
        p.play();
    }

    private void refreshFolderStatus() {
        int n = pane1.filteredList.size();
        // Checks only the first entry for parent-nav, unlike contentCount.
        if (!pane1.filteredList.isEmpty() && pane1.filteredList.get(0).isParentNav()) n--;
        updateStatusFileCount(Math.max(0, n));
    }

    void refreshAddressBar() {
        if (addressBar == null) return;
        addressBar.setText(computeAddressBarText(activePane()));
    }

    private String computeAddressBarText(PaneState pane) {
        if (pane.virtualView != null && pane.virtualView.isTrash()) {
            return Messages.t("tree.trash");
        }
        // In a recursive view the bar shows the selected file's own path. It uses the last
        // selection when that item is still selected, and otherwise the first item the set yields.
        if (pane.getRecursive() && !pane.selected().isEmpty()) {
            FileItem anchor = pane.getLastSelection();
            if (anchor == null || !pane.selected().contains(anchor)) {
                anchor = pane.selected().iterator().next();
            }
            // Directories and the parent-nav entry fall back to the folder text.
            if (anchor != null && !anchor.isDirectory() && !anchor.isParentNav()) {
                String p = pathOfItem(anchor);
                if (p != null) return p;
            }
        }
        return folderTextForPane(pane);
    }

    private static String pathOfItem(FileItem item) {
        if (item == null) return null;
        if (item.isLocal()) {
            return item.getLocalFile() != null ? item.getLocalFile().getAbsolutePath() : null;
        }
        return RemoteBackends.pathOf(item);
    }

    private String folderTextForPane(PaneState pane) {
        // Any id other than 1 reads pane2's remote fields.
        ConnectionProfile.Type rt  = (pane.id == 1) ? pane1.remoteType  : pane2.remoteType;
        String rid                  = (pane.id == 1) ? pane1.remoteProfileId : pane2.remoteProfileId;
        String rpath                = (pane.id == 1) ? pane1.remotePath    : pane2.remotePath;
        if (rt == ConnectionProfile.Type.PHOTOS) {
            return photosTrailLabel(rpath, false);
        }
        RemoteAdapter a = adapterFor(RemoteBackends.sourceOf(rt), rid);
        if (a != null) {
            ConnectionProfile p = ConnectionStore.get().byId(rid);
            String label = p != null ? p.displayLabel() : null;
            // A null remote path is shown as the root "/".
            return a.displayUrl(rpath != null ? rpath : "/", label);
        }
        if (pane.id == 1) {
            return currentLocalDir != null ? currentLocalDir.getAbsolutePath() : "";
        }
        File d = pane.getSourceDir();
        return d != null ? d.getAbsolutePath() : "";
    }

    private void updateSelectionStatus() {
        if (pane1SelectionStatus != null) {
            pane1SelectionStatus.setText(formatPaneSelection(pane1.selected()));
        }
        if (pane2SelectionStatus != null) {
            pane2SelectionStatus.setText(formatPaneSelection(pane2.selected()));
        }
    }

    private static String formatPaneSelection(Set<FileItem> selected) {
        long[] c = countSelection(selected);
        // An empty string blanks the strip when nothing countable is selected.
        if (c[0] == 0) return "";
        return Messages.t("status.n_selected", c[0], formatBytes(c[1]));
    }

    private Label buildPaneSelectionStatusStrip() {
        Label label = new Label();
        label.getStyleClass().add("status-label");
        label.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");
        return label;
    }

    private static HBox wrapStatusStrip(Label label) {
        HBox row = new HBox(label);
        row.setAlignment(Pos.CENTER_RIGHT);
        row.setPadding(new Insets(2, 8, 2, 8));
        row.setStyle("-fx-background-color: -cs-bg-bar;");
        return row;
    }

    private static long[] countSelection(Set<FileItem> selected) {
        long count = 0, bytes = 0;
        for (FileItem it : selected) {
            // Parent-nav entries are not counted. Directories are counted but add no bytes.
            if (it == null || it.isParentNav()) continue;
            count++;
            if (it.isDirectory()) continue;
            long sz = it.getSize();
            // A non-positive size falls back to the on-disk length for local files. Sizes that
            // remain non-positive add nothing.
            if (sz <= 0 && it.isLocal() && it.getLocalFile() != null) {
                sz = it.getLocalFile().length();
            }
            if (sz > 0) bytes += sz;
        }
        return new long[] {count, bytes};
    }

    /**
     * Units start at KB because u begins at -1. For example, 1536 gives "1.5 KB", 150 MiB gives
     * "150 MB", and values past the TB range stay in TB, e.g. "2048 TB".
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double v = bytes;
        String[] units = { "KB", "MB", "GB", "TB" };
        int u = -1;
        do {
            v /= 1024;
            u++;
        } while (v >= 1024 && u < units.length - 1);
        // Values of 100 or more drop the decimal: 157286400 bytes gives "150 MB", not "150.0 MB".
        return v >= 100 ? String.format("%.0f %s", v, units[u]) : String.format("%.1f %s", v, units[u]);
    }

    /** Modal dialog listing every keyboard shortcut by section, with buttons
     *  to copy or print the list. */
    void showKeyboardShortcuts() {
        Stage stage = new Stage();
        stage.initOwner(primaryStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Messages.t("dlg.shortcuts.title"));
        VBox root = new VBox(14);
        root.setPadding(new Insets(20));
        for (ShortcutList.Section s : ShortcutList.SECTIONS) {
            addShortcutSection(root, s.titleKey(), s.rows());
            if (s.noteKey() != null) addShortcutNote(root, s.noteKey());
        }
        ScrollPane scroller = new ScrollPane(root);
        scroller.setFitToWidth(true);
        scroller.setPrefViewportHeight(560);
        Button closeBtn = new Button(Messages.t("common.close"));
        closeBtn.setCancelButton(true);
        // Both default and cancel, so Enter and Esc both close the dialog.
        closeBtn.setDefaultButton(true);
        closeBtn.setOnAction(e -> stage.close());
        Button copyBtn = new Button(Messages.t("dlg.shortcuts.copy"));
        copyBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(ShortcutList.plainText());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
            String prev = copyBtn.getText();
            copyBtn.setText(Messages.t("common.copied"));
            PauseTransition revert = new PauseTransition(Duration.seconds(1.5));
            revert.setOnFinished(ev -> copyBtn.setText(prev));
            revert.play();
        });
        Button printBtn = new Button(Messages.t("dlg.shortcuts.print"));
        printBtn.setOnAction(e -> printText(ShortcutList.plainText(), false));
        Region btnSpacer = new Region();
        HBox.setHgrow(btnSpacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, copyBtn, printBtn, btnSpacer, closeBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(0, 12, 14, 12));
        VBox stageRoot = new VBox(8, scroller, buttons);
        VBox.setVgrow(scroller, Priority.ALWAYS);
        Scene sc = new Scene(stageRoot, 540, 640);
        // A filter runs before focused controls can consume Esc, so Esc closes the dialog from
        // anywhere in it.
        sc.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, ev -> {
            if (ev.getCode() == javafx.scene.input.KeyCode.ESCAPE) stage.close();
        });
        stage.setScene(sc);
        // Themed before showing so the first paint matches the current theme.
        ThemeUtil.apply(sc);
        stage.showAndWait();
    }

    /** Key glyphs of a shortcut for the current platform. */
    private static String shortcutGlyphs(String s) {
        return ShortcutList.keys(s, isMac());
    }
}
