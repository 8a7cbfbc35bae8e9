package com.sytera.cullstack.controller;
import static com.sytera.cullstack.util.Messages.t;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.EmbeddedMetadataImport;
import com.sytera.cullstack.service.Fingerprints;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.Relink;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteSidecars;
import com.sytera.cullstack.service.SidecarCleanup;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.Crash;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

  static final Logger log = LoggerFactory.getLogger(MainController.class);

  final ExecutorService executor = Crash.cachedPool("fm-worker");

  Stage primaryStage;
  /** Id of the pane whose grid is currently active. */
  int activeGridPane = 1;
  /** Per-pane relink notices, so a relink in one folder never shows a banner in the other pane. */
  private final RelinkBanner relinkBanner1 = new RelinkBanner();
  private final RelinkBanner relinkBanner2 = new RelinkBanner();

  final FileActions fileActions = new FileActions(this);

  /** Single low-priority daemon thread for remote-folder relink and sidecar work. */
  private final ExecutorService remoteFolderWorker = Executors.newSingleThreadExecutor(runnable -> {
    Thread t = new Thread(runnable, "remote-folder-opened");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    return t;
  });

  /** Assigns / clears "tag slot N" of the user-tag palette on every selected file: removes the
   *  tag when all of them already have it, else adds it. The change is pushed as an undoable
   *  command. */
  private void quickTagSelection(int slot, List<FileItem> sel) {
    // A missing tags feature stops here, before the selection or palette is read.
    if (!requireGate(FeatureGate::tags)) return;
    var store = RatingsStore.get();
    var palette = store.userTags();
    // Slots are 1-based, so slot 3 maps to palette index 2. A slot past the palette's end only
    // reports that it is empty. Callers only pass slots above 0.
    if (slot > palette.size()) {
      showStatusMessage(t("culling.tag.empty_slot", slot));
      return;
    }
    RatingsStore.Tag tag = palette.get(slot - 1);
    List<FileItem> files = sel.stream()
        .filter(f -> f != null && !f.isDirectory() && !f.isParentNav() && !f.isHeader())
        .toList();
    if (files.isEmpty()) return;
    // The tag is removed only when every file already carries it. Mixed selections get it added to
    // all.
    boolean remove = files.stream()
        .allMatch(f -> store.tagsForFile(f).stream().anyMatch(t -> t.id() == tag.id()));
    // Per-file state is captured before the command is pushed, so undo restores each file's own
    // previous state rather than inverting the bulk action.
    Set<FileItem> hadTag = new HashSet<>();
    for (FileItem f : files) {
      if (store.tagsForFile(f).stream().anyMatch(t -> t.id() == tag.id())) hadTag.add(f);
    }
    UndoStack.get().push(new UndoStack.Command(
        () -> {
          for (FileItem f : files) {
            if (remove) store.removeTagFromFile(f, tag.id());
            else store.addTagToFile(f, tag.id());
          }
        },
        () -> {
          for (FileItem f : files) {
            if (hadTag.contains(f)) store.addTagToFile(f, tag.id());
            else store.removeTagFromFile(f, tag.id());
          }
        },
        (remove ? "Untag " : "Tag ") + files.size() + " item(s) " + tag.name()));
    refreshTagsPanel();
    showStatusMessage(t(remove ? "grid.tag.removed" : "grid.tag.added", tag.name(), files.size()));
  }

  /** Grid key handling for one pane: stack open/close (S, Esc), clearing the selection (Esc),
   *  select all, delete, rename (F2), navigation, quick tags, ratings, flags, color labels and
   *  comments, applied to the whole selection. */
  void handleGridKey(KeyEvent e, PaneState ctx) {
    // The order of these checks matters. With a stack open, Esc only closes the stack. A second
    // Esc then clears the selection.
    if (e.getCode() == KeyCode.ESCAPE && !e.isShortcutDown() && !e.isShiftDown() && !e.isAltDown()
        && ctx.getOpenStackId() != null) {
      closeStack(ctx);
      e.consume();
      return;
    }
    // S toggles: it closes an open stack, otherwise it opens the stack holding the last selected
    // item. Unmodified S on an unstacked item falls through.
    if (e.getCode() == KeyCode.S && !e.isShortcutDown() && !e.isShiftDown() && !e.isAltDown()) {
      if (ctx.getOpenStackId() != null) {
        closeStack(ctx);
        e.consume();
        return;
      }
      FileItem selectedItem = ctx.getLastSelection();
      String stackId = selectedItem == null ? null : ctx.stacks().stackId(StableKey.of(selectedItem));
      if (stackId != null) {
        openStack(stackId, ctx);
        e.consume();
        return;
      }
    }
    // Esc clears this pane's selection and back-cursor.
    if (e.getCode() == KeyCode.ESCAPE && !e.isShortcutDown() && !e.isShiftDown()
        && !e.isAltDown() && (!ctx.selected().isEmpty() || ctx.backCursor.get() != null)) {
      clearGridSelection(ctx);
      e.consume();
      return;
    }
    // Cmd+A selects everything in this pane.
    if (e.isShortcutDown() && e.getCode() == KeyCode.A) {
      selectAll(ctx);
      e.consume();
      return;
    }
    // Delete/Backspace deletes this pane's selection unless a text field has focus.
    if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) {
      // While a text input owns focus, this block is skipped so Delete/Backspace keep editing the
      // text.
      boolean filterHasFocus = primaryStage.getScene() != null
          && primaryStage.getScene().getFocusOwner() instanceof TextInputControl;
      if (!filterHasFocus) {
        List<FileItem> sel = effectiveSelection(ctx);
        if (!sel.isEmpty()) batchDelete(sel, ctx);
        e.consume();
        return;
      }
    }
    // F2 renames the last selected item, else the first selected one.
    if (e.getCode() == KeyCode.F2) {
      FileItem target = ctx.getLastSelection();
      if (target == null && !ctx.selected().isEmpty()) {
        target = ctx.selected().iterator().next();
      }
      if (target != null && !target.isParentNav() && !target.isHeader()) {
        fileActions.handleRename(target);
      }
      // F2 is consumed even when there is nothing to rename.
      e.consume();
      return;
    }
    // cmd+Arrow Up in a pane that shows a ".." row goes up to the enclosing folder.
    if (e.isShortcutDown() && !e.isShiftDown() && !e.isAltDown()
        && e.getCode() == KeyCode.UP
        && ctx.items().stream().anyMatch(f -> f != null && f.isParentNav())) {
      goToEnclosingFolder(ctx);
      e.consume();
      return;
    }
    // With an empty selection, plain keys act relative to the armed back-cursor (not in table
    // views). A back-cursor whose item is no longer visible is dropped instead.
    FileItem backCursorItem = ctx.backCursor.get();
    // -1 means the back-cursor item is no longer in the sorted list. The cursor is then dropped
    // and key handling continues below.
    int backCursorIdx = backCursorItem == null ? -1 : ctx.sorted().indexOf(backCursorItem);
    if (backCursorItem != null && backCursorIdx < 0) {
      ctx.backCursor.set(null);
      ctx.setLastSelectionIndex(-1);
    } else if (backCursorItem != null && ctx.selected().isEmpty()
        && !(e.getSource() instanceof TableView)) {
      ctx.setLastSelectionIndex(backCursorIdx);
      boolean grid = ctx.getViewMode() == PaneViewMode.GRID;
      switch (e.getCode()) {
        case ENTER -> {
          goToEnclosingFolder(ctx);
          e.consume();
        }
        case LEFT -> {
          // Left climbs only while backCursorKeyHeld is false.
          if (!ctx.backCursorKeyHeld) goToEnclosingFolder(ctx);
          e.consume();
        }
        case RIGHT -> {
          navigateGrid(1, ctx);
          e.consume();
        }
        case DOWN -> {
          // In grid mode one Down is a full row, e.g. 6 columns moves the index by 6.
          if (e.isAltDown() && grid) pageGrid(ctx, 1, false);
          else navigateGrid(grid ? columnsPerRow(ctx) : 1, ctx);
          e.consume();
        }
        case PAGE_DOWN -> {
          if (grid) pageGrid(ctx, 1, false);
          e.consume();
        }
        case END -> {
          navigateGridAbsolute(ctx.sorted().size() - 1, ctx);
          e.consume();
        }
        // These are swallowed because there is nothing before the back-cursor to move to.
        case HOME, UP, PAGE_UP -> e.consume();
        default -> { /* other keys do nothing while only the back-cursor is armed */ }
      }
      return;
    }
    if (ctx.selected().isEmpty()) {
      switch (e.getCode()) {
        // With no selection and no back-cursor, every arrow and Home start at the first item. End
        // starts at the last.
        case LEFT, RIGHT, DOWN, HOME, UP -> {
          navigateGridAbsolute(0, ctx);
          e.consume();
        }
        case END -> {
          navigateGridAbsolute(ctx.sorted().size() - 1, ctx);
          e.consume();
        }
        default -> { /* nothing selected: other keys do nothing */ }
      }
      return;
    }
    List<FileItem> sel = effectiveSelection(ctx);
    // Shortcut + a tag-slot key toggles that user tag on the selection.
    if (e.isShortcutDown()) {
      // quickTagSlot returns a value above 0 only for a tag-slot key. Other shortcut keys fall
      // through to the switch.
      int slot = quickTagSlot(e.getCode());
      if (slot > 0) {
        quickTagSelection(slot, sel);
        e.consume();
        return;
      }
    }
    switch (e.getCode()) {
      // Ratings, flags and 0 = clear need the ratings/flags feature; color labels don't.
      case DIGIT1, NUMPAD1 -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; rateBatch(sel, 1); }
      case DIGIT2, NUMPAD2 -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; rateBatch(sel, 2); }
      case DIGIT3, NUMPAD3 -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; rateBatch(sel, 3); }
      case DIGIT4, NUMPAD4 -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; rateBatch(sel, 4); }
      case DIGIT5, NUMPAD5 -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; rateBatch(sel, 5); }
      // Alt picks the alternate color on 6, 7 and 8. 9 has no alternate.
      case DIGIT6, NUMPAD6 -> setColorLabelBatch(sel, e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED);
      case DIGIT7, NUMPAD7 -> setColorLabelBatch(sel, e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW);
      case DIGIT8, NUMPAD8 -> setColorLabelBatch(sel, e.isAltDown() ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN);
      case DIGIT9, NUMPAD9 -> setColorLabelBatch(sel, RatingsStore.ColorLabel.BLUE);
      case DIGIT0, NUMPAD0 -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; rateBatch(sel, 0); }
      case X -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; setFlagBatch(sel, RatingsStore.Flag.REJECT); }
      case P -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; setFlagBatch(sel, RatingsStore.Flag.PICK); }
      case U -> { if (!requireGate(FeatureGate::ratingsAndFlags)) return; clearFlagBatch(sel); }
      case BACK_QUOTE -> setColorLabelBatch(sel, RatingsStore.ColorLabel.NONE);
      case ENTER -> {
        // Enter on the ".." row climbs to the parent folder; on a file or folder it opens it.
        FileItem rowItem = ctx.getLastSelection();
        if (rowItem != null && rowItem.isParentNav()) {
          goToEnclosingFolder(ctx);
        } else if (rowItem != null && !rowItem.isDirectory()) {
          openMediaItem(rowItem, ctx);
        } else if (rowItem != null && rowItem.isDirectory()) {
          openFolderItem(rowItem, ctx);
        }
      }
      case LEFT -> {
        FileItem backLeft = ctx.getLastSelection();
        // Shift extends the selection; Left on the ".." row goes up a level.
        if (e.isShiftDown()) navigateGridExtend(-1, ctx);
        else if (backLeft != null && backLeft.isParentNav()) goToEnclosingFolder(ctx);
        else navigateGrid(-1, ctx);
        e.consume();
      }
      case RIGHT -> {
        if (e.isShiftDown()) navigateGridExtend(1, ctx);
        else navigateGrid(1, ctx);
        e.consume();
      }
      case DOWN -> {
        // Table views handle their own vertical navigation.
        if (e.getSource() instanceof TableView<?>) break;
        // Alt+Down pages the grid.
        if (e.isAltDown() && ctx.getViewMode() == PaneViewMode.GRID) {
          pageGrid(ctx, 1, e.isShiftDown());
          e.consume();
          break;
        }
        int stepDn = ctx.getViewMode() == PaneViewMode.GRID ? columnsPerRow(ctx) : 1;
        if (e.isShiftDown()) navigateGridExtend(stepDn, ctx);
        else navigateGrid(stepDn, ctx);
        e.consume();
      }
      case PAGE_DOWN, PAGE_UP -> {
        if (e.getSource() instanceof TableView<?>) break;
        if (ctx.getViewMode() != PaneViewMode.GRID) break;
        // Page Up pages back one screen and Page Down forward. Shift extends the selection.
        pageGrid(ctx, e.getCode() == KeyCode.PAGE_UP ? -1 : 1, e.isShiftDown());
        e.consume();
      }
      case END -> {
        int lastIdx = ctx.sorted().size() - 1;
        if (e.isShiftDown()) navigateGridExtendAbsolute(lastIdx, ctx);
        else navigateGridAbsolute(lastIdx, ctx);
        e.consume();
      }
      case HOME -> {
        if (e.isShiftDown()) navigateGridExtendAbsolute(0, ctx);
        else navigateGridAbsolute(0, ctx);
        e.consume();
      }
      case UP -> {
        if (e.getSource() instanceof TableView<?>) break;
        if (e.isAltDown() && ctx.getViewMode() == PaneViewMode.GRID) {
          pageGrid(ctx, -1, e.isShiftDown());
          e.consume();
          break;
        }
        int step = ctx.getViewMode() == PaneViewMode.GRID ? -columnsPerRow(ctx) : -1;
        if (e.isShiftDown()) navigateGridExtend(step, ctx);
        else navigateGrid(step, ctx);
        e.consume();
      }
      case C -> {
        // Plain C opens the comment editor for the current file.
        if (e.isShortcutDown() || e.isAltDown()) break;
        FileItem target = ctx.getLastSelection();
        // Without a last selection, the last item of the effective selection is edited.
        if (target == null && !sel.isEmpty()) target = sel.get(sel.size() - 1);
        if (target == null || target.isDirectory() || target.isParentNav()) break;
        openEditCommentDialog(target);
        e.consume();
      }
      case DELETE, BACK_SPACE -> batchDelete(sel, ctx);
      default -> { /* other keys ignored on the grid */ }
    }
  }

  /** Goes up to the enclosing folder of this pane, making the pane active first. */
  private void goToEnclosingFolder(PaneState ctx) {
    // navigateBack works on the active pane, so this pane must be made active first. If activation
    // did not take, nothing happens.
    if (ctx.id != activeGridPane) setActiveGridPane(ctx.id);
    if (ctx != activePane()) return;
    ctx.backCursor.set(null);
    navigateBack();
  }

  void localFolderOpened(File dir, PaneState pane) {
    // The new folder never inherits the previous folder's relink notice.
    (pane.id == 1 ? relinkBanner1 : relinkBanner2).hide();
    // Off the FX thread; the outcome is only shown if the pane still shows this folder.
    executor.submit(() -> {
      Relink.Proposal p = null;
      String remount = null;
      try {
        // Remounts run before propose.
        remount = Relink.remount(dir);
        p = Relink.propose(dir);
        if (p != null) Relink.apply(p.silent());
      } catch (Exception ex) {
        log.warn("relink failed for " + dir + ": " + ex.getMessage());
      }
      // Adopt metadata edits made outside the app, import embedded metadata and refresh
      // fingerprints for this folder.
      IptcStore.get().mergeExternalEdits(dir);
      RatingsStore.get().mergeExternalEdits(dir);
      EmbeddedMetadataImport.scanFolder(dir);
      Fingerprints.refreshFolder(dir);
      // No remote sidecars are merged for local folders, hence 0.
      showRelinkOutcome(pane, () -> dir.equals(pane.getSourceDir()), remount, p, 0);
    });
  }

  /**
   * The remote twin of {@link #localFolderOpened}: relinks silently where possible and merges
   * remote sidecars, then reports the outcome if the pane still shows this remote folder.
   */
  void remoteFolderOpened(RemoteAdapter adapter, FileItem.Source source,
                          String profileId, String path, List<FileItem> files,
                          PaneState pane) {
    String key = StableKey.forPath(source, profileId, path);
    // Without a stable key there is no relink or sidecar work, and the banner is left as it is.
    if (key == null) return;
    // Hiding goes through runLater, so this call works from any thread.
    Platform.runLater((pane.id == 1 ? relinkBanner1 : relinkBanner2)::hide);
    // The worker reads this snapshot, so later changes to the caller's list do not reach it.
    List<FileItem> visibleFiles = List.copyOf(files);
    // The single worker runs remote jobs one at a time in submission order.
    remoteFolderWorker.submit(() -> {
      Relink.Proposal p = null;
      int merged = 0;
      try {
        p = Relink.proposeRemote(adapter, key, visibleFiles);
        if (p != null) Relink.apply(p.silent());
        Set<String> justFixed = new HashSet<>();
        // Targets of the silent relinks just applied are handed to the sidecar merge.
        if (p != null) for (Relink.Pair pr : p.silent()) justFixed.add(pr.to());
        merged = RemoteSidecars.merge(adapter, visibleFiles, justFixed);
      } catch (Exception ex) {
        log.warn("remote folder sync failed for " + key + ": " + ex.getMessage());
      }
      // Only report if the pane still shows the same remote path and profile.
      showRelinkOutcome(pane, () -> path.equals(pane.remotePath)
              && Objects.equals(profileId, pane.remoteProfileId),
          null, p, merged);
    });
  }

  private void showRelinkOutcome(PaneState pane, BooleanSupplier stillShowing,
                                 String driveName, Relink.Proposal p, int sidecarsMerged) {
    RelinkBanner banner = pane.id == 1 ? relinkBanner1 : relinkBanner2;
    Platform.runLater(() -> {
      // The check runs on the FX thread, where the pane's current folder is read.
      if (!stillShowing.getAsBoolean()) return; // stale worker result — never paint into the new folder
      boolean restored = p != null && !p.silent().isEmpty();
      // A drive message takes the status line over the restored-links message.
      if (driveName != null) flashStatus(t("relink.drive_moved", driveName));
      else if (restored) flashStatus(t("relink.restored", p.silent().size(), p.fromDir()));
      // Panes refresh only when something was remounted, relinked or merged.
      if (driveName != null || restored || sidecarsMerged > 0) refreshBothPanes();
      // Relinks that need confirmation are applied on the executor when accepted. Declining
      // records it under the folder key.
      if (p != null && !p.ask().isEmpty()) {
        // Relinks that need confirmation are offered in the pane's banner.
        banner.show(t("relink.banner", p.ask().size(), p.fromDir()),
            () -> executor.submit(() -> {
              Relink.apply(p.ask());
              Platform.runLater(() -> refreshBothPanes());
            }),
            () -> Relink.decline(p.folderKey())
        );
      }
    });
  }

  /**
   * Forgets cached data for the given items off the FX thread, then reloads the pane in place.
   */
  void clearCachedFor(List<FileItem> files, PaneState pane) {
    // All items are forgotten before the single reload, and the status reports the item count.
    executor.submit(() -> {
      for (FileItem f : files) ImageService.forgetCached(f);
      Platform.runLater(() -> {
        reloadPaneInPlace(pane);
        flashStatus(t("status.cache_cleared", files.size()));
      });
    });
  }

  /**
   * "Clean up sidecar files" tool: scans the active local folder (optionally with subfolders)
   * for removable sidecar files and removes them after confirmation.
   */
  void runSidecarCleanup() {
    PaneState ctx = activePane();
    // Only an open local folder can be cleaned.
    File folder = ctx.remoteType != null || ctx.virtualView != null
        ? null : ctx.getSourceDir();
    if (folder == null || !folder.isDirectory()) {
      Alert info = Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
      info.setTitle(t("dlg.sidecar_cleanup.title"));
      info.setHeaderText(null);
      info.setContentText(t("dlg.sidecar_cleanup.local_only"));
      info.showAndWait();
      return;
    }
    // The subfolder toggle lives inside the confirm dialog.
    Alert ask = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
    ask.setTitle(t("dlg.sidecar_cleanup.title"));
    ask.setHeaderText(t("dlg.sidecar_cleanup.header", folder.getName()));
    CheckBox subBox = new CheckBox(t("dlg.sidecar_cleanup.subfolders"));
    Label note = new Label(t("dlg.sidecar_cleanup.content"));
    note.setWrapText(true);
    // A 460 px cap keeps the wrapped note from widening the dialog.
    note.setMaxWidth(460);
    VBox askBody = new VBox(10, note, subBox);
    ask.getDialogPane().setContent(askBody);
    ask.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
    // Closing the dialog without OK counts as cancel.
    if (ask.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
    // The checkbox is read only after the dialog closes, so its final state is what counts.
    boolean includeSub = subBox.isSelected();
    // Scan off the FX thread.
    flashStatus(t("dlg.sidecar_cleanup.scanning"));
    executor.submit(() -> {
      // Scan and removal run on the executor. Every dialog is shown back on the FX thread.
      SidecarCleanup.Scan scan = SidecarCleanup.scan(folder, includeSub);
      Platform.runLater(() -> {
        // With nothing removable, only the count of kept files is shown and nothing is removed.
        if (scan.removable().isEmpty()) {
          Alert done = Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
          done.setTitle(t("dlg.sidecar_cleanup.title"));
          done.setHeaderText(null);
          done.setContentText(t("dlg.sidecar_cleanup.nothing", scan.kept()));
          done.showAndWait();
          return;
        }
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(t("dlg.sidecar_cleanup.title"));
        confirm.setHeaderText(t("dlg.sidecar_cleanup.confirm", scan.removable().size()));
        confirm.setContentText(t("dlg.sidecar_cleanup.kept", scan.kept()));
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Nothing is removed without this second confirmation, which shows the actual count found.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        executor.submit(() -> {
          // The status reports the number SidecarCleanup.remove returns.
          int trashed = SidecarCleanup.remove(scan.removable());
          Platform.runLater(() -> flashStatus(t("dlg.sidecar_cleanup.done", trashed)));
        });
      });
    });
  }

}
