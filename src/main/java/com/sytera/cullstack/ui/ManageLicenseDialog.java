/*
 * Builds and shows a modal license-management dialog from one static call, wiring its controls to
 * the shared LicenseService instance. Two Runnables are rerun after each activation, deactivation
 * or trial change so the view follows the service state: one redraws the tier and status text, and
 * one relabels the activate button and locks the key field. Activation and deactivation run on a
 * background thread through runAsync, whose callbacks return to the FX thread via
 * Platform.runLater. Failures pass through unwrap before showError or the email-request handling
 * sees them, and the link buttons hand fixed addresses to the desktop browser.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.license.LicenseException;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.license.Tier;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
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
 * Dialog that shows the current tier and lets the user activate / deactivate a
 * license key, open the purchase page, open the portal, or (when eligible)
 * start a trial.
 */
public final class ManageLicenseDialog {

  /**
   * Opened by the purchase button; unlike the portal address below, it cannot be changed at
   * runtime.
   */
  private static final String PURCHASE_URL = "https://shop.vendor.example/buy";
  /**
   * Where a user manages their own subscription/seats. Overridable at runtime via
   * the {@code cullstack.portal.base_url} system property.
   */
  private static final String PORTAL_BASE_URL =
      System.getProperty("cullstack.portal.base_url", "https://portal.vendor.example");
  /**
   * Opened by the help link.
   */
  private static final String SUPPORT_URL = "https://shop.vendor.example/support";

  private ManageLicenseDialog() {}

  /**
   * Blocks until the dialog is closed because it ends with showAndWait. It creates and shows
   * controls, so it must be called on the FX application thread.
   */
  public static void show(Window owner) {
    Dialog<Void> dialog = new Dialog<>();
    dialog.setTitle(Messages.t("license.dlg.title"));
    dialog.initOwner(owner);

    // Every status read and license action below goes through this one service object, which the
    // lambdas capture.
    LicenseService licensing = LicenseService.get();

    VBox content = new VBox(14);
    content.setPadding(new Insets(18, 22, 14, 22));
    content.setPrefWidth(460);

    // --- Current status ------------------------------------------------------
    Label tierLabel = new Label();
    tierLabel.setFont(Font.font(null, FontWeight.SEMI_BOLD, 16));
    Label statusLabel = new Label();
    statusLabel.setWrapText(true);

    // Picks the status line by first match: an installed license, then an active, pending or ended
    // trial, then a trial network error, else no license. For example, with no key and an expired
    // trial, the trial-ended text wins even when a network error is also recorded.
    Runnable refreshStatus = () -> {
      Tier tier = licensing.currentTier();
      LicenseService.TrialState trial = licensing.trialState();
      String trialError = licensing.lastTrialNetworkError();
      tierLabel.setText(Messages.t("license.dlg.current_tier", humanTier(tier)));

      if (licensing.hasLicense()) {
        // Only the last four characters of the stored key are shown; see tail.
        statusLabel.setText(Messages.t("license.dlg.status_activated",
            tail(licensing.storedKey(), 4)));
      } else if (trial.active()) {
        statusLabel.setText(Messages.t("license.dlg.status_trial_active", trial.daysRemaining()));
      } else if (trial.pending()) {
        statusLabel.setText(Messages.t("license.dlg.status_trial_pending"));
      } else if (trial.started()) {
        statusLabel.setText(Messages.t("license.dlg.status_trial_ended"));
      } else if (trialError != null && !trialError.isBlank()) {
        // A network error from the trial check is reported instead of the
        // generic "no license" text.
        statusLabel.setText(Messages.t("license.dlg.status_unreachable"));
      } else {
        statusLabel.setText(Messages.t("license.dlg.status_no_license"));
      }
    };
    // Run once so both labels are filled before the dialog first appears.
    refreshStatus.run();

    // If the trial was still pending when this dialog opened, check it once
    // more and redraw the status when the answer arrives.
    if (licensing.trialState().pending()) {
      // The completion callback may run off the FX thread, so the redraw is posted back with
      // runLater.
      licensing.checkTrialNow().thenRun(() -> Platform.runLater(refreshStatus));
    }

    // --- Key field -----------------------------------------------------------
    Label keyPrompt = new Label(Messages.t("license.dlg.key_label"));
    // Prefilled with the stored key and locked while a license is installed; refreshActionButtons
    // keeps the lock in step later.
    TextField keyField = new TextField(licensing.storedKey());
    keyField.setPromptText("CSCK-XXXXX-XXXXX-XXXXX-XXXXX");
    keyField.setEditable(!licensing.hasLicense());

    // Team-member email, passed along with the key on activation. Hidden until
    // the team link is clicked or activation reports that an email is needed.
    Label emailPrompt = new Label(Messages.t("license.dlg.team_email_label"));
    TextField emailField = new TextField();
    emailField.setPromptText(Messages.t("license.dlg.team_email_placeholder"));

    Label emailInfo = new Label(Messages.t("license.dlg.team_email_hint"));
    emailInfo.setWrapText(true);
    emailInfo.setStyle("-fx-text-fill: #0a84ff;");

    VBox emailFieldBox = new VBox(4, emailPrompt, emailField, emailInfo);
    // Both visible and managed are cleared so the hidden box takes no layout space either; the
    // same pair is flipped wherever a node is shown or hidden here.
    emailFieldBox.setVisible(false);
    emailFieldBox.setManaged(false);

    // Reveals the email field and hides itself.
    Hyperlink teamTrialLink = new Hyperlink(Messages.t("license.dlg.team_link"));
    teamTrialLink.setOnAction(e -> {
      emailFieldBox.setVisible(true);
      emailFieldBox.setManaged(true);
      teamTrialLink.setVisible(false);
      teamTrialLink.setManaged(false);
      emailField.requestFocus();
    });

    // --- Action buttons ------------------------------------------------------
    Button activateButton = new Button(licensing.hasLicense()
        ? Messages.t("license.dlg.deactivate") : Messages.t("license.dlg.activate"));
    Button purchaseButton = new Button(Messages.t("license.dlg.purchase"));
    Button portalButton = new Button(Messages.t("license.dlg.open_portal"));
    Hyperlink helpLink = new Hyperlink(Messages.t("license.dlg.help_link"));

    Label messageLabel = new Label("");
    messageLabel.setStyle("-fx-text-fill: #0a84ff;");

    Runnable refreshActionButtons = () -> {
      activateButton.setText(licensing.hasLicense()
          ? Messages.t("license.dlg.deactivate_machine") : Messages.t("license.dlg.activate"));
      keyField.setEditable(!licensing.hasLicense());
    };
    // Sets the final label at once, so with a license present the button reads as the
    // deactivate-machine text rather than the text given in its constructor.
    refreshActionButtons.run();

    activateButton.setOnAction(e -> {
      if (licensing.hasLicense()) {
        // Deactivate path -- confirm first.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            Messages.t("license.dlg.confirm_deactivate_body"),
            ButtonType.CANCEL, ButtonType.OK);
        confirm.setHeaderText(Messages.t("license.dlg.confirm_deactivate_header"));
        confirm.initOwner(owner);
        // Any answer but OK, including closing the alert, leaves the license untouched.
        if (confirm.showAndWait().filter(b -> b == ButtonType.OK).isEmpty()) {
          return;
        }
        messageLabel.setText(Messages.t("license.dlg.deactivating"));
        // Disabled while the background call runs, so a second click cannot start another request;
        // both callbacks enable it again.
        activateButton.setDisable(true);
        runAsync(licensing::deactivate,
            () -> {
              messageLabel.setText("");
              activateButton.setDisable(false);
              // Clears the old key; the two refreshes then make the field editable and relabel the
              // button for activation.
              keyField.setText("");
              refreshStatus.run();
              refreshActionButtons.run();
            },
            err -> {
              messageLabel.setText("");
              activateButton.setDisable(false);
              showError(owner, Messages.t("license.dlg.err_deactivate"), err);
            });
        return;
      }

      // Activate path.
      String key = keyField.getText() == null ? "" : keyField.getText().trim();
      String email = emailField.getText() == null ? "" : emailField.getText().trim();
      // The key is trimmed and a null text counts as empty, so a blank field stops here without
      // calling the service.
      if (key.isEmpty()) {
        messageLabel.setText(Messages.t("license.dlg.empty_key"));
        return;
      }
      messageLabel.setText(Messages.t("license.dlg.activating"));
      activateButton.setDisable(true);
      // An empty email is sent as null, not as an empty string.
      String memberEmail = email.isEmpty() ? null : email;
      // The host name is looked up on the worker thread as part of the task.
      runAsync(() -> licensing.activate(key, hostname(), memberEmail),
          () -> {
            messageLabel.setText(Messages.t("license.dlg.activated"));
            activateButton.setDisable(false);
            refreshStatus.run();
            refreshActionButtons.run();
          },
          err -> {
            messageLabel.setText("");
            activateButton.setDisable(false);
            // The key needs a member email: reveal the email field (and hide
            // the team link) so the user can retry with it.
            if (err instanceof LicenseException le
                && "NEED_EMAIL".equals(le.reasonCode())) {
              emailFieldBox.setVisible(true);
              emailFieldBox.setManaged(true);
              teamTrialLink.setVisible(false);
              teamTrialLink.setManaged(false);
              emailField.requestFocus();
              // The service's own message is shown inline instead of in an alert, and the key
              // stays in its field for the retry.
              messageLabel.setText(le.getMessage());
              return;
            }
            // Every other failure, including ones that are not LicenseExceptions, goes to a modal
            // error alert.
            showError(owner, Messages.t("license.dlg.err_activate"), err);
          });
    });

    purchaseButton.setOnAction(e -> openBrowser(PURCHASE_URL));
    portalButton.setOnAction(e -> openBrowser(PORTAL_BASE_URL));
    helpLink.setOnAction(e -> openBrowser(SUPPORT_URL));

    // Gaps of 8 both ways let the buttons wrap onto a second row inside the 460-pixel width.
    FlowPane buttonBar = new FlowPane(8, 8, activateButton, purchaseButton, portalButton);

    // Offered only while a trial can be started; it opens its own dialog and
    // hides itself once a trial can no longer be started.
    if (licensing.canStartTrial()) {
      Button startTrialButton = new Button(Messages.t("license.dlg.start_trial"));
      startTrialButton.setOnAction(e -> {
        // After TrialStartDialog.show returns, the status is redrawn, and the button stays only
        // while canStartTrial still holds.
        TrialStartDialog.show(owner);
        refreshStatus.run();
        boolean licensed = licensing.canStartTrial();
        startTrialButton.setVisible(licensed);
        startTrialButton.setManaged(licensed);
      });
      // Inserted at index 0 so it leads the button row.
      buttonBar.getChildren().add(0, startTrialButton);
    }

    // The empty Label serves as a spacer between the status block and the key prompt.
    content.getChildren().addAll(tierLabel, statusLabel, new Label(), keyPrompt, keyField,
        emailFieldBox, teamTrialLink, buttonBar, messageLabel, helpLink);

    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    dialog.setResizable(false);
    // Make sure the dialog opens with the normal pointer, not a busy cursor.
    dialog.getDialogPane().getScene().setCursor(Cursor.DEFAULT);
    dialog.showAndWait();
  }

  /** Runs a blocking task off the FX thread, then calls {@code onSuccess}
   *  on FX, or {@code onError} if it throws. */
  private static <T> void runAsync(Runnable task, Runnable onSuccess, java.util.function.Consumer<Throwable> onError) {
    // whenComplete fires on both success and failure, and both outcomes are posted to the FX
    // thread so the callbacks may touch controls. A failure arrives wrapped in
    // CompletionException, hence unwrap.
    CompletableFuture.runAsync(task).whenComplete((v, err) ->
        Platform.runLater(() -> {
          if (err == null) {
            onSuccess.run();
          } else {
            onError.accept(unwrap(err));
          }
        }));
  }

  /**
   * Checked exceptions from the Callable are wrapped in RuntimeException so supplyAsync can carry
   * them, and unwrap strips that wrapper later. The task's return value is discarded.
   */
  private static <T> void runAsync(Callable<T> task, Runnable onSuccess, java.util.function.Consumer<Throwable> onError) {
    CompletableFuture.supplyAsync(() -> {
      try {
        return task.call();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }).whenComplete((v, err) -> Platform.runLater(() -> {
      if (err == null) {
        onSuccess.run();
      } else {
        onError.accept(unwrap(err));
      }
    }));
  }

  /**
   * Walks the cause chain through CompletionException and cause-carrying RuntimeException
   * wrappers, stopping at a LicenseException or at a throwable with nothing more to strip. For
   * example, CompletionException, then RuntimeException, then LicenseException yields the
   * LicenseException, so its reasonCode stays readable.
   */
  private static Throwable unwrap(Throwable t) {
    while ((t instanceof java.util.concurrent.CompletionException
        || (t instanceof RuntimeException && t.getCause() != null
            && !(t instanceof LicenseException))) && t.getCause() != null) {
      t = t.getCause();
    }
    return t;
  }

  private static void showError(Window owner, String headerTitle, Throwable error) {
    String message;
    if (error instanceof LicenseException le) {
      message = le.getMessage();
      // For these three reason codes, a pointer to the portal address is appended after a blank
      // line.
      if ("MEMBER_ALREADY_ACTIVE".equals(le.reasonCode())
          || "NO_SEAT".equals(le.reasonCode())
          || "WRONG_MEMBER".equals(le.reasonCode())) {
        message = message + "\n\n" + Messages.t("license.dlg.portal_pointer", PORTAL_BASE_URL);
      }
    } else {
      // Falls back to toString when the message is null, so the alert body is not blank.
      message = error.getMessage() != null ? error.getMessage() : error.toString();
    }
    Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
    alert.setHeaderText(headerTitle);
    alert.initOwner(owner);
    alert.showAndWait();
  }

  private static String humanTier(Tier tier) {
    // The switch expression has no default, so every Tier constant needs its own case for this to
    // compile.
    return switch (tier) {
      case FREE -> Messages.t("license.tier_free");
      case STANDARD -> Messages.t("license.tier_standard");
      case PRO -> Messages.t("license.tier_pro");
    };
  }

  /**
   * Returns the last n characters, the whole value if it is that short, or an empty string for
   * null. With n of 4, "ABCD-1234" gives "1234" and "xy" stays "xy".
   */
  private static String tail(String value, int n) {
    if (value == null) {
      return "";
    }
    return value.length() <= n ? value : value.substring(value.length() - n);
  }

  /**
   * Any lookup failure yields the literal Unknown, so activation still goes ahead.
   */
  private static String hostname() {
    try {
      return java.net.InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "Unknown";
    }
  }

  /**
   * Failures, such as a platform without Desktop browse support, are swallowed, and the button
   * then does nothing.
   */
  private static void openBrowser(String url) {
    try {
      Desktop.getDesktop().browse(URI.create(url));
    } catch (Exception e) {
      // Best effort.
    }
  }
}
