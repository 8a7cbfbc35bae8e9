/*
 * Drives a two-pane media browser: each pane (a PaneState with id 1 or 2) is filled either from a
 * local folder, walked on the shared worker pool, or from a remote profile, and the listing is
 * published back onto the JavaFX thread. Opening an item dispatches on its kind: folders reload a
 * pane, while images and videos open the singleton fullscreen viewer over the pane's media list.
 * Viewers step through that list by calling back into openFullscreenAt, which picks the image or
 * video viewer for each item. Recursive remote scans use a per-pane generation counter so a newer
 * scan silently supersedes an older one.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.FullImageViewer;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {
  private static final Logger log = LoggerFactory.getLogger(MainController.class);

  /**
   * Cached pool of daemon threads named "fm-worker"; being daemons, leftover listing or dispose
   * jobs do not keep the JVM alive at exit.
   */
  private final ExecutorService executor =
      Executors.newCachedThreadPool(
          run -> {
            Thread t = new Thread(run, "fm-worker");
            t.setDaemon(true);
            return t;
          });

  /**
   * Connected services keyed by profile id; concurrent maps because the recursive scan reads them
   * from worker threads.
   */
  private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
  private final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
  private final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
  /**
   * Mobile source for pane 1 only; loadGridFromSource consults it after remote profiles and before
   * the local folder.
   */
  private String activeMobileDeviceId;
  private String activeMobilePath = "/";
  private javafx.scene.control.Label pane2Connecting;
  private org.controlsfx.control.GridView<FileItem> thumbnailGrid2;
  private final javafx.collections.transformation.SortedList<FileItem> sortedThumbnails2 =
      new javafx.collections.transformation.SortedList<>(filteredThumbnails2);
  /**
   * Scan generation for pane 1; loadGridRecursiveRemote increments it per scan and each scan
   * compares against the value it took.
   */
  private final java.util.concurrent.atomic.AtomicInteger recurseGen1 =
      new java.util.concurrent.atomic.AtomicInteger();
  private final java.util.concurrent.atomic.AtomicInteger recurseGen2 =
      new java.util.concurrent.atomic.AtomicInteger();

  /**
   * The id passed here (1 or 2) is what the methods below branch on to choose tables, loading
   * indicators and status text.
   */
  private final PaneState pane1 = new PaneState(1);
  private final PaneState pane2 = new PaneState(2);
  private TableView<FileItem> mediaTable1;
  private TableView<FileItem> mediaTable2;
  private javafx.scene.layout.Region secondaryActiveStrip;
  private javafx.scene.control.Label statusLabel;

  private javafx.scene.control.Label pane2SelectionStatus;
  private com.sytera.cullstack.ui.VideoPlayerControl previewPlayer;

  /**
   * Builds pane 2's view: a 2px highlight strip on top, then the grid, table and connecting
   * overlay stacked in one StackPane, then the selection status strip.
   */
  private VBox buildSecondaryGridBox() {
    thumbnailGrid2 = new org.controlsfx.control.GridView<>(sortedThumbnails2);
    int size = AppPreferences.getThumbnailSize();
    thumbnailGrid2.setCellWidth(size);
    thumbnailGrid2.setCellHeight(size);
    thumbnailGrid2.setHorizontalCellSpacing(10);
    thumbnailGrid2.setVerticalCellSpacing(10);
    thumbnailGrid2.setCellFactory(grid -> createSecondaryCell(grid));
    thumbnailGrid2.setStyle("-fx-background-color: #2b2b2b;");
    thumbnailGrid2.setFocusTraversable(true);
    installEmptyAreaMenu(thumbnailGrid2, pane2);
    // The table is built here so the drag-drop, key and back-button handlers below can attach to
    // both the grid and the table.
    mediaTable2 = buildMediaTable(pane2);
    installGridDragDrop(pane2);
    installGridKeyHandlers(pane2);
    installMouseBackButton(thumbnailGrid2, 2);
    installMouseBackButton(mediaTable2, 2);
    secondaryActiveStrip = new Region();
    secondaryActiveStrip.setStyle("-fx-background-color: #0a84ff;");
    secondaryActiveStrip.setPrefHeight(2);
    secondaryActiveStrip.setMinHeight(2);
    secondaryActiveStrip.setMaxHeight(2);
    pane2Connecting = makeConnectingOverlay();
    javafx.scene.layout.StackPane editArea =
        new javafx.scene.layout.StackPane(thumbnailGrid2, mediaTable2, pane2Connecting);
    pane2SelectionStatus = buildPaneSelectionStatusStrip();
    VBox box =
        new VBox(secondaryActiveStrip, editArea, wrapStatusStrip(pane2SelectionStatus));
    // Only the stacked edit area grows vertically; the strip stays fixed at 2px by its equal min,
    // pref and max height.
    VBox.setVgrow(editArea, Priority.ALWAYS);
    // Runs last, once the grid, table and overlay all exist, so the view mode can choose between
    // them.
    applyViewMode(pane2);
    return box;
  }

  /**
   * Dispatches in a fixed order: parent-nav entry, then remote directories by backend, then local
   * directories, then images and videos; a file that is neither image nor video does nothing.
   */
  private void openItem(FileItem fi, PaneState origin) {
    // A null origin falls back to whichever pane is currently active.
    if (origin == null) origin = activePane();
    if (fi.isParentNav()) {
      navigateBack();
      return;
    }
    if (fi.isWebDAV() && fi.isDirectory()) {
      openWebDAVFolder(fi.getProfileId(), fi.getWebdavPath(), origin);
      return;
    }
    if (fi.isSFTP() && fi.isDirectory()) {
      openSFTPFolder(fi.getProfileId(), fi.getSftpPath(), origin);
      return;
    }
    if (fi.isDropbox() && fi.isDirectory()) {
      openDropboxFolder(fi.getProfileId(), fi.getDropboxPath(), origin);
      return;
    }
    if (fi.isOneDrive() && fi.isDirectory()) {
      openOneDriveFolder(fi.getProfileId(), fi.getOneDrivePath(), origin);
      return;
    }
    if (fi.isGooglePhotos() && fi.isDirectory()) {
      openGooglePhotosLibrary(fi.getProfileId(), origin);
      return;
    }
    if (fi.isPhotos() && fi.isDirectory()) {
      openPhotosLibrary(origin);
      return;
    }
    if (fi.isMobile() && fi.isDirectory()) {
      openMobileFolder(fi.getProfileId(), fi.getMobilePath(), origin);
      return;
    }
    if (fi.isLocal() && fi.isDirectory()) {
      // Pane 2 reloads in place, while pane 1 goes through navigateToFolder.
      if (origin.id == 2) {
        loadIntoPane(fi.getLocalFile(), origin);
      } else {
        navigateToFolder(fi.getLocalFile());
      }
      return;
    }
    if (fi.isImage()) {
      openImageViewer(fi, origin);
    } else if (fi.isVideo()) {
      openVideoViewer(fi, origin);
    }
  }

  private void openImageViewer(FileItem item) {
    openImageViewer(item, pane1);
  }

  /**
   * If the inline preview player is showing or still attached, it is disposed on a worker thread
   * and the viewer opens 250 ms later back on the FX thread; otherwise the viewer opens at once.
   */
  private void openImageViewer(FileItem item, PaneState origin) {

    if (previewPlayer != null && (previewPlayer.isVisible() || previewPlayer.getParent() != null)) {
      executor.submit(
          () -> {
            try {
              // Dispose errors are swallowed so the fullscreen viewer still opens.
              previewPlayer.dispose();
            } catch (Exception ignored) {
            }
            try {
              Thread.sleep(250);
            } catch (InterruptedException ignored) {
              // Restores the interrupt flag; the viewer is still scheduled after an interrupted
              // wait.
              Thread.currentThread().interrupt();
            }
            Platform.runLater(() -> openImageViewerNow(item, origin));
          });
      return;
    }
    openImageViewerNow(item, origin);
  }

  private void openImageViewerNow(FileItem item, PaneState origin) {
    List<FileItem> list = fullscreenMediaList(origin);
    int idx = indexOfMediaItem(list, item);
    // An item not found in the pane's media list opens nothing.
    if (idx < 0) return;
    openFullscreenAt(origin, list, idx);
  }

  /**
   * Creates a fresh FullImageViewer hosted in the singleton's stage, wiring its file actions, edit
   * refresh and activity reporting back to this controller.
   */
  private void showImageInViewer(PaneState origin, List<FileItem> list, int index) {
    FullScreenMediaViewer vk = FullScreenMediaViewer.getInstance();
    FullImageViewer v =
        new FullImageViewer(
            list, index, vk.stage(), vk::hide, executor,
            this::handleDelete, this::handleCopy, this::handleCopyTo,
            this::handleMove, this::handleDuplicate);
    v.setOnEdit(this::refreshBothPanes);
    v.setActivityFactory(this::beginActivity);
    // The navigator is set on both the image viewer and the singleton so stepping from either
    // routes through openFullscreenAt and can switch between image and video.
    v.setMediaNavigator((fullList, i) -> openFullscreenAt(origin, fullList, i));
    vk.setMediaNavigator((fullList, i) -> openFullscreenAt(origin, fullList, i));
    vk.showImage(v);
  }

  private void showVideoInViewer(PaneState origin, FileItem item, List<FileItem> list, int fsIndex) {
    FullScreenMediaViewer vk = FullScreenMediaViewer.getInstance();
    vk.setActivityFactory(this::beginActivity);
    vk.setMediaNavigator((fullList, i) -> openFullscreenAt(origin, fullList, i));
    vk.showVideo(item, list, fsIndex);
  }

  /**
   * Prefers the pane's current items and falls back to its filtered list when those are null or
   * empty; keeps only images and videos, so [parent-nav, folder, a.jpg, b.mp4] becomes [a.jpg,
   * b.mp4], returned as a new mutable list.
   */
  private List<FileItem> fullscreenMediaList(PaneState origin) {
    List<FileItem> list = origin.getCurrentItems();
    if (list == null || list.isEmpty()) {
      list = origin.filtered();
    }
    if (list == null) return new ArrayList<>();
    return new ArrayList<>(
        list.stream().filter(fi -> fi.isImage() || fi.isVideo()).toList());
  }

  /**
   * Matches by equals first, then for local items by absolute path, so a FileItem rebuilt for the
   * same file still finds its slot; items without a local file match only by equals.
   */
  private int indexOfMediaItem(List<FileItem> list, FileItem item) {
    int idx = list.indexOf(item);
    if (idx >= 0) return idx;
    String itemPath = item.getLocalFile() != null ? item.getLocalFile().getAbsolutePath() : null;
    if (itemPath != null) {
      for (int i = 0; i < list.size(); i++) {
        java.io.File f = list.get(i).getLocalFile();
        if (f != null && f.getAbsolutePath().equals(itemPath)) return i;
      }
    }
    return -1;
  }

  private void openFullscreenAt(PaneState origin, List<FileItem> list, int nextIndex) {
    // Out-of-range indexes, such as stepping past either end, are ignored.
    if (list == null || nextIndex < 0 || nextIndex >= list.size()) return;
    FileItem next = list.get(nextIndex);
    if (next.isVideo()) {
      showVideoInViewer(origin, next, list, nextIndex);
    } else {
      showImageInViewer(origin, list, nextIndex);
    }
  }

  private void openVideoViewer(FileItem item) {
    openVideoViewer(item, pane1);
  }

  private void openVideoViewer(FileItem item, PaneState origin) {
    log.debug("[lifecycle] openVideoViewer called: " + (item == null ? "null" : item.getName()));

    if (previewPlayer != null && (previewPlayer.isVisible() || previewPlayer.getParent() != null)) {
      executor.submit(
          () -> {
            try {
              previewPlayer.dispose();
            } catch (Exception ignored) {
            }
            try {
              Thread.sleep(250);
            } catch (InterruptedException ignored) {
              Thread.currentThread().interrupt();
            }
            Platform.runLater(() -> openVideoViewerNow(item, origin));
          });
      return;
    }
    openVideoViewerNow(item, origin);
  }

  /**
   * Resolves the item to a file first; if FileResolver yields null the viewer is not opened.
   */
  private void openVideoViewerNow(FileItem item, PaneState origin) {
    File f = FileResolver.resolve(item);
    log.debug(
        "[lifecycle] openVideoViewerNow: " + (item == null ? "null" : item.getName())
            + "  resolved=" + (f == null ? "null" : f.getAbsolutePath()));
    if (f == null) return;
    List<FileItem> list = fullscreenMediaList(origin);
    showVideoInViewer(origin, item, list, indexOfMediaItem(list, item));
    log.debug("[lifecycle] fullscreen viewer showVideo() returned");
  }

  /**
   * Re-reads a pane's source: a remote profile if one applies, then for pane 1 a mobile device,
   * otherwise the local source folder enumerated on a worker thread.
   */
  private void loadGridFromSource(PaneState state) {
    applyPersistedSort(state);
    String profileId = null;
    ConnectionProfile.Type type = null;
    String remotePath = null;

    if (state.id == 1) {
      // Pane 1 uses its stored remote fields only while one of the four remote backends reports
      // active; pane 2 needs both profile id and type set.
      if (isWebDAVActive() || isSFTPActive() || isDropboxActive() || isOneDriveActive()) {
        profileId = pane1.remoteProfileId;
        type = pane1.remoteType;
        // A missing remote path means the root, "/".
        remotePath = pane1.remotePath == null ? "/" : pane1.remotePath;
      }
    } else {
      if (pane2.remoteProfileId != null && pane2.remoteType != null) {
        profileId = pane2.remoteProfileId;
        type = pane2.remoteType;
        remotePath = pane2.remotePath == null ? "/" : pane2.remotePath;
      }
    }

    if (profileId != null) {
      // Recursive mode takes precedence over the backend type; every other remote case returns
      // after dispatch, even for a type matched by no branch.
      if (state.getRecursive()) {
        loadGridRecursiveRemote(state, profileId, type, remotePath);
      } else if (type == ConnectionProfile.Type.WEBDAV) {
        openWebDAVFolder(profileId, remotePath, state);
      } else if (type == ConnectionProfile.Type.SFTP) {
        openSFTPFolder(profileId, remotePath, state);
      } else if (type == ConnectionProfile.Type.DROPBOX) {
        openDropboxFolder(profileId, remotePath, state);
      } else if (type == ConnectionProfile.Type.ONEDRIVE) {
        openOneDriveFolder(profileId, remotePath, state);
      } else if (type == ConnectionProfile.Type.GOOGLE_PHOTOS) {
        openGooglePhotosLibrary(profileId, state);
      } else if (type == ConnectionProfile.Type.PHOTOS) {
        openPhotosLibrary(state);
      }
      return;
    }

    if (state.id == 1 && activeMobileDeviceId != null) {
      openMobileFolder(activeMobileDeviceId, activeMobilePath, state);
      return;
    }

    File sourceDir = state.getSourceDir();
    if (sourceDir == null) return;

    boolean recursive = state.getRecursive();
    if (state.id == 1) {
      setGridLoading(true);
    }
    executor.submit(
        () -> {
          // Enumeration runs off the FX thread; only the result is applied on it.
          List<FileItem> media = enumerateMedia(sourceDir, recursive);
          Platform.runLater(
              () -> {
                // Selection keys are taken before the items are replaced, since afterwards the old
                // FileItem objects are gone from the pane.
                Set<String> prevKeys = new LinkedHashSet<>();
                for (FileItem fi : state.selected()) {
                  String k = StableKey.of(fi);
                  if (k != null) prevKeys.add(k);
                }
                FileItem prevLast = state.getLastSelection();
                String prevLastKey =
                    (prevLast == null)
                        ? null
                        : StableKey.of(prevLast);
                // The updating flag is set around the rebuild and cleared in finally even if
                // filtering throws.
                setTableUpdating(state, true);
                try {
                  state.setCurrentItems(new ArrayList<>(media));
                  state.items().setAll(media);
                  applyGridFilter(state);
                  // Reselects by stable key. Example: a.jpg and b.jpg selected, last b.jpg; if the
                  // reload lacks b.jpg, only a.jpg stays selected and, with keepLast null, the
                  // last-selection fields are left unchanged.
                  if (!prevKeys.isEmpty()) {
                    List<FileItem> keepSel = new ArrayList<>();
                    FileItem keepLast = null;
                    for (FileItem fi : media) {
                      String k = StableKey.of(fi);
                      if (k == null) continue;
                      if (prevKeys.contains(k)) keepSel.add(fi);
                      if (k.equals(prevLastKey)) keepLast = fi;
                    }
                    state.selected().clear();
                    state.selected().addAll(keepSel);
                    if (keepLast != null) {
                      state.setLastSelection(keepLast);
                      // The last-selection index is taken from the sorted view, so it is -1 if the
                      // item is filtered out.
                      state.setLastSelectionIndex(
                          state.sorted().indexOf(keepLast));
                    }
                  }
                  // The table's own selection model is rebuilt from the pane's selected set by
                  // sorted index, skipping items the filter hides.
                  javafx.scene.control.TableView<FileItem> tv =
                      state.id == 1 ? mediaTable1 : mediaTable2;
                  if (tv != null) {
                    javafx.scene.control.TableView.TableViewSelectionModel<FileItem> sm =
                        tv.getSelectionModel();
                    sm.clearSelection();
                    for (FileItem fi : state.selected()) {
                      int vi = state.sorted().indexOf(fi);
                      if (vi >= 0) sm.select(vi);
                    }
                  }
                } finally {
                  setTableUpdating(state, false);
                }
                if (state.id == 1) setGridLoading(false);
              });
        });
  }

  /**
   * Walks a remote tree on a worker thread, streaming found media to the pane in timed batches and
   * replacing everything with a sorted final list when done.
   */
  private void loadGridRecursiveRemote(
      PaneState state, String profileId, ConnectionProfile.Type type, String rootPath) {
    // Each new scan bumps the pane's generation; older scans see the mismatch and stop.
    java.util.concurrent.atomic.AtomicInteger genSeq =
        (state.id == 1) ? recurseGen1 : recurseGen2;
    final int myGen = genSeq.incrementAndGet();
    if (state.id == 1) {
      setGridLoading(true);
    } else {
      // Pane 1 sets the loading state directly; pane 2 defers it to the FX thread.
      Platform.runLater(() -> setGridLoading(true));
    }

    Platform.runLater(
        () -> {
          state.items().clear();
          state.selected().clear();
          statusLabel.setText(
              remoteBackendName(type)
                  + (state.id == 2 ? " (pane 2)" : "")
                  + ": "
                  + rootPath
                  + " (scanning…)");
        });
    executor.submit(
        () -> {
          long t0 = System.nanoTime();
          List<FileItem> media = new ArrayList<>();
          int dirGuard = 0;
          int skippedDirs = 0;
          int localReportedCount = 0;
          long lastFlushMs = t0;
          java.util.ArrayDeque<String> dirs = new java.util.ArrayDeque<>();
          // The deque is used as a stack (push/pop), so folders are walked depth first.
          dirs.push(rootPath);
          while (!dirs.isEmpty()) {
            // Checked once per folder, so a superseded scan stops within one listing call.
            if (genSeq.get() != myGen) {
              log.debug(
                  String.format(
                      "[REMOTE-RECURSE] pane=%d CANCELLED at dir %d (superseded)",
                      state.id, dirGuard));
              return;
            }
            String dir = dirs.pop();
            dirGuard++;
            List<FileItem> children;
            try {
              if (type == ConnectionProfile.Type.WEBDAV) {
                WebDAVService svc = webDAVServices.get(profileId);
                // A missing or disconnected service ends the walk; what was found so far is still
                // published below.
                if (svc == null || !svc.isConnected()) break;
                children = svc.listFiles(dir);
              } else if (type == ConnectionProfile.Type.SFTP) {
                SFTPService svc = sftpServices.get(profileId);
                if (svc == null || !svc.isConnected()) break;
                children = svc.listFiles(dir);
              } else {
                DropboxService svc = dropboxServices.get(profileId);
                if (svc == null || !svc.isConnected()) break;
                children = svc.listFiles(dir);
              }
            } catch (Exception ex) {
              // A folder whose listing throws is counted and skipped; the walk continues with the
              // rest.
              skippedDirs++;
              log.warn("  skip " + dir + ": " + ex.getMessage());
              continue;
            }
            for (FileItem c : children) {
              if (c.isDirectory()) {
                dirs.push(remoteDirPath(type, c));
              } else if (isVisibleMediaFilename(c.getName())) {
                media.add(c);
              }
            }
            // Both this and lastFlushMs hold nanoTime values, so dividing the difference by
            // 1,000,000 gives milliseconds.
            long nowMs = System.nanoTime();
            // Flushes only new media and at most about every 500 ms. Example: with 40 already
            // reported and 65 found, the batch is items 40..64 and the reported count becomes 65.
            if (media.size() > localReportedCount && (nowMs - lastFlushMs) / 1_000_000L > 500L) {
              java.util.ArrayList<FileItem> batch =
                  new java.util.ArrayList<>(media.subList(localReportedCount, media.size()));
              // Copies for the lambda, since the loop keeps changing dirGuard and the media list.
              int curDirs = dirGuard;
              int curMedia = media.size();
              localReportedCount = media.size();
              lastFlushMs = nowMs;
              Platform.runLater(
                  () -> {
                    // Rechecked on the FX thread because a newer scan may have started after this
                    // batch was queued.
                    if (genSeq.get() != myGen) return;
                    state.items().addAll(batch);
                    applyGridFilter(state);
                    statusLabel.setText(
                        remoteBackendName(type)
                            + (state.id == 2 ? " (pane 2)" : "")
                            + ": "
                            + rootPath
                            + " (scanning)"
                            + "  |  "
                            + curMedia
                            + " media  |  "
                            + curDirs
                            + " folders");
                  });
            }
          }
          long t1 = System.nanoTime();
          if (genSeq.get() != myGen) {
            log.debug(
                String.format(
                    "[REMOTE-RECURSE] pane=%d CANCELLED at end (superseded)", state.id));
            return;
          }
          if (skippedDirs > 0) {
            log.debug(
                String.format(
                    "[REMOTE-RECURSE] skipped %d dirs due to errors", skippedDirs));
          }
          log.debug(
              String.format(
                  "[REMOTE-RECURSE] pane=%d dirs=%d media=%d  %.3f s  root=%s",
                  state.id, dirGuard, media.size(), (t1 - t0) / 1_000_000_000.0, rootPath));
          List<FileItem> finalMedia = new ArrayList<>(media);
          // The final list is sorted naturally and case-insensitively by file name alone, so files
          // from different folders interleave by name.
          finalMedia.sort(Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
          int finalDirGuard = dirGuard;
          Platform.runLater(
              () -> {
                if (genSeq.get() != myGen) return;
                long u0 = System.nanoTime();
                state.setCurrentItems(new ArrayList<>(finalMedia));
                // Replaces the batched, unsorted items with the sorted final list and drops any
                // selection made during the scan.
                state.items().setAll(finalMedia);
                state.selected().clear();
                applyGridFilter(state);
                setGridLoading(false);
                statusLabel.setText(
                    remoteBackendName(type)
                        + (state.id == 2 ? " (pane 2)" : "")
                        + ": "
                        + rootPath
                        + " (recursive)  |  "
                        + finalMedia.size()
                        + " media  |  "
                        + finalDirGuard
                        + " folders");
                log.debug(
                    String.format(
                        "[REMOTE-RECURSE] UI     pane=%d items=%d filtered=%d  mode=%s  %.3f s",
                        state.id,
                        state.items().size(),
                        state.filtered().size(),
                        state.getViewMode(),
                        (System.nanoTime() - u0) / 1_000_000_000.0));
              });
        });
  }

  /**
   * Label for status text; types without a name of their own show as "Remote".
   */
  private static String remoteBackendName(ConnectionProfile.Type type) {
    if (type == ConnectionProfile.Type.WEBDAV) return "WebDAV";
    if (type == ConnectionProfile.Type.SFTP) return "SFTP";
    if (type == ConnectionProfile.Type.DROPBOX) return "Dropbox";
    return "Remote";
  }

  /**
   * Returns the path the backend expects for listing that folder, or null for other types.
   */
  private static String remoteDirPath(ConnectionProfile.Type type, FileItem item) {
    if (type == ConnectionProfile.Type.WEBDAV) return item.getWebdavPath();
    if (type == ConnectionProfile.Type.SFTP) return item.getSftpPath();
    if (type == ConnectionProfile.Type.DROPBOX) return item.getDropboxPath();
    return null;
  }

  /**
   * Lists media under a folder: recursively as a flat name-sorted file list, or one level deep
   * with folders and a parent entry.
   */
  private java.util.List<FileItem> enumerateMedia(java.io.File sourceDir, boolean recursive) {
    java.util.List<FileItem> list = new java.util.ArrayList<>();
    boolean showHidden = AppPreferences.isShowHidden();
    if (recursive) {
      try {
        java.util.List<java.nio.file.Path> paths = new java.util.ArrayList<>();
        // Folders that cannot be read are skipped so the rest of the tree is still listed.
        java.nio.file.Files.walkFileTree(
            sourceDir.toPath(),
            new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
              @Override
              public java.nio.file.FileVisitResult visitFile(
                  java.nio.file.Path p, java.nio.file.attribute.BasicFileAttributes attrs) {
                paths.add(p);
                return java.nio.file.FileVisitResult.CONTINUE;
              }

              @Override
              public java.nio.file.FileVisitResult visitFileFailed(
                  java.nio.file.Path p, java.io.IOException e) {
                log.warn("  skip " + p + ": " + e.getMessage());
                return java.nio.file.FileVisitResult.CONTINUE;
              }
            });
        paths.stream().filter(p -> java.nio.file.Files.isRegularFile(p))
         .map(java.nio.file.Path::toFile)
         .filter(f -> showHidden || !f.isHidden())
         .filter(f -> ImageService.isImageFile(f) || ImageService.isVideoFile(f))
         .sorted(java.util.Comparator.comparing(java.io.File::getName,
                 com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE))
         .map(FileItem::ofLocal)
         .forEach(list::add);
      } catch (Exception ex) {
        // Any exception from the walk is logged and whatever the list holds, often nothing, is
        // returned.
        log.error("Recursive walk failed for " + sourceDir + ": " + ex.getMessage());
      }
    } else {
      // The parent entry is added first, except at a filesystem root or an external volume root.
      if (sourceDir.getParentFile() != null && !isExternalVolumeRoot(sourceDir)) {
        list.add(FileItem.parentNav());
      }
      java.io.File[] files = sourceDir.listFiles();
      // listFiles returns null for unreadable folders; the list may then hold only the parent
      // entry.
      if (files == null) return list;
      java.util.Arrays.stream(files)
       .filter(f -> showHidden || !f.isHidden())
       .filter(f -> f.isDirectory() || ImageService.isImageFile(f) || ImageService.isVideoFile(f))
       .sorted(java.util.Comparator.comparing((java.io.File f) -> !f.isDirectory())
               .thenComparing(java.io.File::getName,
                       com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE))
       .map(FileItem::ofLocal)
       .forEach(list::add);
    }
    return list;
  }

  /**
   * Returns the same array when hidden files are shown, a new filtered array otherwise, and null
   * for null input.
   */
  private static File[] filterVisible(File[] files) {
    if (files == null) return null;
    if (AppPreferences.isShowHidden()) return files;
    return Arrays.stream(files).filter(f -> !f.isHidden()).toArray(File[]::new);
  }
}
