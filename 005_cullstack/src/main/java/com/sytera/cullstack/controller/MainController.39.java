package com.sytera.cullstack.controller;

import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the main window's menu-driven dialogs: support contact, About, update checks and
 * installation, plus the trash retention sweep.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor =
            com.sytera.cullstack.util.Crash.cachedPool("fm-worker");

    Stage primaryStage;

    final FolderTree tree = new FolderTree(this);

    // Active file-operation progress dialogs. FX-thread only.
    final ObservableList<FileOpProgressDialog> activeFileOps =
            FXCollections.observableArrayList();
    // Running background activities. FX-thread only.
    final ObservableList<BackgroundActivity> backgroundActivities =
            FXCollections.observableArrayList();

    /**
     * Adds a bold section title followed by a two-column grid of shortcuts and their descriptions.
     */
    private static void addShortcutSection(VBox parent, String titleKey, String[][] rows) {
        Label title = new Label(Messages.t(titleKey));
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 0.9em;");

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(3);
        // Fixed-width action column keeps descriptions left-aligned and readable.
        ColumnConstraints keyCol = new ColumnConstraints();
        keyCol.setMinWidth(140);
        keyCol.setPrefWidth(140);
        grid.getColumnConstraints().add(keyCol);

        // Each row holds the shortcut text at [0] and a message key at [1]. The row index becomes
        // the grid row.
        for (int i = 0; i < rows.length; i++) {
            Label keys = new Label(shortcutGlyphs(rows[i][0]));
            keys.setStyle("-fx-font-family: monospace; -fx-text-fill: -cs-text;");
            Label desc = new Label(Messages.t(rows[i][1]));
            desc.setWrapText(true);
            grid.add(keys, 0, i);
            grid.add(desc, 1, i);
        }
        parent.getChildren().addAll(title, grid);
    }

    /** Small dimmed caption that clarifies which keys a section applies to. */
    private static void addShortcutNote(VBox parent, String key) {
        Label note = new Label(Messages.t(key));
        note.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em; -fx-font-style: italic;");
        note.setWrapText(true);
        VBox.setMargin(note, new Insets(-8, 0, 0, 16)); // pull up under the section grid
        parent.getChildren().add(note);
    }

    void showSupport() {
        contactDialog(Messages.t("support.title"), Messages.t("support.body"),
                "support.email_subject", "support.email_body", "support");
    }

    void showBugReport() {
        contactDialog(Messages.t("bug.title"), Messages.t("bug.body"),
                "bug.email_subject", "bug.email_body", "bug");
    }

    void showFeatureRequest() {
        contactDialog(Messages.t("feature.title"), Messages.t("feature.body"),
                "feature.email_subject", "feature.email_body", "feature");
    }

    /** Shared contact body: routes to the email / website dialogs added below. */
    private void contactDialog(String title, String body,
                               String subjectKey, String bodyKey, String webType) {
        Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.NONE);
        a.setTitle(title);
        a.setHeaderText(Messages.t("support.header"));
        a.setContentText(body);
        ButtonType email = new ButtonType(Messages.t("support.email_btn"));
        ButtonType web   = new ButtonType(Messages.t("support.web_btn"));
        // A null webType leaves only Email and Cancel.
        if (webType != null) {
            a.getButtonTypes().setAll(email, web, ButtonType.CANCEL);
        } else {
            a.getButtonTypes().setAll(email, ButtonType.CANCEL);
        }
        if (primaryStage != null) a.initOwner(primaryStage);
        Optional<ButtonType> choice = a.showAndWait();
        // Closing the alert without choosing does nothing.
        if (choice.isPresent()) {
            if (choice.get() == email) {
                openContactEmail(title, subjectKey, bodyKey);
            } else if (choice.get() == web && webType != null) {
                openContactWeb(webType);
            }
        }
    }

    /** Opens the default mail client; on failure, offers a copyable draft. */
    private void openContactEmail(String title, String subjectKey, String bodyKey) {
        String version = com.sytera.cullstack.Cullstack.versionWithBuild();
        String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        String subject = Messages.t(subjectKey, version);
        String body = Messages.t(bodyKey, version, os);
        String uri = "mailto:support@vendor.example"
                + "?subject=" + urlEncodeForMailto(subject)
                + "&body=" + urlEncodeForMailto(body);
        try {
            Desktop.getDesktop().mail(new java.net.URI(uri));
        } catch (Exception e) {
            // No mail client (or unsupported): give the user the text to paste.
            Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
            a.setTitle(title);
            a.setHeaderText(Messages.t("support.no_mail_header"));
            javafx.scene.control.TextArea ta =
                    new javafx.scene.control.TextArea("To: support@vendor.example\n"
                            + "Subject: " + subject + "\n\n" + body);
            ta.setEditable(false);
            ta.setWrapText(true);
            ta.setPrefRowCount(14);
            StackPane pane = new StackPane(ta);
            pane.setPadding(new Insets(14));
            a.getDialogPane().setContent(pane);
            ButtonType copy = new ButtonType(Messages.t("support.copy_email"));
            a.getButtonTypes().setAll(copy, ButtonType.OK);
            if (primaryStage != null) a.initOwner(primaryStage);
            Optional<ButtonType> r = a.showAndWait();
            if (r.isPresent() && r.get() == copy) {
                ClipboardContent cc = new ClipboardContent();
                // Only the address is copied, not the draft; the draft stays selectable in the
                // text area.
                cc.putString("support@vendor.example");
                Clipboard.getSystemClipboard().setContent(cc);
            }
        }
    }

    /** Opens the support web page in the default browser. */
    private void openContactWeb(String type) {
        String version = com.sytera.cullstack.Cullstack.versionWithBuild();
        String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        String url = "https://vendor.example/support"
                + "?product=cullstack"
                + "&type=" + urlEncodeForMailto(type)
                + "&v=" + urlEncodeForMailto(version)
                + "&os=" + urlEncodeForMailto(os);
        try {
            Desktop.getDesktop().browse(new java.net.URI(url));
        } catch (Exception e) {
            showError(Messages.t("support.web_failed"));
        }
    }

    /** Percent-encode for a mailto: URI (form-encoding turns spaces into '+'). */
    private static String urlEncodeForMailto(String s) {
        // URLEncoder does form encoding, so a space becomes '+' and a literal '+' becomes "%2B".
        // Replacing '+' afterwards therefore only touches spaces: "a b+c" becomes "a+b%2Bc", then
        // "a%20b%2Bc". The same helper also encodes the web query values, where %20 is equally
        // valid.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    void showAbout() {
        // About box: icon, name + version, tagline, registration status
        // (with trial countdown), copyright and website link.
        javafx.scene.image.ImageView logo = new javafx.scene.image.ImageView();
        // A missing or unreadable icon is ignored and the logo stays empty.
        try {
            logo.setImage(new javafx.scene.image.Image(
                    getClass().getResourceAsStream("/icons/icon.png")));
        } catch (Exception ignored) { /* the image is optional */ }
        logo.setFitWidth(96);
        logo.setFitHeight(96);
        logo.setPreserveRatio(true);

        Label name = new Label("Cullstack");
        name.setStyle("-fx-font-size: 1.85em; -fx-font-weight: bold;");

        // The same version text appears in the update messages below; change them together.
        Label version = new Label("Version 2027.1");
        version.setStyle("-fx-font-size: 0.9em; -fx-opacity: 0.7;");

        Label tagline = new Label(Messages.t("about.tagline"));
        tagline.setStyle("-fx-font-size: 0.9em;");
        tagline.setWrapText(true);
        tagline.setMaxWidth(360);
        tagline.setAlignment(javafx.geometry.Pos.CENTER);
        tagline.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);

        Label regHeading = new Label(Messages.t("about.registered_to"));
        regHeading.setStyle("-fx-font-size: 0.85em; -fx-opacity: 0.6; -fx-font-weight: bold;");
        Label regStatus = new Label(getRegisteredToText());
        regStatus.setStyle("-fx-font-size: 0.9em;");

        Label copy = new Label(Messages.t("about.copyright"));
        copy.setStyle("-fx-font-size: 0.85em; -fx-opacity: 0.6;");

        Hyperlink url = new Hyperlink("vendor.example");
        url.setStyle("-fx-font-size: 0.85em; -fx-padding: 0;");
        url.setOnAction(e -> _lambda$showAbout$0(e));

        // Explicit spacing groups: product details, registration status, then
        // footer links, with larger gaps between groups.
        Region afterHeader = new Region(); afterHeader.setMinHeight(8);
        Region afterTagline = new Region(); afterTagline.setMinHeight(12);
        Region afterStatus = new Region(); afterStatus.setMinHeight(8);

        VBox content = new VBox(6, logo, name, version, afterHeader, tagline, afterTagline,
                regHeading, regStatus, afterStatus, copy, url);
        content.setAlignment(javafx.geometry.Pos.CENTER);
        content.setPadding(new Insets(20, 28, 12, 28));

        Dialog<Void> about = com.sytera.cullstack.ui.Dialogs.owned(new Dialog<>());
        about.setTitle(Messages.t("about.title"));
        about.getDialogPane().setContent(content);
        about.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        about.getDialogPane().setPrefSize(420, 440);
        about.showAndWait();
    }

    private String getRegisteredToText() {
        com.sytera.cullstack.license.LicenseService ls =
                com.sytera.cullstack.license.LicenseService.get();
        // Fallback order for a licensed user: registered name, then email, then a generic
        // "licensed" text.
        if (ls.hasLicense()) {
            String name = ls.registeredName();
            if (name != null) return name;
            String email = ls.registeredEmail();
            if (email != null) return email;
            return Messages.t("about.registered_licensed");
        }
        var trial = ls.trialState();
        // Trial days are shown only while the trial has started and is still active; otherwise the
        // text is "unregistered".
        if (trial.started() && trial.active()) {
            return Messages.t("about.trial_active", trial.daysRemaining());
        }
        return Messages.t("about.unregistered");
    }

    /** Manual update check: reports a new version, up-to-date, or a failure. */
    void checkForUpdatesNow() {
        // The first argument is true here and false in the automatic check below.
        com.sytera.cullstack.service.UpdateChecker.checkAsync(true, result -> {
            switch (result.outcome()) {
                case NEW_VERSION -> showUpdateAvailableDialog(result.info(), true);
                case UP_TO_DATE -> {
                    Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(
                            Alert.AlertType.INFORMATION,
                            Messages.t("update.up_to_date_body", "2027.1"),
                            ButtonType.OK);
                    a.setHeaderText(Messages.t("update.up_to_date_header"));
                    a.setTitle(Messages.t("update.dialog_title"));
                    a.showAndWait();
                }
                case NETWORK_FAILED, MANIFEST_INVALID -> {
                    Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(
                            Alert.AlertType.WARNING,
                            Messages.t("update.failed_body",
                                    result.error() == null ? "" : result.error()),
                            ButtonType.OK);
                    a.setHeaderText(Messages.t("update.failed_header"));
                    a.setTitle(Messages.t("update.dialog_title"));
                    a.showAndWait();
                }
                // Any other outcome shows nothing.
                default -> { }
            }
        });
    }

    /** Trash retention sweep: permanently removes items older than the
     *  configured number of days from every known trash root (including
     *  mounted volumes), off the FX thread. No-op when the preference is 0
     *  or less. */
    private void sweepExpiredTrash() {
        int days = com.sytera.cullstack.util.AppPreferences.getTrashRetentionDays();
        // Zero or negative days disables the sweep, and nothing is submitted.
        if (days <= 0) return;
        // The sweep runs on the worker pool. Only the tree refresh below is posted back to the FX
        // thread.
        executor.submit(() -> {
            int purged = 0;
            for (com.sytera.cullstack.service.TrashService.TrashRoot root
                    : com.sytera.cullstack.service.TrashService.knownRoots(listMountedVolumes())) {
                try {
                    purged += com.sytera.cullstack.service.TrashService.purgeOlderThan(root, days);
                } catch (RuntimeException e) {
                    // A failing root shouldn't block the others.
                    log.warn("[trash] retention sweep skipped "
                            + root.filesDir() + ": " + e.getMessage());
                }
            }
            // The tree is refreshed only when something was actually purged.
            if (purged > 0) {
                log.info("[trash] retention sweep: " + purged
                        + " item(s) older than " + days + " days");
                Platform.runLater(() -> {
                    tree.refreshTrashBranch(false);
                    tree.refreshAllTrashOverviews();
                });
            }
        });
    }

    /** Schedules the background update check: once, 5 seconds after launch,
     *  then hourly. */
    public void scheduleStartupUpdateCheck() {
        javafx.animation.PauseTransition delay =
                new javafx.animation.PauseTransition(javafx.util.Duration.seconds(5));
        delay.setOnFinished(e -> _lambda$scheduleStartupUpdateCheck$0(e));
        delay.play();
        // The hourly timeline starts now, not after the 5-second check, so its first tick is about
        // one hour after scheduling. The PauseTransition fires only once.
        javafx.animation.Timeline hourly = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.hours(1),
                        e -> _lambda$scheduleStartupUpdateCheck$2(e)));
        hourly.setCycleCount(javafx.animation.Animation.INDEFINITE);
        hourly.play();
    }

    /** The automatic check: prompts only when a newer version should be shown
     *  and the user isn't busy in another window. Otherwise the last-check
     *  time is reset so the next tick checks again. */
    private void runAutoUpdateCheck() {
        com.sytera.cullstack.service.UpdateChecker.checkAsync(false, result -> {
            if (result.outcome() != com.sytera.cullstack.service.UpdateChecker.CheckOutcome.NEW_VERSION) {
                return; // no newer version
            }
            if (!com.sytera.cullstack.service.UpdateChecker.shouldShow(result.info(), false)) {
                return; // not to be shown
            }
            // Not interruptable if any other window is open. >1 because
            // the main stage itself is always present.
            if (javafx.stage.Window.getWindows().size() > 1 || primaryStage == null
                    || !primaryStage.isFocused()) {
                // Reset the last-check time so the next tick checks again.
                com.sytera.cullstack.util.AppPreferences.setLastUpdateCheckEpochMs(0);
                return;
            }
            showUpdateAvailableDialog(result.info(), false);
        });
    }

    /** The update prompt itself (shared by manual and automatic checks).
     *  "Install Update" is offered only when an installer exists and the
     *  licence covers the release. In the automatic flow "Later" is the
     *  default button. */
    private void showUpdateAvailableDialog(
            com.sytera.cullstack.service.UpdateChecker.UpdateInfo info, boolean manual) {
        Dialog<ButtonType> dialog = com.sytera.cullstack.ui.Dialogs.owned(new Dialog<>());
        dialog.setTitle(Messages.t("update.dialog_title"));
        dialog.setHeaderText(Messages.t("update.available_header", info.displayName()));

        StringBuilder body = new StringBuilder();
        body.append(Messages.t("update.available_body",
                info.displayName(), "2027.1"));
        // The release line is added only for a non-blank date.
        if (info.releasedDate() != null && !info.releasedDate().isBlank()) {
            body.append("\n\n")
                .append(Messages.t("update.released", info.releasedDate()));
        }
        boolean covered = com.sytera.cullstack.service.UpdateInstaller.coveredByLicence(
                info.releasedDate(),
                com.sytera.cullstack.license.LicenseService.get().termEnd());
        // Install is offered only when both hold: the licence covers the release date, and an
        // installer asset exists.
        boolean canInstall = covered && info.installer() != null;
        if (!covered) {
            body.append("\n\n").append(Messages.t("update.not_covered"));
        }
        Label bodyLabel = new Label(body.toString());
        bodyLabel.setWrapText(true);
        bodyLabel.setMaxWidth(440);
        bodyLabel.setPadding(new Insets(14));
        dialog.getDialogPane().setContent(bodyLabel);

        // OK_DONE makes installing the update the default (Return) action;
        // the browser buttons are OTHER so they never steal it.
        ButtonType installBtn = new ButtonType(Messages.t("update.button_install"),
                ButtonBar.ButtonData.OK_DONE);
        // Without an install button, Download takes OK_DONE and becomes the Return action.
        ButtonType downloadBtn = new ButtonType(Messages.t("update.button_download"),
                canInstall ? ButtonBar.ButtonData.OTHER : ButtonBar.ButtonData.OK_DONE);
        ButtonType notesBtn = new ButtonType(Messages.t("update.button_release_notes"),
                ButtonBar.ButtonData.OTHER);
        ButtonType laterBtn = new ButtonType(Messages.t("update.button_later"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType skipBtn = new ButtonType(Messages.t("update.button_skip"),
                ButtonBar.ButtonData.OTHER);
        if (canInstall) {
            dialog.getDialogPane().getButtonTypes()
                    .setAll(installBtn, downloadBtn, notesBtn, laterBtn, skipBtn);
        } else {
            dialog.getDialogPane().getButtonTypes()
                    .setAll(downloadBtn, notesBtn, laterBtn, skipBtn);
        }
        if (!manual) {
            // Automatic prompts never grab Return: "Later" stays the implicit
            // choice.
            ButtonType primary = canInstall ? installBtn : downloadBtn;
            // lookupButton only finds buttons for types already set above, so this must run after
            // setAll. The pattern match guards against a non-Button node.
            if (dialog.getDialogPane().lookupButton(primary)
                    instanceof javafx.scene.control.Button pb) {
                pb.setDefaultButton(false);
            }
            if (dialog.getDialogPane().lookupButton(laterBtn)
                    instanceof javafx.scene.control.Button cb) {
                cb.setDefaultButton(true);
            }
        }
        dialog.setResizable(true);

        // Choices are compared by identity against the ButtonType instances created above. A
        // window close resolves to the CANCEL_CLOSE button ("Later"), so it also sets the 7-day
        // reminder.
        dialog.showAndWait().ifPresent(choice -> {
            if (choice == installBtn) {
                installUpdate(info);
            } else if (choice == downloadBtn) {
                openInBrowser(info.downloadUrl());
            } else if (choice == notesBtn) {
                openInBrowser(info.releaseNotesUrl());
                // Re-show the choices — the user only clicked a link,
                // they didn't decline the update.
                javafx.application.Platform.runLater(
                        () -> showUpdateAvailableDialog(info, manual));
            } else if (choice == laterBtn) {
                // The reminder time is now plus 7 days (604,800,000 ms).
                com.sytera.cullstack.util.AppPreferences.setRemindLaterUntilEpochMs(
                        System.currentTimeMillis()
                                + java.time.Duration.ofDays(7).toMillis());
            } else if (choice == skipBtn) {
                // Skipping stores only this release's version, so a later release can still
                // prompt.
                com.sytera.cullstack.util.AppPreferences.setDismissedUpdateVersion(
                        info.latestVersion());
            }
        });
    }

    /** The Install Update action: downloads the installer with a cancellable
     *  progress dialog, prepares and checks it, then asks for confirmation.
     *  Because the app exits during installation, the action is refused
     *  while any file operation or background activity is running. */
    private void installUpdate(
            com.sytera.cullstack.service.UpdateChecker.UpdateInfo info) {
        com.sytera.cullstack.service.UpdateInstaller.Asset asset = info.installer();
        if (asset == null) return;
        // Refused while any file operation or background activity is listed. Both lists are
        // FX-thread only, so this check must run on the FX thread.
        if (!activeFileOps.isEmpty() || !backgroundActivities.isEmpty()) {
            Alert busy = com.sytera.cullstack.ui.Dialogs.ownedAlert(
                    Alert.AlertType.INFORMATION, Messages.t("update.busy_body"), ButtonType.OK);
            busy.setHeaderText(Messages.t("update.busy_header"));
            busy.setTitle(Messages.t("update.dialog_title"));
            busy.showAndWait();
            return;
        }
        Stage progress = new Stage();
        progress.initOwner(primaryStage);
        // Window-modal, so the main stage can't start new work while the download runs.
        progress.initModality(Modality.WINDOW_MODAL);
        progress.setTitle(Messages.t("update.dialog_title"));
        progress.setResizable(false);
        Label status = new Label(Messages.t("update.downloading", info.displayName()));
        status.setWrapText(true);
        status.setMaxWidth(380);
        javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(0);
        bar.setPrefWidth(380);
        bar.setMaxWidth(Double.MAX_VALUE);
        Button cancel = new Button(Messages.t("update.button_cancel"));
        java.util.concurrent.atomic.AtomicBoolean cancelled =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        cancel.setOnAction(e -> _lambda$installUpdate$0(cancelled, progress, e));
        // Closing the window must stop the work too.
        progress.setOnCloseRequest(e -> _lambda$installUpdate$1(cancelled, e));
        HBox buttons = new HBox(cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox box = new VBox(12, status, bar, buttons);
        box.setPadding(new Insets(18));
        progress.setScene(new Scene(box));
        com.sytera.cullstack.util.ThemeUtil.apply(progress.getScene());
        progress.show();

        Thread t = new Thread(() -> {
            java.io.File installer = null;
            try {
                long size = asset.size();
                // The long-to-double cast matters. With long division, received / size would stay
                // 0 until the last byte and then jump to 1. For example, 5,242,880 of 10,485,760
                // bytes gives 0.5. The callback runs on this worker thread, so every update to the
                // bar is posted to the FX thread.
                installer = com.sytera.cullstack.service.UpdateInstaller.download(
                        asset, info.latestVersion(),
                        received -> Platform.runLater(
                                () -> bar.setProgress((double) received / size)),
                        cancelled::get);
                // Prepare and check the downloaded installer.
                Platform.runLater(() -> {
                    bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                    status.setText(Messages.t("update.checking"));
                });
                // prepare may hand back a different file. The variable is reassigned so the catch
                // blocks below discard whichever file is current.
                installer = com.sytera.cullstack.service.UpdateInstaller.prepare(
                        installer, info.latestVersion(), cancelled::get);
                // Cancel is checked again after prepare, because prepare can return normally even
                // though the flag was set while it ran.
                if (cancelled.get()) {
                    throw new com.sytera.cullstack.service.UpdateInstaller.Cancelled();
                }
                // The lambda needs an effectively final copy, since installer is reassigned above.
                final java.io.File ready = installer;
                Platform.runLater(() -> {
                    progress.close();
                    confirmUpdateInstall(info, ready);
                });
            } catch (com.sytera.cullstack.service.UpdateInstaller.Cancelled c) {
                // A user cancel only cleans up the file; no message is shown because the user
                // chose to stop.
                com.sytera.cullstack.service.UpdateInstaller.discard(installer);
            } catch (Exception ex) {
                com.sytera.cullstack.service.UpdateInstaller.discard(installer);
                log.warn("[update] " + info.latestVersion()
                        + " not installed: " + ex.getMessage());
                // A NotTrusted failure gets its own verification message. Every other failure is
                // reported as a download failure.
                String key = ex instanceof com.sytera.cullstack.service.UpdateInstaller.NotTrusted
                        ? "update.verify_failed" : "update.download_failed";
                Platform.runLater(() -> {
                    if (!progress.isShowing()) return; // cancelled in the meantime
                    // Keep the window open; switch to a close-only notice.
                    bar.setVisible(false);
                    bar.setManaged(false);
                    status.setText(Messages.t(key));
                    cancel.setText(Messages.t("update.button_close"));
                });
            }
        }, "update-download");
        // Daemon thread, so an unfinished download never keeps the JVM alive after the app exits.
        t.setDaemon(true);
        t.start();
    }

    private void confirmUpdateInstall(
            com.sytera.cullstack.service.UpdateChecker.UpdateInfo info,
            java.io.File installer) {
        ButtonType install = new ButtonType(Messages.t("update.button_install_now"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Messages.t("update.button_cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(
                Alert.AlertType.CONFIRMATION, Messages.t("update.ready_body"),
                install, cancel);
        a.setHeaderText(Messages.t("update.ready_header", info.displayName()));
        a.setTitle(Messages.t("update.dialog_title"));
        java.util.Optional<ButtonType> choice = a.showAndWait();
        // Anything other than an explicit "Install Now", including closing the alert, discards the
        // prepared installer.
        if (choice.isEmpty() || choice.get() != install) {
            // Declined: don't leave the installer behind.
            discardUpdateInBackground(installer);
            return;
        }
        // Repeat the busy check at the moment of commitment: the app exits,
        // so nothing may be mid-flight at launch.
        if (!activeFileOps.isEmpty() || !backgroundActivities.isEmpty()) {
            discardUpdateInBackground(installer);
            installUpdate(info); // re-download → re-prepare → ask again
            return;
        }
        // handleExit runs only after launch returns normally. If launch fails, the installer is
        // discarded and the app keeps running.
        try {
            com.sytera.cullstack.service.UpdateInstaller.launch(
                    installer, Messages.t("update.install_failed"));
        } catch (Exception ex) {
            discardUpdateInBackground(installer);
            log.warn("[update] could not start the installer: " + ex.getMessage());
            showError(Messages.t("update.download_failed"));
            return;
        }
        // Exit so the installer can take over.
        handleExit();
    }

    /**
     * Deletion runs on its own daemon thread so the FX thread never waits on file I/O.
     */
    private static void discardUpdateInBackground(java.io.File installer) {
        Thread t = new Thread(
                () -> com.sytera.cullstack.service.UpdateInstaller.discard(installer),
                "update-discard");
        t.setDaemon(true);
        t.start();
    }

    static void openInBrowser(String url) {
        // A null or blank URL is ignored silently.
        if (url == null || url.isBlank()) return;
        try {
            // Support for browse is checked first. Where it is missing, nothing happens and no
            // error is shown.
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop()
                        .isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            }
        } catch (Exception ignored) {
            // best effort
        }
    }
}
