package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileOpRows;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDeviceService;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.MobileImportFailure;
import com.sytera.cullstack.service.MobileImportLedger;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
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
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phone and Google Photos imports for MainController. They run blocking work on its executor and
 * return to the FX thread through Platform.runLater.
 */
final class ImportOps {

  private static final Logger log = LoggerFactory.getLogger(ImportOps.class);

  private final MainController mc;

  ImportOps(MainController controller) {
    this.mc = controller;
  }

  void importFromAndroidPhone() {
    // Device listing can block, so it runs on the executor. All UI work returns to the FX thread.
    mc.executor.submit(() -> {
      List<MobileDevice> devices;
      try {
        devices = MobileDevices.get().listDevices();
      } catch (Exception e) {
        Platform.runLater(() -> mc.showError(Messages.t(
            "dialog.import_phone.start_failed", String.valueOf(e.getMessage()))));
        return;
      }
      Platform.runLater(() -> {
        if (devices.isEmpty()) {
          Alert alert = new Alert(Alert.AlertType.WARNING);
          alert.initOwner(mc.primaryStage);
          alert.setTitle(Messages.t("dialog.import_phone.no_devices_title"));
          alert.setHeaderText(null);
          alert.setContentText(Messages.t("dialog.import_phone.no_devices_msg"));
          alert.showAndWait();
          return;
        }
        // A single device skips the chooser.
        if (devices.size() == 1) {
          bulkImportFromMobileDevice(devices.get(0));
          return;
        }
        ChoiceDialog<MobileDevice> dialog = new ChoiceDialog<>(devices.get(0), devices);
        dialog.initOwner(mc.primaryStage);
        dialog.setTitle(Messages.t("dialog.import_phone.choose_title"));
        dialog.setHeaderText(null);
        dialog.setContentText(Messages.t("dialog.import_phone.choose_msg"));
        @SuppressWarnings("unchecked")
        ComboBox<MobileDevice> combo = (ComboBox<MobileDevice>) dialog.getDialogPane().lookup(".combo-box");
        if (combo != null) {
          combo.setConverter(new StringConverter<MobileDevice>() {
            @Override public String toString(MobileDevice d) {
              if (d == null) return "";
              // Example: displayName "Work phone" with model "Pixel 8" shows "Work phone (Pixel
              // 8)". With no display name, only the model is shown.
              String name = d.displayName() != null ? d.displayName() : d.model();
              return (d.model() == null || d.model().equals(name))
                  ? name : name + " (" + d.model() + ")";
            }
            // Only display text is needed; the list items themselves are returned as the
            // selection.
            @Override public MobileDevice fromString(String s) { return null; }
          });
        }
        dialog.showAndWait().ifPresent(this::bulkImportFromMobileDevice);
      });
    });
  }

  /**
   * Bulk-imports the media on a connected phone into a new
   * {@code <device name>-<yyyy-MM-dd-HHmm>} folder under a chosen parent,
   * keeping the phone's folder layout. Files that {@link MobileImportLedger}
   * already records as imported can be skipped.
   */
  private void bulkImportFromMobileDevice(MobileDevice device) {
    // This method runs on the FX thread and builds its dialogs directly. The phone work moves to
    // the executor further down.
    if (device == null) return;

    // ---- Pick destination parent (cached per device). ------------------
    String rawName = device.displayName() != null
        ? device.displayName() : device.model();
    if (rawName == null || rawName.isEmpty()) rawName = "Phone";
    // Strip filesystem-illegal characters from the folder name.
    String deviceFolderName = rawName.replaceAll("[/\\\\:?*\"<>|]", "_");

    // The stamp has minute resolution, for example 2024-03-05-1412.
    String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd-HHmm").format(new java.util.Date());

    // Per-device cache: the last destination parent chosen for this device.
    String cachedParent = AppPreferences.getMobileImportDirectory(device.id());
    File parentDir;
    // A cached folder that no longer exists is ignored, and the user is asked again.
    if (cachedParent != null && !cachedParent.isEmpty()
        && new File(cachedParent).isDirectory()) {
      parentDir = new File(cachedParent);
    } else {
      // First-time import from this phone: ask where the folder should go.
      // Default suggestion is the global last-used folder, or ~/Pictures.
      String globalLast = AppPreferences.getMobileImportDirectory();
      File fallback = (globalLast != null && !globalLast.isEmpty()
          && new File(globalLast).isDirectory())
          ? new File(globalLast)
          : new File(System.getProperty("user.home"), "Pictures");
      Optional<File> picked = FolderPicker.choose(
          Messages.t("dialog.import_phone.dest_title"),
          fallback.isDirectory() ? fallback : null,
          "mobileimport");
      if (picked.isEmpty()) return;            // user cancelled
      parentDir = picked.get();
      // Per-device + global both updated for sensible defaults next time.
      AppPreferences.setMobileImportDirectory(device.id(), parentDir.getAbsolutePath());
      AppPreferences.setMobileImportDirectory(parentDir.getAbsolutePath());
    }

    File destRoot = new File(parentDir, deviceFolderName + "-" + stamp);
    // An existing folder is reused. Two imports in the same minute share it, and the resume check
    // below then skips files already present at full size.
    if (!destRoot.exists() && !destRoot.mkdirs()) {
      mc.showError("Could not create destination: " + destRoot);
      return;
    }

    // ---- Show a "scanning device…" notice while the phone is scanned ---
    Stage scanStage = new Stage();
    scanStage.initOwner(mc.primaryStage);
    scanStage.setTitle(Messages.t("dialog.import_phone.progress_title",
        deviceFolderName));
    Label statusLabel = new Label(Messages.t("dialog.import_phone.scanning"));
    statusLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
    Label detailLabel = new Label(Messages.t("dialog.import_phone.scan_progress", 0));
    detailLabel.setWrapText(true);
    detailLabel.setMaxWidth(440);
    ProgressBar spinner = new ProgressBar(ProgressIndicator.INDETERMINATE_PROGRESS);
    spinner.setMaxWidth(Double.MAX_VALUE);
    Button scanCancelBtn = new Button(Messages.t("common.cancel"));
    scanCancelBtn.setCancelButton(true);
    HBox scanBtnRow = new HBox(8, scanCancelBtn);
    scanBtnRow.setAlignment(Pos.CENTER_RIGHT);
    javafx.scene.layout.VBox scanBox = new javafx.scene.layout.VBox(12,
        statusLabel, detailLabel, spinner);
    scanBox.getChildren().add(scanBtnRow);
    scanBox.setPadding(new Insets(20));
    scanBox.setMinWidth(460);
    scanStage.setScene(new Scene(scanBox));
    com.sytera.cullstack.util.ThemeUtil.apply(scanStage.getScene());
    final java.util.concurrent.atomic.AtomicBoolean userCancelledScan =
        new java.util.concurrent.atomic.AtomicBoolean(false);
    // Stage.close() does not fire onCloseRequest, so the button sets the flag itself. The window's
    // close box sets it through the handler on the next line.
    scanCancelBtn.setOnAction(e -> { userCancelledScan.set(true); scanStage.close(); });
    scanStage.setOnCloseRequest(e -> userCancelledScan.set(true));
    scanStage.show();

    // A one-element array so the listener lambda can update the timestamp.
    final long[] lastScanUpdate = {0L};
    MobileDeviceService.ScanListener scanListener = (currentDir, totalFoundSoFar) -> {
      // Returning false tells the scan to stop once the user has cancelled.
      if (userCancelledScan.get()) return false;
      long now = System.nanoTime();
      // Throttles label updates to one per 150 ms (150_000_000 ns) so a fast scan does not flood
      // the FX queue.
      if (now - lastScanUpdate[0] > 150_000_000L) {
        lastScanUpdate[0] = now;
        Platform.runLater(() -> detailLabel.setText(
            Messages.t("dialog.import_phone.scan_progress", totalFoundSoFar)));
      }
      return true;
    };

    mc.executor.submit(() -> {
      List<MobileDeviceFile> all;
      // Hoisted out of the try block so the summary lambda below can read
      // the final tallies — effectively-final copies are made once the
      // copy loop has finished mutating them.
      int imported = 0, skipped = 0, failed = 0;
      int total = 0;
      MainController.FileOpProgressDialog progress = null;
      // Why the copy loop stopped early, if it did (see
      // MobileImportFailure). Null means it walked the whole list.
      MobileImportFailure.Kind stopCause = null;
      // Per-file reasons for failures we kept going past — appended to the
      // final summary.
      List<String> failedNames = new ArrayList<>();
      try {
        try {
          all = MobileDevices.get().listFilesRecursive(device.id(), "/", scanListener);
        } finally {
          // Closes the scanning popup whether the scan finishes, fails or is cancelled.
          Platform.runLater(scanStage::close);
        }

        // Only visible media files count. The ledger remembers every file an
        // earlier import brought home; files it doesn't know are new.
        List<MobileDeviceFile> onPhone = new ArrayList<>();
        for (MobileDeviceFile f : all) {
          if (!f.isDirectory() && f.isMedia()
              && MainController.isVisibleMediaFilename(f.name())) onPhone.add(f);
        }
        MobileImportLedger ledger = MobileImportLedger.get();
        java.util.Set<String> ledgerKeys = ledger.importedKeys(device.id());
        List<MobileDeviceFile> wanted = new ArrayList<>();
        for (MobileDeviceFile f : onPhone) {
          // The key is path, size and modification time, so a file changed on the phone counts as
          // new again.
          if (!ledgerKeys.contains(MobileImportLedger.key(
              f.path(), f.size(), f.lastModified()))) {
            wanted.add(f);
          }
        }
        int alreadyImported = onPhone.size() - wanted.size();
        AtomicBoolean reImport = new AtomicBoolean(false);
        List<MobileDeviceFile> copyList;
        // Nothing already imported means copyList equals onPhone, so no question is needed.
        if (alreadyImported == 0) {
          copyList = onPhone;   // a first import asks nothing
        } else {
          List<MobileDeviceFile> newFiles = wanted;
          List<MobileDeviceFile> allFiles = onPhone;
          // Hands the user's choice from the FX thread back to this worker.
          CompletableFuture<List<MobileDeviceFile>> choice = new CompletableFuture<>();
          Platform.runLater(() -> {
            Alert ask = com.sytera.cullstack.ui.Dialogs
                .ownedAlert(Alert.AlertType.CONFIRMATION);
            ask.initOwner(mc.primaryStage);
            ask.setTitle(Messages.t("dialog.import_phone.sync_title"));
            ask.setHeaderText(Messages.t("dialog.import_phone.sync_header",
                String.valueOf(newFiles.size()), String.valueOf(alreadyImported)));
            VBox body = new VBox(10);
            if (newFiles.isEmpty()) {
              Label n = new Label(Messages.t("dialog.import_phone.sync_all_imported"));
              n.setWrapText(true);
              body.getChildren().add(n);
            }
            // iPhone only: offer naming the copies by capture date.
            if (device.isApple()) {
              body.getChildren().add(namingChoice());
            }
            body.setPadding(new Insets(4, 0, 0, 0));
            ask.getDialogPane().setContent(body);
            ButtonType importNew = new ButtonType(Messages.t(
                "dialog.import_phone.sync_import_new", String.valueOf(newFiles.size())));
            ButtonType importAll = new ButtonType(Messages.t(
                "dialog.import_phone.sync_reimport_all", String.valueOf(allFiles.size())));
            ButtonType cancelChoice = new ButtonType(Messages.t("common.cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
            // With nothing new, only re-import all or cancel are offered.
            if (newFiles.isEmpty()) {
              ask.getButtonTypes().setAll(importAll, cancelChoice);
            } else {
              ask.getButtonTypes().setAll(importNew, importAll, cancelChoice);
            }
            com.sytera.cullstack.util.ThemeUtil.apply(ask);
            ButtonType result = ask.showAndWait().orElse(cancelChoice);
            if (result == importNew) {
              choice.complete(newFiles);
            } else if (result == importAll) {
              reImport.set(true);
              choice.complete(allFiles);
            } else {
              choice.complete(List.of());
            }
          });
          // Blocks this worker thread until the FX thread completes the future. Closing the dialog
          // counts as cancel, which completes it with an empty list.
          copyList = choice.get();      // blocks this (background) thread
          // Empty means the user cancelled, so the run returns with no summary. An empty copy list
          // can only reach this point when files were already imported.
          if (copyList.isEmpty()) return;
        }
        // An explicit re-import starts with no known hashes; otherwise the
        // ledger's hashes count as already imported, so the same bytes are
        // not imported twice.
        java.util.Set<String> importedHashes = reImport.get()
            ? new java.util.HashSet<>() : ledger.importedHashes();

        // iPhone only, when the preference is on: name the copies by capture
        // date. Files are grouped per folder and capture so companions share
        // one stem; within a group the image comes first.
        boolean nameByDate = device.isApple()
            && AppPreferences.isMobileImportNameByDate();
        Map<String, List<String>> groupCompanions = new HashMap<>();
        if (nameByDate) {
          List<MobileDeviceFile> ordered = new ArrayList<>(copyList);
          // false sorts before true, so within a group the image comes first. Its name then fixes
          // the stem that its companions reuse.
          ordered.sort(java.util.Comparator.comparing(ImportOps::importGroupKey)
              .thenComparing(f -> !FileItem.isImageName(f.name()))  // image leads
              .thenComparing(MobileDeviceFile::name));
          copyList = ordered;
          for (MobileDeviceFile f : copyList) {
            // Records each group's names in sorted order for the renamer.
            groupCompanions.computeIfAbsent(importGroupKey(f),
                k -> new ArrayList<>()).add(f.name());
          }
        }
        Map<String, String> reservedStems = new HashMap<>();     // groupKey -> stem
        Map<File, com.sytera.cullstack.service.CaptureNames.Allocator>
            allocators = new HashMap<>();

        // ---- Copy with a real progress bar --------------------------
        long totalBytes = 0;
        // A negative (unknown) size adds nothing to the byte total.
        for (MobileDeviceFile f : copyList) totalBytes += Math.max(0, f.size());
        total = copyList.size();

        final long finalTotalBytes = totalBytes;
        final int finalTotal = total;
        CompletableFuture<MainController.FileOpProgressDialog> pr =
            new CompletableFuture<>();
        // The progress dialog is built on the FX thread; wait for it here.
        Platform.runLater(() -> pr.complete(mc.new FileOpProgressDialog(
            Messages.t("progress.copying").replace("…", ""),
            finalTotal, finalTotalBytes)));
        // The dialog must be built on the FX thread, so this worker waits for it before copying.
        progress = pr.get();
        // A final alias so the progress callback lambda can capture it.
        final MainController.FileOpProgressDialog copyProgress = progress;

        int consecutiveFailures = 0;
        for (MobileDeviceFile f : copyList) {
          if (progress.isCancelled()) break;
          // Drops the leading slash so the phone path resolves under destRoot. For example,
          // /DCIM/Camera/a.jpg becomes destRoot/DCIM/Camera/a.jpg.
          String rel = f.path().startsWith("/") ? f.path().substring(1) : f.path();
          File dest = new File(destRoot, rel);
          // Rejects phone paths that resolve outside destRoot, for example through "..". The file
          // counts as failed but is not named in the summary and does not touch
          // consecutiveFailures.
          if (!isWithin(destRoot, dest)) {
            log.error("import: path outside the import folder: " + f.path());
            failed++;
            progress.skipFile();
            continue;
          }
          // Resume-friendly: already-copied files (exact size match) skip.
          if (dest.isFile() && f.size() > 0 && dest.length() == f.size()) {
            // Record it in the ledger so it is not downloaded again.
            String seedHash = MobileImportLedger.sha256Of(dest);
            ledger.record(device.id(), f.path(), f.size(), f.lastModified(), dest, seedHash);
            skipped++;
            progress.skipFile();
            continue;
          }
          File parent = dest.getParentFile();
          // The mkdirs result is ignored; if it fails, the download error is what gets reported.
          if (parent != null) parent.mkdirs();

          int slot = progress.beginFile(f.name(), f.size());
          // Captured before the download so cleanup can tell whether this run created the file.
          boolean preExisting = dest.exists();
          Throwable copyError = null;
          boolean sizeMismatch = false;
          try {
            // Passes the bytes written to dest into this file's progress slot until the download
            // returns.
            try (AutoCloseable ignored = FileOpRows.follow(dest,
                    n -> copyProgress.updateFile(slot, n))) {
              MobileDevices.get().downloadFile(device.id(), f.path(), dest);
            }
            // A short file gets one more download; a second mismatch is
            // reported as incomplete.
            if (f.size() > 0 && dest.length() != f.size()) {
              log.warn("import: size mismatch for " + f.path()
                  + " (got " + dest.length() + ", want " + f.size() + ") — retrying");
              MobileDevices.get().downloadFile(device.id(), f.path(), dest);
            }
            if (f.size() > 0 && dest.length() != f.size()) {
              sizeMismatch = true;
              log.error("import: size mismatch persists for " + f.path());
            } else {
              // Same bytes already imported: drop this copy and only record
              // it in the ledger.
              String hash = MobileImportLedger.sha256Of(dest);
              // A null hash counts as new. add() returning false means the same bytes were
              // imported earlier or earlier in this run, so this copy is deleted and only recorded
              // in the ledger.
              if (hash != null && !importedHashes.add(hash)) {
                dest.delete();
                ledger.record(device.id(), f.path(), f.size(), f.lastModified(), null, hash);
                skipped++;
              } else {
                // The rename happens after hashing, so the ledger records the final path.
                File landed = nameByDate
                    ? renameByCaptureDate(f, dest, groupCompanions, reservedStems, allocators)
                    : dest;
                ledger.record(device.id(), f.path(), f.size(), f.lastModified(), landed, hash);
                imported++;
              }
            }
          } catch (Exception e) {
            copyError = e;
          } finally {
            // Runs even when the download throws, so the progress slot is always released.
            progress.endFile(slot, f.size());
          }
          if (copyError != null || sizeMismatch) {
            // Never leave an incomplete file this run created in the import
            // folder.
            if (!preExisting && dest.isFile()
                && (f.size() <= 0 || dest.length() != f.size())) {
              dest.delete();
            }
            // The counter is reset by any success below and passed to classify, which can treat a
            // run of failures as fatal.
            consecutiveFailures++;
            // Classify the failure; fatal kinds stop the whole import.
            boolean connected = deviceStillListed(device.id());
            MobileImportFailure.Kind cause = MobileImportFailure.classify(
                copyError, destRoot, f.size(), connected, consecutiveFailures);
            log.error("import: failed " + f.path() + " (" + cause
                + ", device listed=" + connected + "): "
                + (copyError != null ? copyError.getMessage() : "size mismatch after retry"));
            // A fatal kind ends the loop without counting the file in failed or failedNames. The
            // summary then reports the stop cause instead.
            if (MobileImportFailure.isFatal(cause)) {
              stopCause = cause;
              break;
            }
            failed++;
            failedNames.add(f.name() + ": "
                + failureReason(copyError, sizeMismatch));
          } else {
            consecutiveFailures = 0;
          }
        }
      } catch (MobileDeviceService.ScanCancelledException e) {
        // User cancelled the scan — nothing imported, nothing to report.
        // The finally already closed the scan popup.
        return;
      } catch (Exception e) {
        // Startup failure: startupMessage turns known reasons into a short
        // message.
        String detail = startupMessage(device, e);
        log.error("import: could not start from " + device.id() + ": " + e);
        // progress is still null when the failure happens before the copy dialog exists.
        final MainController.FileOpProgressDialog prclosing = progress;
        Platform.runLater(() -> {
          if (prclosing != null) prclosing.close();
          mc.showError(detail);
        });
        return;
      }

      final int importedF = imported, skippedF = skipped, failedF = failed;
      final int totalF = total;
      final MainController.FileOpProgressDialog prFinal = progress;
      // Read on the worker thread so the FX lambda gets a fixed value.
      final boolean cancelled = progress != null && progress.isCancelled();
      final MobileImportFailure.Kind stopCauseF = stopCause;
      final List<String> failedNamesF = List.copyOf(failedNames);
      Platform.runLater(() -> {
        if (prFinal != null) prFinal.close();
        // A run that stopped early is a warning, not good news.
        Alert done = new Alert(stopCauseF != null
            ? Alert.AlertType.WARNING : Alert.AlertType.INFORMATION);
        done.initOwner(mc.primaryStage);
        done.setTitle(Messages.t(stopCauseF != null
            ? "dialog.import_phone.stopped_title" : "dialog.import_phone.done_title"));
        done.setHeaderText(null);
        done.setContentText(summaryMessage(stopCauseF, cancelled,
            importedF, skippedF, failedF, totalF, destRoot, failedNamesF));
        done.showAndWait();
        // skipped includes resumed files and hash duplicates, so the folder can open even when
        // nothing new was copied.
        if (importedF > 0 || skippedF > 0) mc.openLocalDirectory(destRoot);
      });
    });
  }

  /** True when {@code file} lies strictly below {@code base}. */
  private static boolean isWithin(File base, File file) {
    java.nio.file.Path root = base.toPath().toAbsolutePath().normalize();
    java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
    // normalize() is purely lexical, so /a/x/../b becomes /a/b before the prefix test. destRoot
    // itself is excluded.
    return target.startsWith(root) && !target.equals(root);
  }

  /** True when the device still appears in the device list. */
  private static boolean deviceStillListed(String deviceId) {
    try {
      for (com.sytera.cullstack.service.MobileDevice d
          : MobileDevices.get().listDevices()) {
        if (d != null && deviceId.equals(d.id())) return true;
      }
    } catch (Exception e) {
      // Listing failed: treat the device as not listed.
      log.warn("import: device list failed: " + e.getMessage());
    }
    return false;
  }

  /**
   * One failure's line in the final summary: "incomplete" for a half-copied
   * file, "gone" for a file no longer on the phone, otherwise the error's
   * message (or its class name when there is none).
   */
  static String failureReason(Throwable error, boolean sizeMismatch) {
    // An incomplete copy takes precedence over any error.
    if (sizeMismatch) return Messages.t("dialog.import_phone.reason_incomplete");
    if (MobileImportFailure.reasonOf(error)
        == com.sytera.cullstack.service.MobileDeviceService.Reason.NOT_FOUND) {
      return Messages.t("dialog.import_phone.reason_gone");
    }
    String msg = error == null ? null : error.getMessage();
    // Falls back to the class name when the message is blank, or "?" when there is no error.
    return msg != null && !msg.isBlank() ? msg
        : error == null ? "?" : error.getClass().getSimpleName();
  }

  /**
   * What the user is told when an import never starts. A locked or untrusted
   * phone gets a short, actionable sentence.
   */
  static String startupMessage(MobileDevice device, Throwable error) {
    MobileDeviceService.Reason reason = MobileImportFailure.reasonOf(error);
    if (reason == null) return Messages.t(
        "dialog.import_phone.start_failed", String.valueOf(error == null ? "" : error.getMessage()));
    return switch (reason) {
      case NOT_CONNECTED -> Messages.t("dialog.import_phone.start_not_connected");
      case LOCKED_OR_UNTRUSTED, BUSY -> Messages.t(device != null && device.isApple()
          ? "dialog.import_phone.start_locked_iphone"
          : "dialog.import_phone.start_locked_android");
      default -> Messages.t("dialog.import_phone.start_failed", String.valueOf(error.getMessage()));
    };
  }

  /**
   * The import's final message: why it stopped early, that it was
   * cancelled, or the counts. Failed files are named (the first
   * {@link #FAILED_NAMES_SHOWN}).
   */
  static String summaryMessage(MobileImportFailure.Kind cause, boolean cancelled,
                               int importedF, int skippedF, int failedF, int totalF,
                               File destRoot, List<String> failedNames) {
    // Stopped messages count imported plus skipped as done. The cancelled message counts imported
    // only.
    String counts = String.valueOf(importedF + skippedF);
    String total = String.valueOf(totalF);
    String folder = destRoot.getAbsolutePath();
    String summary;
    if (cause != null) {
      String key = switch (cause) {
        case DISK_FULL -> "dialog.import_phone.stopped_disk_full_msg";
        case DEVICE_LOCKED -> "dialog.import_phone.stopped_locked_msg";
        case DEVICE_GONE -> "dialog.import_phone.stopped_device_msg";
        default -> "dialog.import_phone.stopped_dest_msg";
      };
      summary = Messages.t(key, counts, total, folder);
    } else if (cancelled) {
      summary = Messages.t("dialog.import_phone.cancelled_msg",
          String.valueOf(importedF), total, folder);
    } else {
      summary = Messages.t("dialog.import_phone.done_msg",
          String.valueOf(importedF), total, folder,
          String.valueOf(skippedF), String.valueOf(failedF));
    }
    if (failedNames != null && !failedNames.isEmpty()) {
      StringBuilder list = new StringBuilder();
      // Example: seven failures list five names, then "2 more".
      int shown = Math.min(FAILED_NAMES_SHOWN, failedNames.size());
      for (int i = 0; i < shown; i++) {
        if (i > 0) list.append('\n');
        list.append(failedNames.get(i));
      }
      if (failedNames.size() > shown) {
        list.append('\n').append(Messages.t("dialog.import_phone.failed_more",
            String.valueOf(failedNames.size() - shown)));
      }
      summary += Messages.t("dialog.import_phone.failed_list",
          String.valueOf(failedNames.size()), list.toString());
    }
    return summary;
  }

  /** Listed file names before the summary collapses the rest into "N more". */
  static final int FAILED_NAMES_SHOWN = 5;

  /**
   * The naming choice shown in the sync dialog (iPhone only). Preselects
   * the saved preference; a change is saved right away.
   */
  private static javafx.scene.layout.VBox namingChoice() {
    // Sample names shown in the option labels only.
    String dateExample = "20260101_120000.HEIC";
    String nameExample = "IMG_1234.HEIC";
    Label title = new Label(Messages.t("dialog.import_phone.naming_label"));
    ToggleGroup group = new ToggleGroup();
    RadioButton byDate = new RadioButton(
        Messages.t("dialog.import_phone.naming_date", dateExample));
    RadioButton byName = new RadioButton(
        Messages.t("dialog.import_phone.naming_phone", nameExample));
    // Mnemonic parsing is off so the underscore in the date example is shown as written instead of
    // being taken as a keyboard shortcut marker.
    byDate.setMnemonicParsing(false);
    byName.setMnemonicParsing(false);
    byDate.setToggleGroup(group);
    byName.setToggleGroup(group);
    byDate.setWrapText(true);
    byName.setWrapText(true);
    boolean byDateMode = AppPreferences.isMobileImportNameByDate();
    byDate.setSelected(byDateMode);
    byName.setSelected(!byDateMode);
    // The preference is saved on every toggle, even if the sync dialog is then cancelled.
    group.selectedToggleProperty().addListener((obs, old, nv) ->
        AppPreferences.setMobileImportNameByDate(nv == byDate));
    javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(6,
        title, byDate, byName);
    box.setPadding(new Insets(8, 20, 8, 20));
    return box;
  }

  /**
   * A file's companion group: its folder on the phone plus
   * {@code CaptureNames.groupKey} of its name.
   */
  private static String importGroupKey(MobileDeviceFile f) {
    String dir = f.path() == null ? "" : f.path();
    int slash = dir.lastIndexOf('/');
    // Example: /DCIM/100APPLE/IMG_1.HEIC gives "/DCIM/100APPLE|" plus its group key. Root-level or
    // slash-less paths use "/".
    dir = slash > 0 ? dir.substring(0, slash) : "/";
    return dir + "|" + com.sytera.cullstack.service.CaptureNames.groupKey(f.name());
  }

  /**
   * Renames a copied file to a stem built from its capture time (plus the
   * name's variant suffix), keeping its extension. All files of one group
   * share the stem reserved for the first of them; on any error the file
   * keeps its name.
   */
  private static java.io.File renameByCaptureDate(MobileDeviceFile remote, java.io.File dest,
                                           Map<String, List<String>> groupCompanions,
                                           Map<String, String> reservedStems,
                                           Map<java.io.File, com.sytera.cullstack.service
                                               .CaptureNames.Allocator> allocators) {
    try {
      java.io.File parent = dest.getParentFile();
      if (parent == null) return dest;
      String group = importGroupKey(remote);
      // Later files of a group reuse the stem reserved for the first.
      String stem = reservedStems.get(group);
      if (stem == null) {
        long captureMs = com.sytera.cullstack.service.CaptureNames.captureMillis(
            dest, remote.lastModified() > 0 ? remote.lastModified() : dest.lastModified());
        // One allocator per folder, seeded with the names already in it.
        com.sytera.cullstack.service.CaptureNames.Allocator allocator =
            allocators.computeIfAbsent(parent, p -> {
              String[] existing = p.list();
              return new com.sytera.cullstack.service.CaptureNames.Allocator(
                  existing == null ? List.of() : java.util.Arrays.asList(existing));
            });
        List<String> companionNames = groupCompanions.getOrDefault(
            group, List.of(remote.name()));
        List<String> companionExts = new ArrayList<>();
        for (String c : companionNames) {
          companionExts.add(com.sytera.cullstack.service.Companions.extensionOf(c));
        }
        String base = com.sytera.cullstack.service.CaptureNames
            .stamp(captureMs) + com.sytera.cullstack.service.CaptureNames
            .variantSuffix(remote.name());
        stem = allocator.reserve(base, companionExts, companionNames);
        reservedStems.put(group, stem);
      }
      String ext = com.sytera.cullstack.service.Companions.extensionOf(remote.name());
      java.io.File target = new java.io.File(parent,
          ext.isEmpty() ? stem : stem + "." + ext);
      if (target.equals(dest)) return dest;
      // Without REPLACE_EXISTING the move throws if the target exists. The catch below then keeps
      // the original name.
      java.nio.file.Files.move(dest.toPath(), target.toPath());
      return target;
    } catch (Exception e) {
      log.warn("import: could not name " + dest.getName()
          + " by date: " + e.getMessage());
      return dest;
    }
  }

  // ---------------------------------------------------------------------- //
  // Import from Google Photos                                              //
  // ---------------------------------------------------------------------- //

  /**
   * The user picks items in Google's picker in their browser, and the
   * picked files are downloaded into a fresh
   * {@code <library>/Google Photos/<timestamp>} folder.
   */
  void importFromGooglePhotos() {
    Stage progressStage = new Stage();
    progressStage.initOwner(mc.primaryStage);
    // Application-modal, so the main window is blocked while the import runs.
    progressStage.initModality(Modality.APPLICATION_MODAL);
    progressStage.setTitle(Messages.t("dialog.import.title"));
    Label heading = new Label(Messages.t("dialog.import.header"));
    heading.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
    Label status = new Label(Messages.t("dialog.import.starting"));
    status.setWrapText(true);
    status.setMaxWidth(440);
    ProgressBar bar = new ProgressBar(-1);
    bar.setMaxWidth(Double.MAX_VALUE);
    Button cancelBtn = new Button(Messages.t("common.cancel"));
    cancelBtn.setCancelButton(true);
    HBox btnRow = new HBox(8, cancelBtn);
    btnRow.setAlignment(Pos.CENTER_RIGHT);
    javafx.scene.layout.VBox box =
        new javafx.scene.layout.VBox(12, heading, status, bar, btnRow);
    box.setPadding(new Insets(20));
    box.setMinWidth(460);
    progressStage.setScene(new Scene(box));
    AtomicBoolean cancelled = new AtomicBoolean(false);
    cancelBtn.setOnAction(e -> { cancelled.set(true); progressStage.close(); });
    progressStage.setOnCloseRequest(e -> cancelled.set(true));
    progressStage.show();

    mc.executor.submit(() -> {
      String token;
      try {
        // Sign-in progress text is forwarded to the FX thread.
        token = mc.ensureGooglePhotosAccessToken(s -> Platform.runLater(() -> status.setText(s)));
      } catch (Exception e) {
        Platform.runLater(() -> { progressStage.close(); mc.showError(
            Messages.t("error.import.auth_failed", e.getMessage())); });
        return;
      }
      // Cancelled during sign-in, before any session exists, so there is nothing to delete.
      if (cancelled.get()) return;

      GooglePhotosService.Session session;
      try {
        Platform.runLater(() -> status.setText(Messages.t("dialog.import.opening_picker")));
        session = GooglePhotosService.createSession(token);
      } catch (Exception e) {
        Platform.runLater(() -> { progressStage.close(); mc.showError(
            Messages.t("error.import.session_failed", e.getMessage())); });
        return;
      }
      try {
        if (java.awt.Desktop.isDesktopSupported()
            && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
          java.awt.Desktop.getDesktop().browse(java.net.URI.create(session.pickerUri()));
        }
      } catch (Exception ignored) { /* opening the browser is best-effort */ }
      Platform.runLater(() -> status.setText(Messages.t("dialog.import.waiting_picker")));

      // Poll until the user finishes picking in the browser, then fetch the
      // picked-items list.
      try {
        // Cancel is noticed at most one poll interval late. An interrupted sleep is reported as a
        // poll failure.
        while (!cancelled.get()) {
          if (GooglePhotosService.pollSession(token, session.id())) break;
          Thread.sleep(session.pollIntervalMs());
        }
      } catch (Exception e) {
        Platform.runLater(() -> { progressStage.close(); mc.showError(
            Messages.t("error.import.poll_failed", e.getMessage())); });
        GooglePhotosService.deleteSession(token, session.id());
        return;
      }
      // A cancelled picker deletes the session and shows no message.
      if (cancelled.get()) {
        GooglePhotosService.deleteSession(token, session.id());
        return;
      }

      List<GooglePhotosService.PickedItem> items;
      try {
        Platform.runLater(() -> status.setText(Messages.t("dialog.import.fetching_list")));
        items = GooglePhotosService.listPickedItems(token, session.id());
      } catch (Exception e) {
        Platform.runLater(() -> { progressStage.close(); mc.showError(
            Messages.t("error.import.list_failed", e.getMessage())); });
        GooglePhotosService.deleteSession(token, session.id());
        return;
      }
      if (items.isEmpty()) {
        Platform.runLater(() -> { progressStage.close(); mc.showInfo(
            Messages.t("dialog.import.no_items")); });
        GooglePhotosService.deleteSession(token, session.id());
        return;
      }

      // Second resolution, for example 2024-03-05-141230.
      String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new java.util.Date());
      File destDir = new File(new File(AppPreferences.getLibraryFolder(), "Google Photos"), stamp);
      // mkdirs() returns false for an existing folder, so that case still proceeds.
      if (!destDir.mkdirs() && !destDir.isDirectory()) {
        Platform.runLater(() -> { progressStage.close(); mc.showError(
            Messages.t("error.import.mkdir_failed", destDir.getAbsolutePath())); });
        GooglePhotosService.deleteSession(token, session.id());
        return;
      }

      int done = 0;
      int total = items.size();
      int index = 0;
      Set<String> usedNames = new java.util.HashSet<>();
      for (GooglePhotosService.PickedItem item : items) {
        if (cancelled.get()) break;
        final int n = ++index;
        Platform.runLater(() -> {
          status.setText(Messages.t("dialog.import.downloading", n, total, item.filename()));
          // Set before the download starts. Item 3 of 4 shows 0.75.
          bar.setProgress((double) n / total);
        });
        String name = item.filename();
        if (name == null || name.isBlank()) {
          // No filename from Google — build one from the first 8
          // characters of the media-item id plus the MIME type's extension.
          name = (item.id().length() > 8 ? item.id().substring(0, 8) : item.id())
              + MainController.extensionFromMime(item.mimeType());
        }
        // Names are reserved before the download, so a failed item still holds its name.
        name = MainController.uniqueName(usedNames, name);
        usedNames.add(name);
        File out = new File(destDir, name);
        // A name that resolves outside the folder, such as "../x", is skipped and not counted in
        // done.
        if (!isWithin(destDir, out)) {
          log.error("[google-photos.import] name outside the import folder: " + item.filename());
          continue;
        }
        try {
          GooglePhotosService.downloadItem(token, item, out);
          // done counts successful downloads only, so the status shows done/total.
          done++;
        } catch (Exception dlErr) {
          // Continue with the rest; the shortfall shows as downloaded/total.
          log.error("[google-photos.import] download failed for " + item.filename() + ": " + dlErr.getMessage());
        }
      }

      // Clean up the server-side picker session.
      GooglePhotosService.deleteSession(token, session.id());

      final int finalDone = done;
      final File finalDir = destDir;
      Platform.runLater(() -> {
        progressStage.close();
        mc.showStatusMessage(Messages.t("status.import.complete",
            finalDone, total, finalDir.getName()));
        // The folder opens even when no item downloaded.
        mc.openLocalDirectory(finalDir);
      });
    });
  }
}
