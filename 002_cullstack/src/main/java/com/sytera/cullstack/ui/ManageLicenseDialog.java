/*
 * Builds and shows a modal dialog whose controls read from the single LicenseService and call into
 * it. Two closures, refreshStatus and syncActivateLabel, re-read the service after each change to
 * update the tier and status text, the activate button label and whether the key can be edited.
 * Activation and deactivation run off the FX thread through runAsync. Results return to the FX
 * thread, where the errors are unwrapped and then either reveal the team email row or appear in an
 * error alert. The remaining buttons and links open fixed URLs in the system browser.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.license.Tier;
import com.sytera.cullstack.util.Messages;

import java.util.concurrent.CompletableFuture;

import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;

/**
 * Modal dialog for license status and key entry: activation,
 * deactivation, trial start, and links to purchase, portal and support.
 * It stays a thin view over {@link LicenseService}.
 */
public final class ManageLicenseDialog {

    /**
     * The system property cullstack.portal.base_url overrides this default; the same value is
     * opened by the portal button and quoted in the portal pointer that showError appends.
     */
    private static final String PORTAL_BASE_URL = System.getProperty("cullstack.portal.base_url",
            "https://portal.vendor.example");
    private static final String PURCHASE_URL = "https://product.example/buy";
    private static final String SUPPORT_URL = "https://product.example/support";

    private ManageLicenseDialog() {}

    /** Open the dialog on {@code owner}. Returns when the user closes
     *  the dialog. Activation and deactivation run off the FX thread. */
    public static void show(Window owner) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(Messages.t("license.dlg.title"));
        dialog.initOwner(owner);

        LicenseService items = LicenseService.get();

        VBox body = new VBox(14);
        body.setPadding(new Insets(18, 22, 14, 22));
        body.setPrefWidth(460);

        Label tierLine = new Label();
        tierLine.setFont(Font.font(null, FontWeight.SEMI_BOLD, 16));
        Label statusLine = new Label();
        statusLine.setWrapText(true);

        // The branches set a precedence: a license wins over any trial, an active trial over an
        // ended one, and a recorded network error is shown only when there is no license and no
        // trial has ever started.
        Runnable refreshStatus = () -> {
            Tier t = items.currentTier();
            var ts = items.trialState();
            // A null or blank error string counts as no error, so the plain no-license text is
            // shown.
            String lastErr = items.lastTrialNetworkError();
            tierLine.setText(Messages.t("license.dlg.current_tier", humanTier(t)));
            if (items.hasLicense()) {
                // Only the last four characters of the stored key are shown; for example, a key
                // ending in "-WXYZ" displays "WXYZ", and a null key displays an empty string.
                statusLine.setText(Messages.t("license.dlg.status_activated",
                        tail(items.storedKey(), 4)));
            } else if (ts.active()) {
                statusLine.setText(Messages.t("license.dlg.status_trial_active", ts.daysRemaining()));
            } else if (ts.started()) {
                statusLine.setText(Messages.t("license.dlg.status_trial_ended"));
            } else if (lastErr != null && !lastErr.isBlank()) {
                // A network error was recorded: the server couldn't be reached.
                statusLine.setText(Messages.t("license.dlg.status_unreachable"));
            } else {
                // No license, no trial, and no recorded network error.
                statusLine.setText(Messages.t("license.dlg.status_no_license"));
            }
        };
        refreshStatus.run();

        Label keyLabel = new Label(Messages.t("license.dlg.key_label"));
        // Prefilled with the stored key and made read-only while a license is held, so the key
        // shown for an activated machine cannot be edited in place.
        TextField keyField = new TextField(items.storedKey());
        keyField.setPromptText("CSCK-XXXXX-XXXXX-XXXXX-XXXXX");
        keyField.setEditable(!items.hasLicense());

        // Team-member email. Hidden by default; appears when an
        // activation comes back NEED_EMAIL, or when the user clicks
        // the team link.
        Label emailLabel = new Label(Messages.t("license.dlg.team_email_label"));
        TextField emailField = new TextField();
        emailField.setPromptText(Messages.t("license.dlg.team_email_placeholder"));
        Label emailHint = new Label(Messages.t("license.dlg.team_email_hint"));
        emailHint.setWrapText(true);
        emailHint.setStyle("-fx-text-fill: #0a84ff;");
        VBox emailRow = new VBox(4, emailLabel, emailField, emailHint);
        // Hiding and unmanaging together makes the row take no space in the VBox, not just become
        // invisible.
        emailRow.setVisible(false);
        emailRow.setManaged(false);

        Hyperlink teamLink = new Hyperlink(Messages.t("license.dlg.team_link"));
        // One-way reveal: the link hides itself and nothing in the dialog shows it again.
        teamLink.setOnAction(ev -> {
            emailRow.setVisible(true);
            emailRow.setManaged(true);
            teamLink.setVisible(false);
            teamLink.setManaged(false);
            emailField.requestFocus();
        });

        Button activateBtn = new Button(
                items.hasLicense()
                        ? Messages.t("license.dlg.deactivate")
                        : Messages.t("license.dlg.activate"));
        Button buyBtn = new Button(Messages.t("license.dlg.purchase"));
        Button portalBtn = new Button(Messages.t("license.dlg.open_portal"));
        Hyperlink forgotLink = new Hyperlink(Messages.t("license.dlg.help_link"));

        Label result = new Label("");
        result.setStyle("-fx-text-fill: #0a84ff;");

        Runnable syncActivateLabel = () -> {
            activateBtn.setText(items.hasLicense()
                    ? Messages.t("license.dlg.deactivate_machine")
                    : Messages.t("license.dlg.activate"));
            keyField.setEditable(!items.hasLicense());
        };
        // Runs at once, so a licensed machine's button reads deactivate_machine rather than the
        // deactivate text it was built with.
        syncActivateLabel.run();

        activateBtn.setOnAction(ev -> {
            // The branch is chosen by the license state at click time, so the same button
            // deactivates or activates as that state changes.
            if (items.hasLicense()) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                        Messages.t("license.dlg.confirm_deactivate_body"),
                        ButtonType.CANCEL, ButtonType.OK);
                confirm.setHeaderText(Messages.t("license.dlg.confirm_deactivate_header"));
                confirm.initOwner(owner);
                // Cancel, or closing the alert with no choice, gives no OK and returns before any
                // request is made.
                if (confirm.showAndWait().filter(t -> t == ButtonType.OK).isEmpty()) return;
                result.setText(Messages.t("license.dlg.deactivating"));
                // Disabled until a callback re-enables it, so a second click cannot start an
                // overlapping request.
                activateBtn.setDisable(true);
                runAsync(items::deactivate,
                        () -> {
                            result.setText("");
                            activateBtn.setDisable(false);
                            // Clears the key after deactivation; refreshStatus and
                            // syncActivateLabel then make the field editable again for a new key.
                            keyField.setText("");
                            refreshStatus.run();
                            syncActivateLabel.run();
                        },
                        err -> {
                            result.setText("");
                            activateBtn.setDisable(false);
                            showError(owner, Messages.t("license.dlg.err_deactivate"), err);
                        });
            } else {
                // A null text becomes empty and surrounding spaces are trimmed, so a
                // whitespace-only key stops here with the empty-key message and no request.
                String key = keyField.getText() == null ? "" : keyField.getText().trim();
                String email = emailField.getText() == null ? "" : emailField.getText().trim();
                if (key.isEmpty()) {
                    result.setText(Messages.t("license.dlg.empty_key"));
                    return;
                }
                result.setText(Messages.t("license.dlg.activating"));
                activateBtn.setDisable(true);
                // An empty email is passed as null, not as an empty string.
                String emailArg = email.isEmpty() ? null : email;
                runAsync(() -> items.activate(key, hostname(), emailArg),
                        () -> {
                            result.setText(Messages.t("license.dlg.activated"));
                            activateBtn.setDisable(false);
                            refreshStatus.run();
                            syncActivateLabel.run();
                        },
                        err -> {
                            result.setText("");
                            activateBtn.setDisable(false);
                            // Server says NEED_EMAIL: reveal the email
                            // field and show the server-supplied message.
                            if (err instanceof com.sytera.cullstack.license.LicenseException le
                                    && "NEED_EMAIL".equals(le.reasonCode())) {
                                emailRow.setVisible(true);
                                emailRow.setManaged(true);
                                teamLink.setVisible(false);
                                teamLink.setManaged(false);
                                emailField.requestFocus();
                                // The server-supplied message goes into the inline result label,
                                // and no error alert is shown for this case.
                                result.setText(le.getMessage());
                                return;
                            }
                            showError(owner, Messages.t("license.dlg.err_activate"), err);
                        });
            }
        });

        buyBtn.setOnAction(ev -> openBrowser(PURCHASE_URL));
        portalBtn.setOnAction(ev -> openBrowser(PORTAL_BASE_URL));
        forgotLink.setOnAction(ev -> openBrowser(SUPPORT_URL));

        // Trial start — only offered while a trial can be started.
        FlowPane menuRow = new FlowPane(8, 8, activateBtn, buyBtn, portalBtn);
        // Checked once, when the dialog opens; index 0 puts the trial button first in the row.
        if (items.canStartTrial()) {
            Button trialBtn = new Button(Messages.t("license.dlg.start_trial"));
            trialBtn.setOnAction(ev -> {
                TrialStartDialog.show(owner);
                // Runs after TrialStartDialog.show returns; the button stays visible only while
                // the service still allows a trial.
                refreshStatus.run();
                // Hide the trial button if the trial just started.
                boolean stillEligible = items.canStartTrial();
                trialBtn.setVisible(stillEligible);
                trialBtn.setManaged(stillEligible);
            });
            menuRow.getChildren().add(0, trialBtn);
        }

        body.getChildren().addAll(
                tierLine, statusLine,
                new Label(),
                keyLabel, keyField,
                emailRow,
                teamLink,
                menuRow,
                result,
                forgotLink);

        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(false);
        dialog.getDialogPane().getScene().setCursor(Cursor.DEFAULT);
        // Blocks until Close; the background callbacks update the labels through runLater.
        dialog.showAndWait();
    }

    /**
     * whenComplete runs on the thread that finished the work, so both outcomes are posted with
     * Platform.runLater before they touch any control.
     */
    private static <T> void runAsync(Runnable work,
                                     Runnable ok,
                                     java.util.function.Consumer<Throwable> err) {
        CompletableFuture.runAsync(work).whenComplete((v, ex) -> javafx.application.Platform.runLater(() -> {
            if (ex == null) ok.run();
            else err.accept(unwrap(ex));
        }));
    }

    /**
     * Checked exceptions from call() are wrapped in RuntimeException so supplyAsync accepts them,
     * and unwrap strips that wrapper again; the returned value is ignored.
     */
    private static <T> void runAsync(java.util.concurrent.Callable<T> work,
                                     Runnable ok,
                                     java.util.function.Consumer<Throwable> err) {
        CompletableFuture.supplyAsync(() -> {
            try { return work.call(); } catch (Exception ex) { throw new RuntimeException(ex); }
        }).whenComplete((v, ex) -> javafx.application.Platform.runLater(() -> {
            if (ex == null) ok.run();
            else err.accept(unwrap(ex));
        }));
    }

    /**
     * Peels CompletionException and any other RuntimeException that has a cause, but never goes
     * past a LicenseException. For example,
     * CompletionException(RuntimeException(LicenseException)) yields the LicenseException, and the
     * loop also stops at the first throwable with no cause.
     */
    private static Throwable unwrap(Throwable t) {
        while ((t instanceof java.util.concurrent.CompletionException
                || (t instanceof RuntimeException && t.getCause() != null
                    && !(t instanceof com.sytera.cullstack.license.LicenseException)))
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static void showError(Window owner, String header, Throwable err) {
        // License errors show their own message; the three reason codes below also get a pointer
        // to the portal, which is given two blank lines of separation.
        if (err instanceof com.sytera.cullstack.license.LicenseException le) {
            String msg = le.getMessage();
            // For MEMBER_ALREADY_ACTIVE / NO_SEAT / WRONG_MEMBER append
            // a pointer to the portal.
            if ("MEMBER_ALREADY_ACTIVE".equals(le.reasonCode())
                    || "NO_SEAT".equals(le.reasonCode())
                    || "WRONG_MEMBER".equals(le.reasonCode())) {
                msg += "\n\n" + Messages.t("license.dlg.portal_pointer", PORTAL_BASE_URL);
            }
            Alert a = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
            a.setHeaderText(header);
            a.initOwner(owner);
            a.showAndWait();
            return;
        }
        // When there is no message, such as a bare NullPointerException, toString() at least shows
        // the exception class.
        String msg = err.getMessage() != null ? err.getMessage() : err.toString();
        Alert a = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
        a.setHeaderText(header);
        a.initOwner(owner);
        a.showAndWait();
    }

    private static String humanTier(Tier t) {
        // There is no default arm, so this switch expression compiles only while it covers every
        // Tier constant.
        return switch (t) {
            case FREE -> Messages.t("license.tier_free");
            case STANDARD -> Messages.t("license.tier_standard");
            case PRO -> Messages.t("license.tier_pro");
        };
    }

    private static String tail(String s, int n) {
        if (s == null) return "";
        // For example, tail("CSCK-1234", 4) gives "1234", and any string of four characters or
        // fewer is returned whole.
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    private static String hostname() {
        // Any lookup failure gives the literal "Unknown" as the machine name sent with the
        // activation.
        try { return java.net.InetAddress.getLocalHost().getHostName(); }
        catch (Exception ex) { return "Unknown"; }
    }

    private static void openBrowser(String url) {
        // An unsupported Desktop or a failing browse call is swallowed, and the user gets no
        // message.
        try { java.awt.Desktop.getDesktop().browse(java.net.URI.create(url)); }
        catch (Exception ignored) {
            // No desktop integration available; nothing to open.
        }
    }
}
