package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window controller.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    // ── State ─────────────────────────────────────────────────────────────────
    File currentLocalDir;

    private VBox favoritesBox;
    private ProgressIndicator gridLoadingIndicator;
    private ProgressIndicator gridLoadingIndicator2;
    private volatile boolean gridLoadsCanceled;
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2)); // second split pane
    /**
     * Holds 1 or 2, the pane that last had focus.
     */
    int activeGridPane = 1;
    boolean splitGridEnabled = false;
    final GridFilter filter = new GridFilter(this);
    ProgressIndicator previewSpinner;
    PauseTransition previewSpinnerDelay;
    /** Monotonic generation counter for preview loads. */
    private final AtomicInteger previewLoadEpoch = new AtomicInteger(0);
    private Label  previewInfoLabel;

    /**
     * A private MIME type keeps sidebar row drags apart from file or text drags.
     */
    private static final DataFormat DND_SIDEBAR_ROW =
            new DataFormat("application/x-cullstack-sidebar-row");
    private VBox scanBox;
    private VBox scanSection;

    @Override
    public void updateSpinnerVisibility() {
        if (gridLoadingIndicator == null) return;
        Runnable r = () -> {
            if (!paneBusy(pane1) && !paneBusy(pane2)) {
                // Clear the cancel flag only once both panes are idle, so the next load can show
                // its spinner again.
                gridLoadsCanceled = false;
            }
            applySpinner(pane1, gridLoadingIndicator);
            if (gridLoadingIndicator2 != null) applySpinner(pane2, gridLoadingIndicator2);
            refreshEmptyOverlay(pane1);
            refreshEmptyOverlay(pane2);
        };
        // This may be called off the FX thread, and JavaFX nodes may only be touched on it.
        if (Platform.isFxApplicationThread()) r.run();
        else Platform.runLater(r);
    }

    /** True when the pane has an in-flight listing or unresolved thumbnails. */
    private static boolean paneBusy(PaneState s) {
        // A null pane counts as idle.
        return s != null && (s.listingInProgress || s.pendingThumbs.get() > 0);
    }

    /**
     * Delay showing the spinner so quick loads never flash it; only work
     * that takes longer than the delay reveals it.
     */
    private void applySpinner(PaneState pane, ProgressIndicator spinner) {
        boolean busy = paneBusy(pane) && !gridLoadsCanceled;
        // Held on the pane so repeated updates reuse one delay.
        PauseTransition delay = pane.spinnerDelay;
        // One delay per pane, created on first use. Its finish handler keeps the spinner passed on
        // that first call.
        if (delay == null) {
            delay = new PauseTransition(Duration.millis(250));
            delay.setOnFinished(e -> _lambda$applySpinner$0(spinner, pane, e));
            pane.spinnerDelay = delay;
        }
        if (busy) {
            // Start the delay only when the spinner is hidden and no delay is running. Restarting
            // it on every update would keep postponing the spinner during steady work.
            if (!spinner.isVisible() && delay.getStatus() != Animation.Status.RUNNING) {
                delay.playFromStart();
            }
        } else {
            // Stopping the delay here keeps a pending finish from firing after the pane went idle.
            delay.stop();
            spinner.setVisible(false);
        }
    }

    /**
     * Stop pending preview / spinner work.
     * Bumps {@link #previewLoadEpoch} and marks grid loads as canceled so the
     * spinners are hidden.
     */
    void cancelPendingLoads() {
        // Every preview load started before this call now holds an older epoch than the counter.
        previewLoadEpoch.incrementAndGet();
        if (previewSpinnerDelay != null) previewSpinnerDelay.stop();
        if (previewSpinner != null) {
            previewSpinner.setVisible(false);
        }
        if (previewInfoLabel != null) {
            previewInfoLabel.setText(Messages.t("status.load_canceled"));
        }
        // Set before the spinner update so applySpinner hides the spinners even while panes still
        // report work.
        gridLoadsCanceled = true;
        updateSpinnerVisibility();
    }

    /** Source directory of the active pane, falling back to the current local folder. */
    private File activeSourceDir() {
        // Pane 2 counts only when it is active and the split is shown. After that come pane 1,
        // then the current local folder.
        if (activeGridPane == 2 && splitGridEnabled && pane2.getSourceDir() != null)
            return pane2.getSourceDir();
        if (pane1.getSourceDir() != null) return pane1.getSourceDir();
        return currentLocalDir;
    }

    /** Reloads the current folder or virtual cloud view without changing location. */
    void refreshCurrentView() {
        log.debug("[refresh] activeGridPane=" + activeGridPane
                + " splitGrid=" + splitGridEnabled
                + " webdavActive=" + isWebDAVActive()
                + " sftpActive=" + isSFTPActive()
                + " dropboxActive=" + isDropboxActive()
                + " pane1.remoteProfileId=" + pane1.remoteProfileId
                + " pane1.remotePath=" + pane1.remotePath);
        // Pane 2 is reloaded only while the split is on. Otherwise pane 1 is reloaded, even if
        // pane 2 was last active.
        if (activeGridPane == 2 && splitGridEnabled) reloadPaneInPlace(pane2);
        else reloadPaneInPlace(pane1);
    }

    /**
     * Reloads <em>this</em> pane's current location without switching focus to it.
     */
    void reloadPaneInPlace(PaneState pane) {
        if (pane == null) return;
        rememberFocus(pane);
        // A virtual view takes precedence. When it was reopened, nothing else is loaded.
        if (reopenVirtualView(pane)) return;
        // Only local panes and drive-type remotes rescan recursively. Mobile and other remote
        // panes fall through to a plain folder reopen.
        if (pane.getRecursive() && walksSubfolders(pane)) {
            // Keep the reading position: remember the first visible row so it
            // can be brought back into view once the grid repopulates.
            VirtualFlow<?> f = gridFlow(pane);
            IndexedCell<?> first = f == null ? null : f.getFirstVisibleCell();
            // Row 0 is not stored because a fresh grid starts at the top anyway.
            if (first != null && first.getIndex() > 0) pane.restoreRow = first.getIndex();
            loadGridFromSource(pane);
            return;
        }
        // Pane 2 reopens from its own remote or mobile fields. Pane 1 below is driven by the
        // active-backend checks instead.
        if (pane.id == 2) {
            if (pane2.remoteType != null && pane2.remoteProfileId != null) {
                // A missing remote path means the remote root.
                String remotePath = pane2.remotePath == null ? "/" : pane2.remotePath;
                switch (pane2.remoteType) {
                    case WEBDAV -> openWebDAVFolder(pane2.remoteProfileId, remotePath, pane2);
                    case SFTP   -> openSFTPFolder(pane2.remoteProfileId, remotePath, pane2);
                    case DROPBOX -> openDropboxFolder(pane2.remoteProfileId, remotePath, pane2);
                    case ONEDRIVE -> openOneDriveFolder(pane2.remoteProfileId, remotePath, pane2);
                    case PHOTOS -> openPhotosLibrary(pane2);
                    case GOOGLE_PHOTOS -> {} // nothing to reopen
                    // Other remote types fall back to the pane's local source folder.
                    default -> { File d = pane2.getSourceDir(); if (d != null) loadIntoPane(d, pane2); }
                }
                return;
            }
            if (pane2.mobileDeviceId != null) {
                openMobileFolder(pane2.mobileDeviceId, pane2.mobilePath, pane2);
                return;
            }
            File d = pane2.getSourceDir();
            if (d != null) loadIntoPane(d, pane2);
            return;
        }
        // The order of these checks sets the priority when several backends report active. Each
        // branch also needs a live connection object.
        if (isWebDAVActive() && activeWebDAV() != null) {
            openWebDAVFolder(pane1.remoteProfileId, pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isSFTPActive() && activeSFTP() != null) {
            openSFTPFolder(pane1.remoteProfileId, pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isDropboxActive() && activeDropbox() != null) {
            openDropboxFolder(pane1.remoteProfileId, pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isOneDriveActive() && activeOneDrive() != null) {
            openOneDriveFolder(pane1.remoteProfileId, pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isGooglePhotosActive() && activeGooglePhotos() != null) {
            // Google Photos: nothing to reopen here.
        } else if (isPhotosActive()) {
            openPhotosLibrary(pane1);
        } else if (pane1.mobileDeviceId != null) {
            openMobileFolder(pane1.mobileDeviceId, pane1.mobilePath, pane1);
        } else if (currentLocalDir != null) {
            reloadCurrentLocalDirectory();
        }
    }

    /**
     * Whether a pane should walk subfolders via the local scan: local panes
     * and drive-type remotes do, mobile panes do not.
     */
    static boolean walksSubfolders(PaneState pane) {
        // Local panes have no remote type and so qualify, as do drive-type remotes. Mobile panes
        // never do.
        return pane.mobileDeviceId == null
                && (pane.remoteType == null || isDriveType(pane.remoteType));
    }

    /**
     * Reloads the visible panes after a transfer or move. With
     * {@code onlyShown}, a pane is only reloaded when it shows the changed
     * location, given either as a local folder or as a remote one
     * ({@code RemoteDest}).
     */
    void refreshAfterTransfer(boolean onlyShown, File destDir, RemoteDest dest) {
        List<PaneState> panes = (splitGridEnabled && pane2 != null)
                ? List.of(pane1, pane2) : List.of(pane1);
        for (PaneState p : panes) {
            // Without onlyShown, every visible pane is reloaded regardless of destination.
            if (onlyShown && !paneShows(p, destDir, dest)) continue;
            reloadPaneInPlace(p);
        }
    }

    /**
     * Whether {@code pane} displays the given refresh destination: a remote
     * location ({@code dest}) or, when {@code dest} is null, a local folder
     * ({@code destDir}). With neither given, every pane matches.
     */
    private static boolean paneShows(PaneState pane, File destDir, RemoteDest dest) {
        if (pane == null) return false;
        // Panes showing a virtual view are always reloaded.
        if (pane.virtualView != null) return true;
        if (dest != null) {
            // Only match a pane of the same remote profile.
            if (pane.remoteProfileId == null || !pane.remoteProfileId.equals(dest.profileId()))
                return false;
            // Photos destinations: reload any pane showing the same profile.
            if (dest.source() == FileItem.Source.PHOTOS) return true;
            // Both paths pass through the same normalisation so equal locations spelled
            // differently still match.
            String pPath = RemoteBackends.normalise(pane.remotePath);
            String dPath = RemoteBackends.normalise(dest.path());
            return dPath.equals(pPath)
                    || (pane.getRecursive() && (pPath.equals("/") || dPath.startsWith(pPath + "/")));
        }
        if (destDir != null) {
            // Local refresh — remote and mobile panes are unaffected.
            if (pane.remoteProfileId != null || pane.mobileDeviceId != null) return false;
            if (pane.getSourceDir() == null) return false;
            Path dirPath = destDir.toPath().toAbsolutePath().normalize();
            Path panePath = pane.getSourceDir().toPath().toAbsolutePath().normalize();
            // Path.startsWith compares whole name components, so /a/b does not match /a/bc. It
            // also holds for equal paths. Both sides are made absolute and normalized first, so
            // relative or ".." spellings compare equal.
            return dirPath.equals(panePath) || (pane.getRecursive() && dirPath.startsWith(panePath));
        }
        // A call with neither a remote nor a local destination reloads every pane.
        return true; // no scope info
    }

    /** True if {@code pane} displays {@code destDir}. */
    boolean paneShowsForTransfer(PaneState pane, File destDir) {
        return paneShows(pane, destDir, null);
    }

    /** Reloads every visible split. */
    void refreshBothPanes() {
        refreshCurrentView();
        // refreshCurrentView already reloaded the active pane, so this reloads the other one.
        if (splitGridEnabled) reloadPaneInPlace(activeGridPane == 2 ? pane1 : pane2);
    }

    /** Saves the pane's current filter preset as a named search. */
    void saveCurrentFilterAs(PaneState pane) {
        // The gate is checked before the dialog opens, so a locked feature never prompts.
        if (!requireGate(FeatureGate::smartCollections)) return;
        TextInputDialog dlg = Dialogs.owned(new TextInputDialog());
        dlg.setTitle(Messages.t("dlg.save_filter.title"));
        dlg.setHeaderText(Messages.t("dlg.save_filter.header"));
        dlg.setContentText(Messages.t("dlg.save_filter.content"));
        dlg.showAndWait().ifPresent(name -> {
            name = name.trim();
            // A blank name cancels the save.
            if (name.isEmpty()) return;
            // "All" flags, a negative tag id and empty text are stored as null, meaning no
            // constraint.
            String flag = "All".equals(pane.getFlagFilter()) ? null : pane.getFlagFilter();
            Integer tag = pane.getTagFilterId() < 0 ? null : (Integer) pane.getTagFilterId();
            String txt = pane.getTextFilter();
            RatingsStore.get().saveFilter(name, pane.getMinRating(), flag, tag,
                    (txt == null || txt.isEmpty()) ? null : txt);
            filter.refreshSavedFiltersPanel();
        });
    }

    /**
     * Decorates a collapsible section header with a small tinted glyph.
     * Modern look only.
     */
    static void sectionIcon(Label header, String glyph, String color) {
        // In the classic look headers get no glyph.
        if (!AppPreferences.isModernLook()) return;
        Label g = new Label(glyph);
        g.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: normal;");
        header.setGraphic(g);
        header.setGraphicTextGap(7);
    }

    /** Section-title text with the matching open/closed arrow glyph. */
    static String sectionTitle(String text, boolean collapsed) {
        // The modern look puts the arrow after the text. The classic look puts it before.
        String arrow = collapsed ? "▸" : "▾";
        return AppPreferences.isModernLook()
                ? text + "  " + arrow
                : arrow + "  " + text;
    }

    /**
     * Builds the Favorites box: pinned "Home" and "Filesystem root" plus
     * a list of user-pinned folders, in a collapsible section.
     *
     * <p>Rows are rebuilt by {@link #refreshFavoritesPanel}.
     */
    private VBox buildFavoritesPanel() {
        // Rows container
        favoritesBox = new VBox(2);
        favoritesBox.setPadding(new Insets(4, 6, 6, 6));
        favoritesBox.setStyle("-fx-background-color: -cs-bg-sidebar; "
                + "-fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");

        Label header = new Label(Messages.t("sidebar.favorites_header"));
        header.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        HBox.setHgrow(header, Priority.ALWAYS);
        header.setMaxWidth(Double.MAX_VALUE);

        Button addBtn = new Button("+");
        addBtn.setTooltip(new Tooltip(Messages.t("sidebar.favorites_add_current")));
        addBtn.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 0.85em;");
        addBtn.setOnAction(ev -> _lambda$buildFavoritesPanel$0(ev));

        // Sort menu — Manual / A–Z / Z–A.
        // Manual = custom drag order; name sorts fix the display order.
        Consumer<String> setSort = v -> {
            AppPreferences.setFavoritesSortMode(v);
            refreshFavoritesPanel();
        };
        Button sortBtn = sortMenuButton(() -> List.of(
                sortModeItem("sidebar.sort_manual", "MANUAL", AppPreferences::getFavoritesSortMode, setSort),
                sortModeItem("sidebar.sort_name", "NAME", AppPreferences::getFavoritesSortMode, setSort),
                sortModeItem("sidebar.sort_name_desc", "NAME_DESC", AppPreferences::getFavoritesSortMode, setSort)));

        VBox listOuter = new VBox(2);   // wraps header + scrolling rows
        // Padding and background move to the outer wrapper so the header and the scrolling rows
        // share one frame. The inner box is cleared so the frame is not drawn twice.
        listOuter.setPadding(favoritesBox.getPadding());
        listOuter.setStyle(favoritesBox.getStyle());
        favoritesBox.setPadding(Insets.EMPTY);
        favoritesBox.setStyle("");

        ScrollPane sp = new ScrollPane(favoritesBox);
        sp.setFitToWidth(true);
        // Past 220 pixels the favorites scroll instead of pushing later sections down.
        sp.setMaxHeight(220);
        sp.getStyleClass().add("sidebar-scroll");
        sp.setStyle("-fx-background-color: transparent;");
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // Click header to toggle the list section.
        header.setCursor(Cursor.HAND);
        final String favTitle = Messages.t("sidebar.favorites_header");
        sectionIcon(header, "★", "#f5b800");
        Runnable updateFavHeader = () -> header.setText(sectionTitle(favTitle,
                AppPreferences.isFavoritesCollapsed()));
        updateFavHeader.run();
        // The collapsed state is read from preferences so the section reopens as the user left it.
        boolean initiallyCollapsed = AppPreferences.isFavoritesCollapsed();
        // Set visible and managed together so a collapsed list takes no layout space.
        sp.setVisible(!initiallyCollapsed);
        sp.setManaged(!initiallyCollapsed);
        HBox headerBox = new HBox(header, sortBtn, addBtn);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        header.setOnMouseClicked(e -> _lambda$buildFavoritesPanel$4(sp, updateFavHeader, e));
        listOuter.getChildren().addAll(headerBox, sp);

        // Populate
        refreshFavoritesPanel();
        return listOuter;
    }

    /** Popup context menu pre-scaled to the active font size (see {@link ThemeUtil}). */
    static ContextMenu scaledMenu() {
        ContextMenu cm = new ContextMenu();
        ThemeUtil.applyFontSize(cm);
        return cm;
    }

    /**
     * Makes a sidebar row of the given {@code kind} draggable for manual
     * reordering. Dropping a row on another row of the same kind passes the
     * dragged and the target value to {@code onReorder}.
     */
    void wireRowDrag(Button row, String kind, String fullPath,
                     BiConsumer<String, String> onReorder) {
        // Captured once so drag highlighting can be reverted to the row's own style.
        final String baseStyle = row.getStyle();
        row.setOnDragDetected(e -> _lambda$wireRowDrag$0(row, kind, fullPath, e));
        row.setOnDragOver(e -> _lambda$wireRowDrag$1(kind, fullPath, row, baseStyle, e));
        row.setOnDragExited(e -> _lambda$wireRowDrag$2(row, baseStyle, e));
        row.setOnDragDropped(e -> _lambda$wireRowDrag$3(kind, row, baseStyle, fullPath, onReorder, e));
    }

    /**
     * Extracts the dragged value for a sidebar-row drag of the given {@code kind}
     * — null when the drag is another kind or carries no sidebar-row payload.
     */
    private static String sidebarDragToken(Dragboard db, String kind) {
        if (db.getContent(DND_SIDEBAR_ROW) instanceof String v) {
            int i = v.indexOf('\0');
            // The payload is "kind\0value" split at the first NUL. A drag of another kind yields
            // null, so rows cannot be dropped across lists. Any later NUL stays part of the value.
            return (i >= 0 && v.substring(0, i).equals(kind)) ? v.substring(i + 1) : null;
        }
        return null;
    }

    // ── Reorder helpers + sort menus ────────────────────────────────────────

    /**
     * Moves {@code item} next to {@code before}: ahead of it when moving up,
     * after it when moving down (no-op if either is absent or they are the same).
     */
    static <T> void moveBefore(List<T> list, T item, T before) {
        int from = list.indexOf(item);
        int to = list.indexOf(before);
        if (from >= 0 && to >= 0 && from != to) {
            list.remove(from);
            // Look up `before` again after the removal, since removing `item` shifts later
            // indices. Example: [A,B,C,D], moving A onto C gives from 0 and to 2. After the
            // removal the list is [B,C,D], C sits at 1, and +1 yields [B,C,A,D]. Moving D onto B
            // gives [A,D,B,C].
            list.add(list.indexOf(before) + (from < to ? 1 : 0), item);
        }
    }

    /** A radio menu item that selects {@code value} and applies via {@code apply}. */
    private MenuItem sortModeItem(String labelKey, String value,
                                  Supplier<String> current, Consumer<String> apply) {
        RadioMenuItem item = new RadioMenuItem(Messages.t(labelKey));
        // Preselect the entry matching the stored mode.
        item.setSelected(value.equals(current.get()));
        item.setOnAction(e -> _lambda$sortModeItem$0(apply, value, e));
        return item;
    }

    /**
     * Builds the header sort button; {@code items} supplies the menu entries.
     */
    private Button sortMenuButton(Supplier<List<MenuItem>> items) {
        Button button = new Button("⇅");
        button.setTooltip(new Tooltip(Messages.t("sidebar.sort_tooltip")));
        button.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 1em;");
        button.setOnAction(e -> _lambda$sortMenuButton$0(items, button, e));
        return button;
    }

    /** Clears + repopulates the favorites rows from current preference state. */
    void refreshFavoritesPanel() {
        // Nothing to fill before the panel is built.
        if (favoritesBox == null) return;
        favoritesBox.getChildren().clear();

        File home = new File(System.getProperty("user.home"));
        File[] roots = File.listRoots();
        // Only the first filesystem root is offered. With none reported, "/" is used.
        File fsRoot = (roots != null && roots.length > 0) ? roots[0] : new File("/");

        // Built-in "place" rows (Home, root) come first and are not draggable.
        favoritesBox.getChildren().add(pinnedPlaceButton(
                "🏠  " + Messages.t("sidebar.place_home"),
                Messages.t("sidebar.home_root_tooltip"), home));

        favoritesBox.getChildren().add(pinnedPlaceButton(
                "/  " + Messages.t("sidebar.place_root"),
                Messages.t("sidebar.fs_root_tooltip"), fsRoot));

        Separator sep = new Separator();
        sep.setPadding(new Insets(3, 0, 3, 0));
        favoritesBox.getChildren().add(sep);

        // Pinned folders
        List<String> paths = AppPreferences.getFavoritePaths();
        String fsMode = AppPreferences.getFavoritesSortMode();
        // Both NAME and NAME_DESC start with "NAME". MANUAL keeps the stored order.
        if (fsMode.startsWith("NAME")) {
            Comparator<String> byName = (x, y) -> {
                // getName is empty for roots such as "/", so the full path sorts instead.
                String nx = new File(x).getName(); if (nx.isEmpty()) nx = x;
                String ny = new File(y).getName(); if (ny.isEmpty()) ny = y;
                return nx.compareToIgnoreCase(ny);
            };
            paths.sort("NAME_DESC".equals(fsMode) ? byName.reversed() : byName);
        }
        // The Home and root rows and the separator stay even when no folders are pinned.
        if (paths.isEmpty()) {
            Label empty = new Label(Messages.t("sidebar.favorites_empty"));
            empty.setStyle("-fx-text-fill: -cs-text-faint; -fx-font-size: 0.9em;");
            favoritesBox.getChildren().add(empty);
            return;
        }
        for (String p : paths) {
            File d = new File(p);
            String label = d.getName().isEmpty() ? p : d.getName();
            Button b = new Button(label);
            // Otherwise underscores in folder names would be eaten as mnemonics.
            b.setMnemonicParsing(false);  // disable _ → Alt accelerator conversion
            b.setTooltip(new Tooltip(p));
            b.setMaxWidth(Double.MAX_VALUE);
            b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;");
            b.getStyleClass().add("sidebar-row");
            // Folders that no longer exist stay listed, only dimmed.
            if (!d.isDirectory()) b.setStyle(b.getStyle() + " -fx-text-fill: -cs-text-dim;");
            b.setOnAction(ev -> _lambda$refreshFavoritesPanel$1(d, ev));
            b.setOnContextMenuRequested(ev -> _lambda$refreshFavoritesPanel$2(p, b, ev));
            wireRowDrag(b, "fav", p, (dragged, before) -> {
                // Copy the displayed order, which may already be name-sorted, then switch to
                // MANUAL. That way the dropped position is what gets stored and kept.
                ArrayList<String> order = new ArrayList<>(paths);
                moveBefore(order, dragged, before);
                AppPreferences.setFavoritePaths(order);
                AppPreferences.setFavoritesSortMode("MANUAL");
                refreshFavoritesPanel();
            });
            favoritesBox.getChildren().add(b);
        }
    }

    /** Builds the scan sidebar section. */
    private VBox buildScanPanel() {
        scanSection = new VBox(2);
        scanSection.setPadding(new Insets(4, 6, 6, 6));
        scanSection.setStyle("-fx-background-color: -cs-bg-sidebar; "
                + "-fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");

        Label hdr = new Label(Messages.t("sidebar.scan_header"));
        hdr.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        hdr.setMaxWidth(Double.MAX_VALUE);
        hdr.setTooltip(new Tooltip(Messages.t("sidebar.scan_tooltip")));
        sectionIcon(hdr, "◉", "#30d158");

        scanBox = new VBox(2);
        scanSection.getChildren().addAll(hdr, scanBox);

        // Hidden initially
        scanSection.setVisible(false);
        scanSection.setManaged(false);
        return scanSection;
    }

}
