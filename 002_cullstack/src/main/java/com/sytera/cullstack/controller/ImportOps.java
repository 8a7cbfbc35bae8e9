package com.sytera.cullstack.controller;

import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.MobileImportLedger;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports media from a connected phone or from the Google Photos Picker.
 */
final class ImportOps {
    private static final Logger log = LoggerFactory.getLogger(ImportOps.class);

    private final MainController mc;

    ImportOps(MainController mc) {
        this.mc = mc;
    }

    /** Returns true if {@code f} resolves to a location inside {@code base}. */
    private static boolean isWithin(File base, File f) {
        try {
            // Both sides are made canonical so ".." and symlinks are resolved first;
            // Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b". An
            // IOException counts as outside.
            return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Lists connected mobile devices and imports from the chosen one. */
    void importFromAndroidPhone() {
        // Device listing runs off the FX thread; the dialogs below are posted back to it.
        mc.executor.submit(() -> {
            java.util.List<MobileDevice> devices;
            try {
                devices = MobileDevices.get().listDevices();
            } catch (Exception e) {
                Platform.runLater(() -> mc.showError("Failed to list mobile devices: " + e.getMessage()));
                return;
            }
            Platform.runLater(() -> {
                if (devices.isEmpty()) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.initOwner(mc.primaryStage);
                    alert.setTitle(Messages.t("dialog.import_phone.no_devices_title"));
                    alert.setHeaderText(null);
                    alert.setContentText(Messages.t("dialog.import_phone.no_devices_msg"));
                    alert.showAndWait();
                    return;
                }
                // With exactly one device, the picker is skipped.
                if (devices.size() == 1) {
                    bulkImportFromMobileDevice(devices.get(0));
                    return;
                }
                ChoiceDialog<MobileDevice> picker = new ChoiceDialog<>(devices.get(0), devices);
                picker.initOwner(mc.primaryStage);
                picker.setTitle(Messages.t("dialog.import_phone.choose_title"));
                picker.setHeaderText(null);
                picker.setContentText(Messages.t("dialog.import_phone.choose_msg"));
                // The ChoiceDialog's combo box is reached through its CSS class. If the lookup
                // finds nothing, devices show their default toString.
                ComboBox<?> combo = (ComboBox<?>) picker.getDialogPane().lookup(".combo-box");
                if (combo != null) {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    ComboBox<MobileDevice> box = (ComboBox<MobileDevice>) combo;
                    box.setConverter(new StringConverter<>() {
                        @Override
                        public String toString(MobileDevice d) {
                            if (d == null) return "";
                            String name = d.displayName() != null ? d.displayName() : d.model();
                            // The model is appended only when it differs from the name. For
                            // display name "Kitchen" and model "X1" this gives "Kitchen (X1)";
                            // with no display name the model appears once.
                            return (d.model() != null && !d.model().equals(name)) ? name + " (" + d.model() + ")" : name;
                        }

                        @Override
                        public MobileDevice fromString(String s) {
                            return null;
                        }
                    });
                }
                picker.showAndWait().ifPresent(this::bulkImportFromMobileDevice);
            });
        });
    }

    private void bulkImportFromMobileDevice(MobileDevice device) {
        if (device == null) return;
        String deviceName = device.displayName() != null ? device.displayName() : device.model();
        if (deviceName == null || deviceName.isEmpty()) deviceName = "Phone";
        // Replaces characters that are not allowed in Windows file names, so "A/B" becomes "A_B".
        String safeName = deviceName.replaceAll("[/\\\\:?*\"<>|]", "_");

        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HHmm").format(new Date());

        // Reuse the device's last destination; otherwise ask, starting from the global one
        String lastDest = AppPreferences.getMobileImportDirectory(device.id());
        File parentFolder;
        // The per-device folder is used only if it still exists; otherwise the user is asked
        // again.
        if (lastDest != null && !lastDest.isEmpty() && new File(lastDest).isDirectory()) {
            parentFolder = new File(lastDest);
        } else {
            String globalDest = AppPreferences.getMobileImportDirectory();
            File startFolder = (globalDest != null && !globalDest.isEmpty() && new File(globalDest).isDirectory())
                    ? new File(globalDest)
                    : new File(System.getProperty("user.home"), "Pictures");
            File chosen = FolderPicker.choose(
                    Messages.t("dialog.import_phone.dest_title"),
                    startFolder.isDirectory() ? startFolder : null,
                    "mobileimport").orElse(null);
            if (chosen == null) return;
            parentFolder = chosen;
            // Saved both per device and as the new global starting folder.
            AppPreferences.setMobileImportDirectory(device.id(), parentFolder.getAbsolutePath());
            AppPreferences.setMobileImportDirectory(parentFolder.getAbsolutePath());
        }

        File destRoot = new File(parentFolder, safeName + "-" + timestamp);
        // An existing folder is reused; an error is shown only when it is absent and cannot be
        // created.
        if (!destRoot.exists() && !destRoot.mkdirs()) {
            mc.showError("Could not create destination: " + destRoot);
            return;
        }
        mc.showStatusMessage(Messages.t("dialog.import_phone.scanning"));
        mc.executor.submit(() -> {
            int copied = 0;
            int skipped = 0;
            int failed = 0;
            int total = 0;
            // A one-element array so the nested lambda in the catch can reach a dialog that is
            // only assigned later in the try.
            MainController.FileOpProgressDialog[] dlg = {null};
            try {
                java.util.List<MobileDeviceFile> all = MobileDevices.get()
                        .listFilesRecursive(device.id(), "/");

                java.util.List<MobileDeviceFile> media = new java.util.ArrayList<>();
                for (MobileDeviceFile f : all) {
                    if (f.isDirectory() || !f.isMedia()) continue;
                    if (!MainController.isVisibleMediaFilename(f.name())) continue;
                    media.add(f);
                }

                // Skip files already imported from this device (unless user picks reimport-all).
                MobileImportLedger ledger = MobileImportLedger.get();
                java.util.Set<String> imported = ledger.importedKeys(device.id());
                java.util.List<MobileDeviceFile> newFiles = new java.util.ArrayList<>();
                for (MobileDeviceFile f : media) {
                    // The key combines path, size and modification time, so a file whose size or
                    // time changed on the phone counts as new.
                    String pathKey = MobileImportLedger.key(f.path(), f.size(), f.lastModified());
                    if (!imported.contains(pathKey)) newFiles.add(f);
                }
                java.util.List<MobileDeviceFile> toImport = media;
                boolean reimportAll = false;
                int alreadyImported = media.size() - newFiles.size();
                if (alreadyImported > 0) {
                    java.util.List<MobileDeviceFile> finalNew = newFiles;
                    java.util.List<MobileDeviceFile> finalMedia = media;
                    var future = new java.util.concurrent.CompletableFuture<java.util.List<MobileDeviceFile>>();
                    Platform.runLater(() -> {
                        Alert syncAlert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
                        syncAlert.initOwner(mc.primaryStage);
                        syncAlert.setTitle(Messages.t("dialog.import_phone.done_title"));
                        syncAlert.setHeaderText(Messages.t("dialog.import_phone.sync_header",
                                String.valueOf(finalNew.size()), String.valueOf(alreadyImported)));
                        syncAlert.setContentText(finalNew.isEmpty()
                                ? Messages.t("dialog.import_phone.sync_all_imported") : null);
                        ButtonType importNew = new ButtonType(Messages.t("dialog.import_phone.sync_import_new",
                                String.valueOf(finalNew.size())));
                        ButtonType reimportAllBtn = new ButtonType(Messages.t("dialog.import_phone.sync_reimport_all",
                                String.valueOf(finalMedia.size())));
                        ButtonType cancelBtn = new ButtonType(Messages.t("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                        if (finalNew.isEmpty()) {
                            syncAlert.getButtonTypes().setAll(reimportAllBtn, cancelBtn);
                        } else {
                            syncAlert.getButtonTypes().setAll(importNew, reimportAllBtn, cancelBtn);
                        }
                        ThemeUtil.apply(syncAlert);
                        // Closing the dialog without a button counts as cancel.
                        ButtonType choice = syncAlert.showAndWait().orElse(cancelBtn);
                        if (choice == importNew) future.complete(finalNew);
                        else if (choice == reimportAllBtn) future.complete(finalMedia);
                        else future.complete(java.util.List.of());
                    });
                    // Blocks the worker until the FX dialog answers; this must never run on the FX
                    // thread, or it would wait on itself.
                    toImport = future.get();
                    // Cancel returns before any progress dialog or summary is shown.
                    if (toImport.isEmpty()) return;
                    // This is an identity check: finalMedia is the same list object as media, so
                    // only the reimport-all button makes this true.
                    reimportAll = (toImport == media);
                }

                // Reimport-all starts from an empty hash set, so earlier imports no longer filter
                // content; duplicates within this run are still caught.
                java.util.Set<String> hashSeen = reimportAll
                        ? new java.util.HashSet<>() : ledger.importedHashes();

                long bytesTotal = 0;
                // Sizes below zero add nothing to the byte total.
                for (MobileDeviceFile f : toImport) bytesTotal += Math.max(0, f.size());
                total = toImport.size();
                final long finalBytesTotal = bytesTotal;
                final int finalTotal = total;
                // The progress dialog is a JavaFX node, so it is built on the FX thread while the
                // worker waits for it.
                var dlgFuture = new java.util.concurrent.CompletableFuture<MainController.FileOpProgressDialog>();
                Platform.runLater(() -> dlgFuture.complete(mc.new FileOpProgressDialog(
                        Messages.t("progress.copying").replace("…", ""), finalTotal, finalBytesTotal)));
                dlg[0] = dlgFuture.get();

                for (MobileDeviceFile f : toImport) {
                    if (dlg[0].isCancelled()) break;
                    // The leading slash is removed so the device path resolves under destRoot
                    // instead of the filesystem root.
                    String rel = f.path().startsWith("/") ? f.path().substring(1) : f.path();
                    File dest = new File(destRoot, rel);
                    // Canonical paths resolve "..", so an entry whose device path climbs out of
                    // destRoot is refused here and counted as failed rather than written
                    // elsewhere.
                    if (!isWithin(destRoot, dest)) {
                        failed++;
                        log.error("import: path outside destination for " + f.path());
                        dlg[0].skipFile();
                        continue;
                    }

                    // Skip a file already on disk with the expected size.
                    if (dest.isFile() && f.size() > 0 && dest.length() == f.size()) {
                        ledger.record(device.id(), f.path(), f.size(), f.lastModified(),
                                dest, MobileImportLedger.sha256Of(dest));
                        skipped++;
                        dlg[0].skipFile();
                        continue;
                    }
                    File parent = dest.getParentFile();
                    if (parent != null) parent.mkdirs();

                    int slot = dlg[0].beginFile(f.name(), f.size());
                    try {
                        MobileDevices.get().downloadFile(device.id(), f.path(), dest);

                        // Bit-accuracy: verify size matches; retry once on mismatch.
                        if (f.size() > 0 && dest.length() != f.size()) {
                            log.warn("import: size mismatch for " + f.path() + " (got "
                                    + dest.length() + ", want " + f.size() + ") — retrying");
                            MobileDevices.get().downloadFile(device.id(), f.path(), dest);
                            if (f.size() > 0 && dest.length() != f.size()) {
                                failed++;
                                log.error("import: size mismatch persists for " + f.path());
                                continue;
                            }
                        }

                        // Content-level duplicate: same SHA-256 as a file already imported.
                        // Counted as skipped, not as a failure.
                        String sha = MobileImportLedger.sha256Of(dest);
                        // Set.add returns false when the hash is already present. The fresh copy
                        // is then deleted and recorded with a null file, so later runs treat this
                        // path as imported.
                        if (sha != null && !hashSeen.add(sha)) {
                            dest.delete();
                            ledger.record(device.id(), f.path(), f.size(), f.lastModified(),
                                    null, sha);
                            skipped++;
                        } else {
                            ledger.record(device.id(), f.path(), f.size(), f.lastModified(),
                                    dest, sha);
                            copied++;
                        }
                    } catch (Exception e) {
                        failed++;
                        log.error("import: failed " + f.path() + " — " + e.getMessage());
                    } finally {
                        // Runs on every exit from the try, including the continue after a
                        // persistent size mismatch and any exception, so every begun slot is
                        // ended.
                        dlg[0].endFile(slot, f.size());
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                Platform.runLater(() -> {
                    if (dlg[0] != null) dlg[0].close();
                    mc.showError("Import failed: " + msg);
                });
                return;
            }
            int finalCopied = copied;
            int finalSkipped = skipped;
            int finalFailed = failed;
            int finalTotal = total;
            MainController.FileOpProgressDialog finalDlg = dlg[0];
            // Read on the worker before the summary is posted to the FX thread.
            boolean cancelled = dlg[0] != null && dlg[0].isCancelled();
            Platform.runLater(() -> {
                if (finalDlg != null) finalDlg.close();
                Alert done = new Alert(Alert.AlertType.INFORMATION);
                done.initOwner(mc.primaryStage);
                done.setTitle(Messages.t("dialog.import_phone.done_title"));
                done.setHeaderText(null);
                done.setContentText(cancelled
                        ? Messages.t("dialog.import_phone.cancelled_msg",
                            String.valueOf(finalCopied), String.valueOf(finalTotal), destRoot.getAbsolutePath())
                        : Messages.t("dialog.import_phone.done_msg",
                            String.valueOf(finalCopied), String.valueOf(finalTotal),
                            destRoot.getAbsolutePath(),
                            String.valueOf(finalSkipped), String.valueOf(finalFailed)));
                done.showAndWait();
                // The folder opens only when it holds at least one file from this or an earlier
                // run.
                if (finalCopied > 0 || finalSkipped > 0) {
                    mc.openLocalDirectory(destRoot);
                }
            });
        });
    }

    /**
     * Import the user's Google Photos selection via the Picker API. Opens an in-app
     * progress dialog, authenticates, drives the picker session, downloads the
     * selection one item at a time into a fresh timestamped folder under
     * {@code <library>/Google Photos/}, then opens the folder.
     */
    void importFromGooglePhotos() {
        Stage stage = new Stage();
        stage.initOwner(mc.primaryStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Messages.t("dialog.import.title"));
        Label header = new Label(Messages.t("dialog.import.header"));
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
        Label status = new Label(Messages.t("dialog.import.starting"));
        status.setWrapText(true);
        status.setMaxWidth(440);
        // -1 makes the bar indeterminate until downloads begin.
        ProgressBar progress = new ProgressBar(-1);
        progress.setMaxWidth(Double.MAX_VALUE);
        Button cancelButton = new Button(Messages.t("common.cancel"));
        cancelButton.setCancelButton(true);
        HBox buttons = new HBox(8, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox root = new VBox(12, header, status, progress, buttons);
        root.setPadding(new Insets(20));
        root.setMinWidth(460);
        stage.setScene(new Scene(root));
        // Shared between the FX thread, which sets it, and the worker, which polls it.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        cancelButton.setOnAction(e -> {
            cancelled.set(true);
            stage.close();
        });
        // Closing the window cancels just like the button.
        stage.setOnCloseRequest(e -> cancelled.set(true));
        stage.show();
        mc.executor.submit(() -> {
            String token;
            try {
                token = mc.ensureGooglePhotosAccessToken(msg -> Platform.runLater(() -> status.setText(msg)));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    stage.close();
                    mc.showError(Messages.t("error.import.auth_failed", e.getMessage()));
                });
                return;
            }
            // No session exists yet, so there is nothing to delete on this early return.
            if (cancelled.get()) return;

            GooglePhotosService.Session session;
            try {
                Platform.runLater(() -> status.setText(Messages.t("dialog.import.opening_picker")));
                session = GooglePhotosService.createSession(token);
            } catch (Exception e) {
                Platform.runLater(() -> {
                    stage.close();
                    mc.showError(Messages.t("error.import.session_failed", e.getMessage()));
                });
                return;
            }
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(session.pickerUri()));
                }
            } catch (Exception e) {
                // Opening the browser is best effort; the session is polled regardless.
            }
            Platform.runLater(() -> status.setText(Messages.t("dialog.import.waiting_picker")));
            try {
                // Wait until the user has finished picking, or cancels.
                while (!cancelled.get() && !GooglePhotosService.pollSession(token, session.id())) {
                    Thread.sleep(session.pollIntervalMs());
                }
            } catch (Exception e) {
                Platform.runLater(() -> {
                    stage.close();
                    mc.showError(Messages.t("error.import.poll_failed", e.getMessage()));
                });
                // From here on, every exit path deletes the session, including errors, cancel and
                // an empty selection.
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }
            if (cancelled.get()) {
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }

            List<GooglePhotosService.PickedItem> items;
            try {
                Platform.runLater(() -> status.setText(Messages.t("dialog.import.fetching_list")));
                items = GooglePhotosService.listPickedItems(token, session.id());
            } catch (Exception e) {
                Platform.runLater(() -> {
                    stage.close();
                    mc.showError(Messages.t("error.import.list_failed", e.getMessage()));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }
            if (items.isEmpty()) {
                Platform.runLater(() -> {
                    stage.close();
                    mc.showInfo(Messages.t("dialog.import.no_items"));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }

            String timestamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
            File destFolder = new File(new File(AppPreferences.getLibraryFolder(), "Google Photos"), timestamp);
            // mkdirs returns false for a folder that already exists, so failure is reported only
            // if the path is still not a directory.
            if (!destFolder.mkdirs() && !destFolder.isDirectory()) {
                Platform.runLater(() -> {
                    stage.close();
                    mc.showError(Messages.t("error.import.mkdir_failed", destFolder.getAbsolutePath()));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }

            int total = items.size();
            int downloaded = 0;
            Set<String> usedNames = new HashSet<>();
            // Cancel stops before the next item; a download already in progress runs to
            // completion.
            for (int i = 0; i < total && !cancelled.get(); i++) {
                GooglePhotosService.PickedItem item = items.get(i);
                int index = i + 1;
                Platform.runLater(() -> {
                    status.setText(Messages.t("dialog.import.downloading", Integer.valueOf(index),
                            Integer.valueOf(total), item.filename()));
                    // Progress is set before the download starts, so item 3 of 4 shows 0.75.
                    progress.setProgress((double) index / total);
                });
                String name = item.filename();
                if (name == null || name.isBlank()) {
                    // No filename: derive one from the item id and MIME type.
                    name = (item.id().length() > 8 ? item.id().substring(0, 8) : item.id())
                            + MainController.extensionFromMime(item.mimeType());
                }
                // Each chosen name is added to usedNames, so later items in this run see it.
                String uniqueName = MainController.uniqueName(usedNames, name);
                usedNames.add(uniqueName);
                File target = new File(destFolder, uniqueName);
                // A filename that resolves outside destFolder is skipped and is not counted as
                // downloaded.
                if (!isWithin(destFolder, target)) {
                    log.error("[google-photos.import] filename outside destination: " + item.filename());
                    continue;
                }
                try {
                    GooglePhotosService.downloadItem(token, item, target);
                    downloaded++;
                } catch (Exception e) {
                    log.error("[google-photos.import] download failed for " + item.filename() + ": "
                            + e.getMessage());
                }
            }
            // Also reached after a cancel inside the download loop, so the session is always
            // released.
            GooglePhotosService.deleteSession(token, session.id());
            final int finalDownloaded = downloaded;
            Platform.runLater(() -> {
                stage.close();
                mc.showStatusMessage(Messages.t("status.import.complete", Integer.valueOf(finalDownloaded),
                        Integer.valueOf(total), destFolder.getName()));
                mc.openLocalDirectory(destFolder);
            });
        });
    }
}
