package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheBuildRunner;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.ConnectionManagerDialog;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Controller - coordinates services and UI components.
 */
public final class MainController implements CellHost {

  static final Logger log = LoggerFactory.getLogger(MainController.class);

  /** Shared worker pool for background tasks. */
  final ExecutorService executor = Crash.cachedPool("fm-worker");

  // ================== Core State ==================
  File currentLocalDir;
  final Map<String, WebDAVService> webDAVServices = new java.util.concurrent.ConcurrentHashMap<>();
  final Map<String, SFTPService> sftpServices = new java.util.concurrent.ConcurrentHashMap<>();
  final Map<String, DropboxService> dropboxServices = new java.util.concurrent.ConcurrentHashMap<>();
  final Map<String, OneDriveService> oneDriveServices = new java.util.concurrent.ConcurrentHashMap<>();
  final Map<String, GooglePhotosService> googlePhotosServices = new java.util.concurrent.ConcurrentHashMap<>();
  Stage primaryStage;

  // ================== Pane State ==================
  /** Pane 1 - the primary browse pane. */
  final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
  /** Pane 2 - the second browse pane, used while the split view is on. */
  final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

  /** Whether the two browsing panes are shown. */
  boolean splitGridEnabled = false;

  // ================== UI Components ==================
  private javafx.scene.control.Label statusLabel;

  // ================== Helper Services ==================
  final FolderTree tree = new FolderTree(this);

  /** True while a cache build runs, so the clip-index auto-starter can stay out of its way. */
  private volatile boolean cacheBuildRunning = false;

  /** Tracks connects in flight per profile, so two connects of the same profile don't interleave. */
  private final ConnectsInFlight connecting = new ConnectsInFlight();

  /** Host-key prompts currently waiting for an answer. */
  private final java.util.concurrent.atomic.AtomicInteger hostKeyPrompts = new java.util.concurrent.atomic.AtomicInteger();

  /** Remote backend families the app holds a live session for and the network monitor watches. */
  static final List<FileItem.Source> SESSION_BACKENDS = List.of(
      FileItem.Source.WEBDAV, FileItem.Source.SFTP, FileItem.Source.DROPBOX, FileItem.Source.ONEDRIVE,
      FileItem.Source.GOOGLE_PHOTOS);

  /** Profiles whose remote session dropped: profile id => backend. The monitor quietly retries
   *  them until each comes back. */
  final Map<String, FileItem.Source> droppedProfiles = new java.util.LinkedHashMap<>();

  /** Profiles whose credentials were refused: profile id => backend. */
  final Map<String, FileItem.Source> refusedProfiles = new java.util.LinkedHashMap<>();

  /** Reconnects started by the network monitor, so the status bar stays quiet while it tries. */
  private final Set<String> quietReconnects = new java.util.HashSet<>();

  /** Last observed host network state, to act on up/down transitions. */
  private boolean networkWasUp = true;

  /** Earliest moment for the next reconnect round of dropped profiles. */
  private long nextReconnectAt;

  /** Where a pane was when its drive dropped, so it can return there once the drive reconnects. */
  private final Map<PaneState, ReturnTo> returnAfterReconnect = new java.util.HashMap<>();

  private AutoClipIndexer autoClip;
  private ThumbnailPrefetcher thumbPrefetch;

  /** The remote folder a pane returns to, and the local folder ({@code home}) open when the drive dropped. */
  private record ReturnTo(FileItem.Source source, String profileId, String path, File home) {}

  /* ==================== Remote Sessions ==================== */

  /** Checks the profile's trash folder; null when there is nothing to report, else {severity, message}. */
  private static String[] trashFolderNote(RemoteAdapter adapter, String folder) {
    // Each check returns null when there is nothing to report: no trash folder set, permanent
    // delete on, or a backend that needs no managed trash.
    if (folder == null || folder.isBlank()) return null;
    if (AppPreferences.isPermanentDelete()) return null;
    if (!TrashService.needsManagedTrash(adapter.source())) return null;
    String problem = TrashService.checkTrashFolder(adapter, folder);
    return problem == null ? new String[]{"ok", Messages.t("dialog.trash_folder_ok", folder)}
        : new String[]{"bad", Messages.t("dialog.trash_folder_bad", folder, problem)};
  }

  /** Builds a throwaway connection from the form, lists the profile's root, then closes it,
   *  without touching stored sessions. The result goes back to the dialog. Every exit
   *  path hands it over. */
  private void testProfile(ConnectionProfile p,
                           java.util.function.Consumer<ConnectionManagerDialog.TestResult> done) {
    if (p == null || p.type == null) {
      done.accept(ConnectionManagerDialog.TestResult.connection(false, "No profile"));
      return;
    }
    // The probe runs on a worker. The result always reaches done on the FX thread, including
    // through the unsupported branch, which returns early.
    executor.submit(() -> {
      // Throwable, not Exception: a failed test must still report back
      boolean ok;
      String msg;
      String[] trash = null; // [severity: "ok"|"bad", message]
      try {
        int n;
        switch (p.type) {
          // try-with-resources closes the throwaway service even when listing fails, so the test
          // leaves no session open.
          case WEBDAV -> { try (WebDAVService s = new WebDAVService(p.webdavUrl, p.username, p.password, p.webdavBypassSsl, p.id)) { n = s.listFiles("/").size(); trash = trashFolderNote(s, p.trashFolder); } }
          case SFTP -> {
            // A key file is used only in "key" mode with a non-blank path. Otherwise it is null
            // and password auth applies.
            java.io.File key = "key".equals(p.sftpAuthMode) && p.sftpKeyFile != null && !p.sftpKeyFile.isBlank()
                ? new java.io.File(p.sftpKeyFile) : null;
            try (SFTPService s = new SFTPService(p.sftpHost, p.sftpPort, p.username, p.password, key, p.sftpKeyPassphrase, makeHostKeyPrompt(), p.id)) {
              n = s.listFiles("/").size(); trash = trashFolderNote(s, p.trashFolder); }
          }
          case DROPBOX -> { try (DropboxService s = new DropboxService(p.dropboxAccessToken, p.dropboxRefreshToken, p.id)) { n = s.listFiles("/").size(); } }
          case ONEDRIVE -> { try (OneDriveService s = new OneDriveService(p.oneDriveAccessToken, p.oneDriveRefreshToken, p.id)) { n = s.listFiles("/").size(); } }
          // Types without a case here are reported as unsupported, not as failures.
          default -> { Platform.runLater(() -> done.accept(ConnectionManagerDialog.TestResult.connection(
              false, Messages.t("dialog.connection_manager.test_unsupported")))); return; }
        }
        ok = true;
        msg = Messages.t("dialog.connection_manager.test_ok_detail", String.valueOf(n));
      } catch (Throwable t) {
        ok = false;
        msg = rootCauseMessage(t);
      }
      final boolean okf = ok; final String msgf = msg; final String[] tr = trash;
      Platform.runLater(() -> {
        ConnectionManagerDialog.TestResult r =
            ConnectionManagerDialog.TestResult.connection(okf, msgf);
        // Only WebDAV and SFTP produce a trash note, so other backends return the bare connection
        // result.
        if (tr != null) r = r.withTrash("ok".equals(tr[0]), tr[1]);
        done.accept(r);
      });
    });
  }

  /** Connects a saved WebDAV profile: replaces any old session, probes the root, then registers
   *  the service and optionally opens its root. */
  private void openWebDAVProfile(ConnectionProfile p, boolean opening, Runnable done, ConnectsInFlight.Attempt g) {
    connectOnWorker(p, "WebDAV", g, done, () -> {
      // Any old session for this profile is closed before the new one is built, so it is never
      // mapped twice.
      WebDAVService stale = webDAVServices.remove(p.id);
      if (stale != null) try { stale.close(); } catch (IOException ignored) { }
      WebDAVService svc = new WebDAVService(p.webdavUrl, p.username, p.password, p.webdavBypassSsl, p.id);
      // A failed probe closes the new service before the error propagates
      try {
        svc.listFiles("/");
      } catch (Exception e) {
        try { svc.close(); } catch (IOException ignored) { }
        throw e;
      }
      // register returns false when this attempt is no longer current. The new service is then
      // closed and not published, so the map keeps the newer session.
      if (!ConnectsInFlight.register(g, () -> { webDAVServices.put(p.id, svc);
          FileResolver.registerWebDAV(p.id, svc); })) {
        closeInBackground(svc);
        return;
      }
      offlineDriveConnected(FileItem.Source.WEBDAV, p.id);
      connected(p, opening ? () -> openWebDAVFolder(p.id, "/") : null, done);
    });
  }

  /** SSH host-key prompt: bridges the service's worker thread to the FX thread with an owned
   *  confirmation dialog. If no answer can be obtained, the key is not trusted. */
  private SFTPService.HostKeyPrompt makeHostKeyPrompt() {
    return (host, port, type, fingerprint) -> {
      var ok = new java.util.concurrent.CompletableFuture<Boolean>();
      Platform.runLater(() -> {
        var a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
            "The authenticity of host '" + host + ":" + port + "' cannot be established.\n\n" +
                type + " key fingerprint is:\n" + fingerprint +
                "\n\nTrust this host key and save it to ~/.ssh/known_hosts?",
            ButtonType.YES, ButtonType.NO);
        a.setTitle(Messages.t("dialog.unknown_host.title"));
        a.setHeaderText(null);
        a.getDialogPane().setPrefWidth(520);
        var r = a.showAndWait();
        // Closing the dialog without a button counts as not trusting the key.
        ok.complete(r.isPresent() && r.get() == ButtonType.YES);
      });
      // Counted while waiting for the user's answer
      hostKeyPrompts.incrementAndGet();
      try {
        // This blocks the SSH worker until the FX thread answers. Calling it on the FX thread
        // would hang, because the dialog posted above could never run.
        return ok.get();
      } catch (Exception e) {
        return false;
      } finally {
        hostKeyPrompts.decrementAndGet();
      }
    };
  }

  /** Connects a saved SFTP profile: replaces any old session, then registers the new service and
   *  optionally opens its root. */
  private void openSFTPProfile(ConnectionProfile p, boolean opening, Runnable done, ConnectsInFlight.Attempt g) {
    connectOnWorker(p, "SFTP", g, done, () -> {
      SFTPService stale = sftpServices.remove(p.id);
      if (stale != null) try { stale.close(); } catch (Exception ignored) { }
      File keyFile = null;
      if ("key".equals(p.sftpAuthMode) && p.sftpKeyFile != null && !p.sftpKeyFile.isBlank()) {
        keyFile = new File(p.sftpKeyFile);
      }
      SFTPService svc = new SFTPService(p.sftpHost, p.sftpPort, p.username, p.password,
                                        keyFile, p.sftpKeyPassphrase, makeHostKeyPrompt(), p.id);
      // Registers only while this attempt is still current; otherwise the new service is closed
      if (!ConnectsInFlight.register(g, () -> { sftpServices.put(p.id, svc);
          com.sytera.cullstack.service.FileResolver.registerSFTP(p.id, svc); })) {
        closeInBackground(svc);
        return;
      }
      offlineDriveConnected(FileItem.Source.SFTP, p.id);
      connected(p, opening ? () -> openSFTPFolder(p.id, "/") : null, done);
    });
  }

  private void openDropboxProfile(ConnectionProfile p, boolean opening, Runnable done, ConnectsInFlight.Attempt g) {
    connectOnWorker(p, "Dropbox", g, done, () -> {
      DropboxService stale = dropboxServices.remove(p.id);
      if (stale != null) try { stale.close(); } catch (IOException ignored) { }
      // A refreshed access token is saved back to the profile
      DropboxService svc = new DropboxService(p.dropboxAccessToken, p.dropboxRefreshToken, p.id);
      // Every token refresh is written back to the stored profile, so the next start uses the
      // fresh token.
      svc.setOnAccessTokenRefreshed(fresh -> { p.dropboxAccessToken = fresh; ConnectionStore.get().save(p); });
      // A failing connect throws before anything is registered or saved.
      String acct = svc.connect();
      if (!ConnectsInFlight.register(g, () -> { dropboxServices.put(p.id, svc);
          com.sytera.cullstack.service.FileResolver.registerDropbox(p.id, svc); })) {
        closeInBackground(svc);
        return;
      }
      offlineDriveConnected(FileItem.Source.DROPBOX, p.id);
      // The account name is saved only after registering succeeded and only when it is not blank.
      if (acct != null && !acct.isBlank()) { p.dropboxAccountName = acct; ConnectionStore.get().save(p); }
      connected(p, opening ? () -> openDropboxFolder(p.id, "/") : null, done);
    });
  }

  private void openOneDriveProfile(ConnectionProfile p, boolean opening, Runnable done, ConnectsInFlight.Attempt g) {
    connectOnWorker(p, "OneDrive", g, done, () -> {
      OneDriveService stale = oneDriveServices.remove(p.id);
      if (stale != null) try { stale.close(); } catch (IOException ignored) { }
      // Refreshed tokens are saved back to the profile; the refresh token only when a new one came
      OneDriveService svc = new OneDriveService(p.oneDriveAccessToken, p.oneDriveRefreshToken, p.id);
      svc.setOnAccessTokenRefreshed((access, refresh) -> {
        p.oneDriveAccessToken = access;
        // A null refresh token keeps the stored one instead of erasing it.
        if (refresh != null) p.oneDriveRefreshToken = refresh;
        ConnectionStore.get().save(p);
      });
      String acct = svc.connect();
      if (!ConnectsInFlight.register(g, () -> { oneDriveServices.put(p.id, svc);
          com.sytera.cullstack.service.FileResolver.registerOneDrive(p.id, svc); })) {
        closeInBackground(svc);
        return;
      }
      offlineDriveConnected(FileItem.Source.ONEDRIVE, p.id);
      if (acct != null && !acct.isBlank()) { p.oneDriveAccountName = acct; ConnectionStore.get().save(p); }
      connected(p, opening ? () -> openOneDriveFolder(p.id, "/") : null, done);
    });
  }

  // ==================== Google Photos ====================

  /** Google Photos connect: only signals completion. */
  private void openGooglePhotosProfile(ConnectionProfile p, boolean opening, Runnable done) {
    // The opening flag is ignored here and no session is registered.
    if (done != null) Platform.runLater(done);
  }

  // === Remote service maps ===
  /** Maps a backend to its live-session map; an empty map for any other source. */
  Map<String, ?> servicesFor(FileItem.Source s) {
    if (s == FileItem.Source.WEBDAV) return webDAVServices;
    if (s == FileItem.Source.SFTP) return sftpServices;
    if (s == FileItem.Source.DROPBOX) return dropboxServices;
    if (s == FileItem.Source.ONEDRIVE) return oneDriveServices;
    if (s == FileItem.Source.GOOGLE_PHOTOS) return googlePhotosServices;
    // Map.of() is immutable and its remove throws. Callers that remove from the result must pass
    // only a session backend.
    return java.util.Map.of();
  }

  /** True while the profile still holds a live session on any session backend. */
  boolean isProfileLive(String profileId) {
    if (profileId == null) return false;
    for (FileItem.Source s : SESSION_BACKENDS)
      if (servicesFor(s).containsKey(profileId)) return true;
    return false;
  }

  /** Closes every live session of a saved profile and connects it again quietly. */
  void reconnectProfile(String profileId) {
    ConnectionProfile fresh = ConnectionStore.get().byId(profileId);
    if (fresh == null) return;
    // Drop every live session before dialling again
    for (FileItem.Source s : SESSION_BACKENDS) closeInBackground(servicesFor(s).remove(profileId));
    // Quiet: the reconnect keeps the status bar untouched
    quietReconnects.add(profileId);
    // markUnreachable is passed as this connect's completion callback.
    connectProfile(fresh, false, () -> markUnreachable(fresh.id, fresh.type));
  }

  /** Closes a service on a daemon thread, if it is closeable; close errors are ignored. */
  private static void closeInBackground(Object o) {
    // A null or non-closeable value returns without starting a thread.
    if (!(o instanceof AutoCloseable closeable)) return;
    Thread t = new Thread(() -> {
      try { closeable.close(); } catch (Exception ignored) { }
    }, "session-close");
    // As a daemon thread, a slow close cannot keep the JVM from exiting.
    t.setDaemon(true);
    t.start();
  }

  /** Removes the profile's service from the file resolver registry. */
  private static void unregisterResolver(FileItem.Source s, String id) {
    switch (s) {
      case WEBDAV -> com.sytera.cullstack.service.FileResolver.registerWebDAV(id, null);
      case SFTP -> com.sytera.cullstack.service.FileResolver.registerSFTP(id, null);
      case DROPBOX -> com.sytera.cullstack.service.FileResolver.registerDropbox(id, null);
      case ONEDRIVE -> com.sytera.cullstack.service.FileResolver.registerOneDrive(id, null);
      default -> { }
    }
  }

  /** Host network monitor tick: drops every session when the network goes away, drops SFTP
   *  sessions whose transport died, and quietly retries dropped profiles until they come back. */
  void onNetworkTick(boolean up, java.util.List<String> liveProfileIds) {
    long now = System.currentTimeMillis();
    boolean changed = false;
    if (up && !networkWasUp)
      log.debug("[network] up");
    if (!up && networkWasUp) {
      log.info("[network] network lost: greying out network drives");
      for (FileItem.Source s : java.util.List.of(FileItem.Source.WEBDAV, FileItem.Source.SFTP, FileItem.Source.DROPBOX, FileItem.Source.ONEDRIVE)) {
        // It iterates over a copy of the ids because dropSession removes from this same map.
        // Google Photos sessions are not dropped here.
        for (String id : new ArrayList<>(servicesFor(s).keySet()))
          changed |= dropSession(s, id, null);
      }
    } else if (up) {
      // SFTP links can die silently; check their transport, skipping profiles being connected
      for (String id : liveProfileIds) {
        // An SFTP service being replaced by a connect in flight is not checked, so a half-built
        // session is not dropped.
        if (connecting.inFlight(id)) continue;
        SFTPService sf = sftpServices.get(id);
        if (sf != null && !sf.transportAlive()) {
          log.info("[network] SFTP link dead: " + id);
          changed |= dropSession(FileItem.Source.SFTP, id, null);
        }
      }
      // After the network comes back, the first retry round waits 2 s. A drop found on this tick
      // while the network stayed up is retried on the same tick.
      if (!networkWasUp)
        nextReconnectAt = now + 2_000; // give the link a moment after the network returns
      else if (changed)
        nextReconnectAt = now; // sessions dropped just now are retried at once
    }
    networkWasUp = up;
    // The sidebar is rebuilt only when some session was actually dropped on this tick.
    if (changed) tree.rebuildFolderTree();
    // Retry dropped profiles at most every 30 s while the network is up
    if (up && !droppedProfiles.isEmpty() && now >= nextReconnectAt) {
      nextReconnectAt = now + 30_000;
      // It iterates over a copy because entries for deleted profiles are removed inside the loop.
      for (var e : new java.util.ArrayList<>(droppedProfiles.entrySet())) {
        String id = e.getKey();
        // A profile that is already live or still connecting is skipped, so it never gets two
        // overlapping connects.
        if (isProfileLive(id) || connecting.inFlight(id)) continue; // already back, or an attempt is in flight
        ConnectionProfile p = ConnectionStore.get().byId(id);
        if (p == null) { droppedProfiles.remove(id); continue; }
        log.debug("[network] reconnecting " + id);
        quietReconnects.add(id);
        connectProfile(p, false, () -> markUnreachable(id, p.type));
      }
    }
  }

  /** Drops a profile's session: removes and closes the service, unregisters it from the resolver
   *  and records it for reconnecting. Panes browsing it remember where to return and switch to the
   *  offline listing (pane 1 falls back to the local folder when there is none). Returns false if
   *  the service was already removed, or, when {@code expect} is given, replaced. */
  private boolean dropSession(FileItem.Source s, String id, Object expect) {
    Map<String, ?> services = servicesFor(s);
    // With expect given, the service is removed only while the map still holds that same instance,
    // so a session replaced by a newer connect is left alone. Without it, whatever is mapped is
    // removed.
    Object dropped = expect == null ? services.remove(id) : services.remove(id, expect) ? expect : null;
    if (dropped == null) return false;
    log.info("[network] " + RemoteBackends.backendName(s) + " "
        + profileLabel(ConnectionStore.get(), id, RemoteBackends.backendName(s))
        + " dropped; greyed out, retrying every 30 s");
    closeInBackground(dropped);
    unregisterResolver(s, id);
    droppedProfiles.put(id, s);
    // Pane 2 is considered only while the split view is on. A hidden pane 2 is not redirected and
    // gets no return point.
    for (PaneState state : splitGridEnabled && pane2 != null ? List.of(pane1, pane2) : List.of(pane1)) {
      if (!id.equals(state.remoteProfileId)) continue;
      String path = state.remotePath == null ? "/" : state.remotePath;
      returnAfterReconnect.put(state, new ReturnTo(s, id, path, currentLocalDir));
      // When the offline listing opens, the pane stays there. Pane 2 otherwise keeps its view,
      // while pane 1 clears its session and reopens the local folder if there is one.
      if (openOfflineFolder(s, id, path, state) || state != pane1) continue;
      clearActiveSession();
      if (currentLocalDir != null) openLocalDirectory(currentLocalDir);
    }
    return true;
  }

  /** Sends panes back to the folder they showed when the profile dropped, if they haven't moved since. */
  private void returnPanesAfterReconnect(String profileId) {
    Iterator<Map.Entry<PaneState, ReturnTo>> it = returnAfterReconnect.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<PaneState, ReturnTo> e = it.next();
      ReturnTo r = e.getValue();
      if (!r.profileId().equals(profileId)) continue;
      // The entry is removed before the check, so a pane that has moved on is never pulled back by
      // a later reconnect.
      it.remove();
      PaneState state = e.getKey();
      // A pane counts as unmoved if it still shows the same remote folder of this profile. After
      // dropping to local, it counts if it still shows the local folder it had then; for pane 1
      // that is currentLocalDir, for the other pane its source dir.
      boolean unmoved = state.remoteProfileId == null
          ? Objects.equals(state == pane1 ? currentLocalDir : state.getSourceDir(), r.home())
          : profileId.equals(state.remoteProfileId) && r.path().equals(state.remotePath);
      if (!unmoved) continue;
      // This takes the last path segment as the display name, e.g. "/photos/trip" gives "trip".
      // The root keeps "/".
      String name = r.path().equals("/") ? "/" : r.path().substring(r.path().lastIndexOf('/') + 1);
      openFolderItem(FileItem.ofRemote(r.source(), name, r.path(), true, profileId), state);
    }
  }

  VirtualFlow<?> gridFlowFor(PaneState state) {
    return gridFlow(state);
  }

  int columnsFor(PaneState state) {
    return columnsPerRow(state);
  }

  boolean isCacheBuildRunning() {
    return cacheBuildRunning;
  }

  CacheBuildRunner.Steps cacheBuildStepsForPrefetch() {
    return cacheBuildSteps();
  }

  /** Re-scores an active AI search after the clip index changed. */
  void clipIndexChangedQuietly(PaneState state) {
    String filter = state.getTextFilter();
    if (state.getSearchMode() == SearchMode.AI && filter != null && !filter.isEmpty()) {
      refreshClipScores(state, filter);
    }
  }

  /** Starts the clip indexer and thumbnail prefetcher, stamps the last user input, and runs the
   *  per-pane idle action 3 s after that pane's items last changed. */
  private void installAutoClipIndex() {
    autoClip = new AutoClipIndexer(this);
    thumbPrefetch = new ThumbnailPrefetcher(this);
    EventHandler<Event> onInput = event -> AutoClipIndexer.lastUserInput = System.currentTimeMillis();
    primaryStage.addEventFilter(MouseEvent.MOUSE_MOVED, onInput);
    primaryStage.addEventFilter(MouseEvent.MOUSE_PRESSED, onInput);
    primaryStage.addEventFilter(KeyEvent.KEY_PRESSED, onInput);
    primaryStage.addEventFilter(ScrollEvent.SCROLL, onInput);
    // Both panes get a timer, even while the split view is off.
    for (PaneState state : List.of(pane1, pane2)) {
      PauseTransition idle = new PauseTransition(Duration.seconds(3.0));
      idle.setOnFinished(event -> _lambda$installAutoClipIndex$1(state, event));
      // Any change to the pane's items restarts the 3 s timer, so the idle action runs only after
      // the list has been still for 3 s.
      state.items().addListener((ListChangeListener<FileItem>) change -> idle.playFromStart());
    }
  }

  void disconnectFromSidebar(String connectionId) {
    SESSION_BACKENDS.forEach(s -> disconnectProfile(s, connectionId));
  }

  /** Disconnects a saved remote drive: forgets any pending reconnect, closes its service and
   *  rebuilds the sidebar. Google Photos is skipped. If pane 1 currently browses this drive,
   *  it goes back to the local folder (or the home folder). */
  private void disconnectProfile(FileItem.Source family, String profileId) {
    if (family == FileItem.Source.GOOGLE_PHOTOS) return;
    droppedProfiles.remove(profileId); // must not reconnect after a deliberate disconnect
    refusedProfiles.remove(profileId);
    // Pending return points for this profile are discarded, so a later reconnect of it moves no
    // pane.
    returnAfterReconnect.values().removeIf(r -> r.profileId().equals(profileId));
    Object survivor = servicesFor(family).remove(profileId);
    if (survivor != null) {
      closeInBackground(survivor);
      unregisterResolver(family, profileId);
    }
    // Only pane 1 is moved off the disconnected drive. It falls back to the user's home folder
    // when no local folder was open.
    if (profileId != null && profileId.equals(pane1.remoteProfileId)) {
      clearActiveSession();
      openLocalDirectory(currentLocalDir != null ? currentLocalDir : new File(System.getProperty("user.home")));
    }
    tree.rebuildFolderTree();
  }

  /** Disconnects every live remote session. */
  void disconnectAll() {
    // It iterates over a copy of the ids because disconnectProfile removes from this same map.
    for (FileItem.Source family : SESSION_BACKENDS)
      for (String id : new ArrayList<>(servicesFor(family).keySet()))
        disconnectProfile(family, id);
    statusLabel.setText(Messages.t("status.remote_all_disconnected"));
  }

  /** Lets the user pick a file and opens its folder. */
  void chooseAndOpenFile() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(Messages.t("dialog.open_file.title"));
    File file = chooser.showOpenDialog(primaryStage);
    // A file with no parent folder opens nothing.
    if (file != null && file.getParentFile() != null) {
      openLocalDirectory(file.getParentFile());
    }
  }

}
