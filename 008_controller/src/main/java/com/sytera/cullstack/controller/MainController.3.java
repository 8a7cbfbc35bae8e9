/*
 * Builds the main window's menu bar and the rows of a plugin and model list. The menu code gives
 * each item a fixed-width glyph icon, localized text and a handler, and passes whole menus or
 * single items to bindDisableTo with a FeatureGate method reference. buildMenuBar also fills the
 * splitGridToggle and ingestMenuItem fields, and the Tools menu re-reads ingestService each time
 * it opens. buildPluginRow picks its buttons from the entry's state and runs downloads on the
 * shared executor. Every label change a worker makes goes back to the JavaFX thread through
 * Platform.runLater.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.IngestService;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class MainController {

    /**
     * A cached pool starts threads on demand and reuses idle ones, so several downloads can run at
     * once. Daemon threads keep a running download from holding the JVM open after the UI exits.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /** Set in {@link #buildMenuBar()}. */
    private CheckMenuItem splitGridToggle;

    /** Live-ingest service; the Tools menu labels {@link #ingestMenuItem} by its running state. */
    private final IngestService ingestService = new IngestService();
    /**
     * Stays null until buildMenuBar runs. The Tools menu's showing handler rewrites its text, so
     * buildMenuBar must run before that menu is opened.
     */
    private MenuItem ingestMenuItem;

    // ── Menu bar ──────────────────────────────────────────────────────────────
    /**
     * Hide any {@link ContextMenu} that is currently showing.
     */
    private static void hideExistingContextMenus() {
        // Iterating over a copy means that calling hide() while looping cannot change the list
        // being walked, because hiding a window removes it from Window.getWindows().
        for (var w : new ArrayList<>(Window.getWindows())) {
            // Only context menus that are showing are hidden. Other window types and hidden popups
            // are left alone.
            if (w instanceof ContextMenu cm && cm.isShowing()) cm.hide();
        }
    }

    /**
     * The fixed 20-pixel min and pref width with centered text gives every glyph the same slot.
     * Item labels then line up however wide each symbol is.
     */
    private static Node menuIcon(String sym) {
        Label l = new Label(sym);
        l.setStyle("-fx-text-fill: #aaa; -fx-font-size: 1.07em;");
        l.setMinWidth(20);
        l.setPrefWidth(20);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    /**
     * A plain menu item with the shared icon graphic. The label is used as given, so callers pass
     * already-localized text.
     */
    private static MenuItem mi(String icon, String label) {
        MenuItem m = new MenuItem(label);
        m.setGraphic(menuIcon(icon));
        return m;
    }

    /**
     * The checkable version of mi, with the same icon slot, so check items line up with plain
     * items in one menu.
     */
    private static CheckMenuItem cmi(String icon, String label) {
        CheckMenuItem m = new CheckMenuItem(label);
        m.setGraphic(menuIcon(icon));
        return m;
    }

    /**
     * Each call builds a fresh bar and overwrites splitGridToggle and ingestMenuItem. Handlers
     * that read those fields act on the most recent bar.
     */
    private MenuBar buildMenuBar() {
        MenuItem miOpenFile   = mi("\u2398", Messages.t("menu.file.open_file"));
        miOpenFile.setOnAction(e -> onMenuOpenFile(e));

        MenuItem miOpenFolder = mi("\u2295", Messages.t("menu.file.open_folder"));
        miOpenFolder.setOnAction(e -> onMenuChooseDirectory(e));

        MenuItem miExit       = mi("\u23fb", Messages.t("menu.exit"));
        miExit.setOnAction(e -> onMenuExit(e));

        // Import sub-items
        MenuItem miImportGoogle = mi("\u21a7", Messages.t("menu.file.import_google_photos"));
        miImportGoogle.setOnAction(e -> onMenuImportFromGooglePhotos(e));

        MenuItem miImportPhone = mi("\u21a7", Messages.t("menu.file.import_android_phone"));
        miImportPhone.setOnAction(e -> onMenuImportFromAndroid(e));

        MenuItem miImportApple = mi("\u21a7", Messages.t("menu.file.import_iphone_ipad"));
        miImportApple.setOnAction(e -> onMenuImportFromAndroidAlt(e));

        // Although it is stored as mnuImport, this is the top-level File menu. Its items are
        // listed in the addAll order, not the order they were created: Google Photos is declared
        // first but shows after the phone and Apple entries.
        Menu mnuImport = new Menu(Messages.t("menu.file"));
        mnuImport.getItems().addAll(miOpenFile, miOpenFolder, new SeparatorMenuItem(),
                                     miImportPhone, miImportApple, miImportGoogle,
                                     new SeparatorMenuItem(), miExit);

        // ── Connection ────────────────────────────────────────────────────────
        MenuItem miManageConnections = mi("\u2699", Messages.t("menu.connection.manage"));
        miManageConnections.setOnAction(e -> onMenuConnectionManager(e));

        MenuItem miConnect = mi("\u21c4", Messages.t("menu.connection.connect_to_server"));
        miConnect.setOnAction(e -> onMenuConnectToServer(e));

        MenuItem miDisconnectAll = mi("\u2298", Messages.t("menu.connection.disconnect_all"));
        miDisconnectAll.setOnAction(e -> onMenuDisconnectAll(e));

        MenuItem miSshDebug = mi("\u24d8", Messages.t("menu.connection.ssh_debug"));
        miSshDebug.setOnAction(e -> onMenuSshDebugHelp(e));

        Menu mnuConnection = new Menu(Messages.t("menu.connection"));
        mnuConnection.getItems().addAll(miManageConnections, miConnect, miDisconnectAll,
                                         new SeparatorMenuItem(), miSshDebug);
        // Binding the whole Connection menu gates all four of its items with one FeatureGate check
        // instead of one per item.
        bindDisableTo(mnuConnection, FeatureGate::cloudBackends);

        // ── View ──────────────────────────────────────────────────────────────
        MenuItem miToggleTheme = mi("\u263e", Messages.t("menu.view.toggle_dark"));
        miToggleTheme.setOnAction(e -> onMenuToggleDarkMode(e));

        MenuItem miRefresh = mi("\u21bb", Messages.t("menu.view.refresh"));
        // F5 fires this item's handler through the accelerator even while the View menu is closed.
        miRefresh.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        miRefresh.setOnAction(e -> onMenuRefresh(e));

        CheckMenuItem mnuPreviewPane =
            cmi("\u25eb", Messages.t("menu.view.preview_pane"));
        // The check state starts from the saved preference. The handler is given the item itself
        // so it can read the new selected state after the click.
        mnuPreviewPane.setSelected(AppPreferences.isPreviewPane());
        mnuPreviewPane.setOnAction(e -> onMenuTogglePreviewPane(mnuPreviewPane, e));

        // ── Split compare grid ────────────────────────────────────────────────
        splitGridToggle = cmi("\u2af4", Messages.t("menu.view.split_grid"));
        // Like the preview pane item, it starts from the stored preference. This one is also kept
        // in a field so other code can reach it after the build.
        splitGridToggle.setSelected(AppPreferences.isSplitGrid());
        splitGridToggle.setOnAction(e -> onMenuToggleSplitGrid(e));
        bindDisableTo(splitGridToggle, FeatureGate::splitGrid);

        MenuItem miCullingMode = mi("\u25ce", Messages.t("menu.view.culling_mode"));
        // SHORTCUT_DOWN resolves to Ctrl on Windows and Linux and to Cmd on macOS, so one binding
        // covers each platform.
        miCullingMode.setAccelerator(
            new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN));
        miCullingMode.setOnAction(e -> onMenuCullingMode(e));

        MenuItem miSlideshow = mi("\u25b6", Messages.t("menu.view.slideshow"));
        miSlideshow.setOnAction(e -> onMenuSlideshow(e));

        MenuItem miGridColumns = mi("\u2afc", Messages.t("menu.view.configure_columns"));
        miGridColumns.setOnAction(e -> onMenuConfigureColumns(e));

        // The theme toggle is created first but placed last, after its own separator.
        Menu mnuView = new Menu(Messages.t("menu.view"));
        mnuView.getItems().addAll(miRefresh, new SeparatorMenuItem(),
                                   mnuPreviewPane, splitGridToggle, miCullingMode, miSlideshow,
                                   new SeparatorMenuItem(), miGridColumns,
                                   new SeparatorMenuItem(), miToggleTheme);

        // ── Tools: toolkit of utilities/features including AI ─────────────────
        MenuItem miDuplicates = mi("\u2398", Messages.t("menu.tools.find_duplicates"));
        miDuplicates.setOnAction(e -> onMenuFindDuplicates(e));
        MenuItem miTags = mi("\u25c6", Messages.t("menu.tools.manage_tags"));
        miTags.setOnAction(e -> onMenuManageTags(e));
        MenuItem miPrivacy = mi("\u26ec", Messages.t("menu.tools.find_privacy"));
        miPrivacy.setOnAction(e -> onMenuPrivacyScan(e));
        MenuItem miOrphans = mi("\u239a", Messages.t("menu.tools.clean_orphans"));
        miOrphans.setOnAction(e -> onMenuOrphanCleanup(e));
        MenuItem miScrub = mi("\u2702", Messages.t("menu.tools.scrub_exif"));
        miScrub.setOnAction(e -> onMenuScrubExif(e));
        MenuItem miFixDates = mi("\u25f7", Messages.t("menu.tools.fix_dates"));
        miFixDates.setOnAction(e -> onMenuRepairFileDates(e));
        ingestMenuItem = mi("\u21e5", Messages.t("menu.tools.live_ingest"));
        ingestMenuItem.setOnAction(e -> onMenuToggleIngest(e));

        MenuItem miAutoStackPrefix = mi("\u2261", Messages.t("tools.autostack_prefix"));
        miAutoStackPrefix.setOnAction(e -> onMenuAutoStackByPrefix(e));

        MenuItem miAutoStackSimilarity = mi("\u2263", Messages.t("tools.autostack_similarity"));
        miAutoStackSimilarity.setOnAction(e -> onMenuAutoStackBySimilarity(e));

        MenuItem miRebuildFaceCache = mi("\u231b", Messages.t("menu.tools.build_cache"));
        miRebuildFaceCache.setOnAction(e -> onMenuBuildCache(e));

        MenuItem miCancelRebuild = mi("\u2715", Messages.t("menu.tools.cancel_cache"));
        miCancelRebuild.setOnAction(e -> onMenuCancelCacheBuild(e));

        MenuItem miImportCollection = mi("\u21a7", Messages.t("menu.tools.import_collection"));
        miImportCollection.setOnAction(e -> onMenuImportCollection(e));

        MenuItem miSetup = mi("\u2699", Messages.t("menu.settings"));
        miSetup.setOnAction(e -> onMenuSettings(e));

        // These bindings are grouped after item creation. miCullingMode belongs to the View menu
        // but is gated here alongside the Tools items.
        bindDisableTo(miTags,                FeatureGate::tags);
        bindDisableTo(miPrivacy,             FeatureGate::privacyTools);
        bindDisableTo(miScrub,               FeatureGate::privacyTools);
        bindDisableTo(miAutoStackPrefix,     FeatureGate::manualAutoStack);
        bindDisableTo(miAutoStackSimilarity, FeatureGate::manualAutoStack);
        bindDisableTo(miCullingMode,         FeatureGate::cullingMode);

        // ── AI sub-menu ───────────────────────────────────────────────────────
        MenuItem miFaceDetect = mi("\u263b", Messages.t("menu.tools.ai.detect_faces"));
        miFaceDetect.setOnAction(e -> onMenuDetectFaces(e));

        MenuItem miCloseEyes = mi("\u25c9", Messages.t("menu.tools.ai.find_closed_eyes"));
        miCloseEyes.setOnAction(e -> onMenuFindClosedEyes(e));

        MenuItem miPeopleSpeedup = mi("\u2687", Messages.t("menu.tools.ai.detect_people"));
        miPeopleSpeedup.setOnAction(e -> onMenuDetectPeople(e));

        MenuItem miNsfw = mi("\u26a0", Messages.t("menu.tools.ai.flag_nsfw"));
        miNsfw.setOnAction(e -> onMenuFlagNsfw(e));

        MenuItem miBlur = mi("\u25cc", Messages.t("menu.tools.ai.flag_blurry"));
        miBlur.setOnAction(e -> onMenuFlagBlurry(e));

        MenuItem miClipIndex = mi("\u232c", Messages.t("menu.tools.ai.build_clip_index"));
        miClipIndex.setOnAction(e -> onMenuBuildClipIndexForFolder(e));

        MenuItem miClipIndexRecursive = mi("\u232c", Messages.t("menu.tools.ai.build_clip_index_recursive"));
        miClipIndexRecursive.setOnAction(e -> onMenuBuildClipIndexRecursive(e));

        MenuItem mnuSemantic = mi("\u2261", Messages.t("tools.autostack_semantic"));
        mnuSemantic.setOnAction(e -> onMenuAutoStackBySemantics(e));

        MenuItem mnuBurst = mi("\u231b", Messages.t("tools.autostack_burst"));
        mnuBurst.setOnAction(e -> onMenuAutoStackByBurst(e));

        MenuItem mnuFaces = mi("\u263b", Messages.t("tools.autostack_faces"));
        mnuFaces.setOnAction(e -> onMenuAutoStackByFaces(e));

        // Find Faces — click a person to list every frame they appear in.
        MenuItem miFindFaces = mi("\ud83d\udd0e", Messages.t("facefind.menu"));
        miFindFaces.setOnAction(e -> onMenuFindPerson(e));

        // All AI items, including face detection and the CLIP index builders, share the single
        // aiAutoStack gate bound to this menu below.
        Menu mnuAI = new Menu(Messages.t("menu.tools.ai"));
        mnuAI.getItems().addAll(miFaceDetect, miCloseEyes, miPeopleSpeedup, miNsfw, miBlur,
                                 new SeparatorMenuItem(), miFindFaces,
                                 new SeparatorMenuItem(), miClipIndex, miClipIndexRecursive,
                                 new SeparatorMenuItem(), mnuSemantic, mnuBurst, mnuFaces);
        bindDisableTo(mnuAI, FeatureGate::aiAutoStack);

        Menu mnuTools = new Menu(Messages.t("menu.tools"));
        mnuTools.getItems().addAll(miDuplicates, miTags, miPrivacy, miOrphans, miScrub, miFixDates,
                                    miAutoStackPrefix, miAutoStackSimilarity,
                                    new SeparatorMenuItem(), ingestMenuItem, miImportCollection,
                                    new SeparatorMenuItem(), miRebuildFaceCache, miCancelRebuild,
                                    new SeparatorMenuItem(), miSetup);
        // Label tracks whether live ingest is running.
        mnuTools.setOnShowing(e -> ingestMenuItem.setText(Messages.t(
                ingestService.isRunning() ? "menu.tools.live_ingest_stop"
                                          : "menu.tools.live_ingest")));

        // ── Help ──────────────────────────────────────────────────────────────
        MenuItem miShortcuts = mi("\u2328", Messages.t("menu.help.shortcuts"));
        miShortcuts.setOnAction(e -> onMenuKeyboardShortcuts(e));
        // Here the key comes from parsing the string "F1", unlike the KeyCodeCombination objects
        // above. Both forms give a single-key accelerator.
        miShortcuts.setAccelerator(KeyCombination.keyCombination("F1"));

        MenuItem miUpdates = mi("\u21e7", Messages.t("menu.help.check_updates"));
        miUpdates.setOnAction(e -> onMenuCheckForUpdates(e));

        MenuItem miAcknowledgments = mi("\u2630", Messages.t("menu.help.acknowledgments"));
        miAcknowledgments.setOnAction(e -> onMenuAcknowledgments(e));

        MenuItem miAbout = mi("\u24d8", Messages.t("menu.help.about"));
        miAbout.setOnAction(e -> onMenuAbout(e));

        MenuItem miRegister = mi("\uD83D\uDD11", Messages.t("menu.help.manage_license"));
        miRegister.setOnAction(e -> _lambda$buildMenuBar$46(e));

        MenuItem miSupport = mi("\u270e", Messages.t("menu.help.support"));
        miSupport.setOnAction(e -> onMenuSupport(e));

        MenuItem miBugReport = mi("\uD83D\uDC1E", Messages.t("menu.help.report_bug"));
        miBugReport.setOnAction(e -> onMenuBugReport(e));

        MenuItem miFeatureRequest = mi("\uD83D\uDCA1", Messages.t("menu.help.feature_request"));
        miFeatureRequest.setOnAction(e -> onMenuFeatureRequest(e));

        Menu mnuHelp = new Menu(Messages.t("menu.help"));
        mnuHelp.getItems().addAll(miShortcuts, miSupport, miBugReport, miFeatureRequest,
                                   new SeparatorMenuItem(), miUpdates, miRegister, miAcknowledgments,
                                   new SeparatorMenuItem(), miAbout);

        // The MenuBar order here is what the user sees. The AI menu sits at top level between
        // Tools and Help, not inside Tools.
        MenuBar bar = new MenuBar(mnuImport, mnuConnection, mnuView, mnuTools, mnuAI, mnuHelp);

        // On macOS use the global system menu bar (native Mac behaviour)
        if (isMac()) bar.setUseSystemMenuBar(true);

        return bar;
    }

    /**
     * One row of the plugin list.  Buttons adapt to the entry's state:
     * Download / Update / Get / Install / Delete, with a presence dot and a
     * status line that doubles as the download progress readout.
     * {@code close} runs after a successful download.
     */
    private HBox buildPluginRow(ModelDownloader.Entry entry, Dialog<?> console, Runnable close) {

        // Read once. The dot, meta text and button set reflect the state at build time, and the
        // row does not update itself when the entry changes.
        boolean installed = entry.installed();

        // Presence dot + title + meta line (file · licence · size · notes).
        Label dot = new Label(installed ? "\u25cf" : "\u25cb");
        // Green marks an installed entry, grey one that is absent. It matches the filled or hollow
        // circle above.
        dot.setStyle("-fx-font-size: 1.1em; -fx-text-fill: "
                   + (installed ? "#52c873" : "#777") + ";");
        dot.setMinWidth(16);

        Label title = new Label(Messages.t(entry.featureKey()));
        title.setStyle("-fx-font-weight: bold;");
        // Example: an installed entry gives "file · licence · 12.3 MB" through formatBytes. An
        // entry that is not installed, cannot be fetched and has a reason key gets the localized
        // reason instead. An entry that is not installed but can be fetched keeps only file and
        // licence.
        String meta = entry.filename() + "  \u00b7  " + entry.licence();
        if (installed)
            meta += "  \u00b7  " + formatBytes(entry.target().length());
        else if (!entry.fetchable() && entry.manualReasonKey() != null)
            meta += "  \u00b7  " + Messages.t(entry.manualReasonKey());
        Label metaLbl = new Label(meta);
        metaLbl.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        // Title above meta with 1 pixel of spacing. metaLbl later doubles as the progress and
        // error line.
        VBox text = new VBox(1, title, metaLbl);

        // A growing spacer takes all spare width. Buttons appended after it sit at the row's right
        // edge.
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);

        HBox row = new HBox(8, dot, text, grow);
        row.setAlignment(Pos.CENTER_LEFT);
        // The insets are top, right, bottom, left, which gives 6 pixels of vertical and 8 of
        // horizontal padding.
        row.setPadding(new Insets(6, 8, 6, 8));
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; "
                   + "-fx-border-color: #333; -fx-border-width: 1;");

        // Download the entry while streaming progress into metaLbl; on
        // success run close.  Used by Download and Update.
        Consumer<Button> fetch = btn -> {
            // Disabling first stops a second click from starting a parallel download of the same
            // entry. The button is re-enabled only on failure, and success hands control to close.
            btn.setDisable(true);
            metaLbl.setText(Messages.t("settings.ai.models_progress",
                    entry.filename(), "0%"));
            // The blocking download runs on the worker pool so the JavaFX thread stays responsive.
            // Each label change inside is posted back with Platform.runLater.
            executor.submit(() -> {
                try {
                    // Progress example: got 5,242,880 of total 20,971,520 shows "25%". With an
                    // unknown total (0 or less), got 3,145,728 divided by 1,048,576 shows "3.0
                    // MB". The "%.0f" pattern rounds, so 99.6 percent reads "100%".
                    ModelDownloader.download(entry, (name, got, total) ->
                            Platform.runLater(() -> metaLbl.setText(Messages.t(
                                    "settings.ai.models_progress", name,
                                    total > 0 ? String.format("%.0f%%", 100.0 * got / total)
                                              : String.format("%.1f MB", got / 1048576.0)))));
                    // Reached only if download returns without throwing, so close never runs after
                    // a failed fetch.
                    Platform.runLater(close);
                } catch (Throwable err) {
                    String msg = err.getMessage();
                    Platform.runLater(() -> {
                        metaLbl.setText(Messages.t("settings.plugins.install_failed", msg));
                        // The whole style is replaced, so the red text stays if the user retries.
                        // The next progress update changes only the text.
                        metaLbl.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        btn.setDisable(false);
                    });
                }
            });
        };

        // Button set is state-dependent — only the meaningful actions show.
        if (!installed && entry.fetchable()) {
            Button fetchBtn = new Button(Messages.t("settings.plugins.download"));
            fetchBtn.setStyle("-fx-font-size: 0.85em;");
            fetchBtn.setOnAction(e -> acceptPluginButton(fetch, fetchBtn, e));
            row.getChildren().add(fetchBtn);
        }

        // Same fetch as download.
        if (entry.updateAvailable()) {
            Button updateBtn = new Button(Messages.t("settings.plugins.update"));
            updateBtn.setStyle("-fx-font-size: 0.85em;");
            updateBtn.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            updateBtn.setOnAction(e -> acceptPluginButtonAlt(fetch, updateBtn, e));
            row.getChildren().add(updateBtn);
        }

        // Get appears only when the entry is absent and has a page URL. It opens that page through
        // openPluginPage.
        if (!installed && entry.pageUrl() != null) {
            Button getBtn = new Button(Messages.t("settings.plugins.get"));
            getBtn.setStyle("-fx-font-size: 0.85em;");
            getBtn.setOnAction(e -> openPluginPage(entry, e));
            row.getChildren().add(getBtn);
        }

        // Install appears for every absent entry, fetchable or not. choosePluginFile receives
        // console, entry, close and metaLbl to drive the local-file path.
        if (!installed) {
            Button installBtn = new Button(Messages.t("settings.plugins.install"));
            installBtn.setStyle("-fx-font-size: 0.85em;");
            installBtn.setOnAction(e -> choosePluginFile(
                    console, entry, close, metaLbl, e));
            row.getChildren().add(installBtn);
        }

        // Delete and Install never appear together, because they test opposite values of
        // installed.
        if (installed) {
            Button removeBtn = new Button(Messages.t("common.delete"));
            removeBtn.setStyle("-fx-font-size: 0.85em;");
            removeBtn.setOnAction(e -> confirmRemovePlugin(entry, close, e));
            row.getChildren().add(removeBtn);
        }

        // Drag-and-drop onto the row.
        row.setOnDragOver(e -> onPluginRowDragOver(row, e));
        row.setOnDragExited(e -> onPluginRowDragExited(row, e));
        row.setOnDragDropped(e -> onPluginRowDragDropped(row, metaLbl, entry, close, e));

        // Hover tooltip.
        Tooltip.install(row, new Tooltip(Messages.t("settings.plugins.row_tooltip",
                entry.sourcePage(), entry.filename())));

        // Button order is fixed by the checks above. An absent, fetchable entry with a page URL
        // and an update shows Download, Update, Get, Install. An installed entry with an update
        // shows Update, Delete.
        return row;
    }
}
