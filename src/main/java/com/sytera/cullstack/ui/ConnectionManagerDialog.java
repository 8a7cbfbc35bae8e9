/*
 * Lets a user manage saved remote-storage connection profiles in a modal JavaFX window: list, add,
 * edit, duplicate, delete, connect, disconnect and toggle auto-connect. The static show method
 * first requires the master-password unlock, then builds the list and the button column and wires
 * each button to ConnectionStore, reloading the list from the store after every change. Add and
 * Edit open ProfileEditor.edit, a nested modal form that shows only the rows for the profile's
 * type. It writes form values into the profile only when Save is pressed. Connecting,
 * disconnecting and testing go through caller callbacks, and Test receives a throwaway snapshot,
 * so unsaved edits never reach the stored profile.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionProfile.Type;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxOAuth;
import com.sytera.cullstack.service.GooglePhotosOAuth;
import com.sytera.cullstack.service.OneDriveOAuth;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRUD dialog for saved {@link ConnectionProfile}s (WebDAV, SFTP, Dropbox, OneDrive).
 *
 * <p>Left side lists saved connections; right side is a button column
 * (Add / Edit / Duplicate / Delete / Connect / Disconnect + per-profile
 * auto-connect toggle). All persistence goes through {@link ConnectionStore};
 * the dialog never touches disk directly. Per-provider/auth-mode field
 * switching is handled inline in {@link ProfileEditor}: only the rows that
 * belong to the profile's type are added to the form, and SFTP fields are
 * enabled or disabled by the chosen auth mode.</p>
 *
 * <p><b>Threading contract:</b> {@link #show} must be called on the JavaFX
 * Application Thread (it builds and shows a modal {@link Stage}).
 * Connect/test operations are delegated back to the caller via
 * pass-through {@code connector}/{@code tester} callbacks; the dialog only
 * disables the active button while a connect/test is in flight. OAuth
 * authorization runs on its own daemon thread.</p>
 */
public final class ConnectionManagerDialog {

    /**
     * Used only by the OneDrive / Google Photos OAuth worker thread; the success line records the
     * account and the token lengths, never the token text.
     */
    private static final Logger log = LoggerFactory.getLogger(ConnectionManagerDialog.class);

    /**
     * Result of a “Test connection” probe. {@code trashOk} is null when
     * no trash check was made ({@link #connectionOk} alone is then the whole result).
     */
    public record TestResult(boolean connectionOk, String connectionDetail,
                             Boolean trashOk, String trashDetail) {
        /**
         * Starting point for every probe: trashOk and trashDetail stay null, which the editor
         * reads as "no trash line to show".
         */
        public static TestResult connection(boolean ok, String detail) {
            return new TestResult(ok, detail, null, null);
        }

        /**
         * Returns a new record that keeps this one's connection part and adds the trash outcome;
         * the receiver is unchanged. For example, connection(true, "ok").withTrash(false,
         * "missing") gives a result whose first line is a success and whose second line is a
         * failure.
         */
        public TestResult withTrash(boolean ok, String detail) {
            return new TestResult(connectionOk, connectionDetail, ok, detail);
        }
    }

    /**
     * No instances are made; the only entry point is the static show method.
     */
    private ConnectionManagerDialog() {
    }

    /**
     * @param isConnected pass-through query used to decide whether the Connect/Disconnect
     *                    buttons are enabled for the selected profile
     * @param tester      runs the connection probe (and, where supported, a trash-folder
     *                    check) and delivers the result through the supplied callback.
     */
    public static void show(Window owner,
                            BiConsumer<ConnectionProfile, Runnable> connector,
                            Consumer<String> onDisconnect,
                            Predicate<String> isConnected,
                            BiConsumer<ConnectionProfile, Consumer<TestResult>> tester) {
        // A false result from the unlock step ends the call before any window or list is built, so
        // nothing below runs without it.
        if (!MasterPasswordDialog.unlock(owner)) return;
        var dialog = new Stage();
        dialog.initOwner(owner);
        // Application-modal plus the showAndWait at the end means show blocks its caller and every
        // other app window until Close is pressed.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(Messages.t("dialog.connection_manager.title"));

        var list = new ListView<ConnectionProfile>();
        list.setPrefWidth(340);
        // Each cell holds the caller's isConnected predicate and asks it again whenever the cell
        // is redrawn, which is why the handlers below call list.refresh() after connecting or
        // disconnecting.
        list.setCellFactory(lv -> new Cell(isConnected));
        // Initial fill from the store; every later change reloads through the same helper rather
        // than editing the items list by hand.
        refreshList(list);

        var addDav = new Button(Messages.t("dialog.connection_manager.add_webdav"));
        var addSftp = new Button(Messages.t("dialog.connection_manager.add_sftp"));
        var addDbx = new Button(Messages.t("dialog.connection_manager.add_dropbox"));
        var addOneDrive = new Button(Messages.t("dialog.connection_manager.add_onedrive"));
        var edit = new Button(Messages.t("dialog.connection_manager.edit"));
        var duplicate = new Button(Messages.t("dialog.connection_manager.duplicate"));
        var delete = new Button(Messages.t("dialog.connection_manager.delete"));
        var connect = new Button(Messages.t("dialog.connection_manager.connect"));
        var disconnect = new Button(Messages.t("dialog.connection_manager.disconnect"));
        var autoConnect = new CheckBox(Messages.t("dialog.connection_manager.auto_connect"));
        // Lets every button fill the column width so they line up; the auto-connect checkbox is
        // left out and keeps its own size.
        for (Button b : new Button[]{addDav, addSftp, addDbx, addOneDrive, edit, duplicate, delete, connect, disconnect}) {
            b.setMaxWidth(Double.MAX_VALUE);
        }

        // Single place that derives control state from the selection and the live connection
        // status. With nothing selected, every per-profile control is disabled and the checkbox is
        // cleared. With a selected profile for which isConnected returns true, Connect is disabled
        // and Disconnect enabled; otherwise the reverse. The checkbox mirrors the profile's own
        // flag.
        Runnable updateState = () -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            boolean has = sel != null;
            edit.setDisable(!has);
            duplicate.setDisable(!has);
            delete.setDisable(!has);
            boolean connected = has && isConnected.test(sel.id);
            connect.setDisable(!has || connected);
            disconnect.setDisable(!has || !connected);
            autoConnect.setDisable(!has);
            autoConnect.setSelected(has && sel.autoConnect);
        };
        // Runs on every selection change, including the change to no selection when a reload
        // removes the selected item.
        list.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> updateState.run());
        // Applies the state once before anything is selected, so the per-profile buttons start
        // disabled.
        updateState.run();

        // The new profile is saved only if the editor returns true, meaning Save was pressed. On
        // Cancel the object is dropped and the store is not touched. After saving, the list is
        // reloaded and the new profile is selected.
        addDav.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = Type.WEBDAV;
            if (ProfileEditor.edit(dialog, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        // SFTP starts with port 22 and key authentication, so the editor opens with the key radio
        // button chosen and the password field disabled.
        addSftp.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = Type.SFTP;
            p.sftpPort = 22;
            p.sftpAuthMode = "key";
            if (ProfileEditor.edit(dialog, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        // Same add flow as WebDAV; the Dropbox tokens are filled in by the editor's OAuth button
        // or by its manual token field.
        addDbx.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = Type.DROPBOX;
            if (ProfileEditor.edit(dialog, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        // Same add flow; the OneDrive tokens are filled in only through the editor's authorize
        // button.
        addOneDrive.setOnAction(e -> {
            ConnectionProfile p = new ConnectionProfile();
            p.type = Type.ONEDRIVE;
            if (ProfileEditor.edit(dialog, p, tester)) {
                ConnectionStore.get().save(p);
                refreshList(list);
                list.getSelectionModel().select(p);
            }
        });
        // Edits the selected instance in place. Because the editor copies form values into the
        // profile only on Save, Cancel leaves this instance as it was, and it is saved only after
        // a successful edit.
        edit.setOnAction(e -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            if (sel != null && ProfileEditor.edit(dialog, sel, tester)) {
                ConnectionStore.get().save(sel);
                refreshList(list);
                list.getSelectionModel().select(sel);
            }
        });
        // Saves a copy at once, without opening the editor. Only the fields assigned here are
        // carried over; every other field of the copy keeps whatever a new ConnectionProfile
        // starts with.
        duplicate.setOnAction(e -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            ConnectionProfile copy = new ConnectionProfile();
            copy.type = sel.type;
            // The copy's name is derived from the source's name. With a null source name it
            // becomes the copy_default text; with a name such as "Home" it becomes "Home" followed
            // by the copy_suffix text.
            copy.name = sel.name == null
                    ? Messages.t("dialog.connection_manager.copy_default")
                    : sel.name + Messages.t("dialog.connection_manager.copy_suffix");
            copy.username = sel.username;
            copy.password = sel.password;
            copy.webdavUrl = sel.webdavUrl;
            copy.webdavBypassSsl = sel.webdavBypassSsl;
            copy.sftpHost = sel.sftpHost;
            copy.sftpPort = sel.sftpPort;
            copy.sftpKeyFile = sel.sftpKeyFile;
            copy.sftpKeyPassphrase = sel.sftpKeyPassphrase;
            copy.sftpAuthMode = sel.sftpAuthMode;
            copy.dropboxAccessToken = sel.dropboxAccessToken;
            copy.dropboxAccountName = sel.dropboxAccountName;
            ConnectionStore.get().save(copy);
            refreshList(list);
            list.getSelectionModel().select(copy);
        });
        // The caller's onDisconnect runs for the profile's id before the profile is removed from
        // the store, and the list is then reloaded.
        delete.setOnAction(e -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                    Messages.t("dialog.connection_manager.confirm_delete", sel.displayLabel()),
                    ButtonType.OK, ButtonType.CANCEL);
            a.initOwner(owner);
            a.setHeaderText(null);
            // Closing the alert without choosing a button gives an empty result and Cancel gives
            // CANCEL; neither deletes anything.
            a.showAndWait().ifPresent(bt -> {
                if (bt == ButtonType.OK) {
                    onDisconnect.accept(sel.id);
                    ConnectionStore.get().delete(sel.id);
                    refreshList(list);
                }
            });
        });
        // Connect is disabled and relabelled while the connect is in flight. The connector
        // receives a completion Runnable, and that Runnable changes controls, so the caller must
        // run it on the FX thread.
        connect.setOnAction(e -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            connect.setDisable(true);
            connect.setText(Messages.t("dialog.connection_manager.connecting"));
            // The completion callback does not re-enable Connect directly: updateState decides. If
            // the profile is now connected, Connect stays disabled and Disconnect becomes enabled.
            connector.accept(sel, () -> {
                // Once connecting finishes, restore the label and refresh the list state
                connect.setText(Messages.t("dialog.connection_manager.connect"));
                // Redraws the cells so the subtitle picks up the new connected state from
                // isConnected.
                list.refresh();
                updateState.run();
            });
        });
        // Unlike connect, disconnect has no completion callback; the list and the buttons are
        // refreshed right after onDisconnect returns.
        disconnect.setOnAction(e -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            onDisconnect.accept(sel.id);
            list.refresh();
            updateState.run();
        });
        // The profile is saved only when the box differs from the profile's flag. The setSelected
        // call in updateState copies the profile's own value, so selecting a row does not trigger
        // a write; only a user click does.
        autoConnect.selectedProperty().addListener((o, a, b) -> {
            ConnectionProfile sel = list.getSelectionModel().getSelectedItem();
            if (sel != null && sel.autoConnect != b) {
                sel.autoConnect = b;
                ConnectionStore.get().save(sel);
            }
        });

        // Button column in three groups (add, per-profile edits, connection), with the
        // auto-connect toggle at the end.
        var rightButtons = new VBox(6,
                addDav, addSftp, addDbx, addOneDrive, new javafx.scene.control.Separator(),
                edit, duplicate, delete, new javafx.scene.control.Separator(),
                connect, disconnect, new javafx.scene.control.Separator(), autoConnect);
        rightButtons.setPadding(new Insets(8));
        rightButtons.setPrefWidth(180);

        var root = new BorderPane();
        root.setCenter(list);
        root.setRight(rightButtons);
        BorderPane.setMargin(list, new Insets(8));
        var bar = new ButtonBar();
        var close = new Button(Messages.t("common.close"));
        close.setOnAction(e -> dialog.close());
        ButtonBar.setButtonData(close, ButtonBar.ButtonData.OK_DONE);
        bar.getButtons().add(close);
        bar.setPadding(new Insets(6, 10, 10, 10));
        root.setBottom(bar);

        // The 640x560 starting size sits above the 560x520 minimums, so the user can shrink the
        // window only down to those bounds.
        Scene scene = new Scene(root, 640, 560);
        ThemeUtil.apply(scene);
        dialog.setScene(scene);
        dialog.setMinWidth(560);
        dialog.setMinHeight(520);
        dialog.setResizable(true);
        // Blocks until the window closes; show returns only after that.
        dialog.showAndWait();
    }

    /**
     * Replaces every item with the store's current list. If the selected profile is no longer
     * among the new items, the selection may clear, and the listener then runs updateState.
     */
    private static void refreshList(ListView<ConnectionProfile> list) {
        list.getItems().setAll(ConnectionStore.get().all());
    }

    /**
     * Draws each profile as an icon, a bold display label and a subtitle made of the type name
     * plus auto-connect and connected markers. A new graphic is built on each update.
     */
    private static final class Cell extends ListCell<ConnectionProfile> {
        private final Predicate<String> isConnected;

        Cell(Predicate<String> isConnected) {
            this.isConnected = isConnected;
        }

        @Override
        protected void updateItem(ConnectionProfile p, boolean empty) {
            super.updateItem(p, empty);
            // Recycled cells can become empty. Clearing both text and graphic stops them from
            // still showing the last profile they held.
            if (empty || p == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            // The switch covers every enum constant. PHOTOS throws because it is not a managed
            // connection profile, so the store's list must never contain one for this view.
            String icon = switch (p.type) {
                case WEBDAV -> "🌐";
                case SFTP -> "🔒";
                case DROPBOX -> "📦";
                case ONEDRIVE -> "📂";
                case GOOGLE_PHOTOS -> "📸";
                case PHOTOS -> throw new IllegalStateException(
                        "Photos library is not a managed connection profile");
            };
            // Asked on every redraw, so the cell reflects the caller's live state rather than a
            // cached flag.
            boolean connected = isConnected.test(p.id);
            var iconLabel = new Label(icon);
            iconLabel.setStyle("-fx-font-size: 1.3em;");
            iconLabel.setMinWidth(28);
            iconLabel.setPrefWidth(28);
            iconLabel.setAlignment(javafx.geometry.Pos.CENTER);

            var title = new Label(p.displayLabel());
            title.setStyle("-fx-font-weight: bold;");
            // For example, an SFTP profile with autoConnect true that is connected gives "SFTP"
            // followed by the cell_auto text and the cell_connected text. A WebDAV profile that is
            // neither gives just "WEBDAV".
            var subtitle = new Label(p.type.name()
                    + (p.autoConnect ? Messages.t("dialog.connection_manager.cell_auto") : "")
                    + (connected ? Messages.t("dialog.connection_manager.cell_connected") : ""));
            // The colour follows the same connected flag as the subtitle text, so the connected
            // marker and its colour always agree.
            subtitle.setStyle("-fx-text-fill: " + (connected ? "#2e7d32" : "#666") + "; -fx-font-size: 0.85em;");
            var texts = new VBox(title, subtitle);
            var row = new javafx.scene.layout.HBox(10, iconLabel, texts);
            row.setPadding(new Insets(4, 6, 4, 4));
            setGraphic(row);
            setText(null);
        }
    }

    /** Modal CRUD form for one profile, per-type fields switched inline. */
    private static final class ProfileEditor {

        /**
         * Maps the profile type to a FileItem.Source through RemoteBackends; both the editor and
         * snapshotForm use it to ask TrashService whether a trash-folder field applies.
         */
        private static FileItem.Source sourceOf(Type type) {
            return RemoteBackends.sourceOf(type);
        }

        /** Lets a label wrap over several lines inside the form. */
        private static void wrapping(Label l) {
            l.setWrapText(true);
            l.setPrefWidth(420);
            l.setMaxWidth(Double.MAX_VALUE);
            // The USE_PREF_SIZE minimum height keeps a wrapped label from being squeezed back to
            // one line, and the unbounded max height lets it grow for long text.
            l.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
            l.setMaxHeight(Double.MAX_VALUE);
        }
        /** Shows the edit dialog. Returns true if the user clicked Save and fields were applied. */
        static boolean edit(Window owner, ConnectionProfile p,
                            BiConsumer<ConnectionProfile, Consumer<TestResult>> tester) {
            // The dialog's Boolean result is set by the result converter below: true only for
            // Save.
            var dlg = new Dialog<Boolean>();
            dlg.initOwner(owner);
            // The title is picked per type. PHOTOS throws here as in the list cell, so PHOTOS
            // never reaches the row layout below.
            String titleKey = switch (p.type) {
                case WEBDAV -> "dialog.profile.webdav_title";
                case SFTP -> "dialog.profile.sftp_title";
                case DROPBOX -> "dialog.profile.dropbox_title";
                case ONEDRIVE -> "dialog.profile.onedrive_title";
                case GOOGLE_PHOTOS -> "dialog.profile.google_photos_title";
                case PHOTOS -> throw new IllegalStateException(
                        "Photos library is not a managed connection profile");
            };
            dlg.setTitle(Messages.t(titleKey));
            // A null or blank name shows the "new" header. Otherwise the header quotes the current
            // name.
            dlg.setHeaderText(p.name == null || p.name.isBlank()
                    ? Messages.t("dialog.profile.new_header")
                    : Messages.t("dialog.profile.edit_header", p.name));
            var save = new ButtonType(Messages.t("dialog.profile.save"), ButtonBar.ButtonData.OK_DONE);
            dlg.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);

            var grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(14));

            // Controls for every type are created up front even when they are not added to the
            // grid. snapshotForm and the commit step can then read any of them without null
            // checks; unused ones just hold the profile's existing values.
            var name = new TextField(p.name == null ? "" : p.name);
            name.setPromptText(Messages.t("dialog.profile.name_prompt"));
            int row = 0;
            grid.add(new Label(Messages.t("dialog.profile.name")), 0, row);
            grid.add(name, 1, row++);

            // Added to the form only for WebDAV and SFTP. The commit step still writes this field
            // back for every type, which for the OAuth types is the stored username, stripped.
            var username = new TextField(p.username == null ? "" : p.username);
            if (p.type != Type.DROPBOX && p.type != Type.ONEDRIVE && p.type != Type.GOOGLE_PHOTOS) {
                grid.add(new Label(Messages.t("dialog.sftp.username")), 0, row);
                grid.add(username, 1, row++);
            }

            var password = new PasswordField();
            password.setText(p.password == null ? "" : p.password);

            var dropboxToken = new PasswordField();
            dropboxToken.setText(p.dropboxAccessToken == null ? "" : p.dropboxAccessToken);
            dropboxToken.setPromptText(Messages.t("dialog.dropbox.token_prompt"));

            var url = new TextField(p.webdavUrl == null ? "" : p.webdavUrl);
            url.setPromptText(Messages.t("dialog.profile.url_prompt"));
            var bypassSsl = new CheckBox(Messages.t("dialog.webdav.bypass_ssl"));
            bypassSsl.setSelected(p.webdavBypassSsl);
            bypassSsl.setStyle("-fx-text-fill: #c0392b;");

            var trashFolder = new TextField(p.trashFolder == null ? "" : p.trashFolder);
            trashFolder.setPromptText(Messages.t("dialog.trash_folder_prompt"));

            var sftpHost = new TextField(p.sftpHost == null ? "" : p.sftpHost);
            sftpHost.setPromptText(Messages.t("dialog.sftp.host_prompt"));
            // A stored port of 0 is shown as 22. For example, an SFTP profile never given a port
            // opens showing 22.
            var sftpPort = new TextField(String.valueOf(p.sftpPort == 0 ? 22 : p.sftpPort));
            sftpPort.setPrefColumnCount(6);
            var authGroup = new ToggleGroup();
            var passwordAuth = new RadioButton(Messages.t("dialog.sftp.auth_password"));
            var keyAuth = new RadioButton(Messages.t("dialog.sftp.auth_key"));
            passwordAuth.setToggleGroup(authGroup);
            keyAuth.setToggleGroup(authGroup);
            ("key".equals(p.sftpAuthMode) ? keyAuth : passwordAuth).setSelected(true);
            var keyFile = new TextField(p.sftpKeyFile == null ? "" : p.sftpKeyFile);
            keyFile.setPromptText(Messages.t("dialog.sftp.key_prompt"));
            var browse = new Button(Messages.t("common.browse"));
            // The start folder is ~/.ssh when the key field is blank; otherwise it is the folder
            // of the current path. If that folder is null or missing, it falls back to ~/.ssh. For
            // example, a bare "id_ed25519" has no parent folder, so the picker opens in ~/.ssh.
            browse.setOnAction(e -> {
                File startDir = keyFile.getText() == null || keyFile.getText().isBlank()
                        ? new File(System.getProperty("user.home"), ".ssh")
                        : new File(keyFile.getText()).getParentFile();
                FilePicker.open(Messages.t("dialog.sftp.select_key_title"),
                                startDir != null && startDir.exists() ? startDir : new File(System.getProperty("user.home"), ".ssh"),
                                "sshkey")
                        .ifPresent(f -> keyFile.setText(f.getAbsolutePath()));
            });
            // The key path field takes all spare width, and the browse button keeps its natural
            // size.
            var keyRow = new HBox(6, keyFile, browse);
            HBox.setHgrow(keyFile, Priority.ALWAYS);
            var passphrase = new PasswordField();
            passphrase.setText(p.sftpKeyPassphrase == null ? "" : p.sftpKeyPassphrase);
            passphrase.setPromptText(Messages.t("dialog.sftp.passphrase_prompt"));

            // Each branch adds only its type's rows. The final else is reached only by SFTP, since
            // PHOTOS threw earlier and the other types have their own branches.
            if (p.type == Type.WEBDAV) {
                grid.add(new Label(Messages.t("dialog.webdav.url")), 0, row);
                grid.add(url, 1, row++);
                grid.add(new Label(Messages.t("dialog.sftp.password")), 0, row);
                grid.add(password, 1, row++);
                grid.add(bypassSsl, 1, row++);
            } else if (p.type == Type.DROPBOX) {
                var authorize = new Button(Messages.t("dialog.dropbox.authorize"));
                // The status reads "authorized" whenever a non-blank refresh token is already
                // stored, even before any new authorization in this dialog.
                var authStatus = new Label(p.dropboxRefreshToken != null && !p.dropboxRefreshToken.isBlank()
                        ? Messages.t("dialog.dropbox.authorized",
                                p.dropboxAccountName == null ? "" : p.dropboxAccountName)
                        : Messages.t("dialog.dropbox.not_authorized"));
                authStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                // Mutable holders for the freshly-issued tokens (processed at save time). The access
                // token starts empty, so Save takes the manual field unless OAuth issued a new one.
                String[] freshAccess = {null};
                // Single-element arrays act as mutable holders that the event lambda can write.
                // Refresh token and account start as the stored values, so Save keeps them when no
                // new authorization happens.
                String[] freshRefresh = {p.dropboxRefreshToken};
                String[] freshAccount = {p.dropboxAccountName};
                // The authorize call runs off the FX thread so the dialog stays responsive while
                // it runs. The button stays disabled until either outcome is posted back.
                authorize.setOnAction(e -> {
                    authorize.setDisable(true);
                    authStatus.setText(Messages.t("dialog.dropbox.authorizing"));
                    Thread t = new Thread(() -> {
                        try {
                            DropboxOAuth.TokenPair tp = DropboxOAuth.authorize();
                            // Results come back through Platform.runLater because the holders and
                            // the controls are read and changed on the FX thread.
                            Platform.runLater(() -> {
                                freshAccess[0] = tp.accessToken();
                                freshRefresh[0] = tp.refreshToken();
                                freshAccount[0] = tp.accountName();
                                // Also copies the new access token into the manual field, so the
                                // field shows what Save will store.
                                dropboxToken.setText(tp.accessToken());
                                authStatus.setText(Messages.t("dialog.dropbox.authorized",
                                        tp.accountName() == null ? "" : tp.accountName()));
                                authorize.setDisable(false);
                            });
                        } catch (Exception ex) {
                            Platform.runLater(() -> {
                                authStatus.setText(Messages.t("dialog.dropbox.authorize_failed", ex.getMessage()));
                                authorize.setDisable(false);
                            });
                        }
                    }, "dropbox-oauth");
                    // A daemon thread, so an authorization still waiting does not keep the JVM
                    // alive after the app exits.
                    t.setDaemon(true);
                    t.start();
                });
                grid.add(authorize, 1, row++);
                grid.add(authStatus, 1, row++);
                grid.add(new javafx.scene.control.Separator(), 1, row++);
                // Manual access-token entry as an alternative to OAuth.
                grid.add(new Label(Messages.t("dialog.dropbox.token")), 0, row);
                grid.add(dropboxToken, 1, row++);
                var hint = new Label(Messages.t("dialog.dropbox.token_hint"));
                hint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                hint.setWrapText(true);
                hint.setMaxWidth(360);
                grid.add(hint, 1, row++);
                // The holders are stored in the grid's properties map under fixed keys. The commit
                // step and snapshotForm read them back by the same names, so these keys must match
                // exactly.
                grid.getProperties().put("dropbox.freshAccess", freshAccess);
                grid.getProperties().put("dropbox.freshRefresh", freshRefresh);
                grid.getProperties().put("dropbox.freshAccount", freshAccount);
            } else if (p.type == Type.ONEDRIVE || p.type == Type.GOOGLE_PHOTOS) {
                // OneDrive and Google Photos share this OAuth flow; only the
                // provider and labels differ.
                final boolean isOD = p.type == Type.ONEDRIVE;
                // Message keys are chosen once by provider, so the shared flow below refers only
                // to these variables.
                String kAuth = isOD ? "dialog.onedrive.authorize" : "dialog.google_photos.authorize";
                String kAuthing = isOD ? "dialog.onedrive.authorizing" : "dialog.google_photos.authorizing";
                String kOk = isOD ? "dialog.onedrive.authorized" : "dialog.google_photos.authorized";
                String kNo = isOD ? "dialog.onedrive.not_authorized" : "dialog.google_photos.not_authorized";
                String kFail = isOD ? "dialog.onedrive.authorize_failed" : "dialog.google_photos.authorize_failed";
                var authorize = new Button(Messages.t(kAuth));
                String existingRefresh = isOD ? p.oneDriveRefreshToken : p.googlePhotosRefreshToken;
                String existingAccount = isOD ? p.oneDriveAccountName : p.googlePhotosAccountName;
                var authStatus = new Label(existingRefresh != null && !existingRefresh.isBlank()
                        ? Messages.t(kOk, existingAccount == null ? "" : existingAccount)
                        : Messages.t(kNo));
                authStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                // Unlike Dropbox, the access holder starts with the stored access token. Saving
                // without a new authorization writes back the same value.
                String[] freshAccess = {isOD ? p.oneDriveAccessToken : p.googlePhotosAccessToken};
                String[] freshRefresh = {isOD ? p.oneDriveRefreshToken : p.googlePhotosRefreshToken};
                String[] freshAccount = {isOD ? p.oneDriveAccountName : p.googlePhotosAccountName};
                authorize.setOnAction(e -> {
                    authorize.setDisable(true);
                    authStatus.setText(Messages.t(kAuthing));
                    Thread t = new Thread(() -> {
                        try {
                            // Each of a, r and acct is assigned exactly once in whichever branch
                            // runs, so they are effectively final and the runLater lambda can
                            // capture them.
                            String a, r, acct;
                            if (isOD) {
                                OneDriveOAuth.TokenPair tp = OneDriveOAuth.authorize();
                                a = tp.accessToken();
                                r = tp.refreshToken();
                                acct = tp.accountName();
                            } else {
                                GooglePhotosOAuth.TokenPair tp = GooglePhotosOAuth.authorize();
                                a = tp.accessToken();
                                r = tp.refreshToken();
                                acct = tp.accountName();
                            }
                            // Only the lengths of the tokens are logged (0 for null), never their
                            // text.
                            log.debug("[" + (isOD ? "onedrive" : "google-photos")
                                    + "-oauth] success: account=" + acct + " accessLen=" + (a == null ? 0 : a.length())
                                    + " refreshLen=" + (r == null ? 0 : r.length()));
                            Platform.runLater(() -> {
                                freshAccess[0] = a;
                                freshRefresh[0] = r;
                                freshAccount[0] = acct;
                                authStatus.setText(Messages.t(kOk, acct == null ? "" : acct));
                                authorize.setDisable(false);
                            });
                        } catch (Exception ex) {
                            // The full exception goes to the log, while the status label shows
                            // only its message.
                            log.error("[" + (isOD ? "onedrive" : "google-photos") + "-oauth] failed", ex);
                            Platform.runLater(() -> {
                                authStatus.setText(Messages.t(kFail, ex.getMessage()));
                                authorize.setDisable(false);
                            });
                        }
                    }, isOD ? "onedrive-oauth" : "googlephotos-oauth");
                    t.setDaemon(true);
                    t.start();
                });
                grid.add(authorize, 1, row++);
                grid.add(authStatus, 1, row++);
                // Stash holders under the provider key; persisted at save time.
                String pk = isOD ? "onedrive" : "google_photos";
                grid.getProperties().put(pk + ".freshAccess", freshAccess);
                grid.getProperties().put(pk + ".freshRefresh", freshRefresh);
                grid.getProperties().put(pk + ".freshAccount", freshAccount);
            } else {
                // Both the password row and the key rows are always present for SFTP;
                // updateSftpFields enables one side and disables the other according to the chosen
                // mode.
                grid.add(new Label(Messages.t("dialog.sftp.host")), 0, row);
                grid.add(sftpHost, 1, row++);
                grid.add(new Label(Messages.t("dialog.sftp.port")), 0, row);
                grid.add(sftpPort, 1, row++);
                grid.add(new Label(Messages.t("dialog.sftp.auth")), 0, row);
                grid.add(new HBox(16, passwordAuth, keyAuth), 1, row++);
                grid.add(new Label(Messages.t("dialog.sftp.password")), 0, row);
                grid.add(password, 1, row++);
                grid.add(new Label(Messages.t("dialog.sftp.key_file")), 0, row);
                grid.add(keyRow, 1, row++);
                grid.add(new Label(Messages.t("dialog.sftp.passphrase")), 0, row);
                grid.add(passphrase, 1, row++);
            }

            // Edits the same autoConnect flag as the list checkbox; its value is written back on
            // Save.
            var autoConnectBox = new CheckBox(Messages.t("dialog.connection_manager.auto_connect"));
            autoConnectBox.setSelected(p.autoConnect);
            grid.add(autoConnectBox, 1, row++);

            var testBtn = new Button(Messages.t("dialog.connection_manager.test"));
            var testResult = new Label();
            wrapping(testResult);
            var trashResult = new Label();
            wrapping(trashResult);
            // Hidden and unmanaged, so the trash line takes no space until a test result carries
            // trash information.
            trashResult.setManaged(false);
            trashResult.setVisible(false);
            var result = new VBox(3, testResult, trashResult);
            var testRow = new HBox(10, testBtn, result);
            testRow.setAlignment(Pos.TOP_LEFT);
            // Button keeps its natural size; only the result text wraps. Without
            // this the HBox hands the button least width and the label goes vertical.
            testBtn.setMinWidth(Region.USE_PREF_SIZE);
            HBox.setHgrow(result, Priority.ALWAYS);
            // The snapshot is built from the current, unsaved field values, so a test never
            // changes p. The button stays disabled until the tester calls back, and that callback
            // changes controls, so it must arrive on the FX thread.
            testBtn.setOnAction(e -> {
                ConnectionProfile snapshot = snapshotForm(p, name, username, password, dropboxToken, grid, url,
                        bypassSsl, sftpHost, sftpPort, keyAuth, keyFile, passphrase, trashFolder);
                testBtn.setDisable(true);
                testResult.setStyle("-fx-text-fill: #888;");
                testResult.setText(Messages.t("dialog.connection_manager.testing"));
                // Hides the previous run's trash line before starting, so stale trash output never
                // sits next to a new connection result.
                trashResult.setManaged(false);
                trashResult.setVisible(false);
                tester.accept(snapshot, r -> {
                    testBtn.setDisable(false);
                    testResult.setStyle("-fx-text-fill: " + (r.connectionOk() ? "#2e7d32" : "#c0392b") + ";");
                    testResult.setText((r.connectionOk() ? "✓ " : "✗ ") + r.connectionDetail());
                    // A null trashOk keeps the trash line hidden. For example, connection(false,
                    // "timeout") shows "✗ timeout" in the failure colour and nothing else.
                    boolean trash = r.trashOk() != null;
                    trashResult.setManaged(trash);
                    trashResult.setVisible(trash);
                    if (trash) {
                        // Unboxing is safe here because null was ruled out just above.
                        boolean trashOk = r.trashOk();
                        trashResult.setStyle("-fx-text-fill: " + (trashOk ? "#2e7d32" : "#c0392b") + ";");
                        trashResult.setText((trashOk ? "✓ " : "✗ ") + r.trashDetail());
                    }
                });
            });

            // Only show the trash-folder row where the source uses a managed trash.
            // With permanent delete on, the field is disabled and the hint says so.
            boolean showTrash = TrashService.needsManagedTrash(sourceOf(p.type));
            var trashLabel = new Label(Messages.t("dialog.trash_folder"));
            if (showTrash) {
                grid.add(trashLabel, 0, row);
                grid.add(trashFolder, 1, row++);
            }

            boolean permanentDelete = AppPreferences.isPermanentDelete();
            if (showTrash) {
                var trashHint = new Label(Messages.t(permanentDelete
                        ? "dialog.trash_folder_disabled" : "dialog.trash_folder_hint"));
                wrapping(trashHint);
                trashHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
                // When permanent delete is on, the field is disabled but stays in the form, and
                // its text is still written back on Save.
                trashFolder.setDisable(permanentDelete);
                grid.add(trashHint, 1, row++);
                GridPane.setHgrow(trashFolder, Priority.ALWAYS);
            }
            // The test row goes last, in the field column, below every type-specific row.
            grid.add(testRow, 1, row);
            GridPane.setHgrow(name, Priority.ALWAYS);
            GridPane.setHgrow(username, Priority.ALWAYS);
            GridPane.setHgrow(password, Priority.ALWAYS);
            GridPane.setHgrow(url, Priority.ALWAYS);
            GridPane.setHgrow(sftpHost, Priority.ALWAYS);
            GridPane.setHgrow(keyRow, Priority.ALWAYS);
            GridPane.setHgrow(passphrase, Priority.ALWAYS);

            // Scroll when the form is taller than the dialog allows.
            var scroll = new ScrollPane(grid);
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scroll.setStyle("-fx-background-color: transparent;");
            // Caps the scroll area at 520 px, so a tall SFTP or Dropbox form scrolls instead of
            // pushing the buttons off-screen.
            scroll.setMaxHeight(520);
            dlg.getDialogPane().setContent(scroll);
            dlg.getDialogPane().setPrefWidth(620);
            ThemeUtil.apply(dlg);

            // Does nothing for types other than SFTP. In key mode, password is disabled and key
            // file, browse and passphrase are enabled; in password mode, the reverse.
            Runnable updateSftpFields = () -> {
                if (p.type != Type.SFTP) return;
                boolean key = keyAuth.isSelected();
                password.setDisable(key);
                keyFile.setDisable(!key);
                browse.setDisable(!key);
                passphrase.setDisable(!key);
            };
            authGroup.selectedToggleProperty().addListener((o, a, b) -> updateSftpFields.run());
            // Runs once so the starting toggle, chosen from sftpAuthMode, is reflected before the
            // dialog shows.
            updateSftpFields.run();

            // Maps Save to true. Cancel, or closing the window, gives false.
            dlg.setResultConverter(bt -> bt == save);

            // orElse(false) covers an empty result. Returning here leaves p exactly as it came in,
            // so the caller neither saves nor reloads.
            if (!dlg.showAndWait().orElse(false)) return false;

            // Commit fields back into the profile
            p.name = name.getText().strip();
            p.username = username.getText().strip();
            p.password = password.getText();
            p.autoConnect = autoConnectBox.isSelected();
            // The trash folder is written only when its row was shown, so types without managed
            // trash keep their stored value.
            if (showTrash) {
                p.trashFolder = trashFolder.getText().strip();
            }
            if (p.type == Type.WEBDAV) {
                p.webdavUrl = url.getText().strip();
                p.webdavBypassSsl = bypassSsl.isSelected();
            } else if (p.type == Type.DROPBOX) {
                @SuppressWarnings("unchecked")
                String[] fa = (String[]) grid.getProperties().get("dropbox.freshAccess");
                @SuppressWarnings("unchecked")
                String[] fr = (String[]) grid.getProperties().get("dropbox.freshRefresh");
                @SuppressWarnings("unchecked")
                String[] fn = (String[]) grid.getProperties().get("dropbox.freshAccount");
                // Prefer the OAuth result; keep the stored refresh token and account
                // name unless new ones were issued.
                if (fr != null && fr[0] != null && !fr[0].isBlank()) {
                    p.dropboxRefreshToken = fr[0];
                }
                if (fn != null && fn[0] != null && !fn[0].isBlank()) {
                    p.dropboxAccountName = fn[0];
                }
                if (fa != null && fa[0] != null && !fa[0].isBlank()) {
                    p.dropboxAccessToken = fa[0];
                } else {
                    p.dropboxAccessToken = dropboxToken.getText().strip();
                }
            } else if (p.type == Type.ONEDRIVE) {
                @SuppressWarnings("unchecked")
                String[] fa = (String[]) grid.getProperties().get("onedrive.freshAccess");
                @SuppressWarnings("unchecked")
                String[] fr = (String[]) grid.getProperties().get("onedrive.freshRefresh");
                @SuppressWarnings("unchecked")
                String[] fn = (String[]) grid.getProperties().get("onedrive.freshAccount");
                // For OneDrive, any non-null holder value replaces the stored access or refresh
                // token, including a blank one. The account name needs a non-blank value.
                if (fa != null && fa[0] != null) {
                    p.oneDriveAccessToken = fa[0];
                }
                if (fr != null && fr[0] != null) {
                    p.oneDriveRefreshToken = fr[0];
                }
                if (fn != null && fn[0] != null && !fn[0].isBlank()) {
                    p.oneDriveAccountName = fn[0];
                }
            } else if (p.type == Type.GOOGLE_PHOTOS) {
                @SuppressWarnings("unchecked")
                String[] fa = (String[]) grid.getProperties().get("google_photos.freshAccess");
                @SuppressWarnings("unchecked")
                String[] fr = (String[]) grid.getProperties().get("google_photos.freshRefresh");
                @SuppressWarnings("unchecked")
                String[] fn = (String[]) grid.getProperties().get("google_photos.freshAccount");
                // Same rules as OneDrive, using the holders stored under the google_photos prefix.
                if (fa != null && fa[0] != null) {
                    p.googlePhotosAccessToken = fa[0];
                }
                if (fr != null && fr[0] != null) {
                    p.googlePhotosRefreshToken = fr[0];
                }
                if (fn != null && fn[0] != null && !fn[0].isBlank()) {
                    p.googlePhotosAccountName = fn[0];
                }
            } else {
                // An unparsable port, such as "" or "22a", falls back to 22. Any number that
                // parses, including 0 or a negative value, is stored as typed.
                p.sftpHost = sftpHost.getText().strip();
                try {
                    p.sftpPort = Integer.parseInt(sftpPort.getText().strip());
                } catch (NumberFormatException ignore) {
                    p.sftpPort = 22;
                }
                // Stores the exact strings "key" or "password", matching the "key" check that
                // picks the starting toggle when the editor reopens.
                p.sftpAuthMode = keyAuth.isSelected() ? "key" : "password";
                p.sftpKeyFile = keyFile.getText().strip();
                p.sftpKeyPassphrase = passphrase.getText();
            }
            return true;
        }

        /** Builds a throwaway profile from the editor's current (unsaved) field values. */
        private static ConnectionProfile snapshotForm(ConnectionProfile source,
                                                      TextField name, TextField username, PasswordField password,
                                                      PasswordField dropboxToken, GridPane grid,
                                                      TextField url, CheckBox bypassSsl,
                                                      TextField sftpHost, TextField sftpPort, RadioButton keyAuth,
                                                      TextField keyFile, PasswordField passphrase,
                                                      TextField trashFolder) {
            // A new, unsaved profile holding only what a test needs, taken from the form's current
            // values. The edited profile p is never changed by a test.
            var p = new ConnectionProfile();
            p.type = source.type;
            p.name = name.getText().strip();
            p.username = username.getText().strip();
            p.password = password.getText();
            // The trash folder is filled only when the type uses managed trash and the field
            // exists; otherwise it is an empty string.
            p.trashFolder = TrashService.needsManagedTrash(sourceOf(source.type)) && trashFolder != null
                    ? trashFolder.getText().strip() : "";
            switch (source.type) {
                case WEBDAV -> {
                    p.webdavUrl = url.getText().strip();
                    p.webdavBypassSsl = bypassSsl.isSelected();
                }
                case SFTP -> {
                    p.sftpHost = sftpHost.getText().strip();
                    try {
                        p.sftpPort = Integer.parseInt(sftpPort.getText().strip());
                    } catch (NumberFormatException ignore) {
                        p.sftpPort = 22;
                    }
                    p.sftpAuthMode = keyAuth.isSelected() ? "key" : "password";
                    p.sftpKeyFile = keyFile.getText().strip();
                    p.sftpKeyPassphrase = passphrase.getText();
                }
                case DROPBOX -> {
                    @SuppressWarnings("unchecked")
                    String[] fa = (String[]) grid.getProperties().get("dropbox.freshAccess");
                    @SuppressWarnings("unchecked")
                    String[] fr = (String[]) grid.getProperties().get("dropbox.freshRefresh");
                    // For Dropbox, a non-blank access token from an authorization is preferred
                    // over the manual field. The refresh token comes from the holder, or from the
                    // source profile when the holder is null.
                    p.dropboxAccessToken = (fa != null && fa[0] != null && !fa[0].isBlank())
                            ? fa[0] : dropboxToken.getText().strip();
                    p.dropboxRefreshToken = (fr != null && fr[0] != null) ? fr[0] : source.dropboxRefreshToken;
                }
                case ONEDRIVE -> {
                    @SuppressWarnings("unchecked")
                    String[] fa = (String[]) grid.getProperties().get("onedrive.freshAccess");
                    @SuppressWarnings("unchecked")
                    String[] fr = (String[]) grid.getProperties().get("onedrive.freshRefresh");
                    // For OneDrive, a non-null holder value is used, otherwise the source
                    // profile's token, so a test before any new authorization uses the stored
                    // tokens.
                    p.oneDriveAccessToken = (fa != null && fa[0] != null) ? fa[0] : source.oneDriveAccessToken;
                    p.oneDriveRefreshToken = (fr != null && fr[0] != null) ? fr[0] : source.oneDriveRefreshToken;
                }
                // Left empty so the switch still covers every enum constant; these two types get
                // no provider fields in the snapshot.
                case PHOTOS -> { /* not a managed connection profile */ }
                case GOOGLE_PHOTOS -> { /* test snapshot carries no Google fields */ }
            }
            // The caller's tester receives this object; nothing here saves it.
            return p;
        }
    }
}
