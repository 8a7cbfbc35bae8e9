/*
 * Controller code for a JavaFX file browser. It shows privacy scan results and strips metadata
 * from images, watches a folder and brings new files into a destination folder, and opens culling
 * and slideshow views over a grid pane's items. Dialogs run on the FX thread. Scrubbing runs on
 * the shared executor and reports back through Platform.runLater to showStatusMessage. Ingest
 * state lives in ingestConfig and ingestCount. startIngest fills these before the watcher starts,
 * stopIngest clears them, and the watcher callback handleIngestedFile reads them; a null
 * ingestConfig makes that callback do nothing.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.IngestService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.ui.CullingView;
import com.sytera.cullstack.ui.FullImageViewer;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    // Shared pool of daemon worker threads for background work.
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    private Stage primaryStage;
    private File currentLocalDir;
    /**
     * Id of the grid pane that has focus. It starts at 1, so before any pane change selectGridFile
     * treats pane 1 as active.
     */
    private int activeGridPane = 1;

    // Ingest: watches a source folder and copies or moves new arrivals into
    // the configured destination folder.
    private final IngestService ingestService = new IngestService();
    /**
     * Null whenever no ingest is running; handleIngestedFile checks this before doing anything.
     */
    private IngestConfig ingestConfig;
    /**
     * Counts files that were ingested successfully. It also supplies the sequence number passed to
     * the rename template, so a failed file does not use up a number.
     */
    private final AtomicInteger ingestCount = new AtomicInteger();

    // Settings for one ingest run.
    private record IngestConfig(File watchDir, File destDir, String renameTemplate,
                                boolean move, String creator, String copyright,
                                boolean autoAdvance) {}

    /** Row model for the privacy results table: a scan report plus the state
     *  of its scrub checkbox. */
    private static final class Row {
        final PrivacyScanner.Report report;
        final SimpleBooleanProperty checkedProperty;
        /**
         * The checkbox state is a property so that the table cell, the counter listener and the
         * bulk buttons all read and write one value.
         */
        Row(PrivacyScanner.Report report, boolean defaultChecked) {
            this.report  = report;
            this.checkedProperty = new SimpleBooleanProperty(defaultChecked);
        }
    }

    /** Shows the privacy scan findings in a table with a per-row checkbox so
     *  the user picks which files to scrub. */
    private void showPrivacyResults(List<PrivacyScanner.Report> reports) {
        // With nothing to report, only an information alert is shown and no table window is built.
        if (reports.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    "No files with private metadata found.", ButtonType.OK);
            a.setHeaderText(Messages.t("dlg.privacy_clean.header"));
            a.setTitle(Messages.t("dlg.privacy_clean.title"));
            a.showAndWait();
            return;
        }

        // A plain owned Stage shown with show(), not showAndWait, so this method returns while the
        // table stays open; the scrub work starts later from the button handler.
        Stage stage = new Stage();
        stage.initOwner(primaryStage);
        stage.setTitle(Messages.t("dlg.privacy_results.title", reports.size()));

        ObservableList<Row> rows = FXCollections.observableArrayList();
        // Every row starts checked, so clicking scrub right away scrubs every reported file.
        for (PrivacyScanner.Report r : reports) rows.add(new Row(r, true));

        TableView<Row> table = new TableView<>(rows);
        // The table must be editable, and so must the column at 124, or the CheckBoxTableCell
        // ignores clicks.
        table.setEditable(true);
        table.setPrefSize(780, 480);

        TableColumn<Row, Boolean> selectCol = new TableColumn<>("Scrub");
        selectCol.setPrefWidth(60);
        // The row's own property is returned rather than a copy, so ticking a cell writes straight
        // into Row.checkedProperty, where refresh and the scrub handler read it.
        selectCol.setCellValueFactory(cd -> cd.getValue().checkedProperty);
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        selectCol.setEditable(true);

        TableColumn<Row, String> nameCol = new TableColumn<>("File");
        nameCol.setPrefWidth(260);
        nameCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().report.name));

        TableColumn<Row, String> gpsCol = new TableColumn<>("GPS");
        gpsCol.setPrefWidth(50);
        gpsCol.setCellValueFactory(cd ->
                new SimpleStringProperty(cd.getValue().report.hasGps ? "⚠" : ""));
        // The style applies to the whole column, so every warning mark in it is centred and shown
        // in red.
        gpsCol.setStyle("-fx-alignment: CENTER; -fx-text-fill: #c62828;");

        TableColumn<Row, String> detailsCol = new TableColumn<>("Private metadata");
        detailsCol.setPrefWidth(380);
        detailsCol.setCellValueFactory(cd ->
                new SimpleStringProperty(String.join(", ", cd.getValue().report.fields)));

        table.getColumns().add(selectCol);
        table.getColumns().add(nameCol);
        table.getColumns().add(gpsCol);
        table.getColumns().add(detailsCol);

        Label counter = new Label();
        // Counts checked rows on each call. For example, 3 rows with 2 ticked passes n=2 and
        // rows.size()=3 to the message.
        Runnable refresh = () -> {
            int n = 0;
            for (Row r : rows) if (r.checkedProperty.get()) n++;
            counter.setText(Messages.t("dlg.privacy.checked_for_scrub", n, rows.size()));
        };
        // Each row has its own listener, so the bulk buttons below refresh the counter once for
        // every row they change.
        for (Row r : rows) r.checkedProperty.addListener((obs, o, n) -> refresh.run());
        // Run once by hand so the counter is filled before any checkbox changes.
        refresh.run();

        Button checkAll   = new Button(Messages.t("dlg.privacy.check_all"));
        Button uncheckAll = new Button(Messages.t("dlg.privacy.uncheck_all"));
        Button gpsOnly    = new Button(Messages.t("dlg.privacy.check_gps_only"));
        checkAll.setOnAction(e -> { for (Row r : rows) r.checkedProperty.set(true);  });
        uncheckAll.setOnAction(e -> { for (Row r : rows) r.checkedProperty.set(false); });
        gpsOnly.setOnAction(e -> {
            // Ticks exactly the rows whose report has GPS and unticks all the others.
            for (Row r : rows) r.checkedProperty.set(r.report.hasGps);
        });

        Button scrub = new Button(Messages.t("dlg.privacy.scrub_checked"));
        scrub.setStyle("-fx-base: #2e7d32;");
        scrub.setOnAction(e -> {
            List<String> toScrub = new ArrayList<>();
            // The paths are copied into a list before the stage closes, so the background task
            // never touches the table rows.
            for (Row r : rows) if (r.checkedProperty.get()) toScrub.add(r.report.path);
            stage.close();
            executor.submit(() -> {
                int done = 0;
                // One failing file is logged and skipped. For example, 4 paths with one throwing
                // gives the status "Scrubbed 3 / 4".
                for (String path : toScrub) {
                    try {
                        ExifScrubber.scrubInPlace(new File(path));
                        done++;
                    } catch (Exception ex) {
                        log.error("Scrub failed for " + path + ": " + ex.getMessage());
                    }
                }
                final int finalDone = done;
                // The status label is a UI node, so the update is posted to the FX thread instead
                // of being made from the worker.
                Platform.runLater(() -> showStatusMessage("Scrubbed " + finalDone + " / " + toScrub.size()));
            });
        });
        Button cancel = new Button(Messages.t("common.close"));
        cancel.setOnAction(e -> stage.close());

        HBox bottom = new HBox(8, checkAll, uncheckAll, gpsOnly,
                new Region(), counter, new Region(), scrub, cancel);
        // Children 3 and 5 are the two empty Regions passed to the HBox constructor. Letting them
        // grow pushes the counter to the middle and the scrub/close buttons to the right.
        // Reordering the constructor arguments would make these indexes point at the wrong nodes.
        HBox.setHgrow(bottom.getChildren().get(3), javafx.scene.layout.Priority.ALWAYS);
        HBox.setHgrow(bottom.getChildren().get(5), javafx.scene.layout.Priority.ALWAYS);
        bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setPadding(new Insets(8, 10, 10, 10));

        BorderPane root = new BorderPane(table);
        root.setBottom(bottom);
        BorderPane.setMargin(table, new Insets(8));

        stage.setScene(new Scene(root));
        stage.show();
    }

    /** Open the ingest setup dialog (source watch folder, destination,
     *  rename template, move vs copy, default IPTC creator/copyright,
     *  auto-advance) and start the watcher when confirmed. */
    private void openIngestDialog() {
        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.initOwner(primaryStage);
        dlg.setTitle(Messages.t("ingest.title"));
        dlg.setHeaderText(Messages.t("ingest.header"));

        TextField watchField = new TextField();
        watchField.setPromptText(Messages.t("ingest.watch_prompt"));
        watchField.setPrefColumnCount(30);
        Button watchBrowse = new Button(Messages.t("common.browse"));
        // The chooser opens at the stored watch folder, not at whatever is typed in the field, and
        // only if that stored path is still a directory.
        watchBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            String last = AppPreferences.getIngestWatchDir();
            if (last != null && !last.isEmpty()) {
                File start = new File(last);
                if (start.isDirectory()) chooser.setInitialDirectory(start);
            }
            File d = chooser.showDialog(dlg.getOwner());
            if (d != null) watchField.setText(d.getAbsolutePath());
        });

        TextField destField = new TextField();
        destField.setPromptText(Messages.t("ingest.dest_prompt"));
        Button destBrowse = new Button(Messages.t("common.browse"));
        destBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            String last = AppPreferences.getIngestDestDir();
            if (last != null && !last.isEmpty()) {
                File start = new File(last);
                if (start.isDirectory()) chooser.setInitialDirectory(start);
            }
            File d = chooser.showDialog(dlg.getOwner());
            if (d != null) destField.setText(d.getAbsolutePath());
        });

        // Both fields are filled from preferences after the browse handlers are set up, so a
        // dialog opened again shows the last folders that were accepted.
        watchField.setText(AppPreferences.getIngestWatchDir());
        destField.setText(AppPreferences.getIngestDestDir());

        TextField templateField = new TextField(AppPreferences.getIngestTemplate());
        templateField.setPromptText("{datetime}_{name}.{ext}");
        Label templateHint = new Label(Messages.t("ingest.template_hint"));
        templateHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        templateHint.setWrapText(true);
        templateHint.setMaxWidth(360);

        ToggleGroup modeGroup = new ToggleGroup();
        RadioButton copyMode = new RadioButton(Messages.t("ingest.mode_copy"));
        RadioButton moveMode = new RadioButton(Messages.t("ingest.mode_move"));
        copyMode.setToggleGroup(modeGroup); moveMode.setToggleGroup(modeGroup);
        // Copy mode and auto-advance are defaults each time the dialog opens; unlike the text
        // fields, they are not read from or written to preferences.
        copyMode.setSelected(true);

        TextField creatorField = new TextField(AppPreferences.getIngestCreator());
        creatorField.setPromptText(Messages.t("ingest.creator_prompt"));
        TextField copyrightField = new TextField(AppPreferences.getIngestCopyright());
        copyrightField.setPromptText(Messages.t("ingest.copyright_prompt"));

        CheckBox autoAdvance = new CheckBox(Messages.t("ingest.auto_advance"));
        autoAdvance.setSelected(true);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.setPadding(new Insets(4));
        // r counts grid rows. Each r++ goes to the next row after a label/control pair. The
        // template hint sits on its own row under the template field, with column 0 left empty.
        int r = 0;
        grid.add(new Label(Messages.t("ingest.watch")), 0, r);
        grid.add(new HBox(6, watchField, watchBrowse), 1, r++);
        grid.add(new Label(Messages.t("ingest.dest")), 0, r);
        grid.add(new HBox(6, destField, destBrowse), 1, r++);
        grid.add(new Label(Messages.t("ingest.rename")), 0, r);
        grid.add(templateField, 1, r++);
        grid.add(templateHint, 1, r++);
        grid.add(new Label(Messages.t("ingest.mode")), 0, r);
        grid.add(new HBox(16, copyMode, moveMode), 1, r++);
        grid.add(new Label(Messages.t("ingest.creator")), 0, r);
        grid.add(creatorField, 1, r++);
        grid.add(new Label(Messages.t("ingest.copyright")), 0, r);
        grid.add(copyrightField, 1, r++);
        grid.add(autoAdvance, 1, r++);

        HBox.setHgrow(watchField, Priority.ALWAYS);
        HBox.setHgrow(destField, Priority.ALWAYS);
        GridPane.setHgrow(templateField, Priority.ALWAYS);

        dlg.getDialogPane().setContent(grid);
        ButtonType start = new ButtonType(Messages.t("ingest.start"), ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, start);
        ThemeUtil.apply(dlg);

        // Cancel, closing the dialog, or any button other than start ends here without validating
        // or saving anything.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != start) return;

        File watchDir = new File(watchField.getText().strip());
        File destDir = new File(destField.getText().strip());
        // Both folders must already exist as directories; this check never creates them.
        if (!watchDir.isDirectory()) {
            showError(Messages.t("ingest.err_watch"));
            return;
        }
        if (!destDir.isDirectory()) {
            showError(Messages.t("ingest.err_dest"));
            return;
        }
        try {
            // Canonical paths resolve "." and ".." segments and symbolic links, so two different
            // spellings of the same folder are still refused. This stops arrivals being written
            // into the folder that is being watched.
            if (watchDir.getCanonicalFile().equals(destDir.getCanonicalFile())) {
                showError(Messages.t("ingest.err_same"));
                return;
            }
        } catch (IOException e) {
            // Paths that can't be resolved are not compared.
        }

        // Preferences are saved only once all the checks pass. The template is saved as typed, but
        // the config gets a stripped copy.
        AppPreferences.setIngestWatchDir(watchDir.getAbsolutePath());
        AppPreferences.setIngestDestDir(destDir.getAbsolutePath());
        AppPreferences.setIngestTemplate(templateField.getText());
        AppPreferences.setIngestCreator(creatorField.getText());
        AppPreferences.setIngestCopyright(copyrightField.getText());

        startIngest(new IngestConfig(watchDir, destDir,
                templateField.getText().strip(),
                moveMode.isSelected(),
                creatorField.getText().strip(),
                copyrightField.getText().strip(),
                autoAdvance.isSelected()));
    }

    private void startIngest(IngestConfig cfg) {
        // The config and counter are set before the watcher starts. Otherwise an early callback
        // would find ingestConfig null and drop the file.
        ingestConfig = cfg;
        ingestCount.set(0);
        // The destination is opened in the browser first, so auto-advance can find new files in
        // the grid it shows.
        openLocalDirectory(cfg.destDir());
        ingestService.start(cfg.watchDir(), this::handleIngestedFile);
        showStatusMessage(Messages.t("ingest.started", cfg.watchDir().getName()));
    }

    private void stopIngest() {
        ingestService.stop();
        // The count is read before ingestConfig is cleared. After this, any callback still in
        // flight returns at its null check.
        int n = ingestCount.get();
        ingestConfig = null;
        showStatusMessage(Messages.t("ingest.stopped", String.valueOf(n)));
    }

    /** Called by the ingest watcher for each new file: copies/moves it into the
     *  destination, applies IPTC stamping, then hops to the FX thread for UI
     *  updates. */
    private void handleIngestedFile(File source) {
        // The field is read once, so the rest of the call uses one config even if stopIngest
        // clears the field while the call is running.
        IngestConfig cfg = ingestConfig;
        if (cfg == null || source == null || !source.isFile()) return;
        try {
            // A 1-based sequence that is not reserved in advance. After 4 successful files, seq is
            // 5; the counter only moves at the increment further down.
            int seq = ingestCount.get() + 1;
            // A null or blank template keeps the source file name unchanged.
            String newName = cfg.renameTemplate() == null || cfg.renameTemplate().isBlank()
                    ? source.getName()
                    : resolveTemplate(cfg.renameTemplate(), source, seq);
            File dest = new File(cfg.destDir(), newName);
            // When the name is taken, uniqueCopyName supplies another file in the same folder.
            // REPLACE_EXISTING then only matters if a file appears at that path in between.
            if (dest.exists()) dest = uniqueCopyName(cfg.destDir(), newName);

            if (cfg.move()) {
                try {
                    Files.move(source.toPath(), dest.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    // Move failed: fall back to copy + delete.
                    Files.copy(source.toPath(), dest.toPath(),
                            StandardCopyOption.COPY_ATTRIBUTES,
                            StandardCopyOption.REPLACE_EXISTING);
                    // If the copy throws, the outer catch logs it and the source stays. If the
                    // copy works but the delete throws, the copy remains, but the file is not
                    // counted and is not shown as received.
                    Files.deleteIfExists(source.toPath());
                }
            } else {
                Files.copy(source.toPath(), dest.toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES,
                        StandardCopyOption.REPLACE_EXISTING);
            }

            FileItem item = FileItem.ofLocal(dest);
            IptcStore store = IptcStore.get();
            if (!cfg.creator().isEmpty()) {
                store.setField(item, IptcStore.Field.CREATOR, cfg.creator());
            }
            if (!cfg.copyright().isEmpty()) {
                store.setField(item, IptcStore.Field.COPYRIGHT, cfg.copyright());
            }

            int count = ingestCount.incrementAndGet();
            final File target = dest;
            Platform.runLater(() -> {
                showStatusMessage(Messages.t("ingest.received", String.valueOf(count), target.getName()));
                // Auto-advance only acts when the new file's folder equals currentLocalDir,
                // meaning the browser still shows the destination; after the user moves to another
                // folder, nothing is selected.
                if (cfg.autoAdvance() && target.getParentFile() != null
                        && target.getParentFile().equals(currentLocalDir)) {
                    // Select the new file after a short delay.
                    PauseTransition pt = new PauseTransition(Duration.millis(350));
                    // The delay gives the grid time to list the new file, because selectGridFile
                    // silently does nothing if the file is not yet in pane1's sorted list.
                    pt.setOnFinished(ev -> selectGridFile(target, pane1));
                    pt.play();
                }
            });
        } catch (Exception e) {
            log.error("ingest failed for " + source + ": " + e.getMessage());
        }
    }

    private void selectGridFile(File file, PaneState state) {
        if (file == null || state == null) return;
        // The sorted list is searched so that the index given to selectSingle matches the
        // on-screen order. Null and non-local items are skipped.
        List<FileItem> items = state.sorted();
        for (int i = 0; i < items.size(); i++) {
            FileItem it = items.get(i);
            if (it == null || !it.isLocal()) continue;
            if (file.equals(it.getLocalFile())) {
                selectSingle(it, i, state);
                // The preview updates only for the active pane, or for pane 1.
                if (state.id == activeGridPane || state.id == 1) showPreview(it);
                return;
            }
        }
    }

    private void openScrubExifDialog(PaneState state) {
        if (!requireGate(FeatureGate::privacyTools)) return;
        // Folders, remote items and items with no local file are dropped first. After that, only
        // files that ExifScrubber.canScrub accepts are kept.
        List<FileItem> sel = state.selected().stream()
                .filter(it -> !it.isDirectory() && it.isLocal() && it.getLocalFile() != null)
                .toList();
        List<FileItem> images = sel.stream()
                .filter(it -> ExifScrubber.canScrub(it.getLocalFile()))
                .toList();
        if (images.isEmpty()) {
            // An empty selection gets a different message than a selection
            // of unsupported files.
            showError(Messages.t(sel.isEmpty()
                    ? "error.scrub_select_items"
                    : "error.scrub_unsupported"));
            return;
        }

        CheckBox inPlace = new CheckBox("Overwrite originals (cannot be undone)");
        // The default target is a "scrubbed" subfolder of the current folder; with no current
        // folder, the field starts empty.
        TextField destField = new TextField(currentLocalDir != null
                ? new File(currentLocalDir, "scrubbed").getAbsolutePath() : "");
        destField.setPrefColumnCount(40);
        Button browse = new Button(Messages.t("common.browse"));
        browse.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            File start = new File(destField.getText());
            if (start.isDirectory()) dc.setInitialDirectory(start);
            File picked = dc.showDialog(primaryStage);
            if (picked != null) destField.setText(picked.getAbsolutePath());
        });
        HBox destRow = new HBox(8, new Label(Messages.t("common.destination")), destField, browse);
        // Overwriting in place needs no destination, so the destination field and browse button
        // are disabled while the box is ticked.
        inPlace.selectedProperty().addListener((obs, o, n) -> {
            destField.setDisable(n);
            browse.setDisable(n);
        });

        Label hint = new Label(
                "Removes GPS coordinates, camera/device serial, owner name, software tags, "
                + "and every EXIF / IPTC / XMP block — losslessly.\n\n"
                + "Photos: the metadata segments are stripped without re-encoding, so the pixels "
                + "and the ICC colour profile are identical before and after — no quality loss.\n"
                + "Videos: streams are copied without re-encode — near-instant regardless of length.");
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        VBox box = new VBox(10,
                new Label("Scrub " + images.size() + " image" + (images.size() == 1 ? "" : "s")),
                hint, destRow, inPlace);
        box.setPadding(new Insets(12));

        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.privacy.strip_title"));
        dlg.getDialogPane().setContent(box);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        dlg.getDialogPane().setPrefWidth(560);

        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        boolean overwrite = inPlace.isSelected();
        File dest = new File(destField.getText());
        // The destination folder is created only when writing copies, and only if it does not
        // already exist. If creation fails, the run stops before any file is touched.
        if (!overwrite && !dest.exists()) {
            if (!dest.mkdirs()) {
                showError(Messages.t("error.could_not_create_dest", dest));
                return;
            }
        }
        executor.submit(() -> {
            int done = 0;
            for (FileItem it : images) {
                File srcFile = it.getLocalFile();
                try {
                    if (overwrite) {
                        ExifScrubber.scrubInPlace(srcFile);
                    } else {
                        File out = new File(dest, srcFile.getName());
                        // Name collisions in the destination get a new name from uniqueCopyName,
                        // so existing files there are never replaced.
                        if (out.exists()) out = uniqueCopyName(dest, srcFile.getName());
                        ExifScrubber.scrub(srcFile, out);
                    }
                    done++;
                } catch (Exception e) {
                    log.error("Scrub failed for " + srcFile + ": " + e.getMessage());
                }
            }
            final int finalDone = done;
            // The status reports successes over the total selected. It names the destination
            // folder, or notes that the originals were overwritten.
            Platform.runLater(() -> showStatusMessage("Scrubbed " + finalDone + " / " + images.size()
                    + (overwrite ? " (originals overwritten)" : " → " + dest.getName())));
        });
    }

    private void openCullingMode(PaneState state) {
        if (!requireGate(FeatureGate::cullingMode)) return;
        // Cull the multi-selection if the user has one; otherwise the visible
        // grid order — and the current selection focuses the session.
        List<FileItem> base;
        // Two or more selected items are culled in selection order. With one item or none, every
        // non-folder item with a local file from the filtered grid is used.
        if (state.selected().size() > 1) {
            base = new ArrayList<>(state.selected());
        } else {
            base = state.filtered().stream()
                    .filter(it -> !it.isDirectory() && it.getLocalFile() != null).toList();
        }
        int startIndex = 0;
        FileItem last = state.getLastSelection();
        if (last != null) {
            int i = base.indexOf(last);
            if (i >= 0) startIndex = i;
        }
        // Videos are removed after base is built, so indexes in base and items can differ.
        List<FileItem> items = base.stream()
                .filter(it -> !it.isDirectory() && it.getLocalFile() != null
                        && !ImageService.isVideoFile(it.getLocalFile()))
                .toList();
        if (items.isEmpty()) {
            showStatusMessage(Messages.t("culling.no_photos"));
            return;
        }
        // Adjust startIndex for the filtered list (videos removed can shift indices).
        if (last != null) {
            // The start index is looked up again in the list without videos. For example, with
            // base [a.jpg, b.mp4, c.jpg] and last selection c, base gives 2 but items [a, c] gives
            // 1. If the last selection was removed or is not in the list, culling starts at 0.
            int i = items.indexOf(last);
            startIndex = i >= 0 ? i : 0;
        } else if (startIndex >= items.size()) {
            startIndex = 0;
        }
        new CullingView(items, startIndex).show();
    }

    private void openSlideshow(PaneState state) {
        if (state == null) return;
        List<FileItem> base;
        int startIndex = 0;
        // A multi-selection plays from its first image. Otherwise the filtered grid plays,
        // starting at the last selection if that item is an image in the list.
        if (state.selected().size() > 1) {
            base = state.selected().stream()
                    .filter(it -> it != null && !it.isDirectory() && it.isImage())
                    .toList();
        } else {
            base = state.filtered().stream()
                    .filter(it -> it != null && !it.isDirectory() && it.isImage())
                    .toList();
            FileItem last = state.getLastSelection();
            if (last != null) {
                int i = base.indexOf(last);
                if (i >= 0) startIndex = i;
            }
        }
        if (base.isEmpty()) {
            showInfo(Messages.t("slideshow.no_images"));
            return;
        }
        FullScreenMediaViewer slideHost = FullScreenMediaViewer.getInstance();
        // The viewer reuses the shared full-screen stage and executor. File actions taken in the
        // viewer go back to this controller's handlers, and edits refresh both panes.
        FullImageViewer viewer = new FullImageViewer(base, startIndex, slideHost.stage(),
                slideHost::hide, executor,
                this::handleDelete, this::handleCopy, this::handleCopyTo, this::handleMove,
                this::handleDuplicate);
        viewer.setOnEdit(this::refreshBothPanes);
        viewer.setActivityFactory(this::beginActivity);
        slideHost.showImage(viewer);
        // The start is posted to run in a later FX event, after showImage has handed the viewer to
        // the host stage in the current one.
        Platform.runLater(viewer::startSlideshow);
    }
}
