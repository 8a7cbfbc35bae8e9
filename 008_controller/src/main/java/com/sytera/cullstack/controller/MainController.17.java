package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FavoritesStore;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.EOFException;
import java.io.File;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.http.ConnectionClosedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {
    
    private static final Logger log = LoggerFactory.getLogger(MainController.class);
    
    private File currentLocalDir;

    private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    private final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
    
    private VBox favoritesBox;
    private ProgressIndicator gridLoadingIndicator;
    // True while a folder listing runs; together with pendingThumbnails it keeps
    // the grid spinner up (see updateSpinnerVisibility).
    private volatile boolean listingInProgress;
    private final AtomicInteger pendingThumbnails = new AtomicInteger();
    // Set by cancelPendingLoads for the current folder's load; cleared again once
    // the listing and the thumbnail backlog have drained.
    private volatile boolean gridLoadsCanceled;

    // ── Split-grid state ─────────────────────────────────────────────────────
    
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    private int activeGridPane = 1;
    private boolean splitGridEnabled = false;

    // ── Preview-load state ──────────────────────────────────────────────
    private ProgressIndicator previewSpinner;
    private PauseTransition previewSpinnerDelay;
    private final AtomicInteger previewLoadEpoch =
            new AtomicInteger(0);
    private Label previewInfoLabel;
    private static final DataFormat DND_SIDEBAR_ROW =
            new DataFormat("application/x-cullstack-sidebar-row");

    private void setColorLabelBatch(List<FileItem> items, RatingsStore.ColorLabel label) {
        if (items == null || items.isEmpty()) {
            return;
        }
        RatingsStore ratings = RatingsStore.get();
        Map<FileItem, RatingsStore.ColorLabel> oldColors = new LinkedHashMap<>();
        for (FileItem item : items) {
            if (item == null || item.isDirectory()) {
                continue;
            }
            oldColors.put(item, ratings.getColor(item));
        }
        if (oldColors.isEmpty()) {
            return;
        }

        UndoStack.get().push(new UndoStack.Command(
                () -> oldColors.keySet().forEach(item -> ratings.setColor(item, label)),
                () -> oldColors.forEach(ratings::setColor),
                (label == RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + label + " on ")
                + oldColors.size()));
    }

    private void clearFlagBatch(List<FileItem> items) {
        RatingsStore ratings = RatingsStore.get();
        Map<FileItem, RatingsStore.Flag> oldFlags = new LinkedHashMap<>();
        for (FileItem item : items) {
            if (item.isDirectory()) {
                continue;
            }
            RatingsStore.Flag oldFlag = ratings.getFlag(item);
            if (oldFlag != RatingsStore.Flag.NONE) {
                oldFlags.put(item, oldFlag);
            }
        }
        if (oldFlags.isEmpty()) {
            return;
        }
        UndoStack.get().push(new UndoStack.Command(
                () -> oldFlags.keySet().forEach(item -> ratings.setFlag(item, RatingsStore.Flag.NONE)),
                () -> oldFlags.forEach(ratings::setFlag),
                "Clear flag on " + oldFlags.size()));
    }

    private void toggleFlagBatch(List<FileItem> items, RatingsStore.Flag targetFlag) {
        RatingsStore ratings = RatingsStore.get();
        Map<FileItem, RatingsStore.Flag> oldFlags = new LinkedHashMap<>();
        for (FileItem item : items) {
            if (!item.isDirectory()) {
                oldFlags.put(item, ratings.getFlag(item));
            }
        }
        if (oldFlags.isEmpty()) {
            return;
        }
        RatingsStore.Flag newFlag = oldFlags.values().stream().anyMatch(flag -> flag == targetFlag)
                ? RatingsStore.Flag.NONE : targetFlag;
        UndoStack.get().push(new UndoStack.Command(
                () -> oldFlags.keySet().forEach(item -> ratings.setFlag(item, newFlag)),
                () -> oldFlags.forEach(ratings::setFlag),
                (newFlag == RatingsStore.Flag.NONE ? "Clear " : "Set ")
                + targetFlag + " on " + oldFlags.size()));
    }

    private void batchDelete(List<FileItem> items, PaneState state) {
        Set<File> parentDirsToRefresh = items.stream()
                .filter(item -> item != null && item.isLocal()
                        && item.getLocalFile() != null
                        && !item.isParentNav() && !item.isHeader())
                .map(item -> item.getLocalFile().getParentFile())
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<RemoteDest> remoteDestsToRefresh = items.stream()
                .filter(item -> item != null && !item.isParentNav() && !item.isHeader())
                .filter(FileItem::isRemote)
                .filter(item -> !item.isPhotos() && !item.isGooglePhotos())
                .map(item -> new RemoteDest(item.getSource(), item.getProfileId(),
                        parentOfRemotePath(remotePathOf(item))))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        deleteItems(items, deleted -> {
            showStatusMessage("Deleted " + deleted + " / " + items.size());
            state.selected().clear();
            reloadPaneInPlace(state);
            if (splitGridEnabled) {
                PaneState other = state.id == 1 ? pane2 : pane1;
                if (other != null) {
                    reloadPaneInPlace(other);
                }
            }
            parentDirsToRefresh.forEach(this::refreshTreeNodeFor);
            remoteDestsToRefresh.forEach(dest ->
                    refreshRemoteTreeNode(dest.source(), dest.profileId(), dest.path()));
        });
    }

    private void setGridLoading(boolean loading) {
        listingInProgress = loading;
        updateSpinnerVisibility();
    }

    // Shows the grid spinner while the folder listing is running, OR while thumbnail loads
    // are still pending — unless the current load has been canceled.
    // When listing has finished and all grid thumbnails are done, the spinner is always hidden.
    private void updateSpinnerVisibility() {
        if (gridLoadingIndicator == null) return;
        Runnable r = () -> {
            boolean busy = listingInProgress || activeCellThumbnails() > 0;
            if (!busy) {
                // Folder fully loaded — reset for the next one.
                gridLoadsCanceled = false;
            }

            // Show spinner while a folder load is in progress AND the user hasn't canceled it.
            // gridLoadsCanceled is set by cancelPendingLoads and cleared once thumbnails drain.
            gridLoadingIndicator.setVisible(busy && !gridLoadsCanceled);
        };
        if (Platform.isFxApplicationThread()) r.run(); else Platform.runLater(r);
    }

    /**
     * Cancels the pending loads: advances the preview-load epoch, stops any pending
     * preview spinner, shows a cancellation notice in the preview info label and
     * hides the grid spinner for the current load.
     */
    private void cancelPendingLoads() {
        // Advance the epoch so that loads started under the old epoch can tell they are stale.
        previewLoadEpoch.incrementAndGet();
        // Also cancel any pending preview-load spinner reveal.
        if (previewSpinnerDelay != null) {
            previewSpinnerDelay.stop();
        }
        if (previewSpinner != null) {
            previewSpinner.setVisible(false);
        }
        if (previewInfoLabel != null) {
            previewInfoLabel.setText(Messages.t("status.load_canceled"));
        }

        // Mark the load as canceled for THIS folder only — gridLoadsCanceled is cleared by
        // updateSpinnerVisibility once the backlog drains.
        gridLoadsCanceled = true;
        updateSpinnerVisibility();
    }

    /**
     * Number of thumbnail jobs currently keeping the grid spinner up
     * (see {@link #pendingThumbnails}).
     */
    private int activeCellThumbnails() {
        return pendingThumbnails.get();
    }

    /**
     * Detect a connection-closed exception coming out of a WebDAV operation
     * and surface it cleanly to the user.
     * <p>
     * Returns {@code true} if the exception was a connection-closed indicator
     * and the caller should NOT render its own error dialog.
     */
    private boolean handleWebDAVDisconnect(String profileId, Exception e) {
        WebDAVService service = webDAVServices.get(profileId);
        if (service == null) {
            return false;
        }
        // Detect the specific "socket closed / connection reset" family of messages.
        String msg = e == null ? "" : String.valueOf(e.getMessage()).toLowerCase();
        String cause = e == null ? "" : String.valueOf(e.getCause() == null ? "" : e.getCause().getMessage())
                .toLowerCase();
        boolean isClosed = msg.contains("socket closed")
                || msg.contains("connection reset")
                || msg.contains("connection closed")
                || msg.contains("broken pipe")
                || cause.contains("socket closed")
                || cause.contains("connection reset")
                || (e instanceof SocketException)
                || (e instanceof ConnectionClosedException);
        if (!isClosed) {
            return false;
        }
        // Tear down the dead service cleanly
        try { service.close(); } catch (Exception ignore) {}
        webDAVServices.remove(profileId);
        FileResolver.registerWebDAV(profileId, null);
        Platform.runLater(() -> {
            Alert alert = ownedAlert(Alert.AlertType.WARNING,
                    "WebDAV connection was closed by the server or network.\n" +
                    "Please reconnect via Connection → Manage Connections.",
                    ButtonType.OK);
            alert.setTitle(Messages.t("dlg.disconnect_webdav.title"));
            alert.setHeaderText(null);
            alert.showAndWait();
            // Force a tree rebuild so the disconnected node disappears
            if (profileId.equals(pane1.remoteProfileId)) {
                clearActiveSession();
                if (currentLocalDir != null) {
                    openLocalDirectory(currentLocalDir);
                }
            }
            rebuildFolderTree();
        });
        return true;
    }

    /**
     * Detect an SFTP connection-drop exception and surface it cleanly.
     * Anchored to {@link #sftpServices} already existing before the call,
     * so we only suppress the stack trace when we'd otherwise paint a
     * generic failure. Mirrors {@link #handleWebDAVDisconnect}.
     */
    private boolean handleSFTPDisconnect(String profileId, Exception e) {
        SFTPService service = sftpServices.get(profileId);
        if (service == null) {
            return false;
        }
        String msg = e == null ? "" : String.valueOf(e.getMessage()).toLowerCase();
        String cause = e == null ? "" : String.valueOf(e.getCause() == null ? "" : e.getCause().getMessage())
                .toLowerCase();
        boolean isClosed = msg.contains("socket closed")
                || msg.contains("connection reset")
                || msg.contains("connection closed")
                || msg.contains("broken pipe")
                || msg.contains("channel closed")
                || msg.contains("not connected")
                || cause.contains("socket closed")
                || cause.contains("connection reset")
                || (e instanceof SocketException)
                || (e instanceof EOFException);
        if (!isClosed) {
            return false;
        }
        try { service.close(); } catch (Exception ignore) {}
        sftpServices.remove(profileId);
        FileResolver.registerSFTP(profileId, null);
        Platform.runLater(() -> {
            Alert alert = ownedAlert(Alert.AlertType.WARNING,
                    "SFTP connection was closed by the server or network.\n" +
                    "Please reconnect via Connection → Manage Connections.",
                    ButtonType.OK);
            alert.setTitle(Messages.t("dlg.disconnect_sftp.title"));
            alert.setHeaderText(null);
            alert.showAndWait();
            if (profileId.equals(pane1.remoteProfileId)) {
                clearActiveSession();
                if (currentLocalDir != null) {
                    openLocalDirectory(currentLocalDir);
                }
            }
            rebuildFolderTree();
        });
        return true;
    }

    private PaneState activePaneState() {
        return activeGridPane == 2 && splitGridEnabled ? pane2 : pane1;
    }

    private File activeSourceDir() {
        if (activeGridPane == 2 && splitGridEnabled && pane2.getSourceDir() != null) {
            return pane2.getSourceDir();
        }
        return pane1.getSourceDir() != null ? pane1.getSourceDir() : currentLocalDir;
    }

    private void refreshCurrentView() {
        log.debug("[refresh] activeGridPane=" + activeGridPane
                + " splitGrid=" + splitGridEnabled
                + " webdavActive=" + isWebDAVActive()
                + " sftpActive=" + isSFTPActive()
                + " dropboxActive=" + isDropboxActive()
                + " pane1.remoteProfileId=" + pane1.remoteProfileId
                + " pane1.remotePath=" + pane1.remotePath);
        // Reload ONLY the active pane in place — no folder-tree rebuild.
        if (activeGridPane == 2 && splitGridEnabled) {
            reloadPaneInPlace(pane2);
        } else {
            reloadPaneInPlace(pane1);
        }
    }

    /**
     * Re-reads the given pane's current folder in place: re-fetches the remote listing for
     * a remote-bound pane, or re-scans the local directory for a local one. Never rebuilds
     * the folder (source) tree.
     */
    private void reloadPaneInPlace(PaneState state) {
        if (state == null) return;
        if (state.id == 2) {
            if (pane2.remoteType != null && pane2.remoteProfileId != null) {
                String path = pane2.remotePath == null ? "/" : pane2.remotePath;
                switch (pane2.remoteType) {
                    case WEBDAV -> openWebDAVFolder(pane2.remoteProfileId, path, pane2);
                    case SFTP -> openSFTPFolder(pane2.remoteProfileId, path, pane2);
                    case DROPBOX -> openDropboxFolder(pane2.remoteProfileId, path, pane2);
                    case ONEDRIVE -> openOneDriveFolder(pane2.remoteProfileId, path, pane2);
                    case GOOGLE_PHOTOS -> openGooglePhotosLibrary(pane2.remoteProfileId, pane2);
                    default -> {
                        File d = pane2.getSourceDir();
                        if (d != null) loadIntoPane(d, pane2);
                    }
                }
            } else {
                File d = pane2.getSourceDir();
                if (d != null) loadIntoPane(d, pane2);
            }
            return;
        }
        // Pane 1: prefer its remote backend when bound, falling back to Photos/local.
        if (isWebDAVActive() && activeWebDAV() != null) {
            openWebDAVFolder(pane1.remoteProfileId,
                    pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isSFTPActive() && activeSFTP() != null) {
            openSFTPFolder(pane1.remoteProfileId,
                    pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isDropboxActive() && activeDropbox() != null) {
            openDropboxFolder(pane1.remoteProfileId,
                    pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isOneDriveActive() && activeOneDrive() != null) {
            openOneDriveFolder(pane1.remoteProfileId,
                    pane1.remotePath == null ? "/" : pane1.remotePath, pane1);
        } else if (isGooglePhotosActive() && activeGooglePhotos() != null) {
            openGooglePhotosLibrary(pane1.remoteProfileId, pane1);
        } else if (isPhotosActive()) {
            openPhotosLibrary(pane1);
        } else if (currentLocalDir != null) {
            reloadCurrentLocalDirectory();
        }
    }

    private void refreshBothPanes() {
        refreshCurrentView();
        if (splitGridEnabled) {
            reloadPaneInPlace(activeGridPane == 2 ? pane1 : pane2);
        }
    }

    @SuppressWarnings("unchecked")
    private void saveCurrentFilterAs(PaneState state) {
        if (!requireGate(FeatureGate::smartCollections)) return;
        TextInputDialog dialog = owned(new TextInputDialog());
        dialog.setTitle(Messages.t("dlg.save_filter.title"));
        dialog.setHeaderText(Messages.t("dlg.save_filter.header"));
        dialog.setContentText(Messages.t("dlg.save_filter.content"));

        dialog.showAndWait().ifPresent(name -> {
            String trimmed = name.trim();
            if (trimmed.isEmpty()) return;

            String flag = "All".equals(state.getFlagFilter()) ? null : state.getFlagFilter();
            Integer tagId = state.getTagFilterId() < 0 ? null : state.getTagFilterId();
            String text = state.getTextFilter();
            RatingsStore.get().saveFilter(trimmed, state.getMinRating(),
                    flag, tagId, text == null || text.isEmpty() ? null : text);
            refreshSavedFiltersPanel();
        });
    }

    private void applySavedFilter(RatingsStore.SavedFilter filter, PaneState state) {
        state.setMinRating(filter.minStars());
        state.setFlagFilter(filter.flag() == null ? "All" : filter.flag());
        state.setTextFilter(filter.textQuery() == null ? "" : filter.textQuery().toLowerCase());
        state.setTagFilterId(filter.tagId() == null ? -1 : filter.tagId());
        applyGridFilter(state);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Favorites panel
    // ════════════════════════════════════════════════════════════════════════
    
    private VBox buildFavoritesPanel() {
        favoritesBox = new VBox(2);
        favoritesBox.setPadding(new Insets(4, 6, 6, 6));
        favoritesBox.setStyle("-fx-background-color: #252525; -fx-border-color: #333; -fx-border-width: 0 0 1 0;");

        Label header = new Label(Messages.t("sidebar.favorites_header"));
        header.setStyle("-fx-text-fill: #888; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        HBox.setHgrow(header, Priority.ALWAYS);
        header.setMaxWidth(Double.MAX_VALUE);

        Button addBtn = new Button("+");
        addBtn.setTooltip(new Tooltip(Messages.t("sidebar.favorites_add_current")));
        addBtn.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 0.85em;");
        addBtn.setOnAction(e -> {
            File dir = currentLocalDir != null ? currentLocalDir : AppPreferences.getLastOpenDir();
            if (dir == null) return;
            FavoritesStore.get().add(FavoritesStore.Type.LOCAL_DIR,
                    dir.getName(), dir.getAbsolutePath(), null);
            refreshFavoritesPanel();
        });

        Consumer<String> setFavSort = mode -> {
            AppPreferences.setFavoritesSortMode(mode);
            refreshFavoritesPanel();
        };
        Button favSortBtn = sortMenuButton(() -> List.of(
                sortModeItem("sidebar.sort_manual",    "MANUAL",    AppPreferences::getFavoritesSortMode, setFavSort),
                sortModeItem("sidebar.sort_name",      "NAME",      AppPreferences::getFavoritesSortMode, setFavSort),
                sortModeItem("sidebar.sort_name_desc", "NAME_DESC", AppPreferences::getFavoritesSortMode, setFavSort)
        ));

        VBox wrapper = new VBox(2);
        wrapper.setPadding(favoritesBox.getPadding());
        wrapper.setStyle(favoritesBox.getStyle());
        favoritesBox.setPadding(Insets.EMPTY);
        favoritesBox.setStyle("");

        // Wrap the inner VBox in a height-capped ScrollPane so long favorites lists scroll
        // within the panel.
        ScrollPane favScroll = new ScrollPane(favoritesBox);
        favScroll.setFitToWidth(true);
        favScroll.setMaxHeight(220);
        favScroll.getStyleClass().add("sidebar-scroll");
        favScroll.setStyle("-fx-background-color: transparent;");
        favScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // Clickable/collapsible header row: "▾ Favorites" / "▸ Favorites".
        header.setCursor(Cursor.HAND);
        final String favHeaderText = Messages.t("sidebar.favorites_header");
        Runnable syncFavHeaderLabel = () -> {
            header.setText((AppPreferences.isFavoritesCollapsed() ? "▸  " : "▾  ")
                    + favHeaderText);
        };
        syncFavHeaderLabel.run();
        boolean startCollapsed = AppPreferences.isFavoritesCollapsed();
        favScroll.setVisible(!startCollapsed);
        favScroll.setManaged(!startCollapsed);
        header.setOnMouseClicked(ev -> {
            boolean nowCollapsed = !AppPreferences.isFavoritesCollapsed();
            AppPreferences.setFavoritesCollapsed(nowCollapsed);
            syncFavHeaderLabel.run();
            favScroll.setVisible(!nowCollapsed);
            favScroll.setManaged(!nowCollapsed);
        });

        HBox headerRow = new HBox(header, favSortBtn, addBtn);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        wrapper.getChildren().addAll(headerRow, favScroll);
        refreshFavoritesPanel();
        return wrapper;
    }

    /** ContextMenu with UI-font-size honoured — see ThemeUtil.applyFontSize. */
    private static ContextMenu scaledMenu() {
        ContextMenu cm = new ContextMenu();
        ThemeUtil.applyFontSize(cm);
        return cm;
    }

    /**
     * Drag-to-reorder support for sidebar rows.
     * The drag payload is {@code type + 0 + key}; a drop on row B carrying a payload
     * of the same type and a different key calls {@code onReorder.accept(draggedKey,
     * targetKey)}.
     */
    private void wireRowDrag(Button row, String type, String key,
                             BiConsumer<String, String> onReorder) {
        String idleStyle = row.getStyle();
        row.setOnDragDetected(ev -> {
            Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(DND_SIDEBAR_ROW, type + '\u0000' + key);
            db.setContent(content);
            ev.consume();
        });
        row.setOnDragOver(ev -> {
            String dragged = sidebarDragToken(ev.getDragboard(), type);
            if (dragged != null && !dragged.equals(key)) {
                ev.acceptTransferModes(TransferMode.MOVE);
                row.setStyle("-fx-background-color: rgba(100,160,255,0.25); "
                        + "-fx-border-color: #6af; -fx-border-width: 0 0 0 3;");
            }
            ev.consume();
        });
        row.setOnDragExited(ev -> { row.setStyle(idleStyle); ev.consume(); });
        row.setOnDragDropped(ev -> {
            row.setStyle(idleStyle);
            String dragged = sidebarDragToken(ev.getDragboard(), type);
            if (dragged != null && !dragged.equals(key)) {
                onReorder.accept(dragged, key);
                ev.setDropCompleted(true);
            }
            ev.consume();
        });
    }

    private static String sidebarDragToken(Dragboard db, String type) {
        if (!(db.getContent(DND_SIDEBAR_ROW) instanceof String token)) return null;
        int sep = token.indexOf('\u0000');
        if (sep < 0 || !token.substring(0, sep).equals(type)) return null;
        return token.substring(sep + 1);
    }

    /** Moves {@code moved} to the position currently held by {@code target}. */
    private static <T> void moveBefore(List<T> list, T moved, T target) {
        int from = list.indexOf(moved);
        int to = list.indexOf(target);
        if (from < 0 || to < 0 || from == to) return;
        list.remove(from);
        list.add(list.indexOf(target) + (from < to ? 1 : 0), moved);
    }

    /** A radio item in a sort popup menu; selecting it passes its mode to the setter. */
    private MenuItem sortModeItem(String labelKey, String modeName,
                                  Supplier<String> current,
                                  Consumer<String> setter) {
        RadioMenuItem item = new RadioMenuItem(Messages.t(labelKey));
        item.setSelected(modeName.equals(current.get()));
        item.setOnAction(e -> setter.accept(modeName));
        return item;
    }

    /** A small "⇅" popup-menu button, built fresh on open so checks reflect live state. */
    private Button sortMenuButton(Supplier<List<MenuItem>> items) {
        Button btn = new Button("⇅");
        btn.setTooltip(new Tooltip(Messages.t("sidebar.sort_tooltip")));
        btn.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 1em;");
        btn.setOnAction(e -> {
            ContextMenu cm = scaledMenu();
            cm.getItems().setAll(items.get());
            cm.show(btn, javafx.geometry.Side.BOTTOM, 0, 0);
        });
        return btn;
    }

    private record RemoteDest(FileItem.Source source, String profileId, String path) {

        static RemoteDest fromItem(FileItem item) {
            if (item == null || item.isParentNav() || item.isHeader() || !item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE -> new RemoteDest(item.getSource(),
                        item.getProfileId(), stripTrailingSlash(path));
                default -> null;
            };
        }
    }
}
