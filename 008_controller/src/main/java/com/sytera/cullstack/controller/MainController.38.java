/*
 * Shows the update, acknowledgment and message dialogs for the main window. A manual check and a
 * delayed startup check both call UpdateChecker.checkAsync and route a NEW_VERSION result to one
 * shared dialog. That dialog either opens a browser or records the user's choice in
 * AppPreferences. Every dialog is anchored through owned or ownedAlert, which pick a parent window
 * with activeWindow.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.service.UpdateChecker;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    // Shared services / state
    private final FileOperationsService fileOps = new FileOperationsService();
    /**
     * Threads are created on demand and reused when idle, and all share the name fm-worker. The
     * daemon flag lets the JVM exit while a worker is still running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    // While true, divider moves are not written back to the preferences.
    private boolean suppressMainDividerSave = false;

    private File currentLocalDir;

    // UI — window
    private Stage primaryStage;

    private final PaneState pane1 = new PaneState(1);

    private Label statusLabel;
    private SplitPane splitPane;
    private ScrollPane previewScroll;

    /**
     * Pairs a privacy-scan report with a boolean property that a checkbox can bind to, starting at
     * the value passed in.
     */
    private static final class Row {
        final PrivacyScanner.Report report;
        final SimpleBooleanProperty checkedProperty;
        Row(PrivacyScanner.Report r, boolean initial) {
            report = r;
            checkedProperty = new SimpleBooleanProperty(initial);
        }
    }

    // ── Auto-update checker ───────────────────────────────────────────────

    /**
     * Manual "Check for Updates…" — runs in the background and shows a
     * status dialog for every outcome.
     */
    private void checkForUpdatesNow() {
        // Passes true here, where the startup check passes false, and gives a dialog for the
        // outcomes handled below.
        UpdateChecker.checkAsync(true, result -> {
            switch (result.outcome()) {
                case NEW_VERSION -> showUpdateAvailableDialog(result.info(), /* fromPrompt */ true);
                case UP_TO_DATE -> {
                    Alert a = ownedAlert(
                            Alert.AlertType.INFORMATION,
                            Messages.t("update.up_to_date_body", "2026.0.4"),
                            ButtonType.OK);
                    a.setHeaderText(Messages.t("update.up_to_date_header"));
                    a.setTitle(Messages.t("update.dialog_title"));
                    a.showAndWait();
                }
                // A null error becomes an empty string, so the message never receives a null
                // argument.
                case NETWORK_FAILED, MANIFEST_INVALID -> {
                    Alert a = ownedAlert(
                            Alert.AlertType.WARNING,
                            Messages.t("update.failed_body", result.error() == null ? "" : result.error()),
                            ButtonType.OK);
                    a.setHeaderText(Messages.t("update.failed_header"));
                    a.setTitle(Messages.t("update.dialog_title"));
                    a.showAndWait();
                }
                // Any outcome not listed above ends silently, with no dialog.
                default -> { }
            }
        });
    }

    /**
     * Background check fired 5s after it is scheduled. Only surfaces a
     * dialog when there's a NEW_VERSION *and* shouldShow() approves.
     */
    public void scheduleStartupUpdateCheck() {
        // Nothing runs until play() is called; the check starts only after the 5-second pause
        // finishes.
        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(e ->
                UpdateChecker.checkAsync(false, result -> {
                    // Both guards must pass: only NEW_VERSION continues, and shouldShow can still
                    // veto it.
                    if (result.outcome() != UpdateChecker.CheckOutcome.NEW_VERSION) return;
                    if (!UpdateChecker.shouldShow(result.info(), false)) return;
                    showUpdateAvailableDialog(result.info(), /* fromPrompt */ false);
                }));
        delay.play();
    }

    /**
     * Shared "update available" dialog. Four actions: Download (open
     * browser), Release notes (open notes URL, then show the dialog
     * again), Later (record reminder-until timestamp), Skip this
     * version (record dismissal).
     */
    private void showUpdateAvailableDialog(UpdateChecker.UpdateInfo info, boolean fromPrompt) {
        // Owned before showing so the dialog opens over whichever window is active.
        Dialog<ButtonType> dialog = owned(new Dialog<ButtonType>());
        dialog.setTitle(Messages.t("update.dialog_title"));
        dialog.setHeaderText(Messages.t("update.available_header", info.latestVersion()));

        StringBuilder body = new StringBuilder();
        body.append(Messages.t("update.available_body",
                info.latestVersion(), "2026.0.4"));
        // The release date line is added only when the date is present and not blank, after a
        // blank line.
        if (info.releasedDate() != null && !info.releasedDate().isBlank()) {
            body.append("\n\n").append(Messages.t("update.released", info.releasedDate()));
        }
        Label bodyLabel = new Label(body.toString());
        bodyLabel.setWrapText(true);
        // Wrapping plus a 440-pixel cap keeps long bodies from widening the dialog.
        bodyLabel.setMaxWidth(440);
        dialog.getDialogPane().setContent(bodyLabel);

        ButtonType download = new ButtonType(Messages.t("update.button_download"), ButtonBar.ButtonData.OK_DONE);
        ButtonType notes = new ButtonType(Messages.t("update.button_release_notes"), ButtonBar.ButtonData.OTHER);
        // The CANCEL_CLOSE type is what lets the dialog's window close control dismiss it.
        ButtonType later = new ButtonType(Messages.t("update.button_later"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType skip = new ButtonType(Messages.t("update.button_skip"), ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().setAll(download, notes, later, skip);
        dialog.setResizable(true);

        // The choice is compared by identity with the ButtonType objects made in this call; an
        // empty result changes nothing.
        dialog.showAndWait().ifPresent(choice -> {
            if (choice == download) {
                openInBrowser(info.downloadUrl());
            } else if (choice == notes) {
                openInBrowser(info.releaseNotesUrl());
                // Keep the dialog reachable: re-show it after the
                // browser launches so the user can still take action.
                Platform.runLater(() ->
                        showUpdateAvailableDialog(info, fromPrompt));
            } else if (choice == later) {
                // Example: a click at time T stores T plus 604,800,000 ms, which is seven days.
                long until = System.currentTimeMillis()
                        + java.time.Duration.ofDays(7L).toMillis();
                AppPreferences.setRemindLaterUntilEpochMs(until);
            } else if (choice == skip) {
                // Stores the offered version string as the dismissed one.
                AppPreferences.setDismissedUpdateVersion(info.latestVersion());
            }
        });
    }

    private static void openInBrowser(String url) {
        // A null or blank URL does nothing.
        if (url == null || url.isBlank()) return;
        try {
            // Browsing is attempted only when the desktop and its BROWSE action are both
            // supported; otherwise the call does nothing.
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                // A malformed URL from URI.create or a launch failure is caught and ignored, so
                // the dialog flow goes on.
                java.awt.Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception ignored) {
        }
    }

    // ── Acknowledgments ───────────────────────────────────────────────────

    /**
     * Dialog showing the bundled THIRD-PARTY.txt, read at runtime so the
     * list stays in one file rather than being mirrored in Java literals.
     */
    private void showAcknowledgments() {
        String body;
        // getResourceAsStream gives null when the resource is absent; try-with-resources accepts
        // the null and closes a real stream.
        try (java.io.InputStream in = getClass().getResourceAsStream("/THIRD-PARTY.txt")) {
            if (in == null) {
                body = "THIRD-PARTY.txt resource missing.";
            } else {
                // The whole file is read into memory and decoded as UTF-8.
                body = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            // Read failures are shown in the text area instead of being thrown.
            body = "Failed to load acknowledgments: " + ex.getMessage();
        }

        TextArea area = new TextArea(body);
        area.setEditable(false);
        // No wrapping, together with the monospace font, keeps column-aligned text lined up.
        area.setWrapText(false);
        area.setStyle("-fx-font-family: 'Menlo', 'Consolas', monospace; -fx-font-size: 0.85em;");
        area.setPrefRowCount(24);
        area.setPrefColumnCount(72);

        Dialog<ButtonType> dialog = owned(new Dialog<ButtonType>());
        dialog.setTitle(Messages.t("ack.title"));
        dialog.setHeaderText(Messages.t("ack.header"));
        dialog.getDialogPane().setContent(area);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dialog.getDialogPane().setPrefSize(640, 540);
        dialog.setResizable(true);
        dialog.showAndWait();
    }

    private void showError(String msg) {
        ownedAlert(Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait();
    }
    private void showInfo(String msg) {
        ownedAlert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait();
    }

    /**
     * Construct an {@link Alert} owned by the currently-active app window.
     */
    private static Alert ownedAlert(Alert.AlertType type) {
        // The owner is whatever activeWindow returns at this moment.
        Alert a = new Alert(type);
        a.initOwner(activeWindow());
        return a;
    }
    private static Alert ownedAlert(Alert.AlertType type, String msg, ButtonType... buttons) {
        Alert a = new Alert(type, msg, buttons);
        a.initOwner(activeWindow());
        return a;
    }
    /** Set owner on any {@link Dialog}-derived show-and-wait dialog. */
    private static <D extends Dialog<?>> D owned(D d) {
        // The owner is set only when some window is showing; otherwise the dialog stays unowned.
        Window w = activeWindow();
        if (w != null) d.initOwner(w);
        return d;
    }
    /**
     * Pick the window to anchor secondary dialogs to: the focused
     * showing window if there is one, otherwise the first showing
     * window in {@code Window.getWindows()} order, or null if none shows.
     */
    private static Window activeWindow() {
        Window firstShowing = null;
        // A focused window returns at once. Otherwise the first showing window seen is kept as the
        // fallback, and hidden windows are skipped.
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            if (firstShowing == null) firstShowing = w;
            if (w.isFocused()) return w;
        }
        return firstShowing;
    }
}
