/*
 * Shows a modal window listing the profiles held by ConnectionStore and lets the user create,
 * edit, copy, delete, connect and disconnect them. Every change is saved to the store, and the
 * list is then reloaded from it. Session handling is left to the caller's callbacks: connector
 * opens a profile, profileIdHandler closes one by id, isConnected drives both the cell labels and
 * the button states, and tester checks an unsaved draft. Creating or editing goes through
 * ProfileEditor.edit, a blocking sub-dialog that writes the form back onto the profile only when
 * Save is pressed. OAuth authorization runs on daemon worker threads and hands its tokens back
 * through one-element array holders kept in the form grid's properties.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxOAuth;
import com.sytera.cullstack.service.GooglePhotosOAuth;
import com.sytera.cullstack.service.OneDriveOAuth;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection manager: a list of saved cloud connections (WebDAV / SFTP /
 * Dropbox / OneDrive / Google Photos), with add / edit / duplicate / delete /
 * connect / disconnect, auto-connect, and a per-connection "Test". Closing is
 * done with the in-content Close button.
 */
public final class ConnectionManagerDialog {

    /**
     * Used only by the editor's OneDrive and Google Photos authorization threads, to log success
     * (account and token lengths) and failures.
     */
    private static final Logger log = LoggerFactory.getLogger(ConnectionManagerDialog.class);

    /**
     * Holds only static methods, so no instances are made.
     */
    private ConnectionManagerDialog() {}

    /**
     * @param owner        owning window
     * @param connector    given a profile, opens it and invokes the callback on completion
     * @param profileIdHandler is given a profile id to disconnect
     * @param isConnected  reports whether a profile currently has a live session
     * @param tester       given an unsaved draft profile (possibly with token
     *                     fields filled), tests the connection and reports
     *                     {@code (success, message)} back
     */
    public static void show(Window owner,
                            BiConsumer<ConnectionProfile, Runnable> connector,
                            Consumer<String> profileIdHandler,
                            Predicate<String> isConnected,
                            BiConsumer<ConnectionProfile, BiConsumer<Boolean, String>> tester) {
        // Owned by the caller's window and application-modal. The showAndWait at the end of show
        // blocks, so show returns only once this stage is closed.
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Messages.t("dialog.connection_manager.title"));

        ListView<ConnectionProfile> list = new ListView<>();
        list.setPrefWidth(340);
        // Each cell gets the isConnected predicate and asks it whenever it renders. Connection
        // state is not observable on the profile, so handlers call list.refresh() to re-render
        // after it changes.
        list.setCellFactory(lv -> new Cell(isConnected));
        // Loads the initial items. Nothing is selected yet, so every per-profile control starts
        // disabled once updateButtons runs below.
        refreshList(list);

        // buttons
        Button webdav = new Button(Messages.t("dialog.connection_manager.add_webdav"));
        Button sftp = new Button(Messages.t("dialog.connection_manager.add_sftp"));
        Button dropbox = new Button(Messages.t("dialog.connection_manager.add_dropbox"));
        Button onedrive = new Button(Messages.t("dialog.connection_manager.add_onedrive"));
        Button edit = new Button(Messages.t("dialog.connection_manager.edit"));
        Button duplicate = new Button(Messages.t("dialog.connection_manager.duplicate"));
        Button delete = new Button(Messages.t("dialog.connection_manager.delete"));
        Button connect = new Button(Messages.t("dialog.connection_manager.connect"));
        Button disconnect = new Button(Messages.t("dialog.connection_manager.disconnect"));
        CheckBox auto = new CheckBox(Messages.t("dialog.connection_manager.auto_connect"));
        // Lets every action button stretch to the full width of the right-hand column instead of
        // sizing to its own text.
        for (Button b : new Button[] {webdav, sftp, dropbox, onedrive, edit, duplicate, delete, connect, disconnect}) {
            b.setMaxWidth(Double.MAX_VALUE);
        }

        // Derives every per-profile control's state from the current selection. For example, with
        // a connected profile selected, Connect is disabled and Disconnect is enabled; with no
        // selection, both are disabled. It also syncs the auto-connect box to the selected
        // profile, which fires the box's listener, but that listener saves only on a real change.
        Runnable updateButtons = () -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            boolean has = sel != null;
            edit.setDisable(!has);
            duplicate.setDisable(!has);
            delete.setDisable(!has);
            boolean connected = has && isConnected.test(sel.id);
            connect.setDisable(!has || connected);
            disconnect.setDisable(!has || !connected);
            auto.setDisable(!has);
            auto.setSelected(has && sel.autoConnect);
        };
        // Re-evaluates the buttons whenever the selection changes, including when refreshList
        // clears it.
        list.getSelectionModel().selectedItemProperty()
                .addListener((o, a, b) -> updateButtons.run());
        // Applies the initial all-disabled state before any selection exists.
        updateButtons.run();

        // Each add button follows the same steps: create an empty profile of its type, open the
        // editor, and save, reload and reselect only if the user pressed Save. On Cancel the new
        // profile is simply dropped and nothing reaches the store. The reselect is needed because
        // refreshList's setAll clears the selection.
        webdav.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = ConnectionProfile.Type.WEBDAV;
            if (ProfileEditor.edit(stage, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        sftp.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = ConnectionProfile.Type.SFTP;
            // SFTP profiles start on port 22 with key authentication, so the editor opens with the
            // key radio selected and the port filled in.
            p.sftpPort = 22;
            p.sftpAuthMode = "key";
            if (ProfileEditor.edit(stage, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        dropbox.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = ConnectionProfile.Type.DROPBOX;
            if (ProfileEditor.edit(stage, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        onedrive.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = ConnectionProfile.Type.ONEDRIVE;
            if (ProfileEditor.edit(stage, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        // The editor mutates the selected profile in place and only on Save. After Cancel the
        // profile is untouched, so nothing needs saving or reloading.
        edit.setOnAction(e -> {
            ConnectionProfile p = list.getSelectionModel().getSelectedItem();
            if (p != null && ProfileEditor.edit(stage, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        // Copies the type, the credentials, and the WebDAV, SFTP and Dropbox fields into a fresh
        // profile and saves it at once, without opening the editor. The id and autoConnect are not
        // copied, so the copy keeps whatever a new ConnectionProfile starts with. For example, a
        // profile named "Home" becomes "Home" plus the copy_suffix text, and a null name becomes
        // the copy_default text.
        duplicate.setOnAction(e -> {
            ConnectionProfile p = list.getSelectionModel().getSelectedItem();
            if (p == null) return;
            ConnectionProfile copy = new ConnectionProfile();
            copy.type = p.type;
            copy.name = (p.name == null ? Messages.t("dialog.connection_manager.copy_default") : p.name + Messages.t("dialog.connection_manager.copy_suffix"));
            copy.username = p.username;
            copy.password = p.password;
            copy.webdavUrl = p.webdavUrl;
            copy.webdavBypassSsl = p.webdavBypassSsl;
            copy.sftpHost = p.sftpHost;
            copy.sftpPort = p.sftpPort;
            copy.sftpKeyFile = p.sftpKeyFile;
            copy.sftpKeyPassphrase = p.sftpKeyPassphrase;
            copy.sftpAuthMode = p.sftpAuthMode;
            copy.dropboxAccessToken = p.dropboxAccessToken;
            copy.dropboxAccountName = p.dropboxAccountName;
            ConnectionStore.get().save(copy);
            refreshList(list);
            list.getSelectionModel().select(copy);
        });
        // Asks for confirmation first; closing the alert or pressing Cancel does nothing, because
        // ifPresent plus the OK check both have to pass.
        delete.setOnAction(e -> {
            ConnectionProfile p = list.getSelectionModel().getSelectedItem();
            if (p == null) return;
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    Messages.t("dialog.connection_manager.confirm_delete", p.displayLabel()), ButtonType.OK, ButtonType.CANCEL);
            confirm.initOwner(owner);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(t -> {
                if (t == ButtonType.OK) {
                    // The session close goes through the caller before the store entry is removed,
                    // so the caller still gets the id of a profile that exists in the store.
                    profileIdHandler.accept(p.id);   // close its session first
                    ConnectionStore.get().delete(p.id);
                    refreshList(list);
                }
            });
        });
        // Disables Connect and shows the connecting label while the caller's connector works. The
        // completion runnable restores the label, re-renders the cells so the connected marker
        // appears, and reruns updateButtons, which re-enables Connect only if the profile did not
        // end up connected.
        connect.setOnAction(e -> {
            ConnectionProfile p = list.getSelectionModel().getSelectedItem();
            if (p == null) return;
            connect.setDisable(true);
            connect.setText(Messages.t("dialog.connection_manager.connecting"));
            // The callback restores the button label and re-evaluates the selection.
            connector.accept(p, () -> {
                connect.setText(Messages.t("dialog.connection_manager.connect"));
                list.refresh();
                updateButtons.run();
            });
        });
        // Calls the caller's handler, then reads the connection state again straight away to
        // re-render the cells and flip Connect/Disconnect.
        disconnect.setOnAction(e -> {
            ConnectionProfile p = list.getSelectionModel().getSelectedItem();
            if (p != null) {
                profileIdHandler.accept(p.id);
                list.refresh();
                updateButtons.run();
            }
        });
        // Persists the checkbox only when it differs from the selected profile. When updateButtons
        // syncs the box to a newly selected profile, b already equals p.autoConnect, so no save
        // happens; with no selection p is null and the change is ignored.
        auto.selectedProperty().addListener((o, a, b) -> {
            ConnectionProfile p = list.getSelectionModel().getSelectedItem();
            if (p != null && p.autoConnect != b) {
                p.autoConnect = b;
                ConnectionStore.get().save(p);
            }
        });

        // layout: list on the left, buttons column on the right
        VBox buttons = new VBox(6, webdav, sftp, dropbox, onedrive, new Separator(), edit, duplicate, delete,
                new Separator(), connect, disconnect, new Separator(), auto);
        // Fixed-width column on the right; the list in the centre takes the remaining width as the
        // window resizes.
        buttons.setPadding(new Insets(8));
        buttons.setPrefWidth(180);

        BorderPane root = new BorderPane();
        root.setCenter(list);
        root.setRight(buttons);
        BorderPane.setMargin(list, new Insets(8));

        // bottom Close button
        ButtonBar bb = new ButtonBar();
        Button close = new Button(Messages.t("common.close"));
        // The in-content Close button; closing the stage ends the showAndWait in show.
        close.setOnAction(e -> stage.close());
        ButtonBar.setButtonData(close, ButtonBar.ButtonData.OK_DONE);
        bb.getButtons().add(close);
        bb.setPadding(new Insets(6, 10, 10, 10));
        root.setBottom(bb);

        // Opens at 640x560; the minimum size set below keeps the button column and list usable
        // when the window is shrunk.
        Scene scene = new Scene(root, 640, 560);
        ThemeUtil.apply(scene);
        stage.setScene(scene);
        stage.setMinWidth(560);
        stage.setMinHeight(520);
        stage.setResizable(true);
        stage.showAndWait();
    }

    /**
     * Replaces every item with the store's current profiles. This clears the selection, which is
     * why callers reselect afterwards and why updateButtons runs through the selection listener.
     */
    private static void refreshList(ListView<ConnectionProfile> list) {
        list.getItems().setAll(ConnectionStore.get().all());
    }

    /**
     * Renders one profile as a row: a fixed-width icon, the bold display label, and a smaller line
     * with the type plus auto-connect and connected markers. The whole graphic is rebuilt on each
     * updateItem call.
     */
    private static final class Cell extends ListCell<ConnectionProfile> {
        private final Predicate<String> isConnected;

        Cell(Predicate<String> isConnected) {
            this.isConnected = isConnected;
        }

        @Override
        protected void updateItem(ConnectionProfile p, boolean empty) {
            super.updateItem(p, empty);
            // Cells are reused across items, so an empty cell must clear both text and graphic or
            // it would keep showing a previous profile.
            if (empty || p == null) { setText(null); setGraphic(null); return; }
            // The switch covers every enum constant with no default. A PHOTOS profile reaching the
            // list throws IllegalStateException while rendering.
            String icon = switch (p.type) {
                case WEBDAV -> "🌐";
                case SFTP -> "🔒";
                case DROPBOX -> "📦";
                case ONEDRIVE -> "📂";
                case GOOGLE_PHOTOS -> "📸";
                // PHOTOS is never a managed connection profile.
                case PHOTOS -> throw new IllegalStateException(
                        "Photos library is not a managed connection profile");
            };
            // Read at render time, so the marker stays as it is until list.refresh() re-renders
            // the cell.
            boolean connected = isConnected.test(p.id);
            Label iconL = new Label(icon);
            iconL.setStyle("-fx-font-size: 1.3em;");
            iconL.setMinWidth(28); iconL.setPrefWidth(28);
            iconL.setAlignment(Pos.CENTER);
            Label name = new Label(p.displayLabel());
            name.setStyle("-fx-font-weight: bold;");
            // For example, an SFTP profile with autoConnect set that is currently connected shows
            // "SFTP" followed by the cell_auto and cell_connected texts, coloured green; a
            // disconnected one is grey.
            Label sub = new Label(p.type.name()
                    + (p.autoConnect ? Messages.t("dialog.connection_manager.cell_auto") : "")
                    + (connected ? Messages.t("dialog.connection_manager.cell_connected") : ""));
            sub.setStyle("-fx-text-fill: " + (connected ? "#2e7d32" : "#666") + "; -fx-font-size: 0.85em;");
            VBox text = new VBox(name, sub);
            HBox row = new HBox(10, iconL, text);
            row.setPadding(new Insets(4, 6, 4, 4));
            setGraphic(row);
            setText(null);
        }
    }

    // ---------------------------------------------------------------------
    //  Profile editor sub-dialog
    // ---------------------------------------------------------------------

    private static final class ProfileEditor {

        /**
         * Shows the edit form for {@code p} (mutating it in place on OK).
         * @return true if the user confirmed (OK) and {@code p} was updated
         */
        static boolean edit(Window owner, ConnectionProfile p,
                            BiConsumer<ConnectionProfile, BiConsumer<Boolean, String>> tester) {
            // The Boolean result comes from the result converter set before showAndWait: true only
            // for the Save button.
            Dialog<Boolean> dlg = new Dialog<>();
            dlg.initOwner(owner);
            // The title key follows the profile type. PHOTOS throws here, before any form is
            // built, so the form code below only handles the other five types.
            String titleKey = switch (p.type) {
                case WEBDAV -> "dialog.profile.webdav_title";
                case SFTP -> "dialog.profile.sftp_title";
                case DROPBOX -> "dialog.profile.dropbox_title";
                case ONEDRIVE -> "dialog.profile.onedrive_title";
                case GOOGLE_PHOTOS -> "dialog.profile.google_photos_title";
                // PHOTOS is never a profile the editor is opened for.
                case PHOTOS -> throw new IllegalStateException(
                        "Photos library is not a managed connection profile");
            };
            dlg.setTitle(Messages.t(titleKey));
            // A null or blank name means a new profile; otherwise the header names the profile
            // being edited.
            dlg.setHeaderText(p.name == null || p.name.isBlank() ? Messages.t("dialog.profile.new_header") : Messages.t("dialog.profile.edit_header", p.name));
            ButtonType ok = new ButtonType(Messages.t("dialog.profile.save"), ButtonBar.ButtonData.OK_DONE);
            dlg.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);

            GridPane g = new GridPane();
            g.setHgap(10);
            g.setVgap(10);
            g.setPadding(new Insets(14));

            // Every field is built whatever the type, but only the rows for this type are added to
            // the grid. Fields that are not shown still hold the profile's loaded values, and Save
            // and snapshotForm read the common ones (user, password) from them.
            TextField name = new TextField(p.name == null ? "" : p.name);
            name.setPromptText(Messages.t("dialog.profile.name_prompt"));
            // Incremented after each added row, so rows stack in the order they are added to the
            // grid.
            int row = 0;
            g.add(new Label(Messages.t("dialog.profile.name")), 0, row); g.add(name, 1, row++);

            TextField user = new TextField(p.username == null ? "" : p.username);
            // Dropbox, OneDrive and Google Photos have no user/login row: they
            // authorize through their token / Authorize section instead.
            if (p.type != ConnectionProfile.Type.DROPBOX
                    && p.type != ConnectionProfile.Type.ONEDRIVE
                    && p.type != ConnectionProfile.Type.GOOGLE_PHOTOS) {
                g.add(new Label(Messages.t("dialog.sftp.username")), 0, row); g.add(user, 1, row++);
            }
            // Added to the grid later, and only for WebDAV and SFTP.
            PasswordField pass = new PasswordField(); pass.setText(p.password == null ? "" : p.password);
            // Dropbox-only: access token typed/pasted directly, and an Authorize
            // button that runs the OAuth flow to fill it in.
            PasswordField dropboxToken = new PasswordField();
            // Shown only for Dropbox. Authorize also writes the new access token into this field.
            dropboxToken.setText(p.dropboxAccessToken == null ? "" : p.dropboxAccessToken);
            dropboxToken.setPromptText(Messages.t("dialog.dropbox.token_prompt"));

            TextField url = new TextField(p.webdavUrl == null ? "" : p.webdavUrl);
            url.setPromptText(Messages.t("dialog.profile.url_prompt"));
            // "Disable SSL" for a self-signed-certificate WebDAV server: an
            // explicit per-profile opt-in, shown in red.
            CheckBox bypassSsl = new CheckBox(Messages.t("dialog.webdav.bypass_ssl"));
            bypassSsl.setSelected(p.webdavBypassSsl);
            bypassSsl.setStyle("-fx-text-fill: #c0392b;");
            TextField host = new TextField(p.sftpHost == null ? "" : p.sftpHost);
            host.setPromptText(Messages.t("dialog.sftp.host_prompt"));
            // A stored port of 0 counts as unset and is shown as 22.
            TextField port = new TextField(String.valueOf(p.sftpPort == 0 ? 22 : p.sftpPort));
            port.setPrefColumnCount(6);
            // The toggle group makes password and key mutually exclusive. The initial choice is
            // key only when sftpAuthMode equals "key"; any other value, including null, selects
            // password.
            ToggleGroup authGroup = new ToggleGroup();
            RadioButton authPass = new RadioButton(Messages.t("dialog.sftp.auth_password"));
            RadioButton authKey = new RadioButton(Messages.t("dialog.sftp.auth_key"));
            authPass.setToggleGroup(authGroup);
            authKey.setToggleGroup(authGroup);
            ("key".equals(p.sftpAuthMode) ? authKey : authPass).setSelected(true);
            TextField keyFile = new TextField(p.sftpKeyFile == null ? "" : p.sftpKeyFile);
            keyFile.setPromptText(Messages.t("dialog.sftp.key_prompt"));
            Button browseKey = new Button(Messages.t("common.browse"));
            // Starts the picker in the directory of the current key file, or in ~/.ssh when the
            // field is blank. A bare file name such as "id_rsa" has no parent, and a parent may
            // not exist, so both also fall back to ~/.ssh. Picking a file replaces the field with
            // its absolute path.
            browseKey.setOnAction(e -> {
                File start = keyFile.getText() == null || keyFile.getText().isBlank()
                        ? new File(System.getProperty("user.home"), ".ssh")
                        : new File(keyFile.getText()).getParentFile();
                if (start == null || !start.exists()) {
                    start = new File(System.getProperty("user.home"), ".ssh");
                }
                FilePicker.open(Messages.t("dialog.sftp.select_key_title"), start, "sshkey")
                        .ifPresent(f -> keyFile.setText(f.getAbsolutePath()));
            });
            HBox keyRow = new HBox(6, keyFile, browseKey);
            // Lets the key-file field take the row's spare width while the Browse button keeps its
            // own size.
            HBox.setHgrow(keyFile, Priority.ALWAYS);
            PasswordField keyPass = new PasswordField(); keyPass.setText(p.sftpKeyPassphrase == null ? "" : p.sftpKeyPassphrase);
            keyPass.setPromptText(Messages.t("dialog.sftp.passphrase_prompt"));

            // type-specific rows + credentials (user/password) where applicable
            if (p.type == ConnectionProfile.Type.WEBDAV) {
                // WebDAV rows: URL, password, then the SSL opt-out checkbox on its own row with no
                // label.
                g.add(new Label(Messages.t("dialog.webdav.url")), 0, row); g.add(url, 1, row++);
                g.add(new Label(Messages.t("dialog.sftp.password")), 0, row); g.add(pass, 1, row++);
                g.add(bypassSsl, 1, row++);
            } else if (p.type == ConnectionProfile.Type.DROPBOX) {
                // Authorize button (re-)runs the OAuth flow; the returned token
                // fills the access-token field below. The refresh token is kept
                // opaquely in a mutable holder and carried onto the profile on
                // Save (it is not shown).
                Button authorize = new Button(Messages.t("dialog.dropbox.authorize"));
                // Shows "authorized" when a non-blank refresh token is already stored, naming the
                // stored account or nothing if there is none.
                Label authStatus = new Label(p.dropboxRefreshToken == null || p.dropboxRefreshToken.isBlank()
                        ? Messages.t("dialog.dropbox.not_authorized")
                        : Messages.t("dialog.dropbox.authorized", p.dropboxAccountName == null ? "" : p.dropboxAccountName));
                authStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                // Holders so the async auth callback can hand values back to Save.
                final String[] freshAccess = { null };
                final String[] freshRefresh = { p.dropboxRefreshToken };
                final String[] freshAccount = { p.dropboxAccountName };
                // Disables Authorize while a flow runs so two flows cannot overlap. The blocking
                // DropboxOAuth.authorize call runs on a worker thread, and every control update,
                // on success or failure, is posted back with Platform.runLater, because JavaFX
                // controls must only be touched on the FX thread.
                authorize.setOnAction(e -> {
                    authorize.setDisable(true);
                    authStatus.setText(Messages.t("dialog.dropbox.authorizing"));
                    Thread t = new Thread(() -> {
                        try {
                            DropboxOAuth.TokenPair tp = DropboxOAuth.authorize();
                            Platform.runLater(() -> {
                                freshAccess[0] = tp.accessToken();
                                freshRefresh[0] = tp.refreshToken();
                                freshAccount[0] = tp.accountName();
                                dropboxToken.setText(tp.accessToken());
                                authStatus.setText(Messages.t("dialog.dropbox.authorized", tp.accountName() == null ? "" : tp.accountName()));
                                authorize.setDisable(false);
                            });
                        } catch (Exception ex) {
                            Platform.runLater(() -> {
                                authStatus.setText(Messages.t("dialog.dropbox.authorize_failed", ex.getMessage()));
                                authorize.setDisable(false);
                            });
                        }
                    }, "dropbox-oauth");
                    // Daemon thread, so an authorization still waiting when the app exits does not
                    // keep the JVM alive.
                    t.setDaemon(true);
                    t.start();
                });
                g.add(authorize, 1, row++);
                g.add(authStatus, 1, row++);
                // Separator + pasted/shown access token (Dropbox default auth).
                g.add(new Separator(), 1, row++);
                g.add(new Label(Messages.t("dialog.dropbox.token")), 0, row); g.add(dropboxToken, 1, row++);
                Label tokenHint = new Label(Messages.t("dialog.dropbox.token_hint"));
                tokenHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                tokenHint.setWrapText(true);
                tokenHint.setMaxWidth(360);
                g.add(tokenHint, 1, row++);
                // Stores the holders on the grid under fixed keys; Save and snapshotForm read them
                // back by these exact strings.
                g.getProperties().put("dropbox.freshAccess", freshAccess);
                g.getProperties().put("dropbox.freshRefresh", freshRefresh);
                g.getProperties().put("dropbox.freshAccount", freshAccount);
            } else if (p.type == ConnectionProfile.Type.ONEDRIVE
                    || p.type == ConnectionProfile.Type.GOOGLE_PHOTOS) {
                // OneDrive + Google Photos share the same Authorize flow (both
                // return an access/refresh-token pair + an account identity from
                // a blocking `authorize()` run on a worker thread); only the
                // labels and the token fields carried onto the profile differ.
                // The tokens are carried in mutable holders and onto the
                // profile on Save.
                boolean onedrive = p.type == ConnectionProfile.Type.ONEDRIVE;
                String authorizeKey = onedrive ? "dialog.onedrive.authorize" : "dialog.google_photos.authorize";
                String authorizingKey = onedrive ? "dialog.onedrive.authorizing" : "dialog.google_photos.authorizing";
                String authorizedKey = onedrive ? "dialog.onedrive.authorized" : "dialog.google_photos.authorized";
                String notAuthorizedKey = onedrive ? "dialog.onedrive.not_authorized" : "dialog.google_photos.not_authorized";
                String authorizeFailedKey = onedrive ? "dialog.onedrive.authorize_failed" : "dialog.google_photos.authorize_failed";
                Button authorize = new Button(Messages.t(authorizeKey));
                String refresh0 = onedrive ? p.oneDriveRefreshToken : p.googlePhotosRefreshToken;
                String account0 = onedrive ? p.oneDriveAccountName : p.googlePhotosAccountName;
                Label authStatus = new Label(refresh0 == null || refresh0.isBlank()
                        ? Messages.t(notAuthorizedKey)
                        : Messages.t(authorizedKey, account0 == null ? "" : account0));
                authStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                // Unlike Dropbox, the access holder is seeded with the stored access token, so
                // Save writes back the existing token when Authorize is not used.
                final String[] freshAccess = { onedrive ? p.oneDriveAccessToken : p.googlePhotosAccessToken };
                final String[] freshRefresh = { onedrive ? p.oneDriveRefreshToken : p.googlePhotosRefreshToken };
                final String[] freshAccount = { onedrive ? p.oneDriveAccountName : p.googlePhotosAccountName };
                authorize.setOnAction(e -> {
                    authorize.setDisable(true);
                    authStatus.setText(Messages.t(authorizingKey));
                    Thread t = new Thread(() -> {
                        try {
                            final String access;
                            final String refresh;
                            final String account;
                            if (onedrive) {
                                OneDriveOAuth.TokenPair tp = OneDriveOAuth.authorize();
                                access = tp.accessToken();
                                refresh = tp.refreshToken();
                                account = tp.accountName();
                            } else {
                                GooglePhotosOAuth.TokenPair tp = GooglePhotosOAuth.authorize();
                                access = tp.accessToken();
                                refresh = tp.refreshToken();
                                account = tp.accountName();
                            }
                            // Logs the account and the lengths of the tokens, not the tokens
                            // themselves.
                            log.debug("[" + (onedrive ? "onedrive" : "google-photos")
                                    + "-oauth] success: account=" + account
                                    + " accessLen=" + (access == null ? 0 : access.length())
                                    + " refreshLen=" + (refresh == null ? 0 : refresh.length()));
                            Platform.runLater(() -> {
                                freshAccess[0] = access;
                                freshRefresh[0] = refresh;
                                freshAccount[0] = account;
                                authStatus.setText(Messages.t(authorizedKey, account == null ? "" : account));
                                authorize.setDisable(false);
                            });
                        } catch (Exception ex) {
                            log.error("[" + (onedrive ? "onedrive" : "google-photos") + "-oauth] failed", ex);
                            Platform.runLater(() -> {
                                authStatus.setText(Messages.t(authorizeFailedKey, ex.getMessage()));
                                authorize.setDisable(false);
                            });
                        }
                    }, onedrive ? "onedrive-oauth" : "googlephotos-oauth");
                    t.setDaemon(true);
                    t.start();
                });
                g.add(authorize, 1, row++);
                g.add(authStatus, 1, row++);
                // Keys become "onedrive.*" or "google_photos.*", matching the reads in Save and
                // snapshotForm.
                String prefix = onedrive ? "onedrive" : "google_photos";
                g.getProperties().put(prefix + ".freshAccess", freshAccess);
                g.getProperties().put(prefix + ".freshRefresh", freshRefresh);
                g.getProperties().put(prefix + ".freshAccount", freshAccount);
            } else {
                // SFTP rows. By this point the type can only be SFTP: the other four were handled
                // above, and PHOTOS already threw at the title switch.
                g.add(new Label(Messages.t("dialog.sftp.host")), 0, row); g.add(host, 1, row++);
                g.add(new Label(Messages.t("dialog.sftp.port")), 0, row); g.add(port, 1, row++);
                g.add(new Label(Messages.t("dialog.sftp.auth")), 0, row); g.add(new HBox(16, authPass, authKey), 1, row++);
                g.add(new Label(Messages.t("dialog.sftp.password")), 0, row); g.add(pass, 1, row++);
                g.add(new Label(Messages.t("dialog.sftp.key_file")), 0, row); g.add(keyRow, 1, row++);
                g.add(new Label(Messages.t("dialog.sftp.passphrase")), 0, row); g.add(keyPass, 1, row++);
            }

            // Separate from the manager's auto-connect box and written to the profile only on
            // Save.
            CheckBox auto = new CheckBox(Messages.t("dialog.connection_manager.auto_connect"));
            auto.setSelected(p.autoConnect);
            g.add(auto, 1, row++);

            Button test = new Button(Messages.t("dialog.connection_manager.test"));
            Label testResult = new Label();
            testResult.setWrapText(true);
            testResult.setMaxWidth(360);
            HBox testRow = new HBox(10, test, testResult);
            testRow.setAlignment(Pos.CENTER_LEFT);
            // Builds a draft from the current form without touching p, so testing never changes
            // the saved profile. Test stays disabled until the tester calls back with (success,
            // message), which is shown with a check or cross in green or red.
            test.setOnAction(e -> {
                ConnectionProfile draft = snapshotForm(p, name, user, pass, dropboxToken, g, url, bypassSsl, host, port,
                        authKey, keyFile, keyPass);
                test.setDisable(true);
                testResult.setStyle("-fx-text-fill: #888;");
                testResult.setText(Messages.t("dialog.connection_manager.testing"));
                tester.accept(draft, (success, msg) -> {
                    test.setDisable(false);
                    testResult.setStyle("-fx-text-fill: " + (success ? "#2e7d32" : "#c0392b") + ";");
                    testResult.setText((success ? "✓ " : "✗ ") + msg);
                });
            });
            g.add(testRow, 1, row++);

            // Lets the main input fields widen with the dialog; keyRow passes the growth on to its
            // key-file field.
            GridPane.setHgrow(name, Priority.ALWAYS);
            GridPane.setHgrow(user, Priority.ALWAYS);
            GridPane.setHgrow(pass, Priority.ALWAYS);
            GridPane.setHgrow(url, Priority.ALWAYS);
            GridPane.setHgrow(host, Priority.ALWAYS);
            GridPane.setHgrow(keyRow, Priority.ALWAYS);
            GridPane.setHgrow(keyPass, Priority.ALWAYS);
            dlg.getDialogPane().setContent(g);
            dlg.getDialogPane().setPrefWidth(540);
            ThemeUtil.apply(dlg);

            // enable/disable key-file auth fields based on selected mode
            Runnable updateAuth = () -> {
                if (p.type != ConnectionProfile.Type.SFTP) return;
                boolean key = authKey.isSelected();
                pass.setDisable(key);
                keyFile.setDisable(!key);
                browseKey.setDisable(!key);
                keyPass.setDisable(!key);
            };
            authGroup.selectedToggleProperty().addListener((o, ov, nv) -> updateAuth.run());
            updateAuth.run();

            // Save maps to true; Cancel or closing the window maps to false, and orElse(false)
            // covers an empty result.
            dlg.setResultConverter(t -> t == ok);
            Optional<Boolean> result = dlg.showAndWait();
            if (result.orElse(false)) {
                // The common fields are written for every type, including username and password
                // for types whose rows are hidden; those keep their loaded values, stripped. The
                // name and username are stripped, but the password is stored exactly as typed.
                p.name = name.getText().strip();
                p.username = user.getText().strip();
                p.password = pass.getText();
                p.autoConnect = auto.isSelected();
                if (p.type == ConnectionProfile.Type.WEBDAV) {
                    p.webdavUrl = url.getText().strip();
                    p.webdavBypassSsl = bypassSsl.isSelected();
                } else if (p.type == ConnectionProfile.Type.DROPBOX) {
                    // Carry the freshly authorized tokens (if the user re-ran
                    // Authorize) onto the profile; otherwise keep the typed/
                    // pasted access token from the token field.
                    String[] fa = (String[]) g.getProperties().get("dropbox.freshAccess");
                    String[] fr = (String[]) g.getProperties().get("dropbox.freshRefresh");
                    String[] fname = (String[]) g.getProperties().get("dropbox.freshAccount");
                    // The refresh token and account are overwritten only with non-blank fresh
                    // values, so skipping Authorize or a failed attempt keeps what was stored.
                    if (fr != null && fr[0] != null && !fr[0].isBlank()) {
                        p.dropboxRefreshToken = fr[0];
                    }
                    if (fname != null && fname[0] != null && !fname[0].isBlank()) {
                        p.dropboxAccountName = fname[0];
                    }
                    // A successful Authorize wins; otherwise the typed or pasted token is used.
                    // Authorize also filled that field, so both paths normally agree.
                    if (fa != null && fa[0] != null && !fa[0].isBlank()) {
                        p.dropboxAccessToken = fa[0];
                    } else {
                        p.dropboxAccessToken = dropboxToken.getText().strip();
                    }
                } else if (p.type == ConnectionProfile.Type.ONEDRIVE) {
                    // Carry the freshly authorized tokens (if the user clicked
                    // Authorize…) onto the profile.
                    String[] fa = (String[]) g.getProperties().get("onedrive.freshAccess");
                    String[] fr = (String[]) g.getProperties().get("onedrive.freshRefresh");
                    String[] fname = (String[]) g.getProperties().get("onedrive.freshAccount");
                    // Non-null is enough here because the holders were seeded with the stored
                    // values, so skipping Authorize writes the same tokens back.
                    if (fa != null && fa[0] != null) {
                        p.oneDriveAccessToken = fa[0];
                    }
                    if (fr != null && fr[0] != null) {
                        p.oneDriveRefreshToken = fr[0];
                    }
                    if (fname != null && fname[0] != null && !fname[0].isBlank()) {
                        p.oneDriveAccountName = fname[0];
                    }
                } else if (p.type == ConnectionProfile.Type.GOOGLE_PHOTOS) {
                    String[] fa = (String[]) g.getProperties().get("google_photos.freshAccess");
                    String[] fr = (String[]) g.getProperties().get("google_photos.freshRefresh");
                    String[] fname = (String[]) g.getProperties().get("google_photos.freshAccount");
                    // Same rules as OneDrive, applied to the Google Photos token and account
                    // fields.
                    if (fa != null && fa[0] != null) {
                        p.googlePhotosAccessToken = fa[0];
                    }
                    if (fr != null && fr[0] != null) {
                        p.googlePhotosRefreshToken = fr[0];
                    }
                    if (fname != null && fname[0] != null && !fname[0].isBlank()) {
                        p.googlePhotosAccountName = fname[0];
                    }
                } else {
                    p.sftpHost = host.getText().strip();
                    // Accepts any int text as it is; empty or non-numeric text such as "abc"
                    // becomes 22.
                    try { p.sftpPort = Integer.parseInt(port.getText().strip()); } catch (NumberFormatException ignored) { p.sftpPort = 22; }
                    // Stored as the literal "key" or "password", matching the check that picks the
                    // radio when the editor opens.
                    p.sftpAuthMode = authKey.isSelected() ? "key" : "password";
                    p.sftpKeyFile = keyFile.getText().strip();
                    p.sftpKeyPassphrase = keyPass.getText();
                }
                return true;
            }
            return false;
        }

        /**
         * Builds a transient (unsaved) profile snapshot from the current form
         * values, without mutating {@code p} — for the Test button. Tokens come
         * from a fresh authorization if there was one, else from the form or
         * the existing profile.
         */
        private static ConnectionProfile snapshotForm(ConnectionProfile p, TextField name, TextField user,
                                                      PasswordField pass, PasswordField dropboxToken, GridPane g,
                                                      TextField url,
                                                      CheckBox bypassSsl, TextField host, TextField port,
                                                      RadioButton authKey, TextField keyFile, PasswordField keyPass) {
            // A fresh, unsaved profile: the id and autoConnect are not copied from p. Only the
            // type-specific fields set below are filled in.
            ConnectionProfile d = new ConnectionProfile();
            d.type = p.type;
            d.name = name.getText().strip();
            d.username = user.getText().strip();
            d.password = pass.getText();
            switch (p.type) {
                case WEBDAV -> { d.webdavUrl = url.getText().strip(); d.webdavBypassSsl = bypassSsl.isSelected(); }
                case SFTP -> {
                    d.sftpHost = host.getText().strip();
                    try { d.sftpPort = Integer.parseInt(port.getText().strip()); } catch (NumberFormatException e) { d.sftpPort = 22; }
                    d.sftpAuthMode = authKey.isSelected() ? "key" : "password";
                    d.sftpKeyFile = keyFile.getText().strip();
                    d.sftpKeyPassphrase = keyPass.getText();
                }
                case DROPBOX -> {
                    // Prefer a freshly authorized (OAuth) token over the
                    // manually typed one; carry any refresh token along.
                    String[] fa = (String[]) g.getProperties().get("dropbox.freshAccess");
                    String[] fr = (String[]) g.getProperties().get("dropbox.freshRefresh");
                    // Uses a non-blank fresh access token from Authorize, otherwise the text in
                    // the token field. The refresh token comes from the holder when non-null,
                    // otherwise from the profile.
                    d.dropboxAccessToken = (fa != null && fa[0] != null && !fa[0].isBlank())
                            ? fa[0] : dropboxToken.getText().strip();
                    d.dropboxRefreshToken = (fr != null && fr[0] != null) ? fr[0] : p.dropboxRefreshToken;
                }
                case ONEDRIVE -> {
                    // Same as Dropbox: prefer freshly authorized tokens, carry
                    // the refresh token along.
                    String[] fa = (String[]) g.getProperties().get("onedrive.freshAccess");
                    String[] fr = (String[]) g.getProperties().get("onedrive.freshRefresh");
                    // Uses the holder values when non-null, otherwise the profile's stored tokens.
                    // The holders start from those stored values, so both give the same result
                    // until Authorize succeeds.
                    d.oneDriveAccessToken = (fa != null && fa[0] != null) ? fa[0] : p.oneDriveAccessToken;
                    d.oneDriveRefreshToken = (fr != null && fr[0] != null) ? fr[0] : p.oneDriveRefreshToken;
                }
                default -> { }
            }
            // Handed to the tester as it is and never put in the store.
            return d;
        }
    }
}
