/*
 * Shows a modal dialog that collects an SFTP host, port, username and either a password or a key
 * file with passphrase, prefilled from AppPreferences, and returns them as a ConnectionDetails.
 * Listeners keep the password widgets or the key widgets enabled to match the selected auth radio
 * button. Other listeners keep Connect disabled until a host, a user and, in key mode, a readable
 * key file are given. The result converter builds the record only for Connect. After showAndWait
 * returns, the values are written back to AppPreferences or all stored SFTP credentials are
 * cleared, depending on the remember box.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

public final class SFTPConnectDialog {

    private SFTPConnectDialog() {
    }

    /**
     * Checks id_ed25519, id_ecdsa and id_rsa in the user's .ssh directory in that order and
     * returns the absolute path of the first readable regular file, or null when none qualifies;
     * e.g. with only id_rsa present, that path is returned.
     */
    private static String defaultKeyFile() {
        java.io.File sshDir = new java.io.File(System.getProperty("user.home"), ".ssh");
        for (String name : new String[]{"id_ed25519", "id_ecdsa", "id_rsa"}) {
            java.io.File key = new java.io.File(sshDir, name);
            if (key.isFile() && key.canRead()) return key.getAbsolutePath();
        }
        return null;
    }

    /**
     * Blocks until the dialog closes and yields an empty Optional on Cancel or window close,
     * because the result converter returns null for any button but Connect.
     */
    public static Optional<ConnectionDetails> show() {
        Dialog<ConnectionDetails> dialog = new Dialog<>();
        dialog.setTitle(Messages.t("dialog.sftp.title"));
        dialog.setHeaderText(Messages.t("dialog.sftp.header"));

        ButtonType connectType = new ButtonType(Messages.t("dialog.sftp.connect"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(connectType, ButtonType.CANCEL);

        // -------------------- Fields --------------------
        TextField hostField = new TextField(AppPreferences.getSFTPHost());
        // The port is kept as free text and parsed only when Connect is pressed.
        TextField portField = new TextField(String.valueOf(AppPreferences.getSFTPPort()));
        TextField userField = new TextField(AppPreferences.getSFTPUsername());
        hostField.setPromptText(Messages.t("dialog.sftp.host_prompt"));
        portField.setPromptText("22");
        userField.setPromptText(Messages.t("dialog.sftp.username_prompt"));
        portField.setPrefColumnCount(6);

        ToggleGroup authGroup = new ToggleGroup();
        RadioButton passwordRadio = new RadioButton(Messages.t("dialog.sftp.auth_password"));
        RadioButton keyRadio = new RadioButton(Messages.t("dialog.sftp.auth_key"));
        passwordRadio.setToggleGroup(authGroup);
        keyRadio.setToggleGroup(authGroup);
        // Any stored mode other than "key", including null or empty, selects password
        // authentication.
        if ("key".equals(AppPreferences.getSFTPAuthMode())) {
            keyRadio.setSelected(true);
        } else {
            passwordRadio.setSelected(true);
        }

        PasswordField passwordField = new PasswordField();
        passwordField.setText(AppPreferences.getSFTPPassword());
        passwordField.setPromptText(Messages.t("dialog.sftp.password_prompt"));

        String initialKeyFile = AppPreferences.getSFTPKeyFile();
        // A blank stored key path falls back to a discovered default, and when none is found the
        // field starts empty instead of holding null.
        if (initialKeyFile == null || initialKeyFile.isBlank()) {
            initialKeyFile = defaultKeyFile();
        }
        TextField keyFileField = new TextField(initialKeyFile == null ? "" : initialKeyFile);
        keyFileField.setPromptText(Messages.t("dialog.sftp.key_prompt"));
        Button browseButton = new Button(Messages.t("common.browse"));
        browseButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(Messages.t("dialog.sftp.select_key_title"));
            String current = keyFileField.getText();
            // Starts in ~/.ssh when the field is blank, otherwise in the folder of the current
            // path; for a bare name such as "id_rsa" getParentFile returns null, and that case or
            // a missing folder leaves the chooser's own default.
            java.io.File startDir = (current == null || current.isBlank())
                    ? new java.io.File(System.getProperty("user.home"), ".ssh")
                    : new java.io.File(current).getParentFile();
            if (startDir != null && startDir.exists()) chooser.setInitialDirectory(startDir);
            // A cancelled chooser returns null and leaves the field unchanged.
            java.io.File chosen = chooser.showOpenDialog(dialog.getOwner());
            if (chosen != null) keyFileField.setText(chosen.getAbsolutePath());
        });
        HBox keyFileBox = new HBox(6, keyFileField, browseButton);
        HBox.setHgrow(keyFileField, Priority.ALWAYS);

        PasswordField passphraseField = new PasswordField();
        passphraseField.setText(AppPreferences.getSFTPKeyPassphrase());
        passphraseField.setPromptText(Messages.t("dialog.sftp.passphrase_prompt"));

        CheckBox rememberBox = new CheckBox(Messages.t("dialog.sftp.remember"));
        // Starts ticked only when a username is already stored.
        rememberBox.setSelected(!AppPreferences.getSFTPUsername().isEmpty());

        // -------------------- Layout --------------------
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // Each control line post-increments row, so a row inserted in the middle shifts the rows
        // below it; the last add leaves row unchanged.
        int row = 0;
        grid.add(new Label(Messages.t("dialog.sftp.host")), 0, row);
        grid.add(hostField, 1, row++);
        grid.add(new Label(Messages.t("dialog.sftp.port")), 0, row);
        grid.add(portField, 1, row++);
        grid.add(new Label(Messages.t("dialog.sftp.username")), 0, row);
        grid.add(userField, 1, row++);
        grid.add(new Label(Messages.t("dialog.sftp.auth")), 0, row);
        HBox authBox = new HBox(16, passwordRadio, keyRadio);
        grid.add(authBox, 1, row++);

        Label passwordLabel = new Label(Messages.t("dialog.sftp.password"));
        grid.add(passwordLabel, 0, row);
        grid.add(passwordField, 1, row++);
        Label keyFileLabel = new Label(Messages.t("dialog.sftp.key_file"));
        Label passphraseLabel = new Label(Messages.t("dialog.sftp.passphrase"));
        grid.add(keyFileLabel, 0, row);
        grid.add(keyFileBox, 1, row++);
        grid.add(passphraseLabel, 0, row);
        grid.add(passphraseField, 1, row++);

        // The hint occupies only the value column, directly under the passphrase row.
        Label tofuHint = new Label(Messages.t("dialog.sftp.tofu_hint"));
        tofuHint.setStyle("-fx-text-fill: #666; -fx-font-size: 0.85em;");
        tofuHint.setWrapText(true);
        grid.add(tofuHint, 1, row++);

        grid.add(rememberBox, 1, row);

        GridPane.setHgrow(hostField, Priority.ALWAYS);
        GridPane.setHgrow(userField, Priority.ALWAYS);
        GridPane.setHgrow(passwordField, Priority.ALWAYS);
        GridPane.setHgrow(keyFileBox, Priority.ALWAYS);
        GridPane.setHgrow(passphraseField, Priority.ALWAYS);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(540);

        // -------------------- Enablement --------------------
        Runnable updateVisibility = () -> {
            boolean keyMode = keyRadio.isSelected();
            passwordLabel.setDisable(keyMode);
            passwordField.setDisable(keyMode);
            keyFileLabel.setDisable(!keyMode);
            keyFileField.setDisable(!keyMode);
            browseButton.setDisable(!keyMode);
            passphraseLabel.setDisable(!keyMode);
            passphraseField.setDisable(!keyMode);
        };
        authGroup.selectedToggleProperty().addListener((o, oldV, newV) -> updateVisibility.run());
        // The listener fires only on later changes, so this call applies the state for the
        // preselected radio button.
        updateVisibility.run();

        Node connectButtonNode = dialog.getDialogPane().lookupButton(connectType);
        // Connect stays disabled while host or user is blank, or in key mode while the stripped
        // key path is empty or not a readable regular file. It is re-evaluated only when host,
        // user, key path or auth mode changes, so a file deleted afterwards is not noticed here.
        // Port and password are not checked.
        Runnable updateConnectEnabled = () -> {
            boolean disable = hostField.getText().isBlank() || userField.getText().isBlank();
            if (!disable && keyRadio.isSelected()) {
                String keyPath = keyFileField.getText().strip();
                if (keyPath.isEmpty()) {
                    disable = true;
                } else {
                    java.io.File k = new java.io.File(keyPath);
                    if (!k.isFile() || !k.canRead()) disable = true;
                }
            }
            connectButtonNode.setDisable(disable);
        };
        hostField.textProperty().addListener((o, a, b) -> updateConnectEnabled.run());
        userField.textProperty().addListener((o, a, b) -> updateConnectEnabled.run());
        keyFileField.textProperty().addListener((o, a, b) -> updateConnectEnabled.run());
        authGroup.selectedToggleProperty().addListener((o, a, b) -> updateConnectEnabled.run());
        // Applies the rule to the prefilled values before any edit.
        updateConnectEnabled.run();

        // -------------------- Result --------------------
        dialog.setResultConverter(button -> {
            if (button != connectType) return null;
            int port;
            try {
                // Text that is not an integer, such as "" or "22a", falls back to port 22.
                port = Integer.parseInt(portField.getText().strip());
            } catch (NumberFormatException e) {
                port = 22;
            }
            boolean keyMode = keyRadio.isSelected();
            java.io.File keyFile = null;
            // Only key mode sets keyFile, which usesKey relies on; the Connect rule has already
            // required a non-empty path here, so keyFile is non-null in key mode.
            if (keyMode) {
                String path = keyFileField.getText().strip();
                if (!path.isEmpty()) keyFile = new java.io.File(path);
            }
            return new ConnectionDetails(
                    hostField.getText().strip(),
                    port,
                    userField.getText().strip(),
                    keyMode ? "" : passwordField.getText(),
                    keyFile,
                    keyMode ? passphraseField.getText() : "",
                    rememberBox.isSelected()
            );
        });

        // Preferences are touched only after Connect, since map is skipped for an empty Optional.
        return dialog.showAndWait().map(details -> {
            if (details.rememberCredentials()) {
                AppPreferences.setSFTPHost(details.host());
                AppPreferences.setSFTPPort(details.port());
                AppPreferences.setSFTPUsername(details.username());
                AppPreferences.setSFTPAuthMode(details.usesKey() ? "key" : "password");
                // The fields of the unused mode are overwritten with "" so a switch of mode leaves
                // no stored secret from the other mode.
                if (details.usesKey()) {
                    AppPreferences.setSFTPKeyFile(details.keyFile().getAbsolutePath());
                    AppPreferences.setSFTPKeyPassphrase(details.keyPassphrase());
                    AppPreferences.setSFTPPassword("");
                } else {
                    AppPreferences.setSFTPPassword(details.password());
                    AppPreferences.setSFTPKeyFile("");
                    AppPreferences.setSFTPKeyPassphrase("");
                }
            } else {
                // An unticked remember box removes the stored SFTP credentials via
                // clearSFTPCredentials.
                AppPreferences.clearSFTPCredentials();
            }
            return details;
        });
    }

    /**
     * In key mode password is "" and keyFile is set; in password mode keyFile is null and
     * keyPassphrase is "".
     */
    public record ConnectionDetails(
            String host,
            int port,
            String username,
            String password,
            java.io.File keyFile,
            String keyPassphrase,
            boolean rememberCredentials
    ) {
        /**
         * The auth mode is derived from whether a key file is present; there is no separate flag.
         */
        public boolean usesKey() {
            return keyFile != null;
        }
    }
}
