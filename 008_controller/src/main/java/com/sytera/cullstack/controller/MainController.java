/*
 * Holds the state of a JavaFX controller that shows files in two panes, each with a PaneState and
 * a thumbnail list wrapped in filtered and sorted views. Remote backends are reached through
 * per-profile service maps. adapterFor and the pane1 accessors look services up by profile id, and
 * setActiveSession and clearActiveSession rewrite pane 1's session fields, clearing any
 * mobile-device session as they do. Stored stable keys become items again through resolveKeys,
 * with remoteItemFromKey and RemoteDest rebuilding remote items and destinations. Background work
 * runs on two daemon executors, and fields shared across the class hold the preview, crop, IPTC,
 * ingest and filter state.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.IngestService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Debug;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    private final FileOperationsService fileOps = new FileOperationsService();

    /**
     * Thumbnail work gets its own fixed pool of four threads, kept apart from executor. At most
     * four thumbnail tasks run at once, and further ones wait in the pool's unbounded queue.
     */
    private final ExecutorService thumbExecutor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "fm-thumb");
        // Daemon threads do not keep the JVM alive, so thumbnail tasks still queued or running are
        // abandoned when the application exits.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * General background work uses a cached pool. It reuses idle threads and otherwise creates a
     * new one per task with no upper bound; each thread is named fm-worker and is a daemon like
     * the thumbnail threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fm-worker");
        thread.setDaemon(true);
        return thread;
    });
    private File currentLocalDir;

    /**
     * Connected services per backend, keyed by profile id. ConcurrentHashMap rejects null keys, so
     * get(null) throws NullPointerException; that is why the lookups below check profileId for
     * null before reading these maps.
     */
    private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    private final Map<String, SFTPService>   sftpServices   = new ConcurrentHashMap<>();
    private final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
    private final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();
    private final Map<String, GooglePhotosService> googlePhotosServices = new ConcurrentHashMap<>();
    private boolean restoringSession = true;

    /** Active mobile pane session — non-null while a mobile device is the active session. */
    private String activeMobileDeviceId;
    /**
     * setActiveSession and clearActiveSession both reset this to "/" together with
     * activeMobileDeviceId.
     */
    private String activeMobilePath = "/";
    /**
     * A plain HashMap, unlike the concurrent service maps, so it gives no thread safety of its
     * own.
     */
    private final Map<Integer, String> mobileLoadInFlight = new HashMap<>();

    /**
     * Package-private, so other classes in the controller package can refer to the same profile
     * id.
     */
    static final String PHOTOS_PROFILE_ID = "photos:default";

    private Stage primaryStage;
    private TreeView<FileItem> folderTreeView;
    private VBox savedFiltersBox;
    private VBox favoritesBox;
    private VBox tagsBox;
    private ProgressIndicator gridLoadingIndicator;
    private Label pane1Connecting;
    private Label pane2Connecting;
    /**
     * Volatile, so a write on a worker thread is seen by the FX thread and the reverse without
     * locking. It does not make a check-then-set sequence atomic.
     */
    private volatile boolean listingInProgress;
    /**
     * Atomic, so increments and decrements from several threads are not lost.
     */
    private final AtomicInteger pendingThumbnails = new AtomicInteger();
    private volatile boolean gridLoadsCanceled;
    private GridView<FileItem> thumbnailGrid;
    /**
     * Pane 1's grid data flows from thumbnailItems to filteredThumbnails to sortedThumbnails.
     * Items must be added or removed on the source list, because FilteredList and SortedList are
     * read-only views that follow its changes. The starting predicate accepts every item, and the
     * SortedList has no comparator yet, so it keeps source order.
     */
    private final ObservableList<FileItem> thumbnailItems = FXCollections.observableArrayList();
    private final FilteredList<FileItem> filteredThumbnails = new FilteredList<>(thumbnailItems, item -> true);
    private final SortedList<FileItem> sortedThumbnails = new SortedList<>(filteredThumbnails);
    private GridView<FileItem> thumbnailGrid2;
    /**
     * The same three-stage chain for pane 2, kept separate so each pane filters and sorts on its
     * own.
     */
    private final ObservableList<FileItem> thumbnailItems2 = FXCollections.observableArrayList();
    private final FilteredList<FileItem> filteredThumbnails2 = new FilteredList<>(thumbnailItems2, item -> true);
    private final SortedList<FileItem> sortedThumbnails2 = new SortedList<>(filteredThumbnails2);
    private ToggleButton isolateSelectedBtn;
    private ChoiceBox<String> tagFilterChoice2;
    private ChoiceBox<PaneViewMode> filterViewChoice;
    private ChoiceBox<String> filterRatingChoice;
    private ChoiceBox<String> filterFlagChoice;
    private ComboBox<String> filterColorChoice;
    private ComboBox<String> filterDateChoice;
    private ChoiceBox<String> filterTagChoice;
    private ChoiceBox<String> filterStackChoice;
    private ChoiceBox<String> filterAiChoice;
    private Runnable aiDetectionVisibilityRefresh;
    private CheckBox filterRecursiveBox;
    private ToggleButton subfoldersBtn;
    private Slider filterSizeSlider;
    private TextField filterTextSearch;
    private boolean syncingFilterBar;
    private ChoiceBox<String> filterSortChoice;
    private Button filterSortDirBtn;
    private final AtomicInteger recurseGen1 = new AtomicInteger();
    private final AtomicInteger recurseGen2 = new AtomicInteger();
    /**
     * The ids 1 and 2 are what resolveParentNavDest branches on: id 1 reads pane 1's session, and
     * any other id reads the pane 2 session.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    private TableView<FileItem> mediaTable1;
    private TableView<FileItem> mediaTable2;
    private boolean tableSelectionUpdating1;
    private boolean tableSelectionUpdating2;
    private SplitPane gridSplit;
    private ToggleButton splitBtn;
    private CheckMenuItem splitGridToggle;
    private VBox primaryGridBox;
    private VBox secondaryGridBox;
    private Region primaryActiveStrip;
    private Region secondaryActiveStrip;
    private int activeGridPane = 1;
    private boolean splitGridEnabled = false;
    private boolean suppressMainDividerSave = false;
    private VBox leftPanel;
    private File lastLeftDir;
    private long lastLeftMillis;
    private ChoiceBox<String> tagFilterChoice;
    private Label statusLabel;
    private Label trialIndicator;
    private Label pane1SelectionStatus;
    private Label pane2SelectionStatus;
    private TextField addressBar;
    private SplitPane splitPane;
    private Scene scene;
    private int dragSourcePaneId = 0;
    private List<FileItem> dragSourceItems = Collections.emptyList();
    private boolean dragWantsMove = false;
    private boolean syncingTreeSelection = false;
    private boolean suppressTreeNav = false;
    /**
     * Evaluated once when the class loads, so a later change to the debug switch has no effect on
     * this flag.
     */
    private static final boolean TREE_DEBUG = Debug.on("treedebug");
    private boolean treeDragLogged = false;
    private VBox previewPane;
    private VBox previewPlaceholder;
    private StackPane previewMediaPane;
    private ProgressIndicator previewSpinner;
    private PauseTransition previewSpinnerDelay;
    private HBox previewPhotoToolbar;
    private Button previewRotLBtn;
    private Button previewRotRBtn;
    private Button previewCropBtn;
    /**
     * Starts as an empty immutable list with index -1, an index that no element of any list has.
     */
    private List<FileItem> previewImageList = List.of();
    private int previewImageIndex = -1;
    private PaneState previewSourcePane;
    private Pane previewCropOverlay;
    private Rectangle previewCropRect;
    private Rectangle[] previewCropHandles;
    private HBox previewCropToolbar;
    private Label previewCropDimsLabel;
    private boolean previewCropActive;
    private double previewCropDragX;
    private double previewCropDragY;
    private double previewCropDragRectX;
    private double previewCropDragRectY;
    private double previewCropDragRectW;
    private double previewCropDragRectH;
    private static final double PREVIEW_CROP_HANDLE = 10.0;
    private ImageView previewImageView;
    private Rectangle gridSelectionOverlay;
    private VideoPlayerControl previewPlayer;
    private double previewZoom = 1.0;
    private double previewDragAnchorX;
    private double previewDragAnchorY;
    private double previewTxAnchor;
    private double previewTyAnchor;
    private double previewExifScaleX = 1.0;
    private double previewExifScaleY = 1.0;
    private double previewExifRotate = 0.0;
    private File previewPendingFullFile;
    private Image previewPendingFullPreview;
    /**
     * Starts at -1 while previewLoadEpoch starts at 0, so the two differ before any load.
     */
    private int previewPendingFullEpoch = -1;
    private boolean previewFullRequested = false;
    /**
     * Atomic, so it can be incremented and read from several threads without locks.
     */
    private final AtomicInteger previewLoadEpoch = new AtomicInteger(0);
    private double previewSwipeAccumX = 0.0;
    private double previewSwipeAccumY = 0.0;
    private boolean previewSwipeFiredThisGesture = false;
    private static final double PREVIEW_SWIPE_PX = 80.0;
    private Label previewInfoLabel;
    private TextArea previewCommentField;
    private FileItem previewCommentItem;
    private String previewCommentLastSaved = "";
    private ScrollPane previewScroll;
    private TitledPane iptcEditorPane;
    /**
     * EnumMaps keyed by IptcStore.Field iterate in the enum's declaration order and reject null
     * keys. The three maps use the same key type, so an editor, its last saved text and its
     * counter are all looked up by the same field.
     */
    private final Map<IptcStore.Field, TextField> iptcFieldEditors = new EnumMap<>(IptcStore.Field.class);
    private final Map<IptcStore.Field, String> iptcLastSaved = new EnumMap<>(IptcStore.Field.class);
    private final Map<IptcStore.Field, Label> iptcFieldCounters = new EnumMap<>(IptcStore.Field.class);
    private Label iptcKeywordsLabel;
    private TitledPane exifPanel;
    private GridPane exifGrid;
    /**
     * Two separate watcher instances, one per pane, each with its own state.
     */
    private final FolderWatcher folderWatcher = new FolderWatcher();
    private final FolderWatcher folderWatcher2 = new FolderWatcher();
    private File pane2WatchedDir;
    private final IngestService ingestService = new IngestService();
    private MenuItem ingestMenuItem;
    private IngestConfig ingestConfig;
    private final AtomicInteger ingestCount = new AtomicInteger();
    private List<String> lastVolumePaths = List.of();
    private static final int PHOTOS_PAGE_SIZE = 2000;
    /**
     * JavaFX throws IllegalArgumentException when a DataFormat is created with an id that is
     * already registered. These formats are therefore static finals, built once when the class
     * loads.
     */
    private static final DataFormat FM_ITEMS_FORMAT = new DataFormat("application/x-sytera-fileitems");
    private Timeline previewDebounceTimer;
    private static final DataFormat DND_SIDEBAR_ROW = new DataFormat("application/x-cullstack-sidebar-row");
    /**
     * Map.of() is immutable, so code that changes the siblings has to assign a new map rather than
     * put into this one.
     */
    private Map<Integer, List<RatingsStore.Tag>> tagSiblings = Map.of();
    private Map<FileItem, Float> clipScores;
    private Map<FileItem, Float> faceMatchScores;
    /**
     * Stored as a percentage and turned into a fraction with float division; for example, 75
     * becomes 0.75F.
     */
    private float faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100.0F;
    private HBox faceMatchBar;
    private Label faceMatchLabel;
    /**
     * Concurrent, so worker threads can fill it while other threads read it.
     */
    private final Map<String, Long> creationTimeCache = new ConcurrentHashMap<>();
    private static final String ICON_CHECK = "M3 8 L6.5 11.5 L13 4";
    private static final String ICON_X = "M4 4 L12 12 M12 4 L4 12";
    private static final String ICON_CAPTURE = "M8 2 L8 10 M4.5 6.5 L8 10 L11.5 6.5 M3 13 L13 13";
    /**
     * Eight entries, so valid indexes run from 0 to 7.
     */
    private static final String[] TAG_COLORS = {"#0a84ff", "#34c759", "#ffd60a", "#ff9f0a", "#ff453a", "#bf5af2",
            "#ff2d55", "#8e8e93"};
    /**
     * The reference itself is volatile, so a fresh AtomicBoolean can be swapped in and other
     * threads then see the new flag. A task holding the old instance keeps seeing that one.
     */
    private volatile AtomicBoolean cacheBuildCancel = new AtomicBoolean(false);
    private volatile boolean cacheBuildRunning = false;
    /**
     * Observable lists notify bound controls as entries come and go. JavaFX expects such changes
     * on the FX thread once the lists are bound to controls.
     */
    private final ObservableList<FileOpProgressDialog> activeFileOps = FXCollections.observableArrayList();
    private final ObservableList<BackgroundActivity> backgroundActivities = FXCollections.observableArrayList();

    private static final int DELETE_SCAN_VISIT_CAP = 50_000;

    /**
     * Starts at 0. As an IntegerProperty, listeners and bindings follow the count as it changes.
     */
    private final IntegerProperty activeSelectionCountProperty = new javafx.beans.property.SimpleIntegerProperty(0);
    private static final String SUPPORT_EMAIL = "support@vendor.example";
    private static final String SUPPORT_URL = "https://vendor.example/support";

    /** Settings of the watch-folder ingest. */
    private record IngestConfig(File watchDir, File destDir, String renameTemplate, boolean move, String creator,
            String copyright, boolean autoAdvance) {}

    /**
     * Resolves stored {@link StableKey}s back into {@link FileItem}s. Local keys
     * become {@code ofLocal} when the file still exists; remote keys rebuild their
     * item from the parsed path and are left unverified. Missing local files and
     * remote sources without a connected adapter are tallied into {@code missing} /
     * {@code offline}.
     */
    private record ResolvedFiles(List<FileItem> items, int missing, int offline) {}

    /**
     * Keys that StableKey.parse returns null for are skipped without counting as missing or
     * offline, and items keep key order. For example, a local key for an existing file, a local
     * key for a deleted file and an SFTP key whose profile has no connected service give one item,
     * missing 1 and offline 1. An empty key list gives no items and both counts 0.
     */
    private ResolvedFiles resolveKeys(List<String> keys) {
        List<FileItem> items = new ArrayList<>();
        int missing = 0, offline = 0;
        for (String key : keys) {
            StableKey.Parsed p = StableKey.parse(key);
            if (p == null) continue;
            // The check uses isFile, so a local path that now names a directory also counts as
            // missing.
            if (p.source() == FileItem.Source.LOCAL) {
                File f = new File(p.path());
                if (f.isFile()) items.add(FileItem.ofLocal(f));
                else missing++;
                continue;
            }
            // Remote — needs a live adapter for the pinned profile.
            RemoteAdapter adapter = adapterFor(p.source(), p.profileId());
            if (adapter == null) { offline++; continue; }
            // Even with a connected adapter, the item is built from the key alone. A null from
            // remoteItemFromKey, for a source it has no case for, counts as offline.
            FileItem rem = remoteItemFromKey(p);
            if (rem == null) offline++;
            else items.add(rem);
        }
        return new ResolvedFiles(items, missing, offline);
    }

    /** Rebuilds a remote {@link FileItem} from a parsed stable key, or null for other sources. */
    private FileItem remoteItemFromKey(StableKey.Parsed p) {
        String path = p.path();
        int slash = path.lastIndexOf('/');
        // Takes the text after the last slash as the name, so "/trips/a.jpg" gives "a.jpg". When
        // there is no slash, or the path ends in one, as with "a.jpg" or "/trips/", the whole path
        // is used as the name.
        String name = (slash >= 0 && slash < path.length() - 1) ? path.substring(slash + 1) : path;
        return switch (p.source()) {
            case WEBDAV   -> FileItem.ofWebDAV(name, path, false, p.profileId());
            case SFTP     -> FileItem.ofSFTP(name, path, false, p.profileId());
            case DROPBOX  -> FileItem.ofDropbox(name, path, false, p.profileId());
            case ONEDRIVE -> FileItem.ofOneDrive(name, path, false, p.profileId());
            // Sources without a case here, LOCAL included, yield null.
            default       -> null;
        };
    }

    /**
     * A remote folder as a destination: source, profile and path without a trailing
     * slash. Local folders resolve as a {@link java.io.File} instead.
     */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        static RemoteDest fromItem(FileItem d) {
            // Parent-nav rows, headers, non-directories and items without a backend path give
            // null, so callers can treat null as no usable remote destination.
            if (d == null || d.isParentNav() || d.isHeader() || !d.isDirectory()) return null;
            String path = RemoteBackends.pathOf(d);
            if (path == null) return null;
            // Only the four path-based backends produce a destination, and each passes its path
            // through stripTrailingSlash. Every other source, local included, falls through to
            // null.
            return switch (d.getSource()) {
                case WEBDAV   -> new RemoteDest(d.getSource(), d.getProfileId(), stripTrailingSlash(path));
                case SFTP     -> new RemoteDest(d.getSource(), d.getProfileId(), stripTrailingSlash(path));
                case DROPBOX  -> new RemoteDest(d.getSource(), d.getProfileId(), stripTrailingSlash(path));
                case ONEDRIVE -> new RemoteDest(d.getSource(), d.getProfileId(), stripTrailingSlash(path));
                default       -> null;
            };
        }
    }

    /**
     * The {@link RemoteAdapter} for a (source, profileId), or null when that
     * service isn't currently connected, no profile is given, or the source has
     * no adapter (e.g. local).
     */
    private RemoteAdapter adapterFor(FileItem.Source source, String profileId) {
        // Only WebDAV, SFTP, Dropbox and OneDrive are looked up here. googlePhotosServices is not
        // consulted, so Photos, Google Photos and local items get null.
        if (source == null || profileId == null) return null;
        return switch (source) {
            case WEBDAV   -> webDAVServices.get(profileId);
            case SFTP     -> sftpServices.get(profileId);
            case DROPBOX  -> dropboxServices.get(profileId);
            case ONEDRIVE -> oneDriveServices.get(profileId);
            default       -> null;
        };
    }

    /** {@link #adapterFor(FileItem.Source, String)} for an item's pinned (source, profileId). */
    private RemoteAdapter adapterFor(FileItem item) {
        // A null item returns null without touching any map.
        return item == null ? null : adapterFor(item.getSource(), item.getProfileId());
    }

    /**
     * The directory a parent-nav row in {@code state} leads to. Remote panes
     * navigate by path and get a {@link RemoteDest}, or {@code null} at the root;
     * local panes get the parent {@link File}, or {@code null}.
     */
    private Object resolveParentNavDest(PaneState state) {
        // When state.id is 1, the result comes from the pane1 fields and currentLocalDir, not from
        // state.
        if (state.id == 1) {
            FileItem.Source src = RemoteBackends.sourceOf(pane1.remoteType);
            if (src != null && pane1.remoteProfileId != null) {
                // The parent is computed before the root check but is used only below the root. A
                // null remotePath counts as "/", so a session without a path is treated as being
                // at the root.
                String parent = parentOfRemotePath(pane1.remotePath);
                String current = pane1.remotePath == null ? "/" : stripTrailingSlash(pane1.remotePath);
                // At "/" or an empty path there is no remote parent, so the result is null rather
                // than a local folder.
                if (current.equals("/") || current.isEmpty()) return null;   // at root
                return new RemoteDest(src, pane1.remoteProfileId, parent);
            }
            // getParentFile returns null for a filesystem root, so a local pane 1 at a root also
            // yields null.
            return currentLocalDir == null ? null : currentLocalDir.getParentFile();
        }
        // Pane 2 keeps its own remote session.
        if (pane2.remoteType != null && pane2.remoteProfileId != null) {
            FileItem.Source src = RemoteBackends.sourceOf(pane2.remoteType);
            // A type with no matching source falls through to the local branch below instead of
            // returning null.
            if (src != null) {
                String current = pane2.remotePath == null ? "/" : stripTrailingSlash(pane2.remotePath);
                if (current.equals("/") || current.isEmpty()) return null;   // at root
                return new RemoteDest(src, pane2.remoteProfileId, parentOfRemotePath(pane2.remotePath));
            }
        }
        // The local fallback uses the source directory of the given state rather than
        // currentLocalDir.
        File local = state.getSourceDir();
        return local == null ? null : local.getParentFile();
    }

    /** Active service accessors — based on pane1's active session. */
    private GooglePhotosService activeGooglePhotos() { return pane1.remoteProfileId == null ? null : googlePhotosServices.get(pane1.remoteProfileId); }
    private WebDAVService activeWebDAV()             { return pane1.remoteProfileId == null ? null : webDAVServices.get(pane1.remoteProfileId); }
    private SFTPService   activeSFTP()               { return pane1.remoteProfileId == null ? null : sftpServices.get(pane1.remoteProfileId); }
    private DropboxService activeDropbox()           { return pane1.remoteProfileId == null ? null : dropboxServices.get(pane1.remoteProfileId); }
    private OneDriveService activeOneDrive()         { return pane1.remoteProfileId == null ? null : oneDriveServices.get(pane1.remoteProfileId); }
    private boolean isWebDAVActive()                 { return pane1.remoteType == ConnectionProfile.Type.WEBDAV && pane1.remoteProfileId != null; }
    private boolean isSFTPActive()                   { return pane1.remoteType == ConnectionProfile.Type.SFTP && pane1.remoteProfileId != null; }
    private boolean isDropboxActive()                { return pane1.remoteType == ConnectionProfile.Type.DROPBOX && pane1.remoteProfileId != null; }
    /**
     * Unlike the other checks, this one does not require a profile id.
     */
    private boolean isPhotosActive()                 { return pane1.remoteType == ConnectionProfile.Type.PHOTOS; }
    private boolean isOneDriveActive()               { return pane1.remoteType == ConnectionProfile.Type.ONEDRIVE && pane1.remoteProfileId != null; }
    private boolean isGooglePhotosActive()           { return pane1.remoteType == ConnectionProfile.Type.GOOGLE_PHOTOS && pane1.remoteProfileId != null; }

    /**
     * Mobile activity is tracked apart from pane1.remoteType, by a non-null device id.
     */
    private boolean isMobileActive()                 { return activeMobileDeviceId != null; }

    /** True for items from read-only sources (mobile, Photos, Google Photos). */
    private boolean isReadOnlyItem(FileItem item) {
        // A null item is reported as not read-only.
        if (item == null) return false;
        return item.isMobile() || item.isPhotos() || item.isGooglePhotos();
    }

    /** Current remote path of pane1 per backend, or "/" when that backend isn't active. */
    private String activeWebDAVPath()  { return isWebDAVActive() ? pane1.remotePath : "/"; }
    private String activeSFTPPath()    { return isSFTPActive() ? pane1.remotePath : "/"; }
    private String activeDropboxPath() { return isDropboxActive() ? pane1.remotePath : "/"; }
    private String activeOneDrivePath() { return isOneDriveActive() ? pane1.remotePath : "/"; }

    /**
     * Sets up the new active remote session on pane1.
     * Pane2 is unaffected.
     */
    private void setActiveSession(String profileId, ConnectionProfile.Type type, String basePath) {
        // Only pane1 fields change. A null basePath becomes "/", so pane1.remotePath is not null
        // after this call.
        pane1.remoteProfileId = profileId;
        pane1.remoteType = type;
        pane1.remotePath = basePath == null ? "/" : basePath;
        // Mutually exclusive with a mobile session.
        activeMobileDeviceId = null;
        activeMobilePath = "/";
        // Reveal this share in the sidebar tree so it matches the folder loaded in pane 1.
        FileItem.Source treeSource =
                com.sytera.cullstack.service.RemoteBackends.sourceOf(type);
        if (treeSource != null && profileId != null) {
            // Copied into a local so the deferred reveal uses the path set now, even if
            // pane1.remotePath changes before the FX thread runs it.
            String treePath = pane1.remotePath;
            // runLater queues the reveal on the FX application thread, so this works whether
            // setActiveSession is called from the FX thread or a worker.
            javafx.application.Platform.runLater(
                    () -> revealRemoteTreeNode(treeSource, profileId, treePath));
        }
    }

    /** Clears pane1's active session. Pane2 unaffected. */
    private void clearActiveSession() {
        // Resets the same fields that setActiveSession sets, but leaves the sidebar tree as it is.
        pane1.remoteProfileId = null;
        pane1.remoteType = null;
        pane1.remotePath = "/";
        activeMobileDeviceId = null;
        activeMobilePath = "/";
    }

    // Grid/list view mode, persisted per pane so each side keeps its own layout.
    enum PaneViewMode { GRID, NAMES, LIST, TEXT, DETAIL, CUSTOM }

    /**
     * valueOf throws for a null or unknown stored name. Any exception here falls back to GRID, so
     * an absent or bad preference still yields a view mode.
     */
    private static PaneViewMode loadPaneViewMode(int paneId) {
        try { return PaneViewMode.valueOf(AppPreferences.getPaneViewMode(paneId)); }
        catch (Exception e) { return PaneViewMode.GRID; }
    }

    // Scene-level key filter so keyboard shortcuts work regardless of which
    // child node has focus.
    private void installGlobalShortcuts(Scene scene) {
        // Filters see KEY_PRESSED in the capture phase, before any handler on the target node
        // runs. onGlobalKeyPressed receives the scene along with each event.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> onGlobalKeyPressed(scene, e));
    }
}
