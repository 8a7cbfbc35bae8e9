package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.MasterPassword;
import com.sytera.cullstack.util.Messages;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 * The prompts behind the master-password lock: {@link #turnOn},
 * {@link #turnOff} and {@link #unlock}.
 * <p>
 * The mechanics are not in this class: the password and its verification,
 * reset and removal are owned by {@link MasterPassword}. This class only
 * provides the dialogs on top of it.
 */
public final class MasterPasswordDialog {

  /**
   * Applied only when choosing a new password. The Set button stays disabled below this length.
   */
  private static final int MIN_LENGTH = 8;

  /** True while turnOff prompts, so a reset there ends the prompt without choosing a new one. */
  private static boolean turningOff;

  private MasterPasswordDialog() { }

  /** Ask for the password and unlock. Prompts only when one is set and the lock
   *  is closed.
   *  @return true if the gated feature may proceed */
  public static boolean unlock(Window owner) {
    // No prompt is shown when no password exists or the lock is already open.
    if (!MasterPassword.isSet() || MasterPassword.isUnlocked()) {
      return true;
    }
    return askExisting(owner);
  }

  /** Create the password. No-ops to true if one already exists.
   *  @return true if a password exists when this returns */
  public static boolean turnOn(Window owner) {
    // askNew is reached only when no password is set. Its result is what MasterPassword.set
    // reports.
    return MasterPassword.isSet() || askNew(owner);
  }

  /** Remove the password. Requires the current one.
   *  @return true if the setting is off when this returns */
  public static boolean turnOff(Window owner) {
    if (!MasterPassword.isSet()) {
      return true;
    }
    // Cancelling or a failed prompt leaves the password in place. A reset through "forgot"
    // removes it.
    turningOff = true;
    try {
      if (!askExisting(owner)) {
        return !MasterPassword.isSet();
      }
    } finally {
      turningOff = false;
    }
    MasterPassword.remove();
    return true;
  }

  /** Choose and confirm a new password. */
  private static boolean askNew(Window owner) {
    Dialog<ButtonType> dialog = base(owner,
        "masterpw.set_title", "masterpw.set_header", "masterpw.set_body");

    PasswordField first = new PasswordField();
    PasswordField confirm = new PasswordField();
    Label message = errorLabel();

    GridPane form = grid();
    form.add(new Label(Messages.t("masterpw.password")), 0, 0);
    form.add(first, 1, 0);
    form.add(new Label(Messages.t("masterpw.confirm")), 0, 1);
    form.add(confirm, 1, 1);
    form.add(message, 0, 2, 2, 1);
    dialog.getDialogPane().setContent(form);

    ButtonType set = new ButtonType(Messages.t("masterpw.set"), ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().setAll(set, ButtonType.CANCEL);

    Node setButton = dialog.getDialogPane().lookupButton(set);
    setButton.setDisable(true);
    Runnable validate = () -> {
      boolean longEnough = first.getText().length() >= MIN_LENGTH;
      // Exact, case-sensitive comparison. An empty pair fails the length check instead.
      boolean matches = first.getText().equals(confirm.getText());
      setButton.setDisable(!longEnough || !matches);
    };
    // Each listener overwrites the shared message, so it always reflects the field edited last.
    first.textProperty().addListener((o, a, b) -> {
      validate.run();
      // An empty field is not an error -- it's just unfinished.
      message.setText(!first.getText().isEmpty() && first.getText().length() < MIN_LENGTH
          ? Messages.t("masterpw.too_short", MIN_LENGTH) : "");
    });
    confirm.textProperty().addListener((o, a, b) -> {
      validate.run();
      message.setText(!confirm.getText().isEmpty()
          && !first.getText().equals(confirm.getText())
              ? Messages.t("masterpw.mismatch") : "");
    });
    // Deferred so focus is requested once the dialog is actually showing.
    Platform.runLater(first::requestFocus);

    if (showSafely(dialog).filter(r -> r == set).isEmpty()) {
      return false;
    }
    return MasterPassword.set(first.getText().toCharArray());
  }

  /** Ask for the existing password. Loops on a wrong guess; the "forgot" path
   *  resets the password and continues with choosing a new one, except when
   *  turning the lock off. */
  private static boolean askExisting(Window owner) {
    Dialog<ButtonType> dialog = base(owner,
        "masterpw.title", "masterpw.enter_header", "masterpw.enter_body");

    PasswordField entry = new PasswordField();
    Label message = errorLabel();
    Hyperlink forgot = new Hyperlink(Messages.t("masterpw.forgot"));

    GridPane form = grid();
    form.add(new Label(Messages.t("masterpw.password")), 0, 0);
    form.add(entry, 1, 0);
    form.add(message, 0, 1, 2, 1);
    form.add(forgot, 1, 2);
    dialog.getDialogPane().setContent(form);

    ButtonType unlock = new ButtonType(Messages.t("masterpw.unlock"), ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().setAll(unlock, ButtonType.CANCEL);

    Node unlockButton = dialog.getDialogPane().lookupButton(unlock);
    unlockButton.setDisable(true);
    entry.textProperty().addListener((o, a, b) -> {
      unlockButton.setDisable(b.isEmpty());
      message.setText("");
    });
    Platform.runLater(entry::requestFocus);

    // Array holder so the handler lambda can write the flag.
    boolean[] reset = { false };
    forgot.setOnAction(e -> {
      // Owned by the password dialog's own window so the confirmation stacks above it.
      if (confirmReset(dialog.getDialogPane().getScene().getWindow())) {
        MasterPassword.resetForgotten();
        reset[0] = true;
        // Setting a result before closing makes showAndWait return. The loop checks the reset flag
        // before it looks at the result.
        dialog.setResult(ButtonType.CANCEL);
        dialog.close();
      }
    });

    // The same dialog is shown again after each wrong guess. The loop only ends on success, cancel
    // or reset.
    while (true) {
      Optional<ButtonType> result = showSafely(dialog);
      if (reset[0]) {
        // The old password was reset; go straight to setting a new one unless turning off.
        return !turningOff && askNew(owner);
      }
      // An empty result means the dialog was closed or could not be shown at all.
      if (result.isEmpty() || result.get() != unlock) {
        return false;
      }
      if (MasterPassword.verify(entry.getText().toCharArray())) {
        return true;
      }
      // Clearing fires the text listener, which blanks the message, so the message must be set
      // after this. The explicit disable covers an entry that was already empty, where no change
      // event fires.
      entry.clear();
      message.setText(Messages.t("masterpw.wrong"));
      unlockButton.setDisable(true);
    }
  }

  /** Asks the user to confirm resetting a forgotten password, in its own
   *  dialog. */
  private static boolean confirmReset(Window owner) {
    Alert alert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
    alert.initOwner(owner);
    alert.setTitle(Messages.t("masterpw.forgot_title"));
    alert.setHeaderText(Messages.t("masterpw.forgot_header"));
    alert.setContentText(Messages.t("masterpw.forgot_body"));
    ButtonType choice = new ButtonType(
        Messages.t("masterpw.forgot_confirm"), ButtonBar.ButtonData.OK_DONE);
    alert.getButtonTypes().setAll(choice, ButtonType.CANCEL);
    return alert.showAndWait().filter(r -> r == choice).isPresent();
  }

  /**
   * Show a dialog, or admit defeat quietly if it cannot be shown.
   * <p>
   * JavaFX refuses to show a dialog during an animation or layout pass. In that
   * case the error is logged and an empty result is returned, which callers
   * treat as "the user cancelled".
   */
  private static Optional<ButtonType> showSafely(Dialog<ButtonType> dialog) {
    try {
      return dialog.showAndWait();
    } catch (IllegalStateException offPulse) {
      org.slf4j.LoggerFactory.getLogger(MasterPasswordDialog.class).error(
          "The master-password prompt was reached from an animation or layout pass,"
              + " so it could not be shown. Defer the caller with Platform.runLater.",
          offPulse);
      return Optional.empty();
    }
  }

  /**
   * The three strings are message keys, not display text. The body text is placed as the pane's
   * graphic beside the header text.
   */
  private static Dialog<ButtonType> base(Window owner, String title, String header, String body) {
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.initOwner(owner);
    dialog.setTitle(Messages.t(title));
    dialog.setHeaderText(Messages.t(header));
    Label lead = new Label(Messages.t(body));
    lead.setWrapText(true);
    lead.setMaxWidth(440);
    dialog.getDialogPane().setHeader(null);
    dialog.getDialogPane().setHeaderText(Messages.t(header));
    dialog.getDialogPane().setGraphic(lead);
    return dialog;
  }

  private static GridPane grid() {
    GridPane form = new GridPane();
    form.setHgap(10);
    form.setVgap(8);
    form.setPadding(new Insets(12, 4, 4, 4));
    ColumnConstraints label = new ColumnConstraints();
    ColumnConstraints field = new ColumnConstraints();
    // Only the field column grows, and it is never narrower than 240.
    field.setHgrow(Priority.ALWAYS);
    field.setMinWidth(240);
    form.getColumnConstraints().setAll(label, field);
    return form;
  }

  private static Label errorLabel() {
    Label message = new Label();
    message.setWrapText(true);
    message.setStyle("-fx-text-fill: -color-danger-fg;");
    return message;
  }
}
