package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CaptureNames;
import com.sytera.cullstack.service.IngestService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");

    // ───── Grid panes / view state ────────────────────────────────────────────
    File currentLocalDir;
    int activeGridPane = 1;
    final IngestService ingestService = new IngestService();
    private IngestConfig ingestConfig;
    private final AtomicInteger ingestCount = new AtomicInteger();

    /** Ingest（ホットフォルダ取り込み）の設定一式。 */
    private record IngestConfig(File watchDir, File destDir, String renameTemplate,
            boolean move, String creator, String copyright, boolean autoAdvance) {}
    Stage primaryStage;

    // ─── プライバシー / 写り込み・情報検出（PrivacyScanner） ───────────────────

    /** 走査開始（結果は別ウィンドウの表）。 */
    void openPrivacyScanDialog() {
        if (!requireGate(FeatureGate::privacyTools)) return;
        File target = activeSourceDir();
        if (target == null) { showError(Messages.t("error.open_local_first")); return; }
        CheckBox sub = new CheckBox(Messages.t("dlg.include_subfolders"));
        CheckBox gpsOnly = new CheckBox(Messages.t("dlg.privacy.gps_only"));
        VBox opts = new VBox(10,
                new Label(Messages.t("dlg.privacy.scan_prompt", target.getName())), sub, gpsOnly);
        opts.setPadding(new Insets(14));
        Dialog<ButtonType> opt = (Dialog<ButtonType>) Dialogs.owned(new Dialog());
        opt.setTitle(Messages.t("dlg.find_privacy.title"));
        opt.getDialogPane().setContent(opts);
        opt.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog counts as Cancel, so only an explicit OK starts a scan.
        if (opt.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        boolean recurse = sub.isSelected();
        boolean onlyGps = gpsOnly.isSelected();

        ScanProgress prog = new ScanProgress("dlg.privacy_progress.title", Messages.t("common.scanning"));
        // The bar stays indeterminate until the file list is known and the first update gives a
        // total.
        prog.indeterminate();
        executor.submit(() -> {
            List<File> files = collectScannable(target, recurse);
            // This is checked before the scan, between files and after the loop, so a cancel stops
            // the worker within one file and skips building the results.
            if (prog.isCancelled()) return;
            List<PrivacyScanner.Report> reports = new ArrayList<>();
            int n = files.size();
            for (int i = 0; i < n; i++) {
                if (prog.isCancelled()) return;
                PrivacyScanner.Report r = PrivacyScanner.scan(files.get(i));
                // Clean reports are dropped. With the GPS-only option on, a report is kept only if
                // it also has GPS data.
                if (!r.isClean() && (!onlyGps || r.hasGps())) reports.add(r);
                int done = i + 1, found = reports.size();
                // The values for done and found are copied into effectively final locals so the
                // lambda sends the counts for this file. With 40 files, the third pass reports 3
                // of 40.
                Platform.runLater(() -> prog.update(done, n, Messages.t("status.privacy_progress",
                        Messages.t("dlg.privacy.scanned", done, n), found)));
            }
            if (prog.isCancelled()) return;
            Platform.runLater(() -> {
                // This is checked again on the FX thread because the dialog can be cancelled after
                // this task was posted but before it runs.
                if (prog.isCancelled()) return;
                prog.close();
                showPrivacyResults(reports);
            });
        });
    }

    /** 再帰必須の判定に応じて、走査対象（ファイル）を集める。ディレクトリは除外。 */
    private List<File> collectScannable(File root, boolean recurse) {
        List<File> out = new ArrayList<>();
        Deque<File> stack = new ArrayDeque<>();
        // This walks the tree with a stack instead of recursion. When recurse is false, only the
        // root's direct files are collected.
        stack.push(root);
        while (!stack.isEmpty()) {
            File dir = stack.pop();
            File[] kids = dir.listFiles();
            // listFiles returns null for an unreadable folder or an I/O error, so that folder is
            // skipped.
            if (kids == null) continue;
            for (File k : kids) {
                if (k.isDirectory()) { if (recurse) stack.push(k); }
                else if (PrivacyScanner.canScan(k)) out.add(k);
            }
        }
        return out;
    }

    /** 結果テーブル用の行（チェック状態＋レポート）。除去できない行はチェックできないようにする。 */
    private static final class Row {
        final PrivacyScanner.Report report;
        final SimpleBooleanProperty checkedProperty;
        Row(PrivacyScanner.Report r, boolean initialChecked) {
            this.report = r;
            this.checkedProperty = new SimpleBooleanProperty(initialChecked);
            // 除去できない行はチェックされても即座に解除する。
            if (!r.removable()) {
                // A row that cannot be scrubbed can never stay checked. The listener resets it at
                // once, whether it was set by the cell or by a select-all button.
                this.checkedProperty.addListener((obs, o, n) -> { if (n) this.checkedProperty.set(false); });
            }
        }
    }

    private void showPrivacyResults(List<PrivacyScanner.Report> reports) {
        if (reports.isEmpty()) {
            Alert ok = Dialogs.ownedAlert(Alert.AlertType.INFORMATION, Messages.t("dlg.privacy.none_found"), ButtonType.OK);
            ok.setHeaderText(Messages.t("dlg.privacy_clean.header"));
            ok.setTitle(Messages.t("dlg.privacy_clean.title"));
            ok.showAndWait();
            return;
        }
        Stage win = new Stage();
        win.initOwner(primaryStage);
        win.setTitle(Messages.t("dlg.privacy_results.title", reports.size()));

        ObservableList<Row> rows = FXCollections.observableArrayList();
        // Rows start checked exactly when they can be scrubbed.
        for (PrivacyScanner.Report r : reports) rows.add(new Row(r, r.removable()));
        long cannot = reports.stream().filter(r -> !r.removable()).count();

        TableView<Row> tv = new TableView<>(rows);
        tv.setEditable(true);          // 個別の ☑/☐ マーカーをセルで直接トグルできるように
        tv.setPrefSize(960, 480);

        TableColumn<Row, Boolean> cSel = new TableColumn<>(Messages.t("dlg.privacy.col_scrub"));
        cSel.setPrefWidth(60);
        cSel.setCellValueFactory(c -> _lambda$showPrivacyResults$1(c));
        cSel.setCellFactory(javafx.scene.control.cell.CheckBoxTableCell.forTableColumn(cSel));
        cSel.setEditable(true);

        TableColumn<Row, String> cFile = new TableColumn<>(Messages.t("dlg.privacy.col_file"));
        cFile.setPrefWidth(260); cFile.setCellValueFactory(c -> _lambda$showPrivacyResults$2(c));
        TableColumn<Row, String> cGps = new TableColumn<>("GPS");
        cGps.setPrefWidth(50);
        cGps.setCellValueFactory(c -> _lambda$showPrivacyResults$3(c));
        cGps.setStyle("-fx-alignment: CENTER; -fx-text-fill: #c62828;");
        TableColumn<Row, String> cKinds = new TableColumn<>(Messages.t("dlg.privacy.col_data"));
        cKinds.setPrefWidth(560);
        cKinds.setCellValueFactory(c -> _lambda$showPrivacyResults$4(c));
        tv.getColumns().add(cSel); tv.getColumns().add(cFile);
        tv.getColumns().add(cGps); tv.getColumns().add(cKinds);

        Label summary = new Label();
        Runnable updateSummary = () -> {
            int n = 0;
            for (Row r : rows) if (r.checkedProperty.get()) n++;
            // The total counts only the rows that can be checked. With 10 rows of which 3 cannot
            // be scrubbed, this shows n out of 7.
            summary.setText(Messages.t("dlg.privacy.checked_for_scrub", n, (rows.size() - cannot)));
        };
        // Each row gets its own listener, so every toggle recounts the summary.
        for (Row r : rows) r.checkedProperty.addListener((obs, o, nv) -> _lambda$showPrivacyResults$6(updateSummary, obs, o, nv));
        updateSummary.run();

        Button selectAll = new Button(Messages.t("dlg.privacy.check_all"));
        selectAll.setOnAction(e -> _lambda$showPrivacyResults$7(rows, e));
        Button selectNone = new Button(Messages.t("dlg.privacy.uncheck_all"));
        selectNone.setOnAction(e -> _lambda$showPrivacyResults$9(rows, e));
        Button selectGpsOnly = new Button(Messages.t("dlg.privacy.check_gps_only"));
        selectGpsOnly.setOnAction(e -> _lambda$showPrivacyResults$11(rows, e));

        Button wipe = new Button(Messages.t("dlg.privacy.scrub_checked"));
        wipe.setStyle("-fx-base: #2e7d32;");
        wipe.setOnAction(e -> _lambda$showPrivacyResults$13(rows, win, e));
        Button close = new Button(Messages.t("common.close"));
        close.setOnAction(e -> _lambda$showPrivacyResults$16(win, e));

        HBox bar = new HBox(8, selectAll, selectNone, selectGpsOnly, new Region(), summary, new Region(), wipe, close);
        // Indexes 3 and 5 are the two Region spacers that push the summary to the middle and the
        // wipe and close buttons to the right. Reordering the children breaks this.
        HBox.setHgrow(bar.getChildren().get(3), Priority.ALWAYS);
        HBox.setHgrow(bar.getChildren().get(5), Priority.ALWAYS);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8, 10, 10, 10));

        BorderPane root = new BorderPane(tv);
        // The note about rows that cannot be scrubbed is shown only when there is at least one
        // such row.
        if (cannot > 0) {
            Label note = new Label(Messages.t("dlg.privacy.cannot_remove_note", cannot));
            note.setWrapText(true);
            note.setPadding(new Insets(0, 10, 0, 10));
            VBox bottom = new VBox(note, bar);
            root.setBottom(bottom);
        } else {
            root.setBottom(bar);
        }
        BorderPane.setMargin(tv, new Insets(8));
        win.setScene(new Scene(root));
        win.show();
    }

    // ─── ホットフォルダ取り込み / IngestService ───────────────────────────────

    /** 取り込み（ホットフォルダ監視）の設定ダイアログ。 */
    void openIngestDialog() {
        if (!requireGate(FeatureGate::liveIngest)) return;
        Dialog<ButtonType> opt = (Dialog<ButtonType>) Dialogs.owned(new Dialog());
        opt.initOwner(primaryStage);
        opt.setTitle(Messages.t("ingest.title"));
        opt.setHeaderText(Messages.t("ingest.header"));

        TextField watchField = new TextField();
        watchField.setPromptText(Messages.t("ingest.watch_prompt"));
        watchField.setPrefColumnCount(30);
        Button watchBrowse = new Button(Messages.t("common.browse"));
        watchBrowse.setOnAction(e -> _lambda$openIngestDialog$0(watchField, e));

        TextField destField = new TextField();
        destField.setPromptText(Messages.t("ingest.dest_prompt"));
        Button destBrowse = new Button(Messages.t("common.browse"));
        destBrowse.setOnAction(e -> _lambda$openIngestDialog$2(destField, e));

        watchField.setText(AppPreferences.getIngestWatchDir());
        destField.setText(AppPreferences.getIngestDestDir());
        TextField tpl = new TextField(AppPreferences.getIngestTemplate());
        tpl.setPromptText("{datetime}_{name}.{ext}");
        Label hint = new Label(Messages.t("ingest.template_hint"));
        hint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        hint.setWrapText(true);
        hint.setMaxWidth(360);

        ToggleGroup mg = new ToggleGroup();
        RadioButton rbCopy = new RadioButton(Messages.t("ingest.mode_copy"));
        RadioButton rbMove = new RadioButton(Messages.t("ingest.mode_move"));
        rbCopy.setToggleGroup(mg); rbMove.setToggleGroup(mg);
        rbCopy.setSelected(true);
        TextField creator = new TextField(AppPreferences.getIngestCreator());
        creator.setPromptText(Messages.t("ingest.creator_prompt"));
        TextField copyright = new TextField(AppPreferences.getIngestCopyright());
        copyright.setPromptText(Messages.t("ingest.copyright_prompt"));
        CheckBox autoAdvance = new CheckBox(Messages.t("ingest.auto_advance"));
        autoAdvance.setSelected(true);

        GridPane gp = new GridPane();
        gp.setHgap(10); gp.setVgap(8); gp.setPadding(new Insets(14));
        int r = 0;
        gp.add(new Label(Messages.t("ingest.watch")), 0, r);
        gp.add(new HBox(6, watchField, watchBrowse), 1, r++);
        gp.add(new Label(Messages.t("ingest.dest")), 0, r);
        gp.add(new HBox(6, destField, destBrowse), 1, r++);
        gp.add(new Label(Messages.t("ingest.rename")), 0, r);
        gp.add(tpl, 1, r++);
        gp.add(hint, 1, r++);
        gp.add(new Label(Messages.t("ingest.mode")), 0, r);
        gp.add(new HBox(16, rbCopy, rbMove), 1, r++);
        gp.add(new Label(Messages.t("ingest.creator")), 0, r);
        gp.add(creator, 1, r++);
        gp.add(new Label(Messages.t("ingest.copyright")), 0, r);
        gp.add(copyright, 1, r++);
        gp.add(autoAdvance, 1, r++);
        HBox.setHgrow(watchField, Priority.ALWAYS);
        HBox.setHgrow(destField, Priority.ALWAYS);
        GridPane.setHgrow(tpl, Priority.ALWAYS);

        opt.getDialogPane().setContent(gp);
        ButtonType start = new ButtonType(Messages.t("ingest.start"), ButtonBar.ButtonData.OK_DONE);
        opt.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, start);
        ThemeUtil.apply(opt);
        // Any result other than the start button, including closing the window, aborts the dialog.
        if (opt.showAndWait().orElse(ButtonType.CANCEL) != start) return;

        File watch = new File(watchField.getText().strip());
        File dest  = new File(destField.getText().strip());
        // Both paths must be existing folders before anything is saved or started.
        if (!watch.isDirectory()) { showError(Messages.t("ingest.err_watch")); return; }
        if (!dest.isDirectory())  { showError(Messages.t("ingest.err_dest"));  return; }
        try {
            // Canonical paths are compared so that different spellings of the same folder are
            // still rejected. If canonicalising fails, this check is skipped and ingest proceeds.
            if (watch.getCanonicalFile().equals(dest.getCanonicalFile())) {
                showError(Messages.t("ingest.err_same")); return;
            }
        } catch (IOException ignored) {}

        // Preferences are stored only after validation passes. The template is saved as typed,
        // while the config gets the stripped text.
        AppPreferences.setIngestWatchDir(watch.getAbsolutePath());
        AppPreferences.setIngestDestDir(dest.getAbsolutePath());
        AppPreferences.setIngestTemplate(tpl.getText());
        AppPreferences.setIngestCreator(creator.getText());
        AppPreferences.setIngestCopyright(copyright.getText());
        startIngest(new IngestConfig(watch, dest, tpl.getText().strip(),
                rbMove.isSelected(), creator.getText().strip(), copyright.getText().strip(),
                autoAdvance.isSelected()));
    }

    private void startIngest(IngestConfig cfg) {
        // The config is set before the watcher starts, so the first callback already sees it.
        this.ingestConfig = cfg;
        // The count restarts for every session, so the stop message reports only this run.
        ingestCount.set(0);
        // 取り込み先フォルダを開く。
        openLocalDirectory(cfg.destDir());
        ingestService.start(cfg.watchDir(), this::handleIngestedFile);
        showStatusMessage(Messages.t("ingest.started", cfg.watchDir().getName()));
    }

    /** 取り込みを停止。 */
    void stopIngest() {
        ingestService.stop();
        // The count is read before the config is cleared, and clearing the config makes any late
        // callback return early.
        int n = ingestCount.get();
        ingestConfig = null;
        showStatusMessage(Messages.t("ingest.stopped", String.valueOf(n)));
    }

    /** ウォッチャーから呼ばれる：リネーム→転送→メタデータ書き込み→UI 反映。 */
    private void handleIngestedFile(File src) {
        // The field is read once into a local, so a stop during this file cannot change the config
        // part-way through.
        IngestConfig cfg = ingestConfig;
        if (cfg == null || src == null || !src.isFile()) return;
        try {
            // The sequence number is the count plus one. The count rises only after a file fully
            // succeeds, so a failed file does not use up a number.
            int seq = ingestCount.get() + 1;
            String name = (cfg.renameTemplate() != null && !cfg.renameTemplate().isBlank())
                    ? resolveTemplate(cfg.renameTemplate(), FileItem.ofLocal(src), CaptureNames.captureMillis(src), seq)
                    : src.getName();
            File target = new File(cfg.destDir(), name);
            // An existing name in the destination is never reused. The file gets the name from
            // uniqueCopyName instead.
            if (target.exists()) target = uniqueCopyName(cfg.destDir(), name);

            if (cfg.move()) {
                try {
                    Files.move(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    // クロスデバイス等で rename できない場合はコピー→元を削除にフォールバック
                    Files.copy(src.toPath(), target.toPath(),
                            StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                    // In the fallback, the source is deleted only after the copy returns without
                    // an exception.
                    Files.deleteIfExists(src.toPath());
                }
            } else {
                Files.copy(src.toPath(), target.toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }

            FileItem item = FileItem.ofLocal(target);
            IptcStore store = IptcStore.get();
            if (!cfg.creator().isEmpty())   store.setField(item, IptcStore.Field.CREATOR, cfg.creator());
            if (!cfg.copyright().isEmpty()) store.setField(item, IptcStore.Field.COPYRIGHT, cfg.copyright());

            // The file is counted only after the transfer and the metadata writes succeed.
            int n = ingestCount.incrementAndGet();
            File done = target;
            Platform.runLater(() -> {
                showStatusMessage(Messages.t("ingest.received", String.valueOf(n), done.getName()));
                // Auto-advance selects the new file only while the destination folder is the one
                // being shown. The 350 ms pause happens before selecting it.
                if (cfg.autoAdvance() && done.getParentFile() != null
                        && done.getParentFile().equals(currentLocalDir)) {
                    PauseTransition wait = new PauseTransition(Duration.millis(350));
                    wait.setOnFinished(ev -> _lambda$handleIngestedFile$1(done, ev));
                    wait.play();
                }
            });
        } catch (Exception e) {
            // On failure, the error is only logged. The count is unchanged and whatever the
            // transfer left in place stays there.
            log.error("ingest failed for " + src + ": " + e.getMessage());
        }
    }

    /** grid 内でファイルを選択し、アクティブな pane（または pane 1）ならプレビューも更新する。 */
    private void selectGridFile(File file, PaneState state) {
        if (file == null || state == null) return;
        List<FileItem> files = state.sorted();
        for (int i = 0; i < files.size(); i++) {
            FileItem item = files.get(i);
            // Null and non-local entries are skipped. The index passed on is the position in the
            // sorted list.
            if (item == null || !item.isLocal() || !file.equals(item.getLocalFile())) continue;
            selectSingle(item, i, state);
            // The preview follows only for the active pane or pane 1. Other panes just change
            // their selection.
            if (state.id == activeGridPane || state.id == 1) {
                showPreview(item);
            }
            return;
        }
    }
}
