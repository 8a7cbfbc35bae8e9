/*
 * Builds and runs a modal trial sign-up dialog with static methods only; maybeShow defers to the
 * license service before opening it, while show builds the form and blocks in showAndWait until it
 * closes. Pressing start checks the email locally, disables the buttons and calls startTrial on a
 * background thread. The result comes back on the FX thread, where each outcome updates the status
 * label and may reveal the purchase button or close the dialog. Skip records the decline and
 * closes, and purchase opens the store page and closes.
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
 * Trial sign-up prompt. The user can skip it and keep working; skipping records the decline.
 * <p>
 * "Start my trial" -> calls the license service with the entered email and shows the outcome.
 */
public final class TrialStartDialog {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private TrialStartDialog() {}

    /** Shows the dialog only if the license service says a trial should be offered now. */
    public static void maybeShow(Window owner) {
        // The dialog opens only when shouldAutoOfferTrial returns true; otherwise nothing is
        // shown.
        if (LicenseService.get().shouldAutoOfferTrial()) {
            show(owner);
        }
    }

    /** Shows the dialog unconditionally - for an explicit "Try it free" menu/button action. */
    public static void show(Window owner) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(Messages.t("trial.dlg.title"));
        dialog.initOwner(owner);

        VBox content = new VBox(14);
        content.setPadding(new Insets(20, 24, 16, 24));
        content.setPrefWidth(460);

        Label header = new Label(Messages.t("trial.dlg.header"));
        header.setFont(Font.font(null, FontWeight.SEMI_BOLD, 16));

        Label blurb = new Label(Messages.t("trial.dlg.blurb"));
        blurb.setWrapText(true);

        Label emailLabel = new Label(Messages.t("trial.dlg.email_label"));
        TextField emailField = new TextField();
        emailField.setPromptText(Messages.t("trial.dlg.email_placeholder"));

        Label privacy = new Label(Messages.t("trial.dlg.privacy"));
        privacy.setWrapText(true);
        privacy.setStyle("-fx-text-fill: -fx-text-muted;");

        Label status = new Label("");
        status.setStyle("-fx-text-fill: #0a84ff;");
        status.setWrapText(true);

        Button start = new Button(Messages.t("trial.dlg.start"));
        Button skip = new Button(Messages.t("trial.dlg.skip"));
        // Shown only when a trial can't be started for this email but a purchase still can.
        Button purchase = new Button(Messages.t("trial.dlg.purchase"));
        // Hidden and unmanaged, the button takes no space in the row until an outcome reveals it.
        purchase.setVisible(false);
        purchase.setManaged(false);

        start.setDefaultButton(true);
        skip.setCancelButton(true);

        start.setOnAction(e -> {
            // A null field is treated as empty, and surrounding spaces are trimmed before the
            // pattern check.
            String email = emailField.getText() == null ? "" : emailField.getText().trim();
            if (!EMAIL.matcher(email).matches()) {
                status.setText(Messages.t("trial.dlg.email_invalid"));
                emailField.requestFocus();
                return;
            }
            // Both buttons stay disabled while the request runs, so a second click cannot start
            // another request before the first one returns.
            start.setDisable(true);
            skip.setDisable(true);
            status.setText(Messages.t("trial.dlg.starting"));

            // startTrial runs off the FX thread so the dialog stays responsive, and
            // Platform.runLater brings both result and failure back to the FX thread before any
            // control is touched.
            CompletableFuture.supplyAsync(() -> LicenseService.get().startTrial(email))
                    .whenComplete((outcome, ex) -> Platform.runLater(() -> {
                        // The buttons are re-enabled before the outcome is handled, so cases that
                        // must block another try disable start again below.
                        start.setDisable(false);
                        skip.setDisable(false);
                        if (ex != null) {
                            // Falls back to toString() when the failure carries no message.
                            Throwable cause = unwrap(ex);
                            if (cause instanceof LicenseException le) {
                                status.setText(le.getMessage());
                            } else {
                                String detail = cause.getMessage();
                                status.setText(detail != null ? detail : cause.toString());
                            }
                            return;
                        }
                        // Re-enabling start for PENDING_CONFIRMATION and relabelling it lets the
                        // next click send the same request again.
                        switch (outcome) {
                            case PENDING_CONFIRMATION -> {
                                status.setText(Messages.t("trial.dlg.check_email"));
                                start.setText(Messages.t("trial.dlg.resend"));
                                // Keep the dialog open so "Resend" is one click away if the email
                                // shows up late.
                            }
                            case ALREADY_ACTIVE -> {
                                status.setText(Messages.t("trial.dlg.started_ok"));
                                // Close shortly so the user sees the confirmation first.
                                javafx.animation.PauseTransition pause =
                                        new javafx.animation.PauseTransition(Duration.millis(900));
                                pause.setOnFinished(ev -> dialog.setResult(null));
                                pause.play();
                                pause.setOnFinished(ev -> dialog.close());
                            }
                            case EMAIL_ALREADY_USED -> {
                                status.setText(Messages.t("trial.dlg.email_used"));
                                start.setDisable(true);
                                purchase.setVisible(true);
                                purchase.setManaged(true);
                            }
                            case EMAIL_REQUIRED -> status.setText(Messages.t("trial.dlg.email_invalid"));
                            case EXPIRED, CONVERTED, REVOKED -> {
                                // The message key comes from the outcome name, so EXPIRED reads
                                // "trial.dlg.outcome_expired".
                                status.setText(Messages.t("trial.dlg.outcome_" + outcome.name().toLowerCase()));
                                start.setDisable(true);
                                purchase.setVisible(true);
                                purchase.setManaged(true);
                            }
                            case PRODUCT_NOT_FOUND, PRODUCT_NO_TRIAL, NO_TRIAL, UNKNOWN ->
                                    status.setText(Messages.t("trial.dlg.unavailable"));
                            // Any outcome not listed leaves the status text as "starting".
                            default -> { }
                        }
                    }));
        });

        skip.setOnAction(e -> {
            // Only skip records a decline; closing through the dialog's own close button does not.
            LicenseService.get().markTrialDeclined();
            dialog.close();
        });

        purchase.setOnAction(e -> {
            openBrowser("https://shop.example/buy");
            dialog.close();
        });

        // The row keeps its three buttons in this order, and purchase shows at the end only after
        // being made visible and managed.
        HBox buttons = new HBox(8, start, skip, purchase);
        Label laterHint = new Label(Messages.t("trial.dlg.later_hint"));
        laterHint.setWrapText(true);
        laterHint.setStyle("-fx-font-size: 0.85em; -fx-text-fill: -fx-text-muted;");

        // The bare Label adds an empty line of spacing between the blurb and the email field.
        content.getChildren().addAll(header, blurb, new Label(), emailLabel, emailField,
                privacy, buttons, laterHint, status);

        dialog.getDialogPane().setContent(content);
        // A button of type CLOSE gives the dialog a cancel-close action, so the window's own close
        // control can dismiss it.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(false);
        dialog.showAndWait();
    }

    /**
     * Strips CompletionException and other wrapping runtime exceptions, stopping at a
     * LicenseException or at the first throwable without a cause.
     */
    private static Throwable unwrap(Throwable t) {
        // For a CompletionException wrapping an IllegalStateException that wraps an IOException,
        // the loop stops at the IOException, which is not a RuntimeException. A LicenseException
        // ends the walk even when it has a cause of its own.
        Throwable cur = t;
        while ((cur instanceof CompletionException
                || (cur instanceof RuntimeException && cur.getCause() != null
                    && !(cur instanceof LicenseException)))
                && cur.getCause() != null) {
            cur = cur.getCause();
        }
        return cur;
    }

    private static void openBrowser(String url) {
        try {
            // Desktop.getDesktop can throw on platforms without desktop support, and that case is
            // caught here along with any failure from browse.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignored) {
            // A failed browser launch shouldn't crash the dialog flow.
        }
    }
}
