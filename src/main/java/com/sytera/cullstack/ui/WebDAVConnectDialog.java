/*
 * Shows a modal dialog that asks for a WebDAV URL, username, password and an SSL-bypass flag,
 * prefilled from AppPreferences, and returns them as a ConnectionDetails only when Connect is
 * pressed. A listener keeps Connect disabled while the URL is blank, while username and password
 * may stay empty. After Connect, the entered values are saved to AppPreferences when the remember
 * box is ticked; otherwise the stored WebDAV credentials are cleared.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public final class WebDAVConnectDialog {

    private WebDAVConnectDialog() {
    }

    /**
     * Blocks until the dialog closes and yields an empty Optional on Cancel or window close.
     */
    public static Optional<ConnectionDetails> show() {
        Dialog<ConnectionDetails> dialog = new Dialog<>();
        dialog.setTitle(Messages.t("dialog.webdav.title"));
        dialog.setHeaderText(Messages.t("dialog.webdav.header"));

        // Reuses the SFTP dialog's connect label key, so both dialogs show the same button text.
        ButtonType connect = new ButtonType(Messages.t("dialog.sftp.connect"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(connect, ButtonType.CANCEL);

        TextField urlField = new TextField(AppPreferences.getWebDAVUrl());
        TextField userField = new TextField(AppPreferences.getWebDAVUsername());
        PasswordField passwordField = new PasswordField();
        passwordField.setText(AppPreferences.getWebDAVPassword());
        CheckBox bypassSsl = new CheckBox(Messages.t("dialog.webdav.bypass_ssl"));
        bypassSsl.setSelected(AppPreferences.isWebDAVBypassSSL());
        bypassSsl.setStyle("-fx-text-fill: #c0392b;");
        CheckBox rememberBox = new CheckBox(Messages.t("dialog.webdav.remember"));
        // Starts ticked only when a username is already stored.
        rememberBox.setSelected(!AppPreferences.getWebDAVUsername().isEmpty());

        urlField.setPromptText(Messages.t("dialog.webdav.url_prompt"));
        userField.setPromptText(Messages.t("dialog.webdav.user_prompt"));
        passwordField.setPromptText(Messages.t("dialog.webdav.password_prompt"));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        grid.add(new Label(Messages.t("dialog.webdav.url")), 0, 0);
        grid.add(urlField, 1, 0);
        grid.add(new Label(Messages.t("dialog.webdav.username")), 0, 1);
        grid.add(userField, 1, 1);
        grid.add(new Label(Messages.t("dialog.webdav.password")), 0, 2);
        grid.add(passwordField, 1, 2);
        grid.add(bypassSsl, 1, 3);
        grid.add(rememberBox, 1, 4);

        GridPane.setHgrow(urlField, Priority.ALWAYS);
        GridPane.setHgrow(userField, Priority.ALWAYS);
        GridPane.setHgrow(passwordField, Priority.ALWAYS);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(520);

        Node connectButton = dialog.getDialogPane().lookupButton(connect);
        // The listener reacts only to later edits, so the initial state is set here; the URL is
        // the only required field.
        connectButton.setDisable(urlField.getText().isBlank());
        urlField.textProperty().addListener((obs, oldValue, newValue) ->
                connectButton.setDisable(newValue.isBlank()));

        // Any button but Connect yields null, which showAndWait reports as an empty Optional. URL
        // and username are stripped, while the password is kept exactly as typed, so its
        // surrounding spaces survive.
        dialog.setResultConverter(button -> {
            if (button != connect) {
                return null;
            }
            return new ConnectionDetails(
                    urlField.getText().strip(),
                    userField.getText().strip(),
                    passwordField.getText(),
                    bypassSsl.isSelected(),
                    rememberBox.isSelected()
            );
        });

        // A ticked remember box writes all four values; an unticked one calls
        // clearWebDAVCredentials instead.
        return dialog.showAndWait().map(details -> {
            if (details.rememberCredentials()) {
                AppPreferences.setWebDAVUrl(details.url());
                AppPreferences.setWebDAVUsername(details.username());
                AppPreferences.setWebDAVPassword(details.password());
                AppPreferences.setWebDAVBypassSSL(details.bypassSsl());
            } else {
                AppPreferences.clearWebDAVCredentials();
            }
            return details;
        });
    }

    /**
     * The record holds the values as entered, and bypassSsl carries the checkbox state on to the
     * caller.
     */
    public record ConnectionDetails(
            String url,
            String username,
            String password,
            boolean bypassSsl,
            boolean rememberCredentials
    ) {
    }
}
