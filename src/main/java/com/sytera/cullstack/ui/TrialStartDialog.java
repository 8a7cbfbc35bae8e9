/*
 * Builds a trial-request dialog, checks the typed email locally, and calls the license service's
 * trial start off the FX thread. Each outcome or error is mapped onto the status label and the
 * Start, Skip and Purchase buttons. showAndWait blocks until the dialog closes. After that, a flag
 * for whether the last request failed is combined with the service's trial state to decide whether
 * the offer is recorded as declined. Skip records the decline itself, and Purchase opens a browser
 * and then closes the dialog.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.license.LicenseException;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The trial start dialog: collect an email, request a trial for it, and report the outcome in
 * place. On exit the dialog may record the offer as declined so the automatic offer is not
 * repeated.
 */
public final class TrialStartDialog {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private TrialStartDialog() {
    }

    /**
     * Open the dialog only if {@link LicenseService#shouldAutoOfferTrial()} permits it.
     */
    public static void maybeShow(Window owner) {
        if (LicenseService.get().shouldAutoOfferTrial()) {
            show(owner);
        }
    }

    /**
     * Open the dialog unconditionally.
     */
    public static void show(Window owner) {
        // This is a one-element array so the async callback can write the failure flag that the
        // code after showAndWait reads.
        boolean[] failed = {false};
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(Messages.t("trial.dlg.title"));
        dialog.initOwner(owner);

        VBox content = new VBox(14.0);
        content.setPadding(new Insets(20.0, 24.0, 16.0, 24.0));
        content.setPrefWidth(460.0);

        Label head = new Label(Messages.t("trial.dlg.header"));
        head.setFont(Font.font(null, FontWeight.SEMI_BOLD, 16));

        Label blurb = new Label(Messages.t("trial.dlg.blurb"));
        blurb.setWrapText(true);

        Label emailLabel = new Label(Messages.t("trial.dlg.email_label"));
        TextField email = new TextField();
        email.setPromptText(Messages.t("trial.dlg.email_placeholder"));

        Label privacy = new Label(Messages.t("trial.dlg.privacy"));
        privacy.setWrapText(true);
        privacy.setStyle("-fx-text-fill: -fx-text-muted;");

        Label status = new Label(""); // outcome message; also shows the inline in-progress text
        status.setStyle("-fx-text-fill: #0a84ff;");
        status.setWrapText(true);

        Button start = new Button(Messages.t("trial.dlg.start"));
        Button skip = new Button(Messages.t("trial.dlg.skip"));
        Button buy = new Button(Messages.t("trial.dlg.purchase"));
        // Purchase stays hidden and takes no layout space until an outcome shows that no trial can
        // be had.
        buy.setVisible(false);
        buy.setManaged(false);

        start.setDefaultButton(true);
        skip.setCancelButton(true);

        start.setOnAction(e -> {
            // The text is trimmed before matching, so surrounding spaces do not fail the check. An
            // invalid address shows a message and returns without calling the service.
            String addr = email.getText() == null ? "" : email.getText().trim();
            if (!EMAIL.matcher(addr).matches()) {
                status.setText(Messages.t("trial.dlg.email_invalid"));
                email.requestFocus();
                return;
            }
            // Both buttons are disabled while the request runs, so Start cannot send an
            // overlapping request and Skip cannot record a decline in the meantime.
            start.setDisable(true);
            skip.setDisable(true);
            status.setText(Messages.t("trial.dlg.starting"));

            // startTrial runs on the common pool. whenComplete passes both the outcome and the
            // error back through runLater because the labels and buttons must be touched on the FX
            // thread.
            CompletableFuture.supplyAsync(() -> LicenseService.get().startTrial(addr))
                    .whenComplete((outcome, err) -> Platform.runLater(() -> {
                        start.setDisable(false);
                        skip.setDisable(false);
                        // This is set on every completion, so the most recent request alone
                        // decides the decline check after the dialog closes.
                        failed[0] = err != null;
                        if (err != null) {
                            Throwable c = unwrap(err);
                            if (c instanceof LicenseException le) {
                                status.setText(le.getMessage());
                            } else {
                                // An error without a message falls back to its string form, so the
                                // label still shows something.
                                status.setText(c.getMessage() == null ? c.toString() : c.getMessage());
                            }
                            return;
                        }
                        // The buttons were re-enabled above. Outcomes that rule out a trial
                        // disable Start again and reveal Purchase.
                        switch (outcome) {
                            case PENDING_CONFIRMATION -> {
                                status.setText(Messages.t("trial.dlg.check_email"));
                                start.setText(Messages.t("trial.dlg.resend"));
                            }
                            case ALREADY_ACTIVE -> {
                                status.setText(Messages.t("trial.dlg.started_ok"));
                                PauseTransition p = new PauseTransition(Duration.millis(900));
                                p.setOnFinished(ev -> dialog.setResult(null));
                                p.play();
                                p.setOnFinished(ev -> dialog.close());
                            }
                            case EMAIL_ALREADY_USED -> {
                                status.setText(Messages.t("trial.dlg.email_used"));
                                start.setDisable(true);
                                buy.setVisible(true);
                                buy.setManaged(true);
                            }
                            case EMAIL_REQUIRED -> status.setText(Messages.t("trial.dlg.email_invalid"));
                            case EXPIRED, CONVERTED, REVOKED -> {
                                // The message key is built from the constant's name, so EXPIRED
                                // gives trial.dlg.outcome_expired.
                                status.setText(Messages.t("trial.dlg.outcome_" + outcome.name().toLowerCase()));
                                start.setDisable(true);
                                buy.setVisible(true);
                                buy.setManaged(true);
                            }
                            case PRODUCT_NOT_FOUND, PRODUCT_NO_TRIAL, NO_TRIAL, UNKNOWN ->
                                    status.setText(Messages.t("trial.dlg.unavailable"));
                        }
                    }));
        });

        skip.setOnAction(e -> {
            LicenseService.get().markTrialDeclined();
            dialog.close();
        });

        buy.setOnAction(e -> {
            openBrowser("https://vendor.example/buy");
            dialog.close();
        });

        HBox buttons = new HBox(8.0, start, skip, buy);
        Label later = new Label(Messages.t("trial.dlg.later_hint"));
        later.setWrapText(true);
        later.setStyle("-fx-font-size: 0.85em; -fx-text-fill: -fx-text-muted;");
        content.getChildren().addAll(head, blurb, new Label(), emailLabel, email, privacy, buttons, later, status);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(false);
        dialog.showAndWait();

        // Count the dialog as declined unless the last request failed, a trial can no longer
        // be started, or one is waiting for confirmation.
        LicenseService svc = LicenseService.get();
        // This runs after every way out of the dialog, including Skip, which has already marked
        // the decline, and the pane's own Close button.
        if (!failed[0] && svc.canStartTrial() && !svc.isTrialPending()) {
            svc.markTrialDeclined();
        }
    }

    /**
     * Replaces a CompletionException, or any other RuntimeException that has a cause, with its
     * cause, and stops at a LicenseException or at a throwable with no cause. For example,
     * CompletionException → RuntimeException → IOException yields the IOException, while
     * CompletionException → LicenseException yields the LicenseException, whose message is shown.
     */
    private static Throwable unwrap(Throwable t) {
        while ((t instanceof CompletionException
                || (t instanceof RuntimeException && t.getCause() != null && !(t instanceof LicenseException)))
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static void openBrowser(String url) {
        try {
            // Any failure is ignored, including a platform without desktop browsing, and the
            // dialog closes either way.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignored) {
            // Opening the browser is best effort.
        }
    }
}
