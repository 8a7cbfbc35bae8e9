/*
 * Builds the main window's text and dialogs: status-bar text, address-bar text for each pane,
 * per-pane selection summaries, the shortcuts sheet, the Help-menu contact flows, the About box
 * and tier-gated menu items. Location text follows one path. The pane's remote type and profile id
 * go through adapterFor; when that yields an adapter, its displayUrl or backendName describes the
 * location, and otherwise a local folder's absolute path is used. flashStatus, refreshFolderStatus
 * and updateStatusFileCount share statusLabel, and a timed message hands back to the folder status
 * when it expires. Every dialog blocks in showAndWait until it is closed, and any follow-up step
 * runs only after that.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class MainController {

    /**
     * A tier-gated menu item: enabled only when the current tier
     * satisfies {@code allowed}. The binding depends on
     * {@link LicenseService#tierProperty()}, so the state is
     * re-evaluated whenever the tier changes.
     */
    private static void bindDisableTo(MenuItem item, BooleanSupplier allowed) {
        // The disable flag is the negation of the supplier, so the item greys out when the
        // supplier returns false. Only the tier property is listed as a dependency, so other state
        // the supplier reads does not trigger a re-check on its own.
        item.disableProperty().bind(Bindings.createBooleanBinding(
            () -> !allowed.getAsBoolean(), LicenseService.get().tierProperty()));
    }
    /**
     * Pane 1's local folder; used for the address bar and status text whenever Pane 1 has no
     * remote adapter.
     */
    private File currentLocalDir;
    /**
     * Owner for the dialogs built here; callers check it for null before calling initOwner.
     */
    private Stage primaryStage;

    // ----------------------------------------------------------------
    //  Status bar
    // ----------------------------------------------------------------
    private final FilteredList<FileItem> filteredThumbnails =
        new FilteredList<>(thumbnailItems, item -> true);

    // ----------------------------------------------------------------
    //  Dual-pane state
    // ----------------------------------------------------------------
    private final PaneState pane1 = new PaneState(1);
    /**
     * The ids 1 and 2 matter: folderTextForPane branches on p.id to choose which pane's remote
     * fields and local folder to read.
     */
    private final PaneState pane2 = new PaneState(2);

    /**
     * May still be null when updateSelectionStatus runs, which is why that method checks both
     * labels first.
     */
    private Label pane1SelectionStatus;
    private Label pane2SelectionStatus;
    private TextField addressBar;

    private Label statusLabel;

    /** Put Pane 1's folder location (remote URL or local path) into the address bar. */
    private void restoreAddressBar() {
        // This always reads Pane 1's remote fields, whichever pane is active; refreshAddressBar is
        // the variant that follows the active pane.
        RemoteAdapter adapter = adapterFor(RemoteBackends.sourceOf(pane1.remoteType), pane1.remoteProfileId);
        String text;
        if (adapter != null) {
            ConnectionProfile profile = ConnectionStore.get().byId(pane1.remoteProfileId);
            // A missing profile passes a null label to displayUrl instead of failing; unlike
            // folderTextForPane, a null remote path is passed through unchanged.
            text = adapter.displayUrl(pane1.remotePath, profile != null ? profile.displayLabel() : null);
        } else {
            text = currentLocalDir != null ? currentLocalDir.getAbsolutePath() : "";
        }
        addressBar.setText(text);
    }

    /** Status text: Pane 1's location followed by the item count. */
    private void updateStatusFileCount(int count) {
        RemoteAdapter adapter = adapterFor(RemoteBackends.sourceOf(pane1.remoteType), pane1.remoteProfileId);
        String location;
        if (adapter != null) {
            // Example: a remote pane at /photos with 12 items gives "<backend name>: /photos  |
            // 12 items"; a null remote path shows as "/".
            location = adapter.backendName() + ": " + (pane1.remotePath == null ? "/" : pane1.remotePath);
        } else {
            location = currentLocalDir != null ? currentLocalDir.getAbsolutePath() : "";
        }
        statusLabel.setText(location + "  |  " + count + " items");
    }

    /**
     * Show a message in the status bar for four seconds, then restore
     * the folder status unless a newer message has replaced it.
     */
    private void flashStatus(String message) {
        statusLabel.setText(message);
        // Each call starts its own independent four-second timer; earlier timers are not
        // cancelled.
        PauseTransition pt = new PauseTransition(Duration.seconds(4));
        pt.setOnFinished(e -> {
            // Only revert if no newer message has been posted.
            if (Objects.equals(statusLabel.getText(), message)) {
                refreshFolderStatus();
            }
        });
        pt.play();
    }

    /** Restore the normal folder status — path + file count — to the
     *  bottom strip. The parent-navigation entry is not counted. */
    private void refreshFolderStatus() {
        int count = filteredThumbnails.size();
        // The parent-navigation entry is only expected at index 0, so only that slot is checked.
        // Example: 11 visible entries with ".." first report "10 items".
        if (!filteredThumbnails.isEmpty() && filteredThumbnails.get(0).isParentNav()) {
            count--;
        }
        // The clamp keeps the reported count at zero or above.
        updateStatusFileCount(Math.max(0, count));
    }

    // ----------------------------------------------------------------
    //  Address bar
    // ----------------------------------------------------------------
    /** Recompute + apply the address-bar text for the active pane.
     *  The cases are documented at {@link #computeAddressBarText(PaneState)}.
     */
    private void refreshAddressBar() {
        // Guards calls made before the address bar exists.
        if (addressBar == null) return;
        addressBar.setText(computeAddressBarText(activePane()));
    }

    /** Pick what the address bar should display for a given pane.
     *  Rules (in order):
     *
     * <ol>
     *   <li>Recursive ON and a file is selected → that file's own
     *       path (the last selection, or any selected item if the last
     *       selection is no longer selected). Folder selection still
     *       shows the folder path.</li>
     *   <li>Recursive OFF → the pane's folder path.</li>
     *   <li>Recursive ON and no file selected → folder path too.</li>
     * </ol>
     */
    private String computeAddressBarText(PaneState p) {
        if (p.getRecursive() && !p.selected().isEmpty()) {
            FileItem target = p.getLastSelection();
            // The last selection may have been deselected since it was recorded. In that case the
            // fallback takes the first item the set's iterator yields, so which item is picked
            // depends on the set's order.
            if (target == null || !p.selected().contains(target)) {
                target = p.selected().iterator().next();
            }
            // Folders and the parent-navigation entry never replace the folder path, and neither
            // does a file whose path cannot be resolved: all three fall through to
            // folderTextForPane.
            if (target != null && !target.isDirectory() && !target.isParentNav()) {
                String path = pathOfItem(target);
                if (path != null) return path;
            }
        }
        return folderTextForPane(p);
    }

    /** Path of a {@link FileItem} as the address bar should display
     *  it: absolute filesystem path for local items, the backend
     *  path for remote ones. Null when no path is available. */
    private static String pathOfItem(FileItem f) {
        if (f == null) return null;
        if (f.isLocal()) {
            // A local item without a backing File has no path; returning null sends the caller
            // back to the folder text.
            return f.getLocalFile() != null ? f.getLocalFile().getAbsolutePath() : null;
        }
        String p = RemoteBackends.pathOf(f);
        return p;
    }

    /** Folder text for a pane — remote URL via {@link RemoteAdapter#displayUrl}
     *  when the pane has a remote adapter, local folder absolute path otherwise. */
    private String folderTextForPane(PaneState p) {
        // The remote fields are read from pane1 or pane2 by id rather than from p directly, so any
        // id other than 1 reads Pane 2's fields.
        ConnectionProfile.Type type = p.id == 1 ? pane1.remoteType : pane2.remoteType;
        String profileId = p.id == 1 ? pane1.remoteProfileId : pane2.remoteProfileId;
        String remotePath = p.id == 1 ? pane1.remotePath : pane2.remotePath;
        RemoteAdapter adapter = adapterFor(RemoteBackends.sourceOf(type), profileId);
        if (adapter != null) {
            ConnectionProfile profile = ConnectionStore.get().byId(profileId);
            // A null remote path means the backend root and is shown as "/".
            String url = remotePath == null ? "/" : remotePath;
            return adapter.displayUrl(url, profile != null ? profile.displayLabel() : null);
        }
        // Pane 1's local folder comes from currentLocalDir, while other panes use their own source
        // directory; both give "" when unset.
        if (p.id == 1) return currentLocalDir != null ? currentLocalDir.getAbsolutePath() : "";
        File sourceDir = p.getSourceDir();
        return sourceDir != null ? sourceDir.getAbsolutePath() : "";
    }

    /** Per-pane "X selected" label. Empty when nothing selected. */
    private void updateSelectionStatus() {
        if (pane1SelectionStatus != null) {
            pane1SelectionStatus.setText(formatPaneSelection(pane1.selected()));
        }
        if (pane2SelectionStatus != null) {
            pane2SelectionStatus.setText(formatPaneSelection(pane2.selected()));
        }
    }

    private static String formatPaneSelection(Set<FileItem> sel) {
        long[] c = countSelection(sel);
        // Both "nothing selected" and "only the parent-navigation entry selected" count as zero
        // and clear the label.
        if (c[0] == 0) return "";
        // Example: three files of 512 bytes each give "3 selected · 1.5 KB".
        return c[0] + " selected · " + formatBytes(c[1]);
    }

    /** Builds a status-strip Label styled to match the rest of the
     *  bottom strip (status-label class + light-gray inline color). */
    private Label buildPaneSelectionStatusStrip() {
        Label l = new Label();
        l.getStyleClass().add("status-label");
        // The inline style is added on top of the status-label class, so these colour and size
        // values override what the class sets for those properties.
        l.setStyle("-fx-text-fill: #bbb; -fx-font-size: 0.85em;");
        return l;
    }

    /** Wraps a Label in a right-aligned bottom-strip HBox container. */
    private static HBox wrapStatusStrip(Label l) {
        HBox hbox = new HBox(l);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        // Padding is 2 px top and bottom and 8 px on the sides, so the text keeps clear of the
        // strip's right edge.
        hbox.setPadding(new Insets(2, 8, 2, 8));
        hbox.setStyle("-fx-background-color: #1f1f1f;");
        return hbox;
    }

    /** Returns {item count, total bytes of the non-directory items}. */
    private static long[] countSelection(Set<FileItem> sel) {
        long count = 0;
        long bytes = 0;
        for (FileItem f : sel) {
            // Null entries and the parent-navigation entry are neither counted nor sized.
            if (f == null || f.isParentNav()) continue;
            count++;
            // Directories add to the count but contribute no bytes.
            if (f.isDirectory()) continue;
            long sz = f.getSize();
            // When the item reports no size, a local item falls back to the size of its file on
            // disk. If that is also 0, the item still counts but adds nothing.
            if (sz <= 0 && f.isLocal() && f.getLocalFile() != null) {
                sz = f.getLocalFile().length();
            }
            if (sz > 0) bytes += sz;
        }
        return new long[]{count, bytes};
    }

    /** Builds a threshold-adjust slider on a 0..100 scale. */
    private static Slider thresholdSliderFor(int initialPct) {
        // The slider works in whole percentages; thresholdRow divides by 100 for display, so 35
        // reads as 0.35.
        Slider s = new Slider(0, 100, initialPct);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setMajorTickUnit(10);
        // With major ticks every 10 and one minor tick between them, marks fall every 5. Snapping
        // is off, so the slider can rest between marks.
        s.setMinorTickCount(1);
        s.setSnapToTicks(false);
        s.setPrefWidth(280);
        return s;
    }

    /** Stacks a slider row: label, slider, monospace readout. */
    private static HBox thresholdRow(String labelKey, String tipKey, Slider slider) {
        Label lbl = new Label(Messages.t(labelKey));
        lbl.setMinWidth(180);
        lbl.setTooltip(new Tooltip(Messages.t(tipKey)));
        // The readout is set once from the slider's starting value, and the listener below keeps
        // it in step with later drags.
        Label readout = new Label(String.format("%.2f", slider.getValue() / 100.0));
        readout.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        slider.valueProperty().addListener((obs, o, n) ->
            readout.setText(String.format("%.2f", n.doubleValue() / 100.0)));
        HBox row = new HBox(8, lbl, slider, readout);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static String formatBytes(long bytes) {
        // Values under 1024 stay in bytes, e.g. 1023 gives "1023 B".
        if (bytes < 1024) return bytes + " B";
        double v = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int i = -1;
        // The loop always divides at least once, so the unit starts at KB, and it stops at TB even
        // if the value is still 1024 or more. Example: 157286400 bytes divides to 153600 KB, then
        // to 150 MB, and stops there.
        do { v /= 1024; i++; } while (v >= 1024 && i < units.length - 1);
        // Values of 100 or more drop the decimal: 150 MB prints as "150 MB", while 1536 bytes
        // prints as "1.5 KB".
        return String.format(v >= 100 ? "%.0f %s" : "%.1f %s", v, units[i]);
    }

    // ----------------------------------------------------------------
    //  Keyboard shortcuts (F1)
    // ----------------------------------------------------------------

    /** Scrollable list of every in-app shortcut, grouped by
     *  context. macOS-only glyphs are rewritten to Windows equivalents when
     *  {@link #isMac()} is false. */
    private void showKeyboardShortcuts() {
        Stage stage = new Stage();
        stage.initOwner(primaryStage);
        // Application-modal plus showAndWait blocks the caller and other app windows until the
        // sheet closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Messages.t("dlg.shortcuts.title"));

        VBox root = new VBox(14);
        root.setPadding(new Insets(20));

        // Each row pairs a literal key label with a message key for its description. Only the
        // first column goes through shortcutGlyphs, and only the second is translated.
        addShortcutSection(root, "dlg.shortcuts.grid", new String[][] {
            { "← → ↑ ↓",           "dlg.shortcuts.grid.navigate" },
            { "Shift + ←/→/↑/↓",   "dlg.shortcuts.grid.extend" },
            { "⌘-click",           "dlg.shortcuts.grid.toggle" },
            { "Home / End",        "dlg.shortcuts.grid.first_last" },
            { "Enter",             "dlg.shortcuts.grid.open" },
            { "Space",             "dlg.shortcuts.grid.next_cull" },
            { "0 1 2 3 4 5",       "dlg.shortcuts.grid.rate" },
            { "P",                 "dlg.shortcuts.grid.pick" },
            { "X",                 "dlg.shortcuts.grid.reject" },
            { "U",                 "dlg.shortcuts.grid.unflag" },
            { "6 / 7 / 8 / 9",     "dlg.shortcuts.grid.color" },
            { "⌥ 6 / 7 / 8",       "dlg.shortcuts.grid.color_alt" },
            { "`",                 "dlg.shortcuts.grid.color_clear" },
            { "C",                 "dlg.shortcuts.grid.comment" },
            { "Delete",            "dlg.shortcuts.grid.delete" },
            { "⌘A",                "dlg.shortcuts.grid.select_all" },
            { "⌘F",                "dlg.shortcuts.grid.culling_mode" }
        });
        addShortcutNote(root, "dlg.shortcuts.grid.stack_note");

        addShortcutSection(root, "dlg.shortcuts.culling", new String[][] {
            { "Caps Lock",         "dlg.shortcuts.culling.autoadvance" },
            { "⇧ + mark",          "dlg.shortcuts.culling.stack" },
            { "← → / Space",       "dlg.shortcuts.culling.nav" },
            { "+ / \u2212",        "dlg.shortcuts.culling.zoom" },
            { "Esc",               "dlg.shortcuts.culling.exit" }
        });
        addShortcutNote(root, "dlg.shortcuts.culling.marks_note");

        addShortcutSection(root, "dlg.shortcuts.mouse", new String[][] {
            { "Single-click",      "dlg.shortcuts.mouse.single" },
            { "Double-click",      "dlg.shortcuts.mouse.double" },
            { "Shift / ⌘-click",   "dlg.shortcuts.mouse.select_folder" },
            { "F2",                "dlg.shortcuts.mouse.rename" },
            { "Right-click",       "dlg.shortcuts.mouse.context" }
        });

        addShortcutSection(root, "dlg.shortcuts.dnd", new String[][] {
            { "Drag",              "dlg.shortcuts.dnd.copy" },
            { "⌘ + Drag",          "dlg.shortcuts.dnd.move" },
            { "Shift + Drag",      "dlg.shortcuts.dnd.move_alt" }
        });

        addShortcutSection(root, "dlg.shortcuts.preview", new String[][] {
            { "⌘ ←",               "dlg.shortcuts.preview.rotate_left" },
            { "⌘ →",               "dlg.shortcuts.preview.rotate_right" },
            { "⌘S",                "dlg.shortcuts.preview.commit_iptc" }
        });

        addShortcutSection(root, "dlg.shortcuts.video", new String[][] {
            { "Space",             "dlg.shortcuts.video.play_pause" },
            { "← / →",             "dlg.shortcuts.video.seek" },
            { "Esc",               "dlg.shortcuts.video.exit" }
        });

        addShortcutSection(root, "dlg.shortcuts.global", new String[][] {
            { "⌘Z",                "dlg.shortcuts.global.undo" },
            { "⌘⇧Z",               "dlg.shortcuts.global.redo" },
            { "F1",                "dlg.shortcuts.global.help" }
        });

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        // The viewport height sets the scroll area's preferred height; the Vgrow below lets it
        // take the window's spare space when resized.
        scroll.setPrefViewportHeight(560);

        Button closeBtn = new Button(Messages.t("common.close"));
        closeBtn.setCancelButton(true);
        // Marking the close button as both cancel and default lets Enter or Esc close the sheet
        // through the button.
        closeBtn.setDefaultButton(true);
        closeBtn.setOnAction(e -> stage.close());
        HBox buttonRow = new HBox(closeBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setPadding(new Insets(0, 12, 12, 12));

        VBox outer = new VBox(8, scroll, buttonRow);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Scene scene = new Scene(outer, 540, 640);
        // The filter sees Esc at the scene level before the focused control does, so Esc closes
        // the sheet even when the button is not what handles the key.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) stage.close();
        });
        stage.setScene(scene);
        // The theme is applied once the scene exists and before the stage is shown.
        ThemeUtil.apply(scene);
        stage.showAndWait();
    }

    /** Rewrite macOS-only glyphs (⌘ ⌃ ⌥ ⇧) to de-facto Windows
     *  equivalents. No-op on macOS. */
    private static String shortcutGlyphs(String raw) {
        if (isMac()) return raw;
        // The replacements run in order, for example "⌘⇧Z" becomes "CtrlShiftZ" before the "+"
        // pass below.
        String s = raw
            .replace("⌘", "Ctrl")
            .replace("⌃", "Ctrl")
            .replace("⌥", "Alt")
            .replace("⇧", "Shift");
        // Glue modifier to the next char with a "+" (Ctrl+A, not CtrlA).
        // We only fuse when the next char is a letter, so things like
        // "Ctrl ←" (modifier followed by a space + arrow) keep their separator.
        s = s.replaceAll("(Ctrl|Shift|Alt)(?=[A-Za-z])", "$1+");
        return s;
    }

    private static void addShortcutSection(VBox parent, String headerKey, String[][] entries) {
        Label header = new Label(Messages.t(headerKey));
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 0.9em;");

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(3);
        ColumnConstraints c1 = new ColumnConstraints();
        // The key column is fixed at 140 px, so descriptions line up across every section; the
        // second column has no constraint and wraps its text.
        c1.setMinWidth(140);
        c1.setPrefWidth(140);
        grid.getColumnConstraints().add(c1);

        // The loop index is the grid row, so rows appear in array order; each entry must hold a
        // key label at [0] and a message key at [1].
        for (int i = 0; i < entries.length; i++) {
            Label key = new Label(shortcutGlyphs(entries[i][0]));
            key.setStyle("-fx-font-family: monospace; -fx-text-fill: #ddd;");
            Label desc = new Label(Messages.t(entries[i][1]));
            desc.setWrapText(true);
            grid.add(key, 0, i);
            grid.add(desc, 1, i);
        }
        parent.getChildren().addAll(header, grid);
    }

    private static void addShortcutNote(VBox parent, String noteKey) {
        Label note = new Label(Messages.t(noteKey));
        note.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        note.setWrapText(true);
        // The negative top margin pulls the note up against the preceding grid, offsetting part of
        // the parent VBox's spacing, and the left inset indents it under the section.
        VBox.setMargin(note, new Insets(-8, 0, 0, 16));
        parent.getChildren().add(note);
    }

    // ----------------------------------------------------------------
    //  Support + Report a Bug — plain-text dialogs with email/web fallback
    // ----------------------------------------------------------------

    private void showSupport() {
        contactDialog(
            Messages.t("support.title"),
            Messages.t("support.body"),
            "support.email_subject",
            "support.email_body",
            "support");
    }

    private void showBugReport() {
        contactDialog(
            Messages.t("bug.title"),
            Messages.t("bug.body"),
            "bug.email_subject",
            "bug.email_body",
            "bug");
    }

    private void showFeatureRequest() {
        contactDialog(
            Messages.t("feature.title"),
            Messages.t("feature.body"),
            "feature.email_subject",
            "feature.email_body",
            "feature");
    }

    /**
     * Shared body for the three Help-menu contact flows (Support,
     * Report a Bug, Feature Request). Two action buttons: email opens
     * a prefilled mailto; web opens the support page in the default
     * browser. Pass {@code webKey == null} to hide the web button.
     */
    private void contactDialog(String title, String body,
                               String subjectKey, String bodyKey, String webKey) {
        // AlertType.NONE gives no default buttons, so the button list set below is the full set.
        Alert dlg = ownedAlert(Alert.AlertType.NONE);
        dlg.setTitle(title);
        dlg.setHeaderText(Messages.t("support.header"));
        dlg.setContentText(body);
        ButtonType emailBtn = new ButtonType(Messages.t("support.email_btn"));
        ButtonType webBtn   = new ButtonType(Messages.t("support.web_btn"));
        if (webKey != null) {
            // The web button is offered only when a web key is given; the same key later becomes
            // the "type" parameter of the support URL.
            dlg.getButtonTypes().setAll(emailBtn, webBtn, ButtonType.CANCEL);
        } else {
            dlg.getButtonTypes().setAll(emailBtn, ButtonType.CANCEL);
        }
        if (primaryStage != null) dlg.initOwner(primaryStage);
        // Closing the window without choosing yields an empty Optional, which is treated as
        // Cancel, so nothing is opened.
        ButtonType choice = dlg.showAndWait().orElse(ButtonType.CANCEL);
        // Buttons are compared by identity with the instances created above, which works because
        // the dialog returns the very ButtonType that was clicked.
        if (choice == emailBtn) {
            openContactEmail(title, subjectKey, bodyKey);
        } else if (choice == webBtn && webKey != null) {
            openContactWeb(webKey);
        }
    }

    /** Build a mailto: URL with version + OS pre-filled in the body. */
    private void openContactEmail(String title, String subjectKey, String bodyKey) {
        String version = "2026.0.4";
        String os      = System.getProperty("os.name") + " " + System.getProperty("os.version");
        // The message templates take the version as their first argument and, for the body, the OS
        // string as the second.
        String subject = Messages.t(subjectKey, version);
        String body    = Messages.t(bodyKey, version, os);
        String mailto  = "mailto:support@vendor.example"
            + "?subject=" + urlEncodeForMailto(subject)
            + "&body="    + urlEncodeForMailto(body);
        // Any exception, such as no registered mail client or desktop mail being unsupported,
        // leads to the copy-and-paste fallback instead of being raised.
        try {
            Desktop.getDesktop().mail(new URI(mailto));
        } catch (Exception ex) {
            // No mail client registered — offer the text for copy/paste
            // so the user isn't dead-ended.
            Alert fallback = ownedAlert(Alert.AlertType.INFORMATION);
            fallback.setTitle(title);
            fallback.setHeaderText(Messages.t("support.no_mail_header"));
            TextArea ta = new TextArea(
                "To: support@vendor.example\nSubject: " + subject + "\n\n" + body);
            ta.setEditable(false);
            ta.setWrapText(true);
            ta.setPrefRowCount(14);
            fallback.getDialogPane().setContent(ta);
            ButtonType copyBtn = new ButtonType(Messages.t("support.copy_email"));
            fallback.getButtonTypes().setAll(copyBtn, ButtonType.OK);
            if (primaryStage != null) fallback.initOwner(primaryStage);
            ButtonType c = fallback.showAndWait().orElse(ButtonType.OK);
            // The copy button places only the support address on the clipboard, not the subject or
            // body, which stay visible in the read-only text area.
            if (c == copyBtn) {
                ClipboardContent cc = new ClipboardContent();
                cc.putString("support@vendor.example");
                Clipboard.getSystemClipboard().setContent(cc);
            }
        }
    }

    private void openContactWeb(String kind) {
        String version = "2026.0.4";
        String os      = System.getProperty("os.name") + " " + System.getProperty("os.version");
        String url = "https://vendor.example/support"
            + "?product=cullstack"
            + "&type=" + urlEncodeForMailto(kind)
            + "&v="    + urlEncodeForMailto(version)
            + "&os="   + urlEncodeForMailto(os);
        try {
            // A failure to open the browser is reported through showError; unlike the email path,
            // there is no copy fallback.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            showError(Messages.t("support.web_failed"));
        }
    }

    /** URL-encodes with spaces as %20 rather than "+". */
    private static String urlEncodeForMailto(String s) {
        // URLEncoder uses form encoding, where a space becomes "+" and a literal "+" becomes
        // "%2B". Because every "+" left in the output stands for a space, replacing it with %20 is
        // exact: "Bug report" becomes "Bug%20report".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void showAbout() {
        ImageView logo = new ImageView();
        try {
            // Any failure while loading the icon is swallowed, leaving an empty ImageView so the
            // dialog still opens.
            logo.setImage(new Image(getClass().getResourceAsStream("/icons/icon.png")));
        } catch (Exception ignored) {}
        logo.setFitWidth(96);
        logo.setFitHeight(96);
        // Preserving the ratio means the 96 px box caps the larger side and the other side scales
        // to match.
        logo.setPreserveRatio(true);

        Label appName = new Label("Cullstack");
        appName.setStyle("-fx-font-size: 1.85em; -fx-font-weight: bold;");
        Label versionLabel = new Label("Version 2026.0.4");
        versionLabel.setStyle("-fx-font-size: 0.9em; -fx-opacity: 0.7;");
        Label tagline = new Label(Messages.t("about.tagline"));
        tagline.setStyle("-fx-font-size: 0.9em;");
        tagline.setWrapText(true);
        tagline.setMaxWidth(360);
        tagline.setAlignment(Pos.CENTER);
        tagline.setTextAlignment(TextAlignment.CENTER);
        Label madeIn = new Label(Messages.t("about.registered_to"));
        madeIn.setStyle("-fx-font-size: 0.85em; -fx-opacity: 0.6; -fx-font-weight: bold;");
        // Despite the variable name, this label shows the registration or trial text from
        // getRegisteredToText, under the "registered to" heading above it.
        Label country = new Label(getRegisteredToText());
        country.setStyle("-fx-font-size: 0.9em;");
        Label copyright = new Label(Messages.t("about.copyright"));
        copyright.setStyle("-fx-font-size: 0.85em; -fx-opacity: 0.6;");
        Hyperlink siteLink = new Hyperlink("vendor.example");
        siteLink.setStyle("-fx-font-size: 0.85em; -fx-padding: 0;");
        siteLink.setOnAction(e -> {
            try { Desktop.getDesktop().browse(new URI("https://vendor.example")); }
            catch (Exception ignored) {}
        });
        // These spacer regions add fixed vertical gaps on top of the VBox's 6 px spacing, grouping
        // the name and version, the tagline, the registration and the footer.
        Region gap1 = new Region(); gap1.setMinHeight(8);
        Region gap2 = new Region(); gap2.setMinHeight(12);
        Region gap3 = new Region(); gap3.setMinHeight(8);

        VBox body = new VBox(6, logo, appName, versionLabel,
                             gap1, tagline, gap2, madeIn, country, gap3, copyright, siteLink);
        body.setAlignment(Pos.CENTER);
        body.setPadding(new Insets(20, 28, 12, 28));

        // The dialog result is ignored, since its only button is Close.
        Dialog<?> dialog = owned(new Dialog<>());
        dialog.setTitle(Messages.t("about.title"));
        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dialog.getDialogPane().setPrefSize(420, 440);
        dialog.showAndWait();
    }

    /** Registered name (or email) for licensed users, otherwise an
     *  appropriate trial/unregistered label. */
    private String getRegisteredToText() {
        LicenseService svc = LicenseService.get();
        // For a licensed user the order is: registered name, then email, then a generic licensed
        // label, each used only when the previous one is null.
        if (svc.hasLicense()) {
            String name = svc.registeredName();
            if (name != null) return name;
            String email = svc.registeredEmail();
            if (email != null) return email;
            return Messages.t("about.registered_licensed");
        }
        LicenseService.TrialState t = svc.trialState();
        // A trial that was started but is no longer active, or that was never started, falls
        // through to the unregistered label.
        if (t.started() && t.active()) {
            return Messages.t("about.trial_active", t.daysRemaining());
        }
        return Messages.t("about.unregistered");
    }

}
