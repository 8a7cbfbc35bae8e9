package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.GooglePhotosOAuth;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level UI controller. Wires widgets to the service layer, handles
 * navigation/selection/action events, and runs blocking IO on a worker pool
 * (never on the JavaFX Application Thread).
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Daemon threads so pending work does not keep the JVM alive after the window closes.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Mobile-mode navigation cache: the device id of the connected phone (null when the
     * active source is not a mobile device) and the virtual path currently being shown.
     */
    private String     activeMobileDeviceId;
    /**
     * Mobile paths are absolute and "/" is the device root.
     */
    private String     activeMobilePath = "/";

    private Stage primaryStage;

    // ── Panes ──────────────────────────────────────────────────────────────
    // Per-pane state for pane 1 and pane 2 (the second pane of split-grid mode).
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    private int activeGridPane = 1;
    private boolean splitGridEnabled = false;

    // ── Status ─────────────────────────────────────────────────────────────
    private Label statusLabel;
    private TextField addressBar;

    /**
     * Bulk-import a phone's media into a local folder: resolve the destination
     * directory, recursively list every media file on the device, then download
     * the lot into a device-named, date+time-stamped subfolder of that directory
     * with a per-file progress + cancel dialog, and open the new folder afterwards.
     */
    private void bulkImportFromMobileDevice(MobileDevice device) {
        if (device == null) return;
        String deviceLabel = device.displayName() != null ? device.displayName() : device.model();
        if (deviceLabel == null || deviceLabel.isEmpty()) deviceLabel = "Phone";
        // Sanitise for a folder name (display names can contain odd chars).
        String safeLabel = deviceLabel.replaceAll("[/\\\\:?*\"<>|]", "_");
        // Minute resolution: repeat imports within one minute reuse the same folder name.
        String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd-HHmm")
                .format(new java.util.Date());

        // Resolve the parent directory to import into. If the user has previously
        // chosen a destination for this device, reuse it silently — only open the
        // native OS picker on first import for this device (or if the saved path
        // no longer exists on disk).
        File parentDir;
        String savedImportDir = AppPreferences.getMobileImportDirectory(device.id());
        // A saved directory is reused only if it still exists as a directory. Otherwise the picker
        // runs again.
        if (savedImportDir != null && !savedImportDir.isEmpty() && new File(savedImportDir).isDirectory()) {
            parentDir = new File(savedImportDir);
        } else {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(Messages.t("dialog.import_phone.dest_title"));
            // First import for this device — start at the most recently saved import dir
            // across all devices, else at Pictures.
            String defaultPath = AppPreferences.getMobileImportDirectory();
            File initial = defaultPath != null && !defaultPath.isEmpty() && new File(defaultPath).isDirectory()
                    ? new File(defaultPath)
                    : new File(System.getProperty("user.home"), "Pictures");
            if (initial.isDirectory()) dirChooser.setInitialDirectory(initial);
            File picked = dirChooser.showDialog(primaryStage);
            // Closing the picker aborts before any folder is created.
            if (picked == null) return;
            parentDir = picked;
            // Stored both per device and as the global default used to start the picker for other
            // devices.
            AppPreferences.setMobileImportDirectory(device.id(), parentDir.getAbsolutePath());
            // Also update the global default so new devices open where this one was saved.
            AppPreferences.setMobileImportDirectory(parentDir.getAbsolutePath());
        }
        File destDir = new File(parentDir, safeLabel + "-" + stamp);
        if (!destDir.exists() && !destDir.mkdirs()) {
            showError("Could not create destination: " + destDir);
            return;
        }

        showStatusMessage(Messages.t("dialog.import_phone.scanning"));
        executor.submit(() -> {
            int ok = 0, skipped = 0, failed = 0;
            FileOpProgressDialog progress = null;
            // Only assigned inside the try. The catch always returns, so the summary below never
            // reads it unassigned.
            int total;
            try {
                List<MobileDeviceFile> all =
                        MobileDevices.get().listFilesRecursive(device.id(), "/");
                List<MobileDeviceFile> mediaFiles = new ArrayList<>();
                for (MobileDeviceFile f : all) {
                    // Directories, non-media entries and names the grid would hide are never
                    // imported.
                    if (!f.isDirectory() && f.isMedia() && isVisibleMediaFilename(f.name())) mediaFiles.add(f);
                }

                // ── Sync ledger behaviour ────────────────────────────────────────────────
                // Match each file against the import ledger and find the ones not imported
                // yet at the current size/modification time. If some were imported before,
                // ask whether to import only the new ones or re-import everything.
                com.sytera.cullstack.service.MobileImportLedger ledger =
                        com.sytera.cullstack.service.MobileImportLedger.get();
                List<MobileDeviceFile> newFiles = new ArrayList<>();
                // Ledger keys combine path, size and modification time, so a file edited on the
                // phone since the last import counts as new.
                Set<String> ledgerKeys = ledger.importedKeys(device.id());
                for (MobileDeviceFile f : mediaFiles) {
                    String key = com.sytera.cullstack.service.MobileImportLedger
                            .key(f.path(), f.size(), f.lastModified());
                    if (!ledgerKeys.contains(key)) newFiles.add(f);
                }
                // Files whose ledger key matched, i.e. already imported unchanged.
                int alreadyCount = mediaFiles.size() - newFiles.size();

                // Set to true when the user chose "re-import all".
                final java.util.concurrent.atomic.AtomicBoolean reimportAll = new java.util.concurrent.atomic.AtomicBoolean(false);

                List<MobileDeviceFile> toImport;
                if (alreadyCount == 0) {
                    // No prior imports — just use all media files.
                    toImport = mediaFiles;
                } else {
                    // Capture values for the lambda (must be effectively final).
                    final List<MobileDeviceFile> newOnlyList = newFiles;
                    final List<MobileDeviceFile> allMediaList = mediaFiles;
                    final int newCount = newOnlyList.size();
                    final int skipCount = alreadyCount;
                    CompletableFuture<List<MobileDeviceFile>> choiceFuture = new CompletableFuture<>();
                    Platform.runLater(() -> {
                        javafx.scene.control.Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION);
                        alert.initOwner(primaryStage);
                        alert.setTitle(Messages.t("dialog.import_phone.done_title"));
                        alert.setHeaderText(Messages.t("dialog.import_phone.sync_header",
                                String.valueOf(newCount), String.valueOf(skipCount)));
                        alert.setContentText(
                                newCount == 0 ? Messages.t("dialog.import_phone.sync_all_imported") : null);
                        javafx.scene.control.ButtonType btnNew = new javafx.scene.control.ButtonType(
                                Messages.t("dialog.import_phone.sync_import_new", String.valueOf(newCount)));
                        javafx.scene.control.ButtonType btnAgain = new javafx.scene.control.ButtonType(
                                Messages.t("dialog.import_phone.sync_reimport_all",
                                        String.valueOf(allMediaList.size())));
                        javafx.scene.control.ButtonType btnCancel = new javafx.scene.control.ButtonType(
                                Messages.t("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                        // With nothing new, the "import new" choice is hidden and only re-import
                        // or cancel remain.
                        if (newCount == 0) {
                            alert.getButtonTypes().setAll(btnAgain, btnCancel);
                        } else {
                            alert.getButtonTypes().setAll(btnNew, btnAgain, btnCancel);
                        }
                        ThemeUtil.apply(alert);
                        java.util.Optional<javafx.scene.control.ButtonType> choice = alert.showAndWait();
                        if (choice.isPresent() && choice.get() == btnNew) {
                            choiceFuture.complete(newOnlyList);
                        } else if (choice.isPresent() && choice.get() == btnAgain) {
                            reimportAll.set(true);
                            choiceFuture.complete(allMediaList);
                        } else {
                            choiceFuture.complete(List.of());
                        }
                    });
                    // Blocks the worker until the FX-thread dialog completes the future. The alert
                    // has to be built and shown on the FX thread.
                    toImport = choiceFuture.get();
                    // Cancel or closing the dialog yields an empty list. The task then ends with
                    // no progress dialog, no summary and an empty destination folder left on disk.
                    if (toImport.isEmpty()) return;
                }

                // Content hashes for dedup across sessions. When reimportAll is true,
                // start fresh — the user explicitly asked to re-import everything.
                Set<String> importedHashes = reimportAll.get()
                    ? new HashSet<>()
                    : ledger.importedHashes();

                long totalBytes = 0;
                // Negative (unknown) sizes add nothing to the byte total.
                for (MobileDeviceFile f : toImport) totalBytes += Math.max(0L, f.size());

                total = toImport.size();

                // Open the copy-progress dialog up front, wait for it to be ready before
                // starting the downloads so the cancel button is already responsive.
                long totalBytesFinal = totalBytes;
                int totalFinal = total;
                CompletableFuture<FileOpProgressDialog> dialogFuture = new CompletableFuture<>();
                // The progress dialog is a UI object, so it is built on the FX thread and handed
                // back through the future.
                Platform.runLater(() -> dialogFuture.complete(
                        new FileOpProgressDialog(
                                Messages.t("progress.copying").replace("…", ""),
                                totalFinal, totalBytesFinal)));
                progress = dialogFuture.get();

                for (MobileDeviceFile mf : toImport) {
                    // Cancellation is only checked between files, so the download in flight always
                    // finishes and is recorded.
                    if (progress.isCancelled()) break;
                    // Preserve the phone's relative folder structure under the new dir.
                    String rel = mf.path().startsWith("/") ? mf.path().substring(1) : mf.path();
                    File target = new File(destDir, rel);
                    // A device path containing ".." that escapes destDir is counted as failed and
                    // never written.
                    if (!isWithinDirectory(destDir, target)) {
                        failed++;
                        log.error("import: path outside destination folder: " + mf.path());
                        progress.skipFile();
                        continue;
                    }
                    // An existing local file of the same non-zero size counts as already imported.
                    // Because the folder stamp only has minute resolution, two imports in the same
                    // minute share a folder and land here.
                    if (target.isFile() && mf.size() > 0 && target.length() == mf.size()) {
                        // Already has a file at this path AND it's the same size (and >0 bytes
                        // — don't treat an empty/stub local file as "already imported"): record
                        // it and skip.
                        ledger.record(device.id(), mf.path(), mf.size(), mf.lastModified(),
                                target, com.sytera.cullstack.service.MobileImportLedger.sha256Of(target));
                        skipped++; progress.skipFile(); continue;
                    }
                    File targetParent = target.getParentFile();
                    if (targetParent != null) targetParent.mkdirs();
                    int statusRow = progress.beginFile(mf.name(), mf.size());
                    try {
                        MobileDevices.get().downloadFile(device.id(), mf.path(), target);
                        // Size check + one retry on mismatch.
                        if (mf.size() > 0 && target.length() != mf.size()) {
                            log.warn("import: size mismatch for " + mf.path()
                                    + " (got " + target.length() + ", want " + mf.size() + ") — retrying");
                            MobileDevices.get().downloadFile(device.id(), mf.path(), target);
                        }
                        if (mf.size() > 0 && target.length() != mf.size()) {
                            failed++;
                            log.error("import: size mismatch persists for " + mf.path());
                        } else {
                            // Hash check: if the content of the imported file was already
                            // imported, this copy is a duplicate.
                            String importedHash = com.sytera.cullstack.service.MobileImportLedger.sha256Of(target);
                            // add() returns false when this hash was already seen, in an earlier
                            // import or earlier in this run, so the copy just written is a content
                            // duplicate. A null hash is never treated as a duplicate.
                            if (importedHash != null && !importedHashes.add(importedHash)) {
                                // This exact content already exists — discard the copy.
                                target.delete();
                                // Record without a local file so future imports skip it.
                                ledger.record(device.id(), mf.path(), mf.size(), mf.lastModified(),
                                        null, importedHash);
                                skipped++;
                            } else {
                                // New content — record in ledger with its file and hash.
                                ledger.record(device.id(), mf.path(), mf.size(), mf.lastModified(),
                                        target, importedHash);
                                ok++;
                            }
                        }
                    } catch (Exception ex) {
                        failed++;
                        log.error("import: failed " + mf.path() + " — " + ex.getMessage());
                    } finally {
                        // Runs for success, mismatch and exception alike, so the progress totals
                        // always advance.
                        progress.endFile(statusRow, mf.size());
                    }
                }
            } catch (Exception e) {
                // progress is still null if the failure happened before the dialog was created,
                // for example while listing the device.
                String message = e.getMessage();
                final FileOpProgressDialog progressOnError = progress;
                Platform.runLater(() -> {
                    if (progressOnError != null) progressOnError.close();
                    showError("Import failed: " + message);
                });
                return;
            }

            // Final summary dialog + navigate the panel to the new folder.
            final int okFinal = ok, skipFinal = skipped, failFinal = failed, totalFinal2 = total;
            FileOpProgressDialog progressFinal = progress;
            // Read here on the worker and captured, so the FX lambda sees one fixed value.
            boolean cancelled = progress != null && progress.isCancelled();
            Platform.runLater(() -> {
                if (progressFinal != null) progressFinal.close();
                Alert summary = new Alert(Alert.AlertType.INFORMATION);
                summary.initOwner(primaryStage);
                summary.setTitle(Messages.t("dialog.import_phone.done_title"));
                summary.setHeaderText(null);
                summary.setContentText(cancelled
                    ? Messages.t("dialog.import_phone.cancelled_msg",
                        String.valueOf(okFinal), String.valueOf(totalFinal2), destDir.getAbsolutePath())
                    : Messages.t("dialog.import_phone.done_msg",
                        String.valueOf(okFinal), String.valueOf(totalFinal2), destDir.getAbsolutePath(),
                        String.valueOf(skipFinal), String.valueOf(failFinal)));
                summary.showAndWait();
                // Opens the folder when anything was imported or skipped, including hash
                // duplicates whose copies were deleted.
                if (okFinal > 0 || skipFinal > 0) {
                    openLocalDirectory(destDir);
                }
            });
        });
    }

    /**
     * Move one folder up on the active mobile device; at the device root this is a no-op.
     */
    private void navigateMobileUp() {
        if (activeMobileDeviceId == null) return;
        String cur = activeMobilePath == null ? "/" : activeMobilePath;
        if (cur.equals("/") || cur.isBlank()) return; // already at root
        // E.g. "/DCIM/Camera/" becomes "/DCIM/Camera", whose parent is "/DCIM". "/DCIM" or "DCIM"
        // gives "/".
        String trimmed = cur.endsWith("/") ? cur.substring(0, cur.length() - 1) : cur;
        int slash = trimmed.lastIndexOf('/');
        String parentPath = slash > 0 ? trimmed.substring(0, slash) : "/";
        openMobileFolder(activeMobileDeviceId, parentPath);
    }

    private static boolean isMac() {
        // The empty default avoids a null when the property is unset.
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /**
     * Kick off a Google Photos import. Shows a small progress dialog, runs the
     * picker session on the worker pool (auth → create session → open browser
     * → poll → list picks → download) and on completion opens the new dir.
     */
    private void importFromGooglePhotos() {
        // ── Progress dialog (modal, cancellable via the cancel button) ──
        final Stage dlg = new Stage();
        dlg.initOwner(primaryStage);
        dlg.initModality(Modality.APPLICATION_MODAL);
        dlg.setTitle(Messages.t("dialog.import.title"));
        Label dlgLabel = new Label(Messages.t("dialog.import.header"));
        dlgLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
        Label dlgDetail = new Label(Messages.t("dialog.import.starting"));
        dlgDetail.setWrapText(true);
        dlgDetail.setMaxWidth(440);
        ProgressBar dlgBar = new ProgressBar(ProgressIndicator.INDETERMINATE_PROGRESS);
        dlgBar.setMaxWidth(Double.MAX_VALUE);
        Button dlgCancel = new Button(Messages.t("common.cancel"));
        dlgCancel.setCancelButton(true);
        HBox dlgButtons = new HBox(8, dlgCancel);
        dlgButtons.setAlignment(Pos.CENTER_RIGHT);
        VBox dlgBox = new VBox(12, dlgLabel, dlgDetail, dlgBar, dlgButtons);
        dlgBox.setPadding(new Insets(20));
        dlgBox.setMinWidth(460);
        dlg.setScene(new Scene(dlgBox));
        final java.util.concurrent.atomic.AtomicBoolean cancelled =
            new java.util.concurrent.atomic.AtomicBoolean(false);
        dlgCancel.setOnAction(ev -> {
            cancelled.set(true);
            dlg.close();
        });
        // Closing the window counts as cancel. Cancellation is checked between steps and after
        // each poll interval, so a request in flight still completes.
        dlg.setOnCloseRequest(ev -> cancelled.set(true));
        dlg.show();

        executor.submit(() -> {
            // Step 1 — ensure we have a valid access token.
            String token;
            try {
                token = ensureGooglePhotosAccessToken(detail ->
                    Platform.runLater(() -> dlgDetail.setText(detail)));
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    dlg.close();
                    showError(Messages.t("error.import.auth_failed", ex.getMessage()));
                });
                return;
            }
            // No session exists yet, so there is nothing to delete.
            if (cancelled.get()) return;

            // Step 2 — create a picker session and open the picker URL.
            GooglePhotosService.Session session;
            try {
                Platform.runLater(() -> dlgDetail.setText(Messages.t("dialog.import.opening_picker")));
                session = GooglePhotosService.createSession(token);
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    dlg.close();
                    showError(Messages.t("error.import.session_failed", ex.getMessage()));
                });
                return;
            }
            try {
                if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(session.pickerUri()));
                }
            } catch (Exception ignored) {
                // Best-effort — keep waiting for the picker regardless.
            }
            Platform.runLater(() -> dlgDetail.setText(Messages.t("dialog.import.waiting_picker")));

            // Step 3 — poll until the user has finished picking.
            try {
                // An interrupt during sleep throws and is reported as a poll failure.
                while (!cancelled.get()
                       && !GooglePhotosService.pollSession(token, session.id())) {
                    Thread.sleep(session.pollIntervalMs());
                }
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    dlg.close();
                    showError(Messages.t("error.import.poll_failed", ex.getMessage()));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }
            // The dialog was already closed by the cancel action or close request. Only the
            // session is removed.
            if (cancelled.get()) {
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }

            // Step 4 — list the picked items.
            List<GooglePhotosService.PickedItem> items;
            try {
                Platform.runLater(() -> dlgDetail.setText(Messages.t("dialog.import.fetching_list")));
                items = GooglePhotosService.listPickedItems(token, session.id());
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    dlg.close();
                    showError(Messages.t("error.import.list_failed", ex.getMessage()));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }
            if (items.isEmpty()) {
                Platform.runLater(() -> {
                    dlg.close();
                    showInfo(Messages.t("dialog.import.no_items"));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }

            // Step 5 — prepare the timestamped output directory.
            String tsName = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
            File importRoot = new File(AppPreferences.getLibraryFolder(), "Google Photos");
            File importDir = new File(importRoot, tsName);
            // mkdirs() returns false for a directory that already exists, so isDirectory() keeps
            // that case from failing.
            if (!importDir.mkdirs() && !importDir.isDirectory()) {
                Platform.runLater(() -> {
                    dlg.close();
                    showError(Messages.t("error.import.mkdir_failed", importDir.getAbsolutePath()));
                });
                GooglePhotosService.deleteSession(token, session.id());
                return;
            }

            // Step 6 — download each item. Per-item failures are logged but don't
            // abort the whole import.
            int total = items.size();
            int downloaded = 0;
            java.util.Set<String> usedNames = new java.util.HashSet<>();
            for (int i = 0; i < total; i++) {
                if (cancelled.get()) break;
                GooglePhotosService.PickedItem item = items.get(i);
                final int idx = i + 1;
                Platform.runLater(() -> {
                    dlgDetail.setText(Messages.t("dialog.import.downloading", idx, total, item.filename()));
                    // Set before the download starts, e.g. the 3rd of 10 shows 0.3 while it
                    // downloads.
                    dlgBar.setProgress((double) idx / total);
                });
                String targetName = item.filename();
                if (targetName == null || targetName.isBlank()) {
                    // Fallback name is up to 8 id characters plus an extension, e.g. id
                    // "abcdefghij" with image/png gives "abcdefgh.png".
                    targetName = (item.id().length() > 8
                        ? item.id().substring(0, 8) : item.id())
                        + extensionFromMime(item.mimeType());
                }
                // Avoid collisions when two items have the same filename.
                String uniqueName = uniqueName(usedNames, targetName);
                usedNames.add(uniqueName);
                File dest = new File(importDir, uniqueName);
                // Skipped items are logged but not counted as downloaded.
                if (!isWithinDirectory(importDir, dest)) {
                    log.error("[google-photos.import] invalid filename: " + item.filename());
                    continue;
                }
                try {
                    GooglePhotosService.downloadItem(token, item, dest);
                    downloaded++;
                } catch (Exception ex) {
                    log.error("[google-photos.import] download failed for "
                        + item.filename() + ": " + ex.getMessage());
                }
            }
            // Reached after a completed or cancelled loop, so the session is deleted on every path
            // past step 2.
            GooglePhotosService.deleteSession(token, session.id());

            // Step 7 — close dialog, status msg, open the imported dir.
            final int finalDownloaded = downloaded;
            Platform.runLater(() -> {
                dlg.close();
                showStatusMessage(Messages.t("status.import.complete",
                    finalDownloaded, total, importDir.getName()));
                openLocalDirectory(importDir);
            });
        });
    }

    /**
     * Bootstrap a Google Photos access token. If a refresh token is stored,
     * refreshes silently; if not (or the refresh fails), runs the full
     * {@link GooglePhotosOAuth#authorize()} flow. Status updates go through the
     * Consumer so the progress dialog can show what we're doing.
     *
     * @throws IOException any auth failure.
     */
    private String ensureGooglePhotosAccessToken(java.util.function.Consumer<String> statusUpdater)
        throws IOException {
        String access = AppPreferences.getGooglePhotosAccessToken();
        String refresh = AppPreferences.getGooglePhotosRefreshToken();
        // With a refresh token present, the access token is always refreshed, even if a stored one
        // exists.
        if (refresh != null && !refresh.isBlank()) {
            try {
                statusUpdater.accept(Messages.t("dialog.import.refreshing"));
                String newAccess = GooglePhotosOAuth.refreshAccessToken(refresh);
                // The refresh token and account name are kept unchanged. Only the access token is
                // replaced.
                AppPreferences.setGooglePhotosTokens(newAccess, refresh,
                    AppPreferences.getGooglePhotosAccountName());
                return newAccess;
            } catch (IOException e) {
                log.warn("[google-photos] refresh failed, re-authorizing: " + e.getMessage());
                // Fall through to full-flow authorize below.
            }
        }
        // Use a stored access token as-is if no refresh token is available.
        if (access != null && !access.isBlank() && refresh == null) {
            return access;
        }
        statusUpdater.accept(Messages.t("dialog.import.authorizing"));
        GooglePhotosOAuth.TokenPair pair = GooglePhotosOAuth.authorize();
        AppPreferences.setGooglePhotosTokens(pair.accessToken(), pair.refreshToken(), pair.accountName());
        return pair.accessToken();
    }

    /** Best-effort MIME → extension suffix for generated filenames. */
    private static String extensionFromMime(String mime) {
        if (mime == null) return ".bin";
        // Locale.US keeps lowercasing independent of the default locale, such as the Turkish
        // dotless i.
        return switch (mime.toLowerCase(java.util.Locale.US)) {
            case "image/jpeg" -> ".jpg";
            case "image/png" -> ".png";
            case "image/heic" -> ".heic";
            case "image/heif" -> ".heif";
            case "image/gif" -> ".gif";
            case "image/webp" -> ".webp";
            case "video/mp4" -> ".mp4";
            case "video/quicktime" -> ".mov";
            default -> ".bin";
        };
    }

    /** True when {@code candidate} resolves to a path strictly below {@code base}. */
    private static boolean isWithinDirectory(File base, File candidate) {
        // normalize() folds ".." lexically without touching the filesystem, so symbolic links are
        // not resolved.
        java.nio.file.Path b = base.toPath().toAbsolutePath().normalize();
        java.nio.file.Path c = candidate.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b". A target
        // equal to base is rejected.
        return c.startsWith(b) && !c.equals(b);
    }

    /** Append " (N)" as needed so "X.jpg" + duplicate becomes "X (1).jpg". */
    private static String uniqueName(java.util.Set<String> used, String desired) {
        // Only checks the given set. The caller must add the returned name itself.
        if (!used.contains(desired)) return desired;
        int dot = desired.lastIndexOf('.');
        // A leading-dot name like ".jpg" (dot at 0) is treated as having no extension.
        String base = dot > 0 ? desired.substring(0, dot) : desired;
        String ext = dot > 0 ? desired.substring(dot) : "";
        // Strip an existing " (N)" suffix before counting to avoid " (1) (1)".
        base = base.replaceAll("\\s*\\(\\d+\\)$", "");
        int n = 1;
        while (true) {
            String candidate = base + " (" + n + ")" + ext;
            if (!used.contains(candidate)) return candidate;
            n++;
        }
    }

    /** Open the system Photos library in the active grid pane. */
    private void openPhotosLibrary() {
        // Pane 2 is used only while split-grid is on, even if it was the last active pane.
        PaneState target = (activeGridPane == 2 && splitGridEnabled) ? pane2 : pane1;
        openPhotosLibrary(target);
    }

    private void openPhotosLibrary(PaneState pane) {
        if (!PhotosService.isAvailable()) {
            showError(Messages.t("error.photos.macos_only"));
            return;
        }
        // The Photos backend is identified by a sentinel profile id.
        if (pane.id == 1) {
            setActiveSession("photos:default", ConnectionProfile.Type.PHOTOS, "/");
            Platform.runLater(() -> {
                addressBar.setText("photos://library");
                setGridLoading(true);
            });
        } else {
            pane2.remoteProfileId = "photos:default";
            pane2.remoteType = ConnectionProfile.Type.PHOTOS;
            pane2.remotePath = "/";
            Platform.runLater(() -> setGridLoading(true));
        }
        executor.submit(() -> {
            PhotosService svc = PhotosService.getShared();
            PhotosService.AuthStatus auth = svc.ensureAuthorized();
            // Only DENIED stops the load. Any other status goes on to list assets.
            if (auth == PhotosService.AuthStatus.DENIED) {
                Platform.runLater(() -> {
                    setGridLoading(false);
                    showError(Messages.t("error.photos.access_denied"));
                });
                return;
            }
            try {
                // Load up to 2000 assets starting at offset 0.
                List<FileItem> assets = svc.listAssets(2000, 0);
                log.debug("[photos] listAssets returned " + assets.size()
                    + " assets (auth=" + auth + ", total=" + svc.assetCount() + ")");
                if (!assets.isEmpty()) {
                    FileItem a = assets.get(0);
                    log.debug("[photos]   first: name=" + a.getName()
                        + " image=" + a.isImage() + " video=" + a.isVideo()
                        + " id=" + a.getPhotosAssetId());
                }
                // The list is the parent-nav entry followed by the assets.
                List<FileItem> items = new ArrayList<>();
                items.add(FileItem.parentNav());
                items.addAll(assets);
                // Grid items: the parent-nav entry plus the assets with visible media names.
                List<FileItem> gridItems = new ArrayList<>();
                gridItems.add(FileItem.parentNav());
                for (FileItem a : assets) {
                    if (isVisibleMediaFilename(a.getName())) gridItems.add(a);
                }
                // Minus one for the parent-nav entry.
                log.debug("[photos] grid items after filter: " + (gridItems.size() - 1));
                // The status shows the unfiltered asset count, not the number of grid items.
                final int n = assets.size();
                Platform.runLater(() -> {
                    pane.setCurrentItems(new ArrayList<>(gridItems));
                    pane.items().setAll(gridItems);
                    pane.selected().clear();
                    applyGridFilter(pane);
                    if (pane.id == 1) updateStatusFileCount(n);
                    statusLabel.setText(Messages.t(pane.id == 2
                            ? "status.backend_listing_pane2" : "status.backend_listing",
                            "Photos", "/", n));
                    setGridLoading(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setGridLoading(false);
                    showError(Messages.t("error.photos.list_failed", e.getMessage()));
                });
            }
        });
    }
}
