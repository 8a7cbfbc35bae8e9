package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.RatingBadge;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central controller for the two file panes, the preview, the sidebar and remote sessions. It
 * hands grid cells their host callbacks through CellHost.
 */
public final class MainController implements CellHost {

    private record IngestConfig(File watchDir, File destDir, String renameTemplate, boolean move, String creator,
            String copyright, boolean autoAdvance) {}

    /**
     * A tab removed from a remote pane, with enough to put it back: the pane, tab, source,
     * profile, path and the time it was removed.
     */
    private record BouncedTab(PaneState pane, TabState tab, FileItem.Source src, String profileId, String path, long at) {}

    /**
     * Where a pane returns once its remote reconnects; home is kept alongside the remote location.
     */
    private record ReturnTo(FileItem.Source source, String profileId, String path, File home) {}

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final FileOperationsService fileOps = new FileOperationsService();
    // Thumbnail pool follows the transfer cap.
    final ExecutorService thumbExecutor = Crash.fixedPool(SFTPService.transferPoolSize(), "fm-thumb");
    /**
     * A cached pool, so general work is never queued behind a long task.
     */
    final ExecutorService executor = Crash.cachedPool("fm-worker");
    /**
     * At most two video fetches run at once; further ones queue.
     */
    final ExecutorService videoFetchExecutor = Crash.fixedPool(2, "fm-video-fetch");

    File currentLocalDir;
    // Per-profile sessions, keyed by profile id.
    final java.util.Map<String, WebDAVService> webDAVServices = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, SFTPService> sftpServices = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, DropboxService> dropboxServices = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, OneDriveService> oneDriveServices = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, GooglePhotosService> googlePhotosServices = new java.util.concurrent.ConcurrentHashMap<>();
    // True from construction until the first session restore has completed.
    private boolean restoringSession = true;
    // One in-flight mobile listing per pane.
    private final java.util.Map<Integer, String> mobileLoadInFlight = new java.util.HashMap<>();
    // Stable identity for the pseudo-connection that browses Photos.
    static final String PHOTOS_PROFILE_ID = "photos:default";

    Stage primaryStage;
    javafx.scene.layout.VBox savedFiltersBox;
    private javafx.scene.layout.VBox favoritesBox;
    private javafx.scene.layout.VBox tagsBox;
    private javafx.scene.control.ProgressIndicator gridLoadingIndicator;
    private javafx.scene.control.ProgressIndicator gridLoadingIndicator2;
    javafx.scene.control.Label pane1Connecting;
    javafx.scene.control.Label pane2Connecting;
    private javafx.scene.control.Label pane1Empty;
    private javafx.scene.control.Label pane2Empty;
    private final java.util.Map<Integer, javafx.animation.PauseTransition> emptyDelay = new java.util.HashMap<>();
    final AtomicInteger pendingThumbnails = new AtomicInteger();
    /**
     * Volatile because worker threads read it while the FX thread sets it.
     */
    private volatile boolean gridLoadsCanceled;
    javafx.scene.control.ToggleButton isolateSelectedBtn;
    Runnable aiDetectionVisibilityRefresh;
    javafx.scene.control.CheckBox filterRecursiveBox;
    javafx.scene.control.Slider filterSizeSlider;
    javafx.scene.control.TextField filterTextSearch;
    javafx.scene.control.TextField aiSearchField;
    javafx.scene.layout.HBox searchAiHint;
    boolean syncingFilterBar;
    Runnable clipScoresListener;
    private final AtomicInteger recurseGen1 = new AtomicInteger();
    private final AtomicInteger recurseGen2 = new AtomicInteger();

    // Two panes (dual pane)
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    private boolean tableSelectionUpdating1;
    private boolean tableSelectionUpdating2;

    // Split grid
    private SplitPane gridSplit;
    ToggleButton splitBtn;
    CheckMenuItem splitGridToggle;
    private VBox primaryGridBox;
    private VBox secondaryGridBox;
    private Region primaryActiveStrip;
    private Region secondaryActiveStrip;
    int activeGridPane = 1;
    boolean splitGridEnabled = false;
    private boolean suppressMainDividerSave = false;
    private VBox leftPanel;
    private File lastLeftDir;
    private long lastLeftMillis;

    // Status bar
    private javafx.scene.control.Label statusLabel;
    private javafx.scene.control.Label trialIndicator;
    private javafx.scene.control.Label pane1SelectionStatus;
    private final com.sytera.cullstack.ui.RelinkBanner relinkBanner1 =
        new com.sytera.cullstack.ui.RelinkBanner();
    private final com.sytera.cullstack.ui.RelinkBanner relinkBanner2 =
        new com.sytera.cullstack.ui.RelinkBanner();
    private javafx.scene.control.Label pane2SelectionStatus;
    javafx.scene.control.TextField addressBar;

    private javafx.scene.control.SplitPane splitPane;
    javafx.scene.Scene scene;

    /** AI batch operations; MainController supplies the host callbacks. */
    final AiBatchOps aiBatch = new AiBatchOps(new AiBatchOps.Host() {
        @Override public PaneState activePane() { return MainController.this.activePane(); }
        @Override public java.io.File resolveRemoteFile(FileItem fi) {
            return MainController.this.resolveRemoteFile(fi);
        }
        @Override public void scrollGridToItem(PaneState pane, int i) {
            MainController.this.scrollGridToItem(pane, i);
        }
        @Override public void showStatusMessage(String m) { MainController.this.showStatusMessage(m); }
        @Override public java.util.concurrent.ExecutorService executor() { return MainController.this.executor; }
        @Override public MainController.FileOpProgressDialog newProgress(String verb, int total) {
            return new MainController.FileOpProgressDialog(verb, total, 0L);
        }
        // A null pane skips all pane work but still refreshes the tag panel and tag choices.
        // Isolation happens only with at least one hit and the preference enabled.
        @Override public void aiResultsReady(PaneState pane, java.util.Collection<FileItem> topHits) {
            MainController.this.refreshTagsPanelSoon();
            MainController.this.refreshTagFilterChoices();
            if (pane != null && pane.isScanFiltering())
                MainController.this.filter.applyGridFilter(pane);
            if (pane != null && topHits != null && !topHits.isEmpty()
                && AppPreferences.isIsolateAiResults())
                isolateSelection(pane, topHits);
        }

        @Override public String locationKey(PaneState p) { return MainController.paneLocationKey(p); }
        @Override public void showResultsBar(PaneState p, String matchText,
                java.util.List<java.util.Map.Entry<String, Runnable>> actions) {
            (p.id == 1 ? relinkBanner1 : relinkBanner2).showResults(matchText, actions,
                MainController.paneLocationKey(p));
        }
        // A null pane is ignored. An AI search with a non-empty query re-scores, which costs more
        // than the plain re-filter used otherwise.
        @Override public void clipIndexChanged(PaneState touched) {
            if (touched == null) return;
            String q = touched.getTextFilter();
            // An active AI search re-scores; otherwise just re-filter.
            if (touched.getSearchMode() == SearchMode.AI && q != null && !q.isEmpty())
                refreshClipScores(touched, q);
            else filter.applyGridFilter(touched);
        }
    });

    final MediaTable mediaTable = new MediaTable(this);
    final AppChrome chrome = new AppChrome(this);
    final ImportOps imports = new ImportOps(this);
    final FileActions fileActions = new FileActions(this);
    final com.sytera.cullstack.controller.GridFilter filter =
        new com.sytera.cullstack.controller.GridFilter(this);
    final com.sytera.cullstack.controller.FolderTree tree =
        new com.sytera.cullstack.controller.FolderTree(this);
    final DragState drag = new DragState();

    // Folder-tree debug logging, resolved once.
    static final boolean TREE_DEBUG = com.sytera.cullstack.util.Debug.on("treedebug");

    // ===== Preview pane =====
    private javafx.scene.layout.VBox previewPane;
    private javafx.scene.layout.VBox previewPlaceholder;
    private javafx.scene.layout.StackPane previewMediaPane;

    javafx.scene.control.ProgressIndicator previewSpinner;
    javafx.animation.PauseTransition previewSpinnerDelay;

    // Preview photo toolbar
    private javafx.scene.layout.HBox previewPhotoToolbar;
    private javafx.scene.control.Button previewRotLBtn;
    private javafx.scene.control.Button previewRotRBtn;
    private javafx.scene.control.Button previewCropBtn;
    private static final String OWN_TOOLTIP = "cullstack.ownTooltip";

    private java.util.List<FileItem> previewImageList  = java.util.List.of();
    /**
     * -1 while no preview image is selected, matching the empty list.
     */
    private int                      previewImageIndex = -1;
    private PaneState                previewSourcePane;

    // Preview crop overlay
    private javafx.scene.layout.Pane      previewCropOverlay;
    private javafx.scene.shape.Rectangle  previewCropRect;
    private javafx.scene.shape.Rectangle[] previewCropHandles;
    private javafx.scene.layout.HBox      previewCropToolbar;
    private javafx.scene.control.Label    previewCropDimsLabel;
    private boolean previewCropActive;

    // Crop drag state captured at grab time.
    private double previewCropDragX, previewCropDragY;
    private double previewCropDragRectX, previewCropDragRectY;
    private double previewCropDragRectW, previewCropDragRectH;
    private static final double PREVIEW_CROP_HANDLE = 10.0;
    private javafx.scene.image.ImageView previewImageView;

    private javafx.scene.shape.Rectangle gridSelectionOverlay;
    private VideoPlayerControl previewPlayer;
    private double previewZoom = 1.0;
    // Drag-pan state for the zoomed photo preview.
    private double previewDragAnchorX, previewDragAnchorY;
    private double previewTxAnchor, previewTyAnchor;
    // EXIF orientation applied as view transforms.
    private double previewExifScaleX = 1;
    private double previewExifScaleY = 1;
    private double previewExifRotate = 0;
    // Pending full-resolution preview upgrade; previewLoadEpoch invalidates stale loads.
    private java.io.File       previewPendingFullFile;
    private javafx.scene.image.Image previewPendingFullPreview;
    /**
     * -1 matches no epoch, since previewLoadEpoch starts at 0 and counts up.
     */
    private int                previewPendingFullEpoch      = -1;
    private boolean            previewFullRequested        = false;
    private final java.util.concurrent.atomic.AtomicInteger previewLoadEpoch =
        new java.util.concurrent.atomic.AtomicInteger(0);

    /** Swipe accumulators for preview prev/next navigation. */
    private double previewSwipeAccumX = 0;
    private double previewSwipeAccumY = 0;
    private boolean previewSwipeFiredThisGesture = false;
    private static final double PREVIEW_SWIPE_PX = 80.0;   // net motion to fire prev/next

    private javafx.scene.control.Label previewInfoLabel;

    // Preview comment field + IPTC editor
    private javafx.scene.control.TextArea previewCommentField;
    private FileItem previewCommentItem;       // item the field is currently bound to
    private RatingBadge previewRatingBadge;
    private String previewCommentLastSaved = "";
    private javafx.scene.control.ScrollPane previewScroll;
    javafx.scene.control.TitledPane iptcEditorPane;

    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, javafx.scene.control.TextField>
        iptcFieldEditors = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, String>
        iptcLastSaved = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, javafx.scene.control.Label>
        iptcFieldCounters = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);

    private javafx.scene.control.Label iptcKeywordsLabel;

    // EXIF detail panel
    TitledPane exifPanel;
    private GridPane exifGrid;

    // Folder watchers, one per pane.
    private final com.sytera.cullstack.service.FolderWatcher folderWatcher   = new com.sytera.cullstack.service.FolderWatcher();
    private final com.sytera.cullstack.service.FolderWatcher folderWatcher2  = new com.sytera.cullstack.service.FolderWatcher();
    private File pane2WatchedDir;

    // Ingest pipeline
    final com.sytera.cullstack.service.IngestService ingestService =
        new com.sytera.cullstack.service.IngestService();
    MenuItem ingestMenuItem;
    private IngestConfig ingestConfig;
    private final AtomicInteger ingestCount = new AtomicInteger();

    /** Sequence number for clip searches; a newer search supersedes older ones. */
    private final java.util.concurrent.atomic.AtomicLong clipSearchSeq =
        new java.util.concurrent.atomic.AtomicLong();

    /** Criterion keys already offered analysis this session. */
    private final java.util.Set<String> analysisOffered = new java.util.HashSet<>();

    // Debounced re-filter of the active pane.
    final Runnable aiFilterRefresh = new Runnable() {
        // The debounce timer is created once per controller, so every call shares it.
        private final javafx.animation.PauseTransition debounce =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(300));
        { debounce.setOnFinished(e -> filter.applyGridFilter(activePane())); }
        @Override public void run() {
            // PauseTransition must be driven on the FX thread, so run() may be called from any
            // thread. playFromStart restarts the 300 ms wait, so a burst of calls produces one
            // filter pass, 300 ms after the last call.
            javafx.application.Platform.runLater(debounce::playFromStart);
        }
    };

    private List<String> lastVolumePaths = List.of();
    private PauseTransition dimRepaintDebounce;

    javafx.scene.control.Button forwardBtn;

    // Photos browsing
    private static final int PHOTOS_PAGE_SIZE = 2000;
    static final String PHOTOS_ROOT = "/";
    static final String PHOTOS_ALL = "all~";
    static final String PHOTOS_SEP = "|";
    static final String PHOTOS_TRAIL = "/c";
    /**
     * Volatile so worker threads see the latest generation when checking whether their open is
     * still current.
     */
    private volatile int videoOpenGen;
    private double pinchTargetSize;
    private PauseTransition pinchDebounce;
    /** Single-thread worker for remote folder opens. */
    private final java.util.concurrent.ExecutorService remoteFolderWorker =
        java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "remote-folder-opened");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

    // Parent-navigation rows first, then directories, then files.
    private static final Comparator<FileItem> NAV_AND_DIRS_FIRST = Comparator.comparing((FileItem item) -> !item.isParentNav())
            .thenComparing(item -> !item.isDirectory());
    private Timeline previewDebounceTimer;
    private static final int FOCUS_FALLBACK_PER_SIDE = 500;
    final java.util.Map<String, String> renamedKeys = new java.util.HashMap<>();

    // Sidebar drag-to-reorder payload format.
    private static final DataFormat DND_SIDEBAR_ROW = new DataFormat("application/x-cullstack-sidebar-row");
    private VBox scanBox;
    private VBox scanSection;

    // Tags
    private final ExecutorService tagCounter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tag-counts");
        thread.setDaemon(true);
        return thread;
    });
    private int tagCountGen;
    private Map<Integer, List<RatingsStore.Tag>> tagSiblings = Map.of();
    private final PauseTransition tagsPanelDebounce = new PauseTransition(Duration.millis(250.0));
    private Map<Integer, Integer> tagCountsHere = Map.of();

    // Face match and similar-image search
    private Map<FileItem, Float> faceMatchScores;
    /**
     * The preference is a percentage and is scaled to a fraction, so 85 becomes 0.85F. The float
     * divisor avoids integer division.
     */
    float faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100.0F;
    private Map<FileItem, Float> similarScores;
    private Map<FileItem, Integer> similarDistances;
    private Map<FileItem, Integer> similarScenes;
    private List<FileItem> similarCandidates;
    private FileItem similarSeed;
    private boolean similarSeedInPane;
    private static final int DHASH_NEAR = 10;
    private static final float DHASH_GATE = 0.8F;
    private static final int SCENE_HASH_NEAR = 24;
    private static final int HASH_BUDGET = 4000;
    private static final int SCENE_MAX_CANDIDATES = 40;
    private static final int SCENE_HASH_CANDIDATES = 20;
    float similarThreshold = 0.92F;
    private HBox similarBar;
    private Label similarLabel;
    private HBox faceMatchBar;
    private Label faceMatchLabel;

    // SVG path data for small toolbar icons.
    private static final String ICON_CHECK = "M3 8 L6.5 11.5 L13 4";
    private static final String ICON_X = "M4 4 L12 12 M12 4 L4 12";
    private static final String ICON_CAPTURE = "M8 2 L8 10 M4.5 6.5 L8 10 L11.5 6.5 M3 13 L13 13";
    private static final String[] TAG_COLORS = {"#0a84ff", "#34c759", "#ffd60a", "#ff9f0a", "#ff453a", "#bf5af2",
            "#ff2d55", "#8e8e93"};

    // Stacks / grouping
    private HBox stackBar;
    private Label stackBarLabel;
    private Button stackPrevBtn;
    private Button stackNextBtn;
    /**
     * 60 s.
     */
    private static final long GROUP_WINDOW_MS = 60000L;
    private static final int GROUP_MAX_DISTANCE = 12;
    private static final int GROUP_NEAR_DISTANCE = 10;
    /**
     * 600 s, ten minutes.
     */
    private static final long GROUP_LONG_WINDOW_MS = 600000L;
    static final String FILTER_NOTE = "group-filter";
    /**
     * 30 s.
     */
    static final long GROUP_BURST_WINDOW_MS = 30000L;
    /**
     * Read from a system property; a missing or unparseable value gives 12.
     */
    static int groupBurstBlocks = Integer.getInteger("cullstack.group.burstBlocks", 12);

    // Cache build
    private volatile AtomicBoolean cacheBuildCancel = new AtomicBoolean(false);
    private volatile boolean cacheBuildRunning = false;
    private volatile BackgroundActivity cacheBuildActivity;
    private final ConcurrentHashMap<String, AtomicInteger> pendingThumbnailsByConnection = new ConcurrentHashMap<>();
    /**
     * 2^30 bytes.
     */
    private static final long GB = 1073741824L;

    final ObservableList<FileOpProgressDialog> activeFileOps = FXCollections.observableArrayList();
    final ObservableList<BackgroundActivity> backgroundActivities = FXCollections.observableArrayList();
    private boolean folderPickerOpen;
    private static final int DELETE_SCAN_VISIT_CAP = 50000;
    private final ExecutorService webdavThumbExecutor = Crash.fixedPool(8, "fm-thumb-dav");
    private final ExecutorService mobileThumbExecutor = Crash.fixedPool(1, "fm-thumb-mobile");
    private final ExecutorService localThumbExecutor = Crash.fixedPool(4, "fm-thumb-local");
    /**
     * A method reference, so the gate is checked each time it is asked, not once at class load.
     */
    private static final BooleanSupplier GATE_CLOUD = FeatureGate::cloudBackends;

    // Remote connections and reconnects
    private final Set<String> offlineSyncing = ConcurrentHashMap.newKeySet();
    private final Map<String, BackgroundActivity> offlineSyncRows = new ConcurrentHashMap<>();
    private final Map<String, Throwable> connectFailures = new HashMap<>();
    private final List<BouncedTab> bouncedRemoteTabs = new ArrayList<>();
    /**
     * 45 s.
     */
    private static final long RESTORE_WINDOW_MS = 45000L;
    private final ConnectsInFlight connecting = new ConnectsInFlight();
    private final AtomicInteger hostKeyPrompts = new AtomicInteger();
    /**
     * Immutable list; it also fixes the order the backends are visited in.
     */
    static final List<FileItem.Source> SESSION_BACKENDS = List.of(FileItem.Source.WEBDAV, FileItem.Source.SFTP,
            FileItem.Source.DROPBOX, FileItem.Source.ONEDRIVE, FileItem.Source.GOOGLE_PHOTOS);
    final Map<String, FileItem.Source> droppedProfiles = new LinkedHashMap<>();
    final Map<String, FileItem.Source> refusedProfiles = new LinkedHashMap<>();
    private final Set<String> quietReconnects = new HashSet<>();
    private boolean networkWasUp = true;
    private long nextReconnectAt;
    /**
     * 30 s between reconnect attempts.
     */
    private static final long RECONNECT_RETRY_MS = 30000L;
    private final Map<PaneState, ReturnTo> returnAfterReconnect = new HashMap<>();

    private AutoClipIndexer autoClip;
    private ThumbnailPrefetcher thumbPrefetch;
    private File panicResumeFile;
    private long panicResumeUs;
    private Label previewPlaceholderText;
    private Label previewPlaceholderHint;
    private volatile int previewVideoGen;
    private long exifGeneration;
    private final PauseTransition exifDelay = new PauseTransition(Duration.millis(300.0));
    private final IntegerProperty activeSelectionCountProperty = new SimpleIntegerProperty(0);
    private PauseTransition statusRevert;
    private String lastGateMessage;
    private long lastGateMessageAt;
    private static final String SUPPORT_EMAIL = "support@vendor.example";
    private static final String SUPPORT_URL = "https://vendor.example/support";
    private boolean crashDialogOpen;

    /**
     * Looks at pane 1 only and needs both the WebDAV type and a profile id.
     */
    boolean isWebDAVActive() {
        return pane1.remoteType == ConnectionProfile.Type.WEBDAV && pane1.remoteProfileId != null;
    }

    /**
     * A pane is remote only when both a type and a profile id are set; a null pane is not remote.
     */
    boolean isRemoteActive(PaneState state) {
        return state != null && state.remoteType != null && state.remoteProfileId != null;
    }

    /**
     * Order matters here. A mobile device pane is refused before the remote checks, even if a
     * remote type is also set. Photos is tested before the generic remote branch and does not
     * require a profile id. Its root, including a null path, and folder segments accept new
     * folders; any other leaf kind does not. A local pane needs a destination directory.
     */
    boolean paneAcceptsNewFolder(PaneState state) {
        if (state == null) {
            return false;
        }
        if (state.mobileDeviceId != null) {
            return false;
        }
        if (state.remoteType == ConnectionProfile.Type.PHOTOS) {
            String path = state.remotePath == null ? PHOTOS_ROOT : state.remotePath;
            if (PHOTOS_ROOT.equals(path)) {
                return true;
            }
            return "folder".equals(photosKindOf(photosLeafSegment(path)));
        }
        if (state.remoteType != null && state.remoteProfileId != null) {
            return RemoteBackends.isWritable(RemoteBackends.sourceOf(state.remoteType));
        }
        return destDirFor(state) != null;
    }

    /**
     * Null for a null pane, or when the trail holds no folder segment.
     */
    String photosNewAlbumParent(PaneState state) {
        if (state == null) {
            return null;
        }
        return photosParentFolderInTrail(state.remotePath);
    }

    // Id of the innermost folder segment in a Photos trail, or null.
    static String photosParentFolderInTrail(String trail) {
        if (trail != null && !PHOTOS_ROOT.equals(trail)) {
            String[] segments = trail.split(Pattern.quote(PHOTOS_SEP));
            for (int i = segments.length - 1; i >= 0; i--) {
                if ("folder".equals(photosKindOf(segments[i]))) {
                    String id = photosIdOf(segments[i]);
                    return id.isEmpty() ? null : id;
                }
            }
            return null;
        }
        return null;
    }

    // Builds a trail that includes the album's parent folders (at most 20 levels).
    String photosTrailWithAncestors(FileItem item) {
        String albumKind = item.getPhotosAlbumKind();
        String assetId = item.getPhotosAssetId();
        if (!"all".equals(albumKind) && assetId != null && !assetId.isBlank()) {
            ArrayDeque<String> ancestors = new ArrayDeque<>();
            if (PhotosService.isAvailable()) {
                PhotosService shared = PhotosService.getShared();
                String parent = shared.parentCollectionOf(assetId);
                int depth = 0;
                for (; parent != null && depth < 20; parent = shared.parentCollectionOf(parent), depth++) {
                    ancestors.addFirst(parent);
                }
            }
            StringBuilder builder = new StringBuilder(PHOTOS_TRAIL);
            for (String ancestor : ancestors) {
                builder.append(PHOTOS_SEP).append("folder~").append(ancestor);
            }
            return builder.append(PHOTOS_SEP).append(albumKind).append('~').append(assetId).toString();
        }
        return photosTrailFor(item);
    }

    /**
     * Mobile panes are refused first. Photos always accepts imports once a profile id is set,
     * whatever the backend table says. Other remotes defer to RemoteBackends. A local pane needs a
     * destination directory.
     */
    boolean paneAcceptsImports(PaneState state) {
        if (state == null) {
            return false;
        }
        if (state.mobileDeviceId != null) {
            return false;
        }
        if (state.remoteType != null && state.remoteProfileId != null) {
            if (state.remoteType == ConnectionProfile.Type.PHOTOS) {
                return true;
            }
            return RemoteBackends.acceptsImports(RemoteBackends.sourceOf(state.remoteType));
        }
        return destDirFor(state) != null;
    }
}
