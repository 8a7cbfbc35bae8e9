package com.sytera.cullstack.util;

import com.sytera.cullstack.service.SecretCipher;

import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Central access to persisted user preferences.
 *
 * Credentials are stored in java.util.prefs.Preferences, passwords and tokens encrypted with
 * {@link SecretCipher}; a value stored before that (plain text) still reads as it is.
 */
public final class AppPreferences {

    /**
     * userNodeForPackage derives the node path from this class's package. Moving the class to
     * another package therefore starts from an empty node, and the static block would then treat
     * the installation as fresh.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AppPreferences.class);

    // ── Preference keys ───────────────────────────────────────────────────────

    private static final String KEY_WEBDAV_URL = "webdav.url";
    private static final String KEY_WEBDAV_USER = "webdav.username";
    private static final String KEY_WEBDAV_PASS = "webdav.password";
    private static final String KEY_WEBDAV_BYPASS_SSL = "webdav.bypassSsl";
    private static final String KEY_LAST_DIRECTORY = "ui.lastDirectory";
    // Last-visited folder of pane 2.
    private static final String KEY_PANE2_LAST_DIR = "ui.pane2LastDirectory";
    // Last-used base folder for mobile-device imports.
    private static final String KEY_MOBILE_IMPORT_DIR = "import.mobileBaseDir";
    // Copy-to / Move-to dialog: last local folder, last remote destination line and
    // which kind was used last.
    private static final String KEY_LAST_COPY_MOVE_DIR = "ui.lastCopyMoveDir";
    private static final String KEY_LAST_COPY_MOVE_REMOTE = "ui.lastCopyMoveRemote";
    private static final String KEY_LAST_COPY_MOVE_KIND = "ui.lastCopyMoveKind"; // "local" | "remote"
    private static final String KEY_THUMBNAIL_SIZE = "ui.thumbnailSize";
    private static final String KEY_STARTUP_FOLDER = "ui.startupFolder"; // "last" | "home"
    private static final String KEY_DARK_MODE = "ui.darkMode";
    private static final String KEY_THEME_STYLE = "ui.themeStyle"; // e.g. modern | cupertino
    private static final String KEY_DIVIDER_POS = "ui.dividerPosition";
    private static final String KEY_PREVIEW_DIVIDER_POS = "ui.previewDividerPosition";
    private static final String KEY_GRID_SPLIT_POS = "ui.gridSplitPosition";
    private static final String KEY_WINDOW_WIDTH = "ui.windowWidth";
    private static final String KEY_WINDOW_HEIGHT = "ui.windowHeight";
    private static final String KEY_WINDOW_X = "ui.windowX";
    private static final String KEY_WINDOW_Y = "ui.windowY";
    private static final String KEY_WINDOW_MAXIMIZED = "ui.windowMaximized";
    private static final String KEY_PREVIEW_PANE = "ui.previewPane";
    private static final String KEY_SIDEBAR_VISIBLE = "ui.sidebarVisible";
    private static final String KEY_SPLIT_GRID = "ui.splitGrid";
    private static final String KEY_SHOW_HIDDEN = "ui.showHidden";
    private static final String KEY_EXTENSIONS = "ui.allowedExtensions";
    // Filter extensions split by medium so images and videos can be filtered
    // independently.
    private static final String KEY_IMAGE_EXTENSIONS = "ui.allowedImageExtensions";
    private static final String KEY_VIDEO_EXTENSIONS = "ui.allowedVideoExtensions";
    // The thumbnail filter bar's media selector choice (both/images/videos).
    private static final String KEY_MEDIA_FILTER_MODE = "ui.mediaFilterMode";
    // The cull candidate pool's media choice (images/videos/both) — distinct from
    // KEY_MEDIA_FILTER_MODE so the two choosers remember independently.
    private static final String KEY_CULL_MEDIA_MODE = "ui.cullMediaMode";
    private static final String KEY_CACHE_MAX_GB = "cache.maxGB";
    private static final String KEY_AI_ENABLED = "ai.enabled";

    // Whether AI inference may use the Core ML Neural Engine.
    private static final String KEY_AI_NEURAL_ENGINE = "ai.useNeuralEngine";

    /** 7 GiB of physical memory: machines with at least this much get AI on by default. */
    private static final long AI_RAM_THRESHOLD_BYTES = 7L * 1024 * 1024 * 1024;
    // Seeding-isolation toggle for AI search results.
    private static final String KEY_AI_ISOLATE_RESULTS = "ai.isolateResults";
    // CLIP text-search indexing: index new folders in the background.
    private static final String KEY_AI_AUTO_INDEX = "ai.autoIndex";
    private static final String KEY_AI_INTEL_GPU = "ai.intelGpu";
    private static final String KEY_AI_SEARCH_THRESHOLD = "ai.searchThreshold"; // stored as milli
    // Object-detection content filters: a single master opt-in. Off by default.
    private static final String KEY_AI_DETECTION_ENABLED = "ai.detection.enabled";
    // Cull screen: whether AI rank/scene chips show at all. On by default.
    private static final String KEY_CULL_AI_CHIPS = "culling.ai.chips.visible";
    // Cull screen: whether hints show at all. On by default.
    private static final String KEY_CULL_HINTS = "culling.hints.visible";
    // Cull screen: histogram mode (0 = off, 1 = RGB, 2 = luma) and the clipping-warning
    // overlay's on/off state. Clipping defaults off.
    private static final String KEY_CULL_HISTOGRAM = "culling.histogram.mode";
    private static final String KEY_CULL_CLIPPING = "culling.clipping.visible";
    // Cull screen: zoom-lock mode (default off).
    private static final String KEY_CULL_ZOOM_LOCK = "culling.zoom.locked";
    // Semantic category badges on thumbnails: the user's free-text phrases
    // (comma-separated) and the on/off toggle.
    private static final String KEY_SEMANTIC_BADGES = "ai.semanticBadges.enabled";
    private static final String KEY_SEMANTIC_BADGE_PROMPTS = "ai.semanticBadges.prompts";
    // User-tunable AI detection thresholds, stored as whole percents (0-100).
    private static final String KEY_THRESHOLD_NSFW = "ai.threshold.nsfw";                  // default 50
    private static final String KEY_THRESHOLD_AI_IMAGE = "ai.threshold.aiImage";           // default 85
    private static final String KEY_THRESHOLD_CLOSED_EYE = "ai.threshold.closedEye";       // default 50
    private static final String KEY_THRESHOLD_FACE_CONF = "ai.threshold.faceConf";         // default 30
    private static final String KEY_THRESHOLD_PERSON_CONF = "ai.threshold.personConf";     // default 25
    private static final String KEY_THRESHOLD_FACE_MATCH = "ai.threshold.faceMatch";       // default 35

    /** Library folder; defaults to Pictures/Cullstack under the user's home. */
    private static final String KEY_LIBRARY_FOLDER = "ui.libraryFolder";
    private static final String KEY_SHOW_SPLASH = "ui.showSplash";
    private static final String KEY_GRID_FILENAMES = "ui.gridShowFilenames";
    private static final String KEY_SHOW_IPTC = "ui.showIptcEditor";
    private static final String KEY_SLIDESHOW_SECS = "ui.slideshowIntervalSeconds";
    private static final String KEY_SCRUB_SECONDS = "video.scrubStepSeconds";
    // Legacy video-render toggles, read only to seed the video mode when no mode
    // has been stored yet.
    private static final String KEY_VIDEO_METAL = "video.metalExperimental";
    private static final String KEY_FORCE_SW_VIDEO = "video.forceSoftwareDecode";
    // Single video-rendering choice: "hardware", "software" or "metal".
    private static final String KEY_VIDEO_MODE = "video.mode";
    // Subtitle rendering toggle. On by default.
    private static final String KEY_SUBTITLES = "video.subtitlesEnabled";
    // Subtitle styling: font, size, colors and banner.
    private static final String KEY_SUB_FONT_FAMILY = "video.subtitleFontFamily";
    private static final String KEY_SUB_FONT_SIZE = "video.subtitleFontSize";
    private static final String KEY_SUB_TEXT_COLOR = "video.subtitleTextColor";
    private static final String KEY_SUB_BANNER_COLOR = "video.subtitleBannerColor";
    private static final String KEY_SUB_BANNER_OPACITY = "video.subtitleBannerOpacity";
    private static final String KEY_SUB_BANNER_ENABLED = "video.subtitleBannerEnabled";
    private static final String KEY_STACK_DEFAULT_EXPANDED = "ui.stackDefaultExpanded";
    private static final String KEY_SHOW_EXIF = "ui.showExifPanel";
    private static final String KEY_DEFAULT_SORT_FIELD = "ui.defaultSortField";
    private static final String KEY_DEFAULT_SORT_ASC = "ui.defaultSortAsc";
    private static final String KEY_CHECK_UPDATES = "updates.autoCheck";
    private static final String KEY_RAW_FULL_DECODE = "raw.fullDecode";
    private static final String KEY_LAST_UPDATE_CHECK = "updates.lastCheckEpochMs";
    private static final String KEY_DISMISSED_VERSION = "updates.dismissedVersion";
    private static final String KEY_REMIND_LATER_UNTIL = "updates.remindLaterEpochMs";
    /** Badges on grid thumbnail cells. */
    private static final String KEY_GRID_BADGES = "ui.gridBadges";
    /** Show image dimensions in the grid/list cell badges. Off by default. */
    private static final String KEY_SHOW_DIMENSIONS = "ui.showDimensions";
    private static final String KEY_NETWORK_THUMBS = "network.thumbnails";
    private static final String KEY_RENAME_TEMPLATE = "rename.template";

    // Export panel defaults: format, long edge, quality, EXIF transfer, original size.
    private static final String KEY_EXPORT_FORMAT = "export.format";
    private static final String KEY_EXPORT_MAX_DIM = "export.maxDim";
    private static final String KEY_EXPORT_QUALITY = "export.quality";
    private static final String KEY_EXPORT_XFER_EXIF = "export.transferExif";
    private static final String KEY_EXPORT_ORIGINAL_SIZE = "export.originalSize";
    // Persisted convert format choice — default "jpg".
    private static final String KEY_CONVERT_FORMAT = "convert.format";
    // Convert quality.
    private static final String KEY_CONVERT_QUALITY = "convert.quality";
    /** The formats Convert writes. */
    private static final Set<String> CONVERT_FORMATS = Set.of("jpg", "png", "tif", "heic", "webp");

    // Global UI font size in px. Default 14.
    private static final String KEY_UI_FONT_PX = "ui.font.px";

    // Persisted tabs: each pane's open tab paths (newline-joined) and active tab
    // index, keyed by pane number.
    private static final String KEY_TABS_PATHS = "tabs.paths.";
    /**
     * Both tab keys are prefixes with the pane number appended, for example "tabs.paths.2" and
     * "tabs.active.2".
     */
    private static final String KEY_TABS_ACTIVE = "tabs.active.";

    // The active pane: 1 or 2.
    private static final String KEY_ACTIVE_PANE = "ui.activePane";

    // Per-pane view mode (e.g. GRID), by pane number.
    private static final String KEY_PANE_VIEW_MODE = "ui.pane%d.viewMode";

    // Video-snapshot format. Default png.
    private static final String KEY_VIDEO_SNAPSHOT_FORMAT = "video.snapshotFormat";

    // Destination-name-conflict policy for copy / move
    // (`ask | keepBoth | overwrite | skip`) and deletion policy (`trash | permanent`).
    private static final String KEY_CONFLICT_POLICY = "ui.conflictPolicy";
    private static final String KEY_DELETE_POLICY = "ui.deletePolicy";

    // UI language tag; blank means the default.
    private static final String KEY_LANGUAGE = "ui.language";

    // Crop-to-Aspect: the last-picked aspect preset and the user's own saved custom
    // aspects.
    private static final String KEY_CROP_LAST_ASPECT = "ui.cropLastAspect";
    private static final String KEY_CROP_CUSTOM_PRESETS = "ui.cropCustomPresets";

    static {
        // Clear the memoised hot-read values whenever their key changes.
        PREFS.addPreferenceChangeListener(event -> {
            // Only the memoised hot-read fields are reset here; a null makes the next getter
            // reload from PREFS. java.util.prefs may deliver these events on its own dispatch
            // thread after a setter has already put the new value in the memo, so clearing it late
            // only costs one extra read. Each new memoised key needs a branch here, or writes that
            // bypass its setter would never reach the cached value.
            String key = event.getKey();
            if (KEY_DARK_MODE.equals(key)) darkMode = null;
            else if (KEY_THEME_STYLE.equals(key)) themeStyle = null;
            else if (KEY_GRID_FILENAMES.equals(key)) gridShowFilenames = null;
            else if (KEY_AI_DETECTION_ENABLED.equals(key)) aiDetectionEnabled = null;
            else if (KEY_SHOW_DIMENSIONS.equals(key)) showDimensions = null;
            else if (KEY_GRID_BADGES.equals(key)) gridBadges = null;
        });
        // An existing install (non-empty node) with no stored theme style gets
        // "cupertino" persisted.
        try {
            // Runs once, when the class loads. A node that already holds some key but no theme
            // style is treated as an existing installation and gets "cupertino" written. An empty
            // node is a fresh install and gets "modern" written, so its next start is not taken
            // for an old installation and switched to "cupertino".
            // The null check comes first, so a stored style of any value is never overwritten.
            // PREFS.keys() may throw BackingStoreException, and then nothing is written.
            if (PREFS.get(KEY_THEME_STYLE, null) == null) {
                String style = PREFS.keys().length > 0 ? "cupertino" : "modern";
                PREFS.put(KEY_THEME_STYLE, style);
                // Seeds the memo so the first getThemeStyle call needs no read. The put above also
                // raises a change event that may clear this memo again later; the reload then
                // returns the same style.
                themeStyle = style;
            }
        } catch (BackingStoreException ignore) {
            // unreadable prefs — nothing to persist
        }
    }
    // RAW extensions folded once into an existing stored image-extension list.
    private static final String RAW_ADDED_2027 = "srw,arq,ori,rwl,crw,3fr,fff,iiq,mrw,dcr,kdc,erf,mef,mos,mdc,sti";
    /** Flag recording that RAW_ADDED_2027 is folded into this installation's stored list. */
    private static final String KEY_RAW_ADDED_2027 = "ui.imageExtensions.rawAdded2027";

    /** The default image-extension list. */
    public static final String DEFAULT_IMAGE_EXTENSIONS =
            "jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif," +
            "cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f,"
            + "srw,arq,ori,rwl,crw,3fr,fff,iiq,mrw,dcr,kdc,erf,mef,mos,mdc,sti";

    /** The default video-extension list. */
    public static final String DEFAULT_VIDEO_EXTENSIONS =
            "mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp";

    /** Union of the two defaults. */
    public static final String DEFAULT_EXTENSIONS =
            DEFAULT_IMAGE_EXTENSIONS + "," + DEFAULT_VIDEO_EXTENSIONS;

    private static final String KEY_SFTP_HOST = "sftp.host";
    private static final String KEY_SFTP_PORT = "sftp.port";
    private static final String KEY_SFTP_USER = "sftp.username";
    private static final String KEY_SFTP_PASS = "sftp.password";
    private static final String KEY_SFTP_KEYFILE = "sftp.keyFile";
    private static final String KEY_SFTP_KEYPASS = "sftp.keyPassphrase";
    // Host-key enforcement: off (the default) = lenient, on = strict.
    private static final String KEY_SFTP_HOST_STRICT = "sftp.hostKeyStrict";
    // SFTP auth mode; default "password".
    private static final String KEY_SFTP_AUTH_MODE = "sftp.authMode";

    /** Non-destructive edits (default ON). */
    private static final String KEY_NON_DESTRUCTIVE_EDIT = "edit.nonDestructive";

    /** Whether a ".." parent entry is used (default OFF). */
    private static final String KEY_USE_DOTDOT_PARENT = "ui.dotDotParent";

    /**
     * Known recycle-dir paths per source folder — newline-joined, stored under this
     * prefix plus the source folder.
     */
    private static final String KEY_KNOWN_TRASHES = "trash.known.";

    /** Trash retention in days; 0 is the default. */
    private static final String KEY_TRASH_RETENTION_DAYS = "trash.retentionDays";

    /**
     * Per-pane column visibility, stored as a comma-joined set of column names.
     * Key is a format string taking the pane number. A blank or absent value falls
     * back to {@link #DEFAULT_PANE_COLUMNS}.
     */
    private static final String KEY_PANE_COLUMNS = "ui.pane%d.columns";

    /** Default column set. */
    public static final String DEFAULT_PANE_COLUMNS = "name,size,resolution,rating,flag,tags";

    // One-shot flag — set once the legacy connection credentials have been migrated.
    private static final String KEY_LEGACY_MIGRATED = "connections.legacyMigrated";

    // Mobile-import naming: "date" or "phone". The legacy mobile.import.nameByDate
    // boolean is migrated to it on first read.
    private static final String KEY_MOBILE_IMPORT_NAMING = "mobile.import.naming";
    private static final String KEY_MOBILE_IMPORT_NAME_BY_DATE_OLD = "mobile.import.nameByDate";

    // ── Window + layout ───────────────────────────────────────────────────────

    /** Thumbnail size bounds in px. */
    public static final int THUMBNAIL_SIZE_MIN = 80;
    public static final int THUMBNAIL_SIZE_MAX = 230;
    /** Default thumbnail size. */
    public static final int THUMBNAIL_SIZE_DEFAULT = 150;
    // Grid-thumbnail size is clamped to MIN..MAX on read and write so a hand-edited
    // prefs value can't break the layout.

    // ── WebDAV ────────────────────────────────────────────────────────────────

    private AppPreferences() {}

    public static String getWebDAVUrl()                      { return PREFS.get(KEY_WEBDAV_URL, ""); }
    public static void   setWebDAVUrl(String v)              { PREFS.put(KEY_WEBDAV_URL, v); }
    public static String getWebDAVUsername()                 { return PREFS.get(KEY_WEBDAV_USER, ""); }
    public static void   setWebDAVUsername(String v)         { PREFS.put(KEY_WEBDAV_USER, v); }
    public static String getWebDAVPassword()                 { return SecretCipher.decrypt(PREFS.get(KEY_WEBDAV_PASS, "")); }
    public static void   setWebDAVPassword(String v)         { PREFS.put(KEY_WEBDAV_PASS, SecretCipher.encrypt(v)); }
    public static boolean isWebDAVBypassSSL()                { return PREFS.getBoolean(KEY_WEBDAV_BYPASS_SSL, false); }
    public static void    setWebDAVBypassSSL(boolean v)      { PREFS.putBoolean(KEY_WEBDAV_BYPASS_SSL, v); }

    /**
     * Removing the keys lets each getter return its default, so the bypass flag reads false again.
     */
    public static void clearWebDAVCredentials() {
        PREFS.remove(KEY_WEBDAV_URL);
        PREFS.remove(KEY_WEBDAV_USER);
        PREFS.remove(KEY_WEBDAV_PASS);
        PREFS.remove(KEY_WEBDAV_BYPASS_SSL);
    }

    // ── SFTP ──────────────────────────────────────────────────────────────────

    public static String getSFTPHost()                       { return PREFS.get(KEY_SFTP_HOST, ""); }
    public static void   setSFTPHost(String v)               { PREFS.put(KEY_SFTP_HOST, v); }
    public static int    getSFTPPort()                       { return PREFS.getInt(KEY_SFTP_PORT, 22); }
    public static void   setSFTPPort(int v)                  { PREFS.putInt(KEY_SFTP_PORT, v); }
    public static String getSFTPUsername()                   { return PREFS.get(KEY_SFTP_USER, ""); }
    public static void   setSFTPUsername(String v)           { PREFS.put(KEY_SFTP_USER, v); }
    public static String getSFTPPassword()                   { return SecretCipher.decrypt(PREFS.get(KEY_SFTP_PASS, "")); }
    public static void   setSFTPPassword(String v)           { PREFS.put(KEY_SFTP_PASS, SecretCipher.encrypt(v)); }
    public static String getSFTPKeyFile()                    { return PREFS.get(KEY_SFTP_KEYFILE, ""); }
    public static void   setSFTPKeyFile(String v)            { PREFS.put(KEY_SFTP_KEYFILE, v); }
    public static String getSFTPKeyPassphrase()              { return SecretCipher.decrypt(PREFS.get(KEY_SFTP_KEYPASS, "")); }
    public static void   setSFTPKeyPassphrase(String v)      { PREFS.put(KEY_SFTP_KEYPASS, SecretCipher.encrypt(v)); }
    public static boolean isSFTPHostKeyStrict()              { return PREFS.getBoolean(KEY_SFTP_HOST_STRICT, false); }
    public static void    setSFTPHostKeyStrict(boolean v)    { PREFS.putBoolean(KEY_SFTP_HOST_STRICT, v); }
    // SFTP auth mode. Returns "password" by default.
    public static String getSFTPAuthMode()                   { return PREFS.get(KEY_SFTP_AUTH_MODE, "password"); }
    public static void   setSFTPAuthMode(String v)           { PREFS.put(KEY_SFTP_AUTH_MODE, v); }

    /** True (the default) = non-destructive edits; see KEY_NON_DESTRUCTIVE_EDIT. */
    public static boolean isNonDestructiveEdit()             { return PREFS.getBoolean(KEY_NON_DESTRUCTIVE_EDIT, true); }
    public static void    setNonDestructiveEdit(boolean v)   { PREFS.putBoolean(KEY_NON_DESTRUCTIVE_EDIT, v); }
    /** Whether a ".." parent entry is used (default false). */
    public static boolean isUseDotDotParent()                { return PREFS.getBoolean(KEY_USE_DOTDOT_PARENT, false); }
    public static void    setUseDotDotParent(boolean v)      { PREFS.putBoolean(KEY_USE_DOTDOT_PARENT, v); }

    /** Known recycle-dir paths for a source folder, normalised and de-duplicated —
     *  empty when none is recorded. */
    public static java.util.List<String> getKnownTrashPaths(String sourceFolder) {
        // A null or empty folder has no entry of its own, and returning early keeps the bare
        // prefix from being read as a key.
        if (sourceFolder == null || sourceFolder.isEmpty()) return java.util.List.of();
        // The key is the prefix plus the folder text as given, not normalised, so two spellings of
        // one source folder have separate entries.
        String raw = PREFS.get(KEY_KNOWN_TRASHES + sourceFolder, "");
        if (raw.isBlank()) return java.util.List.of();
        // distinct() after normalisation: two spellings of one recycle dir count once.
        return java.util.Arrays.stream(raw.split("\n")).filter(l -> !l.isBlank())
                .map(com.sytera.cullstack.service.TrashService::normalisePath)
                .distinct().toList();
    }

    /** Record a recycle dir for a source folder (de-duplicated). */
    public static void rememberTrashPath(String sourceFolder, String recycleDir) {
        if (sourceFolder == null || sourceFolder.isEmpty() || recycleDir == null) return;
        // The recycle dir is normalised the same way getKnownTrashPaths normalises stored lines,
        // so the set compares like with like.
        String normalised = com.sytera.cullstack.service.TrashService.normalisePath(recycleDir);
        // LinkedHashSet keeps the recording order. Adding an already known path leaves it in its
        // first position.
        java.util.LinkedHashSet<String> paths = new java.util.LinkedHashSet<>(getKnownTrashPaths(sourceFolder));
        paths.add(normalised);
        String joined = String.join("\n", paths);
        // Unchanged content must not rewrite the prefs node.
        if (joined.equals(PREFS.get(KEY_KNOWN_TRASHES + sourceFolder, ""))) return;
        // Reached only when the joined text differs from the stored value. This includes a stored
        // value with unnormalised or repeated lines, which is rewritten here in its cleaned form.
        PREFS.put(KEY_KNOWN_TRASHES + sourceFolder, joined);
    }

    /** Forget a recycle dir for a source folder; removes the entry once it is empty. */
    public static void forgetTrashPath(String sourceFolder, String recycleDir) {
        // Unlike rememberTrashPath, an empty source folder is not rejected here.
        // getKnownTrashPaths then returns empty, and the remove below finds nothing.
        if (sourceFolder == null || recycleDir == null) return;
        String normalised = com.sytera.cullstack.service.TrashService.normalisePath(recycleDir);
        java.util.LinkedHashSet<String> paths = new java.util.LinkedHashSet<>(getKnownTrashPaths(sourceFolder));
        if (!paths.remove(normalised)) return; // unchanged — no write
        // Removing the key once the set is empty keeps the node from collecting an empty entry for
        // every folder ever seen.
        if (paths.isEmpty()) PREFS.remove(KEY_KNOWN_TRASHES + sourceFolder);
        else PREFS.put(KEY_KNOWN_TRASHES + sourceFolder, String.join("\n", paths));
    }

    /** Trash retention window in days (default 0; never stored negative). */
    public static int getTrashRetentionDays() { return PREFS.getInt(KEY_TRASH_RETENTION_DAYS, 0); }
    /**
     * Negative days are stored as 0. The getter does not clamp, so a hand-edited negative value is
     * returned as it is.
     */
    public static void setTrashRetentionDays(int days) { PREFS.putInt(KEY_TRASH_RETENTION_DAYS, Math.max(0, days)); }

    /**
     * Returns the set of column names shown in the given pane, parsed from a
     * comma-joined list. Falls back to {@link #DEFAULT_PANE_COLUMNS} when the stored
     * value is absent or blank.
     */
    public static java.util.Set<String> getPaneColumns(int pane) {
        // Example key: pane 2 reads "ui.pane2.columns".
        String raw = PREFS.get(KEY_PANE_COLUMNS.formatted(pane), DEFAULT_PANE_COLUMNS);
        // A blank stored value, such as the "" written by setPaneColumns for null or an empty
        // collection, falls back to the defaults. An empty column selection therefore cannot be
        // persisted.
        if (raw == null || raw.isBlank()) raw = DEFAULT_PANE_COLUMNS;
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (String tok : raw.split(",")) {
            // Tokens are trimmed and empty ones skipped; a repeated name keeps its first position.
            String t = tok.trim(); if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    public static void setPaneColumns(int pane, java.util.Collection<String> names) {
        // Names are joined as given, without trimming. A name containing a comma would read back
        // as two columns.
        String joined = names == null ? "" : String.join(",", names);
        PREFS.put(KEY_PANE_COLUMNS.formatted(pane), joined);
    }

    /** Whether the legacy connection credentials have been migrated yet. Defaults false. */
    public static boolean isLegacyConnectionsMigrated() {
        return PREFS.getBoolean(KEY_LEGACY_MIGRATED, false);
    }
    public static void setLegacyConnectionsMigrated(boolean done) {
        PREFS.putBoolean(KEY_LEGACY_MIGRATED, done);
    }

    /** Removes all stored SFTP credentials from Preferences. */
    public static void clearSFTPCredentials() {
        // Once removed, the port reads 22 again, the auth mode reads "password" and host-key
        // checking reads lenient.
        PREFS.remove(KEY_SFTP_HOST);
        PREFS.remove(KEY_SFTP_PORT);
        PREFS.remove(KEY_SFTP_USER);
        PREFS.remove(KEY_SFTP_PASS);
        PREFS.remove(KEY_SFTP_KEYFILE);
        PREFS.remove(KEY_SFTP_KEYPASS);
        PREFS.remove(KEY_SFTP_HOST_STRICT);
        PREFS.remove(KEY_SFTP_AUTH_MODE);
    }

    // ── UI layout ─────────────────────────────────────────────────────────────

    /** Returns the persisted last-used directory, or the OS home if not yet set. */
    public static String getLastDirectory()            { return PREFS.get(KEY_LAST_DIRECTORY, System.getProperty("user.home")); }
    /** Persists the last-used directory. */
    public static void   setLastDirectory(String path) { PREFS.put(KEY_LAST_DIRECTORY, path); }
    /** Returns the persisted last-visited folder for pane 2, or "" if never set. */
    public static String getPane2LastDirectory()            { return PREFS.get(KEY_PANE2_LAST_DIR, ""); }
    /** Persists the pane-2 last-visited folder. */
    public static void   setPane2LastDirectory(String path) { PREFS.put(KEY_PANE2_LAST_DIR, path == null ? "" : path); }

    /** Returns the persisted last-used mobile-import base folder (blank = never set). */
    public static String getMobileImportDirectory()            { return PREFS.get(KEY_MOBILE_IMPORT_DIR, ""); }
    /** Persists the mobile-import base folder. */
    public static void   setMobileImportDirectory(String path) { PREFS.put(KEY_MOBILE_IMPORT_DIR, path == null ? "" : path); }

    /** Last-used directory of a file chooser, keyed by the caller's own stable id.
     *  Blank when never remembered or when the id is null/empty. */
    public static String getLastPickerDir(String jobId) {
        // A null or empty id is ignored, so no caller reads or writes the bare "picker.dir." key.
        if (jobId == null || jobId.isEmpty()) return "";
        return PREFS.get("picker.dir." + jobId, "");
    }
    public static void setLastPickerDir(String jobId, String dir) {
        if (jobId == null || jobId.isEmpty()) return;
        PREFS.put("picker.dir." + jobId, dir == null ? "" : dir);
    }

    /** Ingest workflow defaults: watch folder / destination / rename template /
     *  creator / copyright. */
    public static String getIngestWatchDir()             { return PREFS.get("ingest.watchDir", ""); }
    public static void   setIngestWatchDir(String v)     { PREFS.put("ingest.watchDir", v == null ? "" : v); }
    public static String getIngestDestDir()              { return PREFS.get("ingest.destDir", ""); }
    public static void   setIngestDestDir(String v)      { PREFS.put("ingest.destDir", v == null ? "" : v); }
    public static String getIngestTemplate()             { return PREFS.get("ingest.template", "{datetime}_{name}.{ext}"); }
    public static void   setIngestTemplate(String v)     { PREFS.put("ingest.template", v == null ? "" : v); }
    public static String getIngestCreator()              { return PREFS.get("ingest.creator", ""); }
    public static void   setIngestCreator(String v)      { PREFS.put("ingest.creator", v == null ? "" : v); }
    public static String getIngestCopyright()            { return PREFS.get("ingest.copyright", ""); }
    public static void   setIngestCopyright(String v)    { PREFS.put("ingest.copyright", v == null ? "" : v); }

    // ── Mobile import ─────────────────────────────────────────────────────────

    /** Whether mobile imports are named by date (naming "date", the default) rather
     *  than by phone. The first call migrates a legacy boolean value in place
     *  (true -> "date", false -> "phone") and removes the old key. */
    public static boolean isMobileImportNameByDate() {
        // An absent new key means either a fresh install or one that still holds the legacy
        // boolean. The migration happens here, on read, so this getter can write.
        String naming = PREFS.get(KEY_MOBILE_IMPORT_NAMING, null);
        if (naming == null) {
            String legacy = PREFS.get(KEY_MOBILE_IMPORT_NAME_BY_DATE_OLD, null);
            if (legacy != null) {
                // Boolean.parseBoolean is true only for "true", ignoring case. Any other legacy
                // text, such as "yes" or "1", migrates to "phone".
                naming = Boolean.parseBoolean(legacy) ? "date" : "phone";
                // The new key is written before the old one is removed, so an interruption between
                // the two writes cannot lose the choice. The next read simply finds the new key.
                PREFS.put(KEY_MOBILE_IMPORT_NAMING, naming);
                PREFS.remove(KEY_MOBILE_IMPORT_NAME_BY_DATE_OLD);
            }
        }
        // Only an absent value or exactly "date" means naming by date. "phone" or any other stored
        // text means naming by phone. When neither key is stored, nothing is written and the
        // result is by date.
        return naming == null || "date".equals(naming);
    }
    public static void setMobileImportNameByDate(boolean byDate) {
        PREFS.put(KEY_MOBILE_IMPORT_NAMING, byDate ? "date" : "phone");
    }

    /** Per-device mobile-import base folder, keyed by the hash of {@code deviceId}.
     *  A null or empty deviceId falls back to the global slot. */
    public static String getMobileImportDirectory(String deviceId) {
        // A null or empty id reads the global key, the same slot that the two-argument setter
        // writes for such an id.
        if (deviceId == null || deviceId.isEmpty()) return getMobileImportDirectory();
        // The slot is keyed by the hex form of String.hashCode, which the language fixes for a
        // given string, so the same device id maps to the same key on every run. Example: a hash
        // of -1 gives the suffix "ffffffff". Ids with equal hash codes share one slot.
        return PREFS.get(KEY_MOBILE_IMPORT_DIR + "." + Integer.toHexString(deviceId.hashCode()), "");
    }

    /** Persists the per-device mobile-import base folder (same fallback as
     *  {@link #setMobileImportDirectory(String)} when {@code deviceId} is empty). */
    public static void setMobileImportDirectory(String deviceId, String path) {
        if (deviceId == null || deviceId.isEmpty()) {
            setMobileImportDirectory(path);
            return;
        }
        PREFS.put(KEY_MOBILE_IMPORT_DIR + "." + Integer.toHexString(deviceId.hashCode()),
                path == null ? "" : path);
    }

    /** Returns the persisted last-used Copy-to/Move-to folder (blank = never set). */
    public static String getLastCopyMoveDir()            { return PREFS.get(KEY_LAST_COPY_MOVE_DIR, ""); }
    public static void   setLastCopyMoveDir(String path) { PREFS.put(KEY_LAST_COPY_MOVE_DIR, path == null ? "" : path); }

    /** Returns the persisted last-used remote destination line, or blank. */
    public static String getLastCopyMoveRemote()             { return PREFS.get(KEY_LAST_COPY_MOVE_REMOTE, ""); }
    public static void   setLastCopyMoveRemote(String line)  { PREFS.put(KEY_LAST_COPY_MOVE_REMOTE, line == null ? "" : line); }

    /** Which kind the Copy-to/Move-to dialog last used: {@code "remote"} or {@code "local"}
     *  (anything else = local, the default). */
    public static String getLastCopyMoveKind()             { return PREFS.get(KEY_LAST_COPY_MOVE_KIND, "local"); }
    /**
     * The match is case-insensitive on write, so "REMOTE" is stored as "remote"; anything else,
     * null included, is stored as "local". The getter returns stored text without checking.
     */
    public static void   setLastCopyMoveKind(String kind)  { PREFS.put(KEY_LAST_COPY_MOVE_KIND, "remote".equalsIgnoreCase(kind) ? "remote" : "local"); }

    // Favorite paths, persisted as a newline-joined string.
    private static final String KEY_FAVORITES = "ui.favorites";

    /** Favorite paths in stored order, trimmed and de-duplicated. */
    public static java.util.List<String> getFavoritePaths() {
        String raw = PREFS.get(KEY_FAVORITES, "");
        // Both paths return a fresh mutable list; addFavoritePath and removeFavoritePath modify
        // the list they get back.
        if (raw.isEmpty()) return new java.util.ArrayList<>();
        // Preserve order; dedup via LinkedHashSet.
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (String line : raw.split("\n")) {
            String trimmed = line.trim();
            // Lines are trimmed before the duplicate check, so " /a" and "/a" count once and the
            // first occurrence keeps its place.
            if (!trimmed.isEmpty() && seen.add(trimmed)) out.add(trimmed);
        }
        return out;
    }

    public static void setFavoritePaths(java.util.List<String> paths) {
        // A null or empty list stores "", which reads back as an empty list.
        if (paths == null || paths.isEmpty()) { PREFS.put(KEY_FAVORITES, ""); return; }
        // Serialise + dedup in order; null and blank entries are skipped.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        StringBuilder sb = new StringBuilder();
        for (String p : paths) {
            if (p == null) continue;
            // Same trim-then-dedup rule as the reader; null and blank entries are dropped.
            String t = p.trim(); if (t.isEmpty() || !seen.add(t)) continue;
            if (sb.length() > 0) sb.append('\n'); sb.append(t);
        }
        PREFS.put(KEY_FAVORITES, sb.toString());
    }

    public static void addFavoritePath(String path) {
        if (path == null || path.isBlank()) return;
        java.util.List<String> current = getFavoritePaths();
        // contains compares the argument untrimmed against the trimmed stored entries.
        // setFavoritePaths trims again on write, so a padded duplicate is still written only once.
        if (current.contains(path)) return;
        current.add(path);
        setFavoritePaths(current);
    }

    public static void removeFavoritePath(String path) {
        if (path == null) return;
        java.util.List<String> current = getFavoritePaths();
        // Only an exact match of a trimmed stored entry is removed. Nothing is written when
        // nothing was removed.
        if (current.remove(path)) setFavoritePaths(current);
    }

    /** Clamped — keeps a hand-edited prefs value safe. */
    public static int  getThumbnailSize()                    { return Math.max(THUMBNAIL_SIZE_MIN, Math.min(THUMBNAIL_SIZE_MAX, PREFS.getInt(KEY_THUMBNAIL_SIZE, THUMBNAIL_SIZE_DEFAULT))); }
    /**
     * Clamps on both sides: 300 is stored as 230 and 50 as 80.
     */
    public static void setThumbnailSize(int px)              { PREFS.putInt(KEY_THUMBNAIL_SIZE, Math.max(THUMBNAIL_SIZE_MIN, Math.min(THUMBNAIL_SIZE_MAX, px))); }

    /** Which folder a new window opens at — "last" (default) or "home". */
    public static String getStartupFolder() {
        return PREFS.get(KEY_STARTUP_FOLDER, "last");
    }
    public static void   setStartupFolder(String v) {
        // The match is case-insensitive on write. Anything but "home", null included, is stored as
        // "last".
        PREFS.put(KEY_STARTUP_FOLDER, "home".equalsIgnoreCase(v) ? "home" : "last");
    }

    /** Whether the splash screen shows on launch (default ON). */
    public static boolean isShowSplash()        { return PREFS.getBoolean(KEY_SHOW_SPLASH, true); }
    public static void    setShowSplash(boolean v) { PREFS.putBoolean(KEY_SHOW_SPLASH, v); }

    /** Grid-cell filename captions (default OFF). Memoised; the change listener above
     *  clears the memo on this key. */
    private static volatile Boolean gridShowFilenames;

    public static boolean isGridShowFilenames() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value even if the listener clears the field in between.
        Boolean v = gridShowFilenames;
        if (v == null) {
            v = PREFS.getBoolean(KEY_GRID_FILENAMES, false);
            gridShowFilenames = v;
        }
        return v;
    }
    public static void    setGridShowFilenames(boolean v) {
        // The prefs write comes before the memo update. The change event it raises may clear the
        // memo afterwards, which only forces a reload.
        PREFS.putBoolean(KEY_GRID_FILENAMES, v);
        gridShowFilenames = v;
    }

    /** The IPTC metadata editor (default ON). */
    public static boolean isShowIptcEditor()        { return PREFS.getBoolean(KEY_SHOW_IPTC, true); }
    public static void    setShowIptcEditor(boolean v) { PREFS.putBoolean(KEY_SHOW_IPTC, v); }

    /** Slideshow auto-advance interval, seconds (default 5, clamped 1..600). */
    public static int  getSlideshowIntervalSeconds()    { return Math.max(1, Math.min(600, PREFS.getInt(KEY_SLIDESHOW_SECS, 5))); }
    public static void setSlideshowIntervalSeconds(int s) { PREFS.putInt(KEY_SLIDESHOW_SECS, Math.max(1, Math.min(600, s))); }

    /** Video scrub step in seconds (default 5, clamped 1..60). */
    public static int  getScrubStepSeconds()    { return Math.max(1, Math.min(60, PREFS.getInt(KEY_SCRUB_SECONDS, 5))); }
    public static void setScrubStepSeconds(int s) { PREFS.putInt(KEY_SCRUB_SECONDS, Math.max(1, Math.min(60, s))); }

    // ── Video rendering ───────────────────────────────────────────────────────

    /** Persisted rendering mode. When absent it is derived from the legacy booleans,
     *  then from the OS. */
    public static String getVideoMode() {
        String stored = PREFS.get(KEY_VIDEO_MODE, null);
        // A stored mode is returned as stored, without the normalisation that setVideoMode
        // applies. Only values written through the setter are sure to be one of the three.
        if (stored != null) return stored;
        // The legacy booleans are consulted only while no mode is stored. Nothing is written here,
        // so this derivation repeats on every call until setVideoMode runs. Metal wins when both
        // legacy flags are set.
        if (PREFS.getBoolean(KEY_VIDEO_METAL, false)) return "metal";
        if (PREFS.getBoolean(KEY_FORCE_SW_VIDEO, false)) return "software";
        // No stored choice: Metal on macOS, hardware decode on Windows and
        // Linux/Unix, software elsewhere.
        String os = System.getProperty("os.name", "").toLowerCase();
        // os.name is lower-cased before matching: "Mac OS X" contains "mac", "Windows 11" contains
        // "win" and "Linux" contains "nux". An empty or unrecognised name falls through to
        // "software".
        if (os.contains("mac")) return "metal";
        if (os.contains("win") || os.contains("nux") || os.contains("nix")) return "hardware";
        return "software";
    }

    /** Persist the mode ("hardware" | "software" | "metal"; anything else = hardware). */
    public static void setVideoMode(String mode) {
        // The match is exact and case-sensitive, so "Metal" or null is stored as "hardware".
        String safe = ("software".equals(mode) || "metal".equals(mode)) ? mode : "hardware";
        PREFS.put(KEY_VIDEO_MODE, safe);
    }

    /** videoMode==metal. */
    public static boolean isVideoMetalEnabled()   { return "metal".equals(getVideoMode()); }
    /** Writes the single mode key — "metal" on, "hardware" off. */
    public static void    setVideoMetalEnabled(boolean v) { setVideoMode(v ? "metal" : "hardware"); }
    /** videoMode==software. */
    public static boolean isForceSoftwareVideoDecode() { return "software".equals(getVideoMode()); }
    /** true ⇒ "software", false ⇒ "hardware". */
    public static void    setForceSoftwareVideoDecode(boolean v) { setVideoMode(v ? "software" : "hardware"); }

    /** Subtitle toggle (default ON). */
    public static boolean isSubtitlesEnabled()    { return PREFS.getBoolean(KEY_SUBTITLES, true); }
    public static void    setSubtitlesEnabled(boolean v) { PREFS.putBoolean(KEY_SUBTITLES, v); }

    /** Subtitle font family name (default "Arial"). */
    public static String getSubtitleFontFamily() {
        String v = PREFS.get(KEY_SUB_FONT_FAMILY, "Arial");
        // A blank stored value also reads as "Arial".
        return (v == null || v.isBlank()) ? "Arial" : v;
    }
    public static void setSubtitleFontFamily(String v) { PREFS.put(KEY_SUB_FONT_FAMILY, v == null || v.isBlank() ? "Arial" : v); }

    /** Subtitle font size px (default 24, clamped 12..48). */
    public static int getSubtitleFontSize() { return Math.max(12, Math.min(48, PREFS.getInt(KEY_SUB_FONT_SIZE, 24))); }
    public static void setSubtitleFontSize(int px) { PREFS.putInt(KEY_SUB_FONT_SIZE, Math.max(12, Math.min(48, px))); }

    /** Subtitle text color hex string (default "#FFFFFF"). */
    public static String getSubtitleTextColor() {
        // The getter validates too, so a hand-edited value that does not match reads as the
        // default.
        return validHexColor(PREFS.get(KEY_SUB_TEXT_COLOR, "#FFFFFF"), "#FFFFFF");
    }
    public static void setSubtitleTextColor(String hex) { PREFS.put(KEY_SUB_TEXT_COLOR, validHexColor(hex, "#FFFFFF")); }

    /** Subtitle banner color hex string (default "#000000"). */
    public static String getSubtitleBannerColor() {
        return validHexColor(PREFS.get(KEY_SUB_BANNER_COLOR, "#000000"), "#000000");
    }
    public static void setSubtitleBannerColor(String hex) { PREFS.put(KEY_SUB_BANNER_COLOR, validHexColor(hex, "#000000")); }

    /** Subtitle banner opacity 0-100 (default 70). */
    public static int getSubtitleBannerOpacity() { return Math.max(0, Math.min(100, PREFS.getInt(KEY_SUB_BANNER_OPACITY, 70))); }
    public static void setSubtitleBannerOpacity(int pct) { PREFS.putInt(KEY_SUB_BANNER_OPACITY, Math.max(0, Math.min(100, pct))); }

    /** Whether to draw a filled banner behind the text (default ON). */
    public static boolean isSubtitleBannerEnabled() { return PREFS.getBoolean(KEY_SUB_BANNER_ENABLED, true); }
    public static void setSubtitleBannerEnabled(boolean v) { PREFS.putBoolean(KEY_SUB_BANNER_ENABLED, v); }

    /** Validates a hex color string is "#RRGGBB" (upper-cased) — returns fallback if malformed. */
    private static String validHexColor(String hex, String fallback) {
        // Only the "#RRGGBB" form passes. "#fff", or "FFFFFF" without the hash, falls back. An
        // accepted value is upper-cased, so "#ffcc00" becomes "#FFCC00".
        if (hex == null) return fallback;
        // Accept #RRGGBB (6 hex digits)
        if (hex.matches("#[0-9a-fA-F]{6}")) return hex.toUpperCase();
        return fallback;
    }

    /** Whether stacks start expanded in the grid (default OFF). */
    public static boolean isStackDefaultExpanded() { return PREFS.getBoolean(KEY_STACK_DEFAULT_EXPANDED, false); }
    public static void    setStackDefaultExpanded(boolean v) { PREFS.putBoolean(KEY_STACK_DEFAULT_EXPANDED, v); }

    /** The EXIF panel visible (default ON). */
    public static boolean isShowExifPanel() { return PREFS.getBoolean(KEY_SHOW_EXIF, true); }
    public static void    setShowExifPanel(boolean v) { PREFS.putBoolean(KEY_SHOW_EXIF, v); }

    /** Default sort field name. Default {@code NAME}; blank values are not stored. */
    public static String getDefaultSortField() { return PREFS.get(KEY_DEFAULT_SORT_FIELD, "NAME"); }
    /**
     * A null or blank value leaves the previously stored field unchanged.
     */
    public static void   setDefaultSortField(String v) { if (v != null && !v.isBlank()) PREFS.put(KEY_DEFAULT_SORT_FIELD, v); }

    /** Default sort direction (true = ascending). Default {@code true}. */
    public static boolean getDefaultSortAsc() { return PREFS.getBoolean(KEY_DEFAULT_SORT_ASC, true); }
    public static void    setDefaultSortAsc(boolean v) { PREFS.putBoolean(KEY_DEFAULT_SORT_ASC, v); }

    /** Automatic update checks. Default ON. */
    public static boolean isCheckUpdates() { return PREFS.getBoolean(KEY_CHECK_UPDATES, true); }
    public static void    setCheckUpdates(boolean v) { PREFS.putBoolean(KEY_CHECK_UPDATES, v); }

    /** Full-resolution RAW decode. Default OFF. */
    public static boolean isRawFullDecode()           { return PREFS.getBoolean(KEY_RAW_FULL_DECODE, false); }
    public static void    setRawFullDecode(boolean v) { PREFS.putBoolean(KEY_RAW_FULL_DECODE, v); }

    /** Timestamp (epoch ms) of the last automatic update check. 0 = never. */
    public static long getLastUpdateCheckEpochMs()      { return PREFS.getLong(KEY_LAST_UPDATE_CHECK, 0L); }
    public static void setLastUpdateCheckEpochMs(long v) { PREFS.putLong(KEY_LAST_UPDATE_CHECK, v); }

    /** The update version the user dismissed; blank = no dismissal. */
    public static String getDismissedUpdateVersion()    { return PREFS.get(KEY_DISMISSED_VERSION, ""); }
    public static void   setDismissedUpdateVersion(String v) { PREFS.put(KEY_DISMISSED_VERSION, v == null ? "" : v); }

    /** "Remind me later" cooldown: epoch ms until which the update prompt stays silent. 0 = not snoozed. */
    public static long getRemindLaterUntilEpochMs()      { return PREFS.getLong(KEY_REMIND_LATER_UNTIL, 0L); }
    public static void setRemindLaterUntilEpochMs(long v) { PREFS.putLong(KEY_REMIND_LATER_UNTIL, v); }

    /** Dark mode preference, default ON. Memoised; invalidated by the preference-change
     *  listener above. */
    private static volatile Boolean darkMode;

    public static boolean isDarkMode() {
        // Same single read of the volatile field as in isGridShowFilenames.
        Boolean v = darkMode;
        if (v == null) {
            v = PREFS.getBoolean(KEY_DARK_MODE, true);
            darkMode = v;
        }
        return v;
    }
    public static void setDarkMode(boolean v) { PREFS.putBoolean(KEY_DARK_MODE, v); darkMode = v; }

    // ── Theme style ───────────────────────────────────────────────────────────
    /** Widget-style choice; "modern" when unset. Memoised; invalidated by the
     *  preference-change listener above. */
    private static volatile String themeStyle;

    public static String getThemeStyle() {
        // Same single read of the volatile field as in isGridShowFilenames.
        String pv = themeStyle;
        if (pv == null) {
            pv = PREFS.get(KEY_THEME_STYLE, "modern");
            themeStyle = pv;
        }
        return pv;
    }
    /**
     * Null is stored as "modern", matching the unset default. Any other text, blank included, is
     * stored and cached as given.
     */
    public static void setThemeStyle(String v) { String s = (v == null) ? "modern" : v; PREFS.put(KEY_THEME_STYLE, s); themeStyle = s; }
    /** True when the theme style is "modern" (case-insensitive). */
    public static boolean isModernLook() { return "modern".equalsIgnoreCase(getThemeStyle()); }

    /** Main split-pane divider position (0–1 fraction). Default 0.28. */
    public static double getDividerPosition() { return PREFS.getDouble(KEY_DIVIDER_POS, 0.28); }
    public static void   setDividerPosition(double pos) { PREFS.putDouble(KEY_DIVIDER_POS, pos); }

    /** Grid ↔ preview-pane divider position (0–1). Default 0.78. */
    public static double getPreviewDividerPosition() { return PREFS.getDouble(KEY_PREVIEW_DIVIDER_POS, 0.78); }
    public static void   setPreviewDividerPosition(double pos) { PREFS.putDouble(KEY_PREVIEW_DIVIDER_POS, pos); }

    /** Grid split divider position (0–1). Default 0.5. */
    public static double getGridSplitPosition() { return PREFS.getDouble(KEY_GRID_SPLIT_POS, 0.5); }
    public static void   setGridSplitPosition(double pos) { PREFS.putDouble(KEY_GRID_SPLIT_POS, pos); }

    /** Flushes the Preferences node; failures are ignored. */
    public static void flush() { try { PREFS.flush(); } catch (Exception ignored) {} }

    // ── Window geometry ───────────────────────────────────────────────────────

    /** Default 1100 x 680 px. */
    public static double getWindowWidth()  { return PREFS.getDouble(KEY_WINDOW_WIDTH, 1100.0); }
    public static void   setWindowWidth(double w) { PREFS.putDouble(KEY_WINDOW_WIDTH, w); }
    public static double getWindowHeight() { return PREFS.getDouble(KEY_WINDOW_HEIGHT, 680.0); }
    public static void   setWindowHeight(double h) { PREFS.putDouble(KEY_WINDOW_HEIGHT, h); }

    /**
     * How the image viewer presents. Read/written as enum names; a stored "FILLING"
     * value falls back to WINDOW.
     */
    public enum ViewerOpenMode { FULL, WINDOW }

    public static ViewerOpenMode getViewerOpenMode() {
        String raw = PREFS.get("ui.viewerOpenMode", null);
        // With no current value, the legacy full-screen boolean decides if its key exists at all;
        // otherwise the result is WINDOW. The legacy key is neither rewritten nor removed here.
        if (raw == null) {
            // Migrate the old boolean onto the enum.
            if (PREFS.get("ui.viewerOpenFullScreen", null) != null)
                return PREFS.getBoolean("ui.viewerOpenFullScreen", true) ? ViewerOpenMode.FULL : ViewerOpenMode.WINDOW;
            return ViewerOpenMode.WINDOW;
        }
        // FILLING is not a constant of ViewerOpenMode, so it is mapped explicitly. valueOf below
        // is case-sensitive, and any other unknown name also reads as WINDOW.
        if ("FILLING".equals(raw)) return ViewerOpenMode.WINDOW;
        try { return ViewerOpenMode.valueOf(raw); } catch (IllegalArgumentException e) { return ViewerOpenMode.WINDOW; }
    }
    /**
     * mode must not be null; the stored name() is what valueOf reads back.
     */
    public static void setViewerOpenMode(ViewerOpenMode mode) { PREFS.put("ui.viewerOpenMode", mode.name()); }

    /** Last remembered window-mode bounds for the image viewer (-1 = not yet set). */
    public static double getViewerX()      { return PREFS.getDouble("ui.viewerX", -1); }
    public static double getViewerY()      { return PREFS.getDouble("ui.viewerY", -1); }
    public static double getViewerWidth()  { return PREFS.getDouble("ui.viewerWidth", -1); }
    public static double getViewerHeight() { return PREFS.getDouble("ui.viewerHeight", -1); }
    public static void setViewerBounds(double x, double y, double w, double h) {
        PREFS.putDouble("ui.viewerX", x); PREFS.putDouble("ui.viewerY", y);
        PREFS.putDouble("ui.viewerWidth", w); PREFS.putDouble("ui.viewerHeight", h);
    }

    /** Diagnostic log, opt-in. Default OFF. */
    public static boolean isDiagnosticLog() { return PREFS.getBoolean("support.diagnosticLog", false); }
    public static void setDiagnosticLog(boolean b) { PREFS.putBoolean("support.diagnosticLog", b); }

    /** Favorites section collapsed? Default expanded. */
    public static boolean isFavoritesCollapsed() { return PREFS.getBoolean("ui.favoritesCollapsed", false); }
    public static void setFavoritesCollapsed(boolean b) { PREFS.putBoolean("ui.favoritesCollapsed", b); }

    /** Favorites sort mode. Default MANUAL. */
    public static String getFavoritesSortMode() { return PREFS.get("ui.favoritesSort", "MANUAL"); }
    public static void setFavoritesSortMode(String m) { PREFS.put("ui.favoritesSort", m); }

    /** Saved Filters sort mode. Default MANUAL. */
    public static String getSavedFiltersSortMode() { return PREFS.get("ui.savedFiltersSort", "MANUAL"); }
    public static void setSavedFiltersSortMode(String m) { PREFS.put("ui.savedFiltersSort", m); }

    /** Saved Filters section collapsed? Default expanded. */
    public static boolean isSavedFiltersCollapsed() { return PREFS.getBoolean("ui.savedFiltersCollapsed", false); }
    public static void setSavedFiltersCollapsed(boolean b) { PREFS.putBoolean("ui.savedFiltersCollapsed", b); }

    /** Tag-section sort mode. Default MANUAL. */
    public static String getTagSortMode() { return PREFS.get("ui.tagSort", "MANUAL"); }
    public static void setTagSortMode(String m) { PREFS.put("ui.tagSort", m); }

    /** Number of times the "cull from fullscreen" hint has been shown. */
    public static int getCullHintShown() { return PREFS.getInt("hint.cullFromFullscreen", 0); }
    public static void setCullHintShown(int n) { PREFS.putInt("hint.cullFromFullscreen", n); }

    /** One-shot flag — set once culling mode has been used. */
    public static boolean isCullingModeUsed() { return PREFS.getBoolean("culling.used", false); }
    public static void setCullingModeUsed() { PREFS.putBoolean("culling.used", true); }

    /** Tags section collapsed? Default collapsed. */
    public static boolean isTagsCollapsed() { return PREFS.getBoolean("ui.tagsCollapsed", true); }
    public static void setTagsCollapsed(boolean b) { PREFS.putBoolean("ui.tagsCollapsed", b); }

    /** The preview pane visible (default false). */
    public static boolean isPreviewPane() { return PREFS.getBoolean(KEY_PREVIEW_PANE, false); }
    public static void    setPreviewPane(boolean v) { PREFS.putBoolean(KEY_PREVIEW_PANE, v); }

    /** Sentinel value (-1) means "not yet saved". */
    public static double getWindowX() { return PREFS.getDouble(KEY_WINDOW_X, -1); }
    public static double getWindowY() { return PREFS.getDouble(KEY_WINDOW_Y, -1); }
    public static void   setWindowX(double x) { PREFS.putDouble(KEY_WINDOW_X, x); }
    public static void   setWindowY(double y) { PREFS.putDouble(KEY_WINDOW_Y, y); }
    public static boolean isWindowMaximized() { return PREFS.getBoolean(KEY_WINDOW_MAXIMIZED, false); }
    public static void    setWindowMaximized(boolean v) { PREFS.putBoolean(KEY_WINDOW_MAXIMIZED, v); }

    /** The sidebar visible (default true). */
    public static boolean isSidebarVisible() { return PREFS.getBoolean(KEY_SIDEBAR_VISIBLE, true); }
    public static void    setSidebarVisible(boolean v) { PREFS.putBoolean(KEY_SIDEBAR_VISIBLE, v); }

    /** Split Grid (default false). */
    public static boolean isSplitGrid() { return PREFS.getBoolean(KEY_SPLIT_GRID, false); }
    public static void    setSplitGrid(boolean v) { PREFS.putBoolean(KEY_SPLIT_GRID, v); }

    // ── Filter ────────────────────────────────────────────────────────────────

    /** Whether hidden files are shown; defaults to false. */
    public static boolean isShowHidden()          { return PREFS.getBoolean(KEY_SHOW_HIDDEN, false); }
    public static void    setShowHidden(boolean v){ PREFS.putBoolean(KEY_SHOW_HIDDEN, v); }

    /** Allowed extensions: the legacy combined list while both per-medium lists are
     *  empty and it is set, otherwise the union of the image and video lists. */
    public static String getAllowedExtensions() {
        String legacy = PREFS.get(KEY_EXTENSIONS, "");
        // The legacy combined key is only a fallback. It wins while neither per-medium key holds a
        // non-empty value, so per-medium lists saved as "" do not end the fallback. Example: a
        // legacy value of "jpg,mp4" with no per-medium values returns "jpg,mp4".
        if (PREFS.get(KEY_IMAGE_EXTENSIONS, "").isEmpty()
                && PREFS.get(KEY_VIDEO_EXTENSIONS, "").isEmpty() && !legacy.isEmpty()) {
            return legacy;
        }
        // Both getters run here, and the image getter may write the flag and a merged list as a
        // side effect. When either list is empty the result has a leading or trailing comma; the
        // set helpers drop the resulting blank token.
        return getAllowedImageExtensions() + "," + getAllowedVideoExtensions();
    }
    public static void    setAllowedExtensions(String v) { PREFS.put(KEY_EXTENSIONS, v); }

    /** Image extensions for the filter bar. A stored list without the
     *  KEY_RAW_ADDED_2027 flag gets RAW_ADDED_2027 folded into it once (lower-cased,
     *  de-duplicated), and the flag is then set. */
    public static String getAllowedImageExtensions() {
        // Separates "never set" (null) from a stored list, which may be empty. For never set, the
        // default is returned without being stored. The flag is set anyway because the default
        // already contains every RAW_ADDED_2027 entry.
        String raw = PREFS.get(KEY_IMAGE_EXTENSIONS, null); // null = never set → default
        if (raw == null) {
            PREFS.putBoolean(KEY_RAW_ADDED_2027, true); // the default already covers all
            return DEFAULT_IMAGE_EXTENSIONS;
        }
        // Once the flag is set the stored text is returned as it is, with no trimming,
        // lower-casing or de-duplication.
        if (PREFS.getBoolean(KEY_RAW_ADDED_2027, false)) return raw;
        java.util.LinkedHashSet<String> exts = new java.util.LinkedHashSet<>();
        // Existing entries keep their order and are trimmed and lower-cased before the RAW set is
        // added, so a RAW entry that is already present collapses into one. Example: a stored
        // "JPG, png,srw" becomes "jpg,png,srw,arq,ori,…" with srw listed once. A stored empty
        // string is not null, so it ends up holding just the RAW_ADDED_2027 list.
        for (String t : raw.split(",")) if (!t.isBlank()) exts.add(t.trim().toLowerCase());
        for (String t : RAW_ADDED_2027.split(",")) exts.add(t);
        raw = String.join(",", exts);
        // The list is written before the flag. An interruption between the two writes only repeats
        // the union on the next read, and repeating it gives the same list. The reverse order
        // could leave the flag set on an unmerged list.
        PREFS.put(KEY_IMAGE_EXTENSIONS, raw);       // record the one-time union so this never re-applies
        PREFS.putBoolean(KEY_RAW_ADDED_2027, true);
        return raw;
    }
    public static void    setAllowedImageExtensions(String v) {
        // An explicit save also sets the flag, so a list the user cleared of RAW entries is never
        // refilled. A null is stored as "", which still counts as set.
        PREFS.put(KEY_IMAGE_EXTENSIONS, v == null ? "" : v);
        // an explicit save is the user's final list — never migrate on top of it
        PREFS.putBoolean(KEY_RAW_ADDED_2027, true);
    }

    /** Video extensions for the filter bar. */
    public static String getAllowedVideoExtensions() {
        return PREFS.get(KEY_VIDEO_EXTENSIONS, DEFAULT_VIDEO_EXTENSIONS);
    }
    public static void    setAllowedVideoExtensions(String v) {
        PREFS.put(KEY_VIDEO_EXTENSIONS, v == null ? "" : v);
    }

    /** Max cache size in GB. Default 10; never stored negative. */
    public static int  getCacheMaxGB()           { return PREFS.getInt(KEY_CACHE_MAX_GB, 10); }
    /**
     * Only the setter clamps, and 0 is allowed.
     */
    public static void setCacheMaxGB(int gb)     { PREFS.putInt(KEY_CACHE_MAX_GB, Math.max(0, gb)); }

    /** Whether AI features are enabled. With no stored value the default follows the
     *  machine's physical RAM (see aiDefaultOn()); a stored value always wins. */
    public static boolean isAIEnabled()           { return PREFS.getBoolean(KEY_AI_ENABLED, aiDefaultOn()); }
    public static void    setAIEnabled(boolean v) { PREFS.putBoolean(KEY_AI_ENABLED, v); }

    /** Decides {@link #isAIEnabled()}'s default from this machine's total physical
     *  RAM — see {@link #AI_RAM_THRESHOLD_BYTES}. A failed measurement counts as
     *  eligible. */
    static boolean aiDefaultOn() {
        // Java evaluates arguments before the call, so isAIEnabled runs this memory measurement on
        // every call, even when a stored value makes the default irrelevant.
        return aiDefaultOn(physicalMemoryBytes());
    }

    /** Core of {@link #aiDefaultOn()} — {@code bytes <= 0} models a failed
     *  measurement (eligible). */
    static boolean aiDefaultOn(long bytes) {
        // A non-positive reading means the measurement failed, and that counts as eligible.
        // Example: 8 GiB is 8589934592 bytes, which is at least the 7 GiB threshold of 7516192768
        // bytes, so AI defaults on; 4 GiB (4294967296) defaults off.
        return bytes <= 0 || bytes >= AI_RAM_THRESHOLD_BYTES;
    }

    /** Whole-machine physical RAM in bytes via
     *  com.sun.management.OperatingSystemMXBean — -1 when unavailable. */
    private static long physicalMemoryBytes() {
        // Throwable is caught so that an unavailable management class or a failed call yields -1
        // instead of breaking the preference read.
        try {
            var os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            // getTotalMemorySize exists only on the com.sun.management extension of the bean. A
            // JVM whose bean does not implement that interface falls through to -1.
            if (os instanceof com.sun.management.OperatingSystemMXBean bean) {
                return bean.getTotalMemorySize();
            }
        } catch (Throwable ignore) { /* no reading */ }
        return -1L;
    }

    /** Whether AI inference may use the Core ML Neural Engine. Default ON. */
    public static boolean isAIUseNeuralEngine()   { return PREFS.getBoolean(KEY_AI_NEURAL_ENGINE, true); }
    public static void    setAIUseNeuralEngine(boolean v) { PREFS.putBoolean(KEY_AI_NEURAL_ENGINE, v); }

    /** Intel GPU use for AI. Default OFF. */
    public static boolean isAIIntelGpu()          { return PREFS.getBoolean(KEY_AI_INTEL_GPU, false); }
    public static void    setAIIntelGpu(boolean v) { PREFS.putBoolean(KEY_AI_INTEL_GPU, v); }

    /** Stored execution provider for a model; null when none is stored. */
    public static String getModelEp(String model) {
        if (model == null) return null;
        String ep = PREFS.get("ai.modelEp." + model, "");
        return ep.isEmpty() ? null : ep;
    }
    /** Stores a model's execution provider; a null provider removes the entry. */
    public static void setModelEp(String model, String ep) {
        if (model == null) return;
        if (ep == null) PREFS.remove("ai.modelEp." + model);
        else PREFS.put("ai.modelEp." + model, ep);
    }

    /** Whether AI calibration has run. Default false. */
    public static boolean isAICalibrated()        { return PREFS.getBoolean("ai.calibrated", false); }
    public static void    setAICalibrated(boolean v) { PREFS.putBoolean("ai.calibrated", v); }

    /** CLIP text-search indexing of newly opened folders in the background.
     *  Default ON. */
    public static boolean isAutoClipIndex()      { return PREFS.getBoolean(KEY_AI_AUTO_INDEX, true); }
    public static void    setAutoClipIndex(boolean v) { PREFS.putBoolean(KEY_AI_AUTO_INDEX, v); }

    /** Seeding isolation for AI search results. Default OFF. */
    public static boolean isIsolateAiResults()   { return PREFS.getBoolean(KEY_AI_ISOLATE_RESULTS, false); }
    public static void    setIsolateAiResults(boolean v) { PREFS.putBoolean(KEY_AI_ISOLATE_RESULTS, v); }

    /** Master content-filter opt-in. Memoised and invalidated by the preference
     *  listener — same pattern as {@link #isDarkMode()}. Default OFF. */
    private static volatile Boolean aiDetectionEnabled;

    public static boolean isAiDetectionEnabled() {
        // Same single read of the volatile field as in isGridShowFilenames.
        Boolean v = aiDetectionEnabled;
        if (v == null) {
            v = PREFS.getBoolean(KEY_AI_DETECTION_ENABLED, false);
            aiDetectionEnabled = v;
        }
        return v;
    }
    public static void setAiDetectionEnabled(boolean v) {
        PREFS.putBoolean(KEY_AI_DETECTION_ENABLED, v);
        aiDetectionEnabled = v;   // keep the hot-read cache coherent with the write
    }

    /** Cull screen: whether the AI rank/scene chips show (default ON). */
    public static boolean isCullAiChipsVisible()        { return PREFS.getBoolean(KEY_CULL_AI_CHIPS, true); }
    public static void    setCullAiChipsVisible(boolean v) { PREFS.putBoolean(KEY_CULL_AI_CHIPS, v); }

    /** Cull screen: whether hints show (default ON). */
    public static boolean isCullHintsVisible()        { return PREFS.getBoolean(KEY_CULL_HINTS, true); }
    public static void    setCullHintsVisible(boolean v) { PREFS.putBoolean(KEY_CULL_HINTS, v); }

    /** Cull screen histogram mode — 0 = off (default), 1 = RGB, 2 = luma; anything
     *  out of range reads as 0. */
    public static int  getCullHistogramMode()     { int m = PREFS.getInt(KEY_CULL_HISTOGRAM, 0); return (m < 0 || m > 2) ? 0 : m; }
    /**
     * Any int is stored. Values outside 0..2 are corrected to 0 only on read.
     */
    public static void setCullHistogramMode(int m) { PREFS.putInt(KEY_CULL_HISTOGRAM, m); }

    /** Cull screen clipping-warning overlay (default OFF). */
    public static boolean isCullClippingVisible()        { return PREFS.getBoolean(KEY_CULL_CLIPPING, false); }
    public static void    setCullClippingVisible(boolean v) { PREFS.putBoolean(KEY_CULL_CLIPPING, v); }

    /** Cull screen zoom-lock mode (default OFF). */
    public static boolean isCullZoomLocked()        { return PREFS.getBoolean(KEY_CULL_ZOOM_LOCK, false); }
    public static void    setCullZoomLocked(boolean v) { PREFS.putBoolean(KEY_CULL_ZOOM_LOCK, v); }

    /** Semantic badge phrases (comma-separated free text); a wedding-themed set by default. */
    public static String getSemanticBadgePrompts()           { return PREFS.get(KEY_SEMANTIC_BADGE_PROMPTS, "a bride and groom kissing,people laughing together,guests dancing"); }
    public static void   setSemanticBadgePrompts(String v)   { PREFS.put(KEY_SEMANTIC_BADGE_PROMPTS, v == null ? "" : v); }

    /** Master toggle for semantic badges. Default OFF. */
    public static boolean isSemanticBadgesEnabled()          { return PREFS.getBoolean(KEY_SEMANTIC_BADGES, false); }
    public static void    setSemanticBadgesEnabled(boolean v) { PREFS.putBoolean(KEY_SEMANTIC_BADGES, v); }

    // ── Grid thumbnails ──────────────────────────────────────────────────────

    /**
     * Grid thumbnails over network folders: BOTH, PHOTOS_ONLY (the default) or OFF.
     * Unknown stored values read as PHOTOS_ONLY.
     */
    public enum NetworkThumbnails { BOTH, PHOTOS_ONLY, OFF }

    public static NetworkThumbnails getNetworkThumbnails() {
        String stored = PREFS.get(KEY_NETWORK_THUMBS, NetworkThumbnails.PHOTOS_ONLY.name());
        // valueOf is case-sensitive, so "both" or any other unknown text reads as PHOTOS_ONLY.
        try { return NetworkThumbnails.valueOf(stored); }
        catch (IllegalArgumentException e) { return NetworkThumbnails.PHOTOS_ONLY; }
    }
    /**
     * v must not be null; name() is what valueOf reads back.
     */
    public static void setNetworkThumbnails(NetworkThumbnails v) { PREFS.put(KEY_NETWORK_THUMBS, v.name()); }

    // ── AI detection thresholds ───────────────────────────────────────────────
    // Whole-percent prefs, clamped 0-100 on write.

    private static int clampPct(int pct) { return Math.max(0, Math.min(100, pct)); }

    /**
     * The threshold getters return the stored value unclamped; only the setters clamp to 0..100.
     */
    public static int  getNsfwThresholdPct()          { return PREFS.getInt(KEY_THRESHOLD_NSFW, 50); }
    public static void setNsfwThresholdPct(int v)     { PREFS.putInt(KEY_THRESHOLD_NSFW, clampPct(v)); }

    public static int  getAiImageThresholdPct()       { return PREFS.getInt(KEY_THRESHOLD_AI_IMAGE, 85); }
    public static void setAiImageThresholdPct(int v)  { PREFS.putInt(KEY_THRESHOLD_AI_IMAGE, clampPct(v)); }

    public static int  getClosedEyeThresholdPct()     { return PREFS.getInt(KEY_THRESHOLD_CLOSED_EYE, 50); }
    public static void setClosedEyeThresholdPct(int v){ PREFS.putInt(KEY_THRESHOLD_CLOSED_EYE, clampPct(v)); }

    public static int  getFaceConfThresholdPct()      { return PREFS.getInt(KEY_THRESHOLD_FACE_CONF, 30); }
    public static void setFaceConfThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_FACE_CONF, clampPct(v)); }

    public static int  getPersonConfThresholdPct()     { return PREFS.getInt(KEY_THRESHOLD_PERSON_CONF, 25); }
    public static void setPersonConfThresholdPct(int v){ PREFS.putInt(KEY_THRESHOLD_PERSON_CONF, clampPct(v)); }

    public static int  getFaceMatchThresholdPct()      { return PREFS.getInt(KEY_THRESHOLD_FACE_MATCH, 35); }
    public static void setFaceMatchThresholdPct(int v)  { PREFS.putInt(KEY_THRESHOLD_FACE_MATCH, clampPct(v)); }

    /**
     * Read and write both clamp to 40..140 thousandths. Example: a stored 200 reads as 140, which
     * is 0.14 from getAiSearchThreshold.
     */
    public static int  getAiSearchThresholdMilli()           { return Math.max(40, Math.min(140, PREFS.getInt(KEY_AI_SEARCH_THRESHOLD, 75))); }
    /**
     * Dividing by 1000f gives a float, so the default 75 becomes 0.075f.
     */
    public static float getAiSearchThreshold()               { return getAiSearchThresholdMilli() / 1000f; }
    /** Stored in thousandths (e.g. 75 = 0.075), clamped 40..140. */
    public static void setAiSearchThresholdMilli(int milli)  { PREFS.putInt(KEY_AI_SEARCH_THRESHOLD, Math.max(40, Math.min(140, milli))); }

    /** Media-selector choice for the thumbnail filter bar: "both" (default),
     *  "images", or "videos". */
    public static String getMediaFilterMode() {
        String v = PREFS.get(KEY_MEDIA_FILTER_MODE, "both");
        // Any stored text other than exactly "images" or "videos" reads as "both".
        return ("images".equals(v) || "videos".equals(v)) ? v : "both";
    }
    public static void setMediaFilterMode(String v) {
        PREFS.put(KEY_MEDIA_FILTER_MODE, ("images".equals(v) || "videos".equals(v)) ? v : "both");
    }

    /** Cull-screen candidate-pool medium — "images" (default), "videos", or "both". */
    public static String getCullMediaMode() {
        String v = PREFS.get(KEY_CULL_MEDIA_MODE, "images");
        // The default differs from the filter bar: anything but "videos" or "both" reads as
        // "images".
        return ("videos".equals(v) || "both".equals(v)) ? v : "images";
    }
    public static void setCullMediaMode(String v) {
        PREFS.put(KEY_CULL_MEDIA_MODE, ("videos".equals(v) || "both".equals(v)) ? v : "images");
    }

    /** Returns the user-configured library folder, or Pictures/Cullstack if not set. */
    public static String getLibraryFolder() {
        String v = PREFS.get(KEY_LIBRARY_FOLDER, "");
        // A blank stored value, such as the "" written by setLibraryFolder(null), also yields the
        // default under user.home.
        if (v != null && !v.isBlank()) return v;
        return new java.io.File(System.getProperty("user.home"), "Pictures/Cullstack").getAbsolutePath();
    }

    public static void setLibraryFolder(String path) {
        PREFS.put(KEY_LIBRARY_FOLDER, path == null ? "" : path);
    }

    // ── Google Photos ─────────────────────────────────────────────────────────

    public static String getGooglePhotosAccessToken()                                   { return SecretCipher.decrypt(PREFS.get("googlephotos.accessToken", "")); }
    public static String getGooglePhotosRefreshToken()                                  { return SecretCipher.decrypt(PREFS.get("googlephotos.refreshToken", "")); }
    public static String getGooglePhotosAccountName()                                   { return PREFS.get("googlephotos.accountName", ""); }
    public static void setGooglePhotosTokens(String access, String refresh, String name) {
        // Null parts are stored as "", which is also what the getters return for an absent key.
        PREFS.put("googlephotos.accessToken",  SecretCipher.encrypt(access));
        PREFS.put("googlephotos.refreshToken", SecretCipher.encrypt(refresh));
        PREFS.put("googlephotos.accountName",  name    == null ? "" : name);
    }
    public static void clearGooglePhotosTokens() {
        PREFS.remove("googlephotos.accessToken");
        PREFS.remove("googlephotos.refreshToken");
        PREFS.remove("googlephotos.accountName");
    }

    // ── Rename / export ───────────────────────────────────────────────────────
    public static String  getRenameTemplate()            { return PREFS.get(KEY_RENAME_TEMPLATE, "{datetime}.{ext}"); }
    public static void    setRenameTemplate(String v)    { PREFS.put(KEY_RENAME_TEMPLATE, v); }

    // Crop-to-Aspect.
    /** The last-picked crop-aspect preset selection. Null = never picked. */
    public static String getCropLastAspect()             { return PREFS.get(KEY_CROP_LAST_ASPECT, null); }
    /**
     * A blank value removes the key, so the getter returns null again.
     */
    public static void   setCropLastAspect(String v)     { if (v == null || v.isBlank()) PREFS.remove(KEY_CROP_LAST_ASPECT); else PREFS.put(KEY_CROP_LAST_ASPECT, v); }
    /** User-saved custom crop aspects, each {@code {name, "W","H"}} (stored as
     *  {@code name|W|H} lines). Empty when none saved. */
    public static java.util.List<String[]> getCropCustomPresets() {
        String raw = PREFS.get(KEY_CROP_CUSTOM_PRESETS, "");
        java.util.List<String[]> out = new java.util.ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        for (String line : raw.split("\n")) {
            // A limit of 3 keeps any further '|' in the last field. Example: "a|3|2|x" gives a
            // height text of "2|x", which fails to parse, so the line is dropped.
            String[] f = line.split("\\|", 3);
            if (f.length != 3) continue;
            try {
                int w = Integer.parseInt(f[1].trim()), h = Integer.parseInt(f[2].trim());
                // Only a non-blank name with positive whole numbers survives. The numbers are
                // re-rendered, so " 03" reads back as "3".
                if (w > 0 && h > 0 && !f[0].isBlank()) out.add(new String[]{f[0].trim(), String.valueOf(w), String.valueOf(h)});
            } catch (NumberFormatException ignored) { /* malformed line — skip */ }
        }
        return out;
    }
    public static void setCropCustomPresets(java.util.List<String[]> presets) {
        // An empty list removes the key, which reads back as an empty list.
        if (presets == null || presets.isEmpty()) { PREFS.remove(KEY_CROP_CUSTOM_PRESETS); return; }
        StringBuilder sb = new StringBuilder();
        for (String[] p : presets) {
            if (p == null || p.length < 3) continue;
            // sanitise: no field separators inside the name, no newlines anywhere
            String name = p[0].replace("\n", " ").replace("|", "/").trim();
            if (name.isEmpty()) continue;
            try {
                // Unlike the reader, this does not trim width and height, so " 3" fails to parse
                // and the entry is dropped. A null field also fails to parse and is skipped.
                int w = Integer.parseInt(p[1]), h = Integer.parseInt(p[2]);
                if (w > 0 && h > 0) sb.append(name).append('|').append(w).append('|').append(h).append('\n');
            } catch (NumberFormatException ignored) { /* skip */ }
        }
        // If every entry was skipped, "" is stored, and the reader treats it as none.
        PREFS.put(KEY_CROP_CUSTOM_PRESETS, sb.toString());
    }
    /** Export format. Default {@code jpg}. */
    public static String  getExportFormat()              { return PREFS.get(KEY_EXPORT_FORMAT, "jpg"); }
    public static void    setExportFormat(String v)      { PREFS.put(KEY_EXPORT_FORMAT, v); }
    /** Export long-edge target in pixels (default 2048). */
    public static int     getExportMaxDim()              { return PREFS.getInt(KEY_EXPORT_MAX_DIM, 2048); }
    public static void    setExportMaxDim(int v)         { PREFS.putInt(KEY_EXPORT_MAX_DIM, v); }
    /** Export quality (default 85). */
    public static int     getExportQuality()             { return PREFS.getInt(KEY_EXPORT_QUALITY, 85); }
    public static void    setExportQuality(int v)        { PREFS.putInt(KEY_EXPORT_QUALITY, v); }
    public static boolean isExportTransferExif()         { return PREFS.getBoolean(KEY_EXPORT_XFER_EXIF, true); }
    /** Whether XMP sidecars are written next to photos. Default OFF. */
    public static boolean isWriteSidecars()              { return PREFS.getBoolean("metadata.writeSidecars", false); }
    public static void    setWriteSidecars(boolean v)    { PREFS.putBoolean("metadata.writeSidecars", v); }

    /** Grid thumbnail badges. Default ON. Memoised. */
    private static volatile Boolean gridBadges;

    public static boolean isGridBadges() {
        // Same single read of the volatile field as in isGridShowFilenames.
        Boolean v = gridBadges;
        if (v == null) {
            v = PREFS.getBoolean(KEY_GRID_BADGES, true);
            gridBadges = v;
        }
        return v;
    }
    public static void setGridBadges(boolean v) {
        PREFS.putBoolean(KEY_GRID_BADGES, v);
        gridBadges = v;
    }

    /** Pixel dimensions in grid/list badges. Default OFF. Memoised. */
    private static volatile Boolean showDimensions;

    public static boolean isShowDimensions() {
        // Same single read of the volatile field as in isGridShowFilenames.
        Boolean v = showDimensions;
        if (v == null) {
            v = PREFS.getBoolean(KEY_SHOW_DIMENSIONS, false);
            showDimensions = v;
        }
        return v;
    }
    public static void setShowDimensions(boolean v) {
        PREFS.putBoolean(KEY_SHOW_DIMENSIONS, v);
        showDimensions = v;
    }

    /** Embed original JPEGs. Default OFF. */
    public static boolean isEmbedOriginalJpegs()         { return PREFS.getBoolean("metadata.embedOriginalJpegs", false); }
    public static void    setEmbedOriginalJpegs(boolean v) { PREFS.putBoolean("metadata.embedOriginalJpegs", v); }

    /** XMP sidecar on export. Default ON. */
    public static boolean isExportIncludeXmp()           { return PREFS.getBoolean("export.includeXmp", true); }
    public static void    setExportIncludeXmp(boolean v) { PREFS.putBoolean("export.includeXmp", v); }
    /** Verify copies. Default OFF. */
    public static boolean isVerifyCopies()               { return PREFS.getBoolean("files.verifyCopies", false); }
    public static void    setVerifyCopies(boolean v)     { PREFS.putBoolean("files.verifyCopies", v); }

    /** Sync copies. Default OFF. */
    public static boolean isSyncCopies()                 { return PREFS.getBoolean("metadata.syncCopies", false); }
    public static void    setSyncCopies(boolean v)       { PREFS.putBoolean("metadata.syncCopies", v); }

    /** Export at the original size. Default OFF. */
    public static boolean isExportOriginalSize() { return PREFS.getBoolean(KEY_EXPORT_ORIGINAL_SIZE, false); }
    public static void setExportOriginalSize(boolean v) { PREFS.putBoolean(KEY_EXPORT_ORIGINAL_SIZE, v); }
    public static void    setExportTransferExif(boolean v){ PREFS.putBoolean(KEY_EXPORT_XFER_EXIF, v); }

    /** Convert target format — "jpg" is the default. */
    public static String getConvertFormat() {
        String f = PREFS.get(KEY_CONVERT_FORMAT, "jpg");
        return f == null ? "jpg" : normalizeConvertFormat(f);
    }
    public static void   setConvertFormat(String v) { PREFS.put(KEY_CONVERT_FORMAT, normalizeConvertFormat(v)); }
    /** Unknown values (not in CONVERT_FORMATS, after lower-casing) fall back to jpg. */
    private static String normalizeConvertFormat(String v) {
        // The value is lower-cased before the membership test, so "PNG" is stored as "png". "jpeg"
        // is not in CONVERT_FORMATS and becomes "jpg".
        String f = (v == null) ? "jpg" : v.toLowerCase();
        return CONVERT_FORMATS.contains(f) ? f : "jpg";
    }
    /** Convert quality, clamped 60..100 (default 92). */
    public static int  getConvertQuality() { return Math.max(60, Math.min(100, PREFS.getInt(KEY_CONVERT_QUALITY, 92))); }
    public static void setConvertQuality(int v) { PREFS.putInt(KEY_CONVERT_QUALITY, Math.max(60, Math.min(100, v))); }

    /** The global UI font size in px, clamped 10..24. Default 14. */
    public static int  getUiFontPx() { return Math.max(10, Math.min(24, PREFS.getInt(KEY_UI_FONT_PX, 14))); }
    public static void setUiFontPx(int px) { PREFS.putInt(KEY_UI_FONT_PX, Math.max(10, Math.min(24, px))); }

    /**
     * Persist a pane's open tabs + active index. Newline-joined paths.
     */
    public static void setPaneTabs(int pane, java.util.List<String> paths, int activeIndex) {
        // Paths are joined with newlines, so a path containing a newline would come back as two
        // tabs. The list must not be null, because String.join throws for a null list.
        String joined = String.join("\n", paths);
        // Safety cap: an oversized serialisation is dropped rather than written.
        if (joined.length() > 8000) return;
        // When the joined text is longer than 8000 characters nothing is written, not even the
        // active index, so the previous tab set stays. Preferences caps a value at
        // Preferences.MAX_VALUE_LENGTH (8192 characters) and throws beyond it.
        PREFS.put(KEY_TABS_PATHS + pane, joined);
        // A negative index is stored as 0. An index past the end of the list is stored as given.
        PREFS.putInt(KEY_TABS_ACTIVE + pane, Math.max(0, activeIndex));
    }

    /** Returns the persisted tab path list for a pane (empty if none). */
    public static java.util.List<String> getPaneTabPaths(int pane) {
        String raw = PREFS.get(KEY_TABS_PATHS + pane, "");
        if (raw.isEmpty()) return java.util.List.of();
        // Returns a mutable ArrayList here, but the immutable List.of() when nothing is stored. An
        // empty line between two newlines is kept as an empty path; String.split drops trailing
        // empty strings.
        java.util.List<String> out = new java.util.ArrayList<>(java.util.Arrays.asList(raw.split("\n")));
        return out;
    }

    /** Returns the persisted active-tab index for a pane (0 default). */
    public static int getPaneTabActiveIndex(int pane) { return PREFS.getInt(KEY_TABS_ACTIVE + pane, 0); }

    /** The active pane — 1 (default) or 2. */
    public static int getActivePane() { return PREFS.getInt(KEY_ACTIVE_PANE, 1); }
    /**
     * Every value other than 2 is stored as 1. The getter returns the stored int without checking.
     */
    public static void setActivePane(int pane) { PREFS.putInt(KEY_ACTIVE_PANE, pane == 2 ? 2 : 1); }

    /** Each pane's view mode, persisted by pane number; "GRID" when unset. A null or
     *  blank mode removes the entry. */
    public static String getPaneViewMode(int pane) { return PREFS.get(KEY_PANE_VIEW_MODE.formatted(pane), "GRID"); }
    public static void setPaneViewMode(int pane, String mode) {
        // Removing the key instead of storing blank lets the getter fall back to "GRID".
        if (mode == null || mode.isBlank()) PREFS.remove(KEY_PANE_VIEW_MODE.formatted(pane));
        else PREFS.put(KEY_PANE_VIEW_MODE.formatted(pane), mode);
    }

    /** Video snapshot output format — "png" by default. */
    public static String getVideoSnapshotFormat() { return PREFS.get(KEY_VIDEO_SNAPSHOT_FORMAT, "png"); }
    public static void   setVideoSnapshotFormat(String v) { PREFS.put(KEY_VIDEO_SNAPSHOT_FORMAT, v); }

    // ── File actions ──────────────────────────────────────────────────────────
    // Name-conflict policy for copy / move. Default `ask`; unknown values read and
    // store as `ask`, and a null value removes the entry.

    public static String getConflictPolicy() {
        String v = PREFS.get(KEY_CONFLICT_POLICY, "ask");
        // Only these four exact names are kept. Anything else, including a different case such as
        // "Skip", reads as "ask".
        return switch (v) { case "keepBoth", "overwrite", "skip", "ask" -> v; default -> "ask"; };
    }
    public static void setConflictPolicy(String v) {
        // Removing the key makes the getter return its default "ask".
        if (v == null) PREFS.remove(KEY_CONFLICT_POLICY);
        else PREFS.put(KEY_CONFLICT_POLICY, switch (v) { case "keepBoth", "overwrite", "skip", "ask" -> v; default -> "ask"; });
    }

    /** Deletion policy: {@code trash} (default) or {@code permanent}. */
    public static String getDeletePolicy() {
        // Any stored value other than exactly "permanent" reads as "trash", so deletion becomes
        // permanent only on an exact match.
        return "permanent".equals(PREFS.get(KEY_DELETE_POLICY, "trash")) ? "permanent" : "trash";
    }
    public static void setDeletePolicy(String v) {
        if ("permanent".equals(v)) PREFS.put(KEY_DELETE_POLICY, "permanent");
        else PREFS.put(KEY_DELETE_POLICY, "trash");
    }
    public static boolean isPermanentDelete() { return "permanent".equals(getDeletePolicy()); }

    /** Confirm before trashing. Default true. */
    public static boolean isConfirmTrash() { return PREFS.getBoolean("delete.confirmTrash", true); }
    public static void setConfirmTrash(boolean v) { PREFS.putBoolean("delete.confirmTrash", v); }

    // ── UI language ───────────────────────────────────────────────────────────

    /** Returns the persisted language tag, or blank for the default. */
    public static String getLanguage() { return PREFS.get(KEY_LANGUAGE, ""); }
    /** Persists the trimmed language tag; blank/null clears it. */
    public static void setLanguage(String tag) {
        // Removing the key lets getLanguage return its blank default.
        if (tag == null || tag.isBlank()) PREFS.remove(KEY_LANGUAGE);
        else PREFS.put(KEY_LANGUAGE, tag.trim());
    }

    /** The allowed extensions as a lowercase-without-dot Set. */
    public static java.util.Set<String> getAllowedExtensionSet() {
        java.util.Set<String> out = new java.util.HashSet<>();
        // Each token is trimmed, lower-cased and stripped of one leading dot, so ".JPG " becomes
        // "jpg". Blank tokens from doubled or edge commas are skipped. A HashSet keeps no order.
        for (String p : getAllowedExtensions().split(",")) {
            String t = p.trim().toLowerCase();
            if (t.startsWith(".")) t = t.substring(1);
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Allowed image extensions as a Set. */
    public static java.util.Set<String> getAllowedImageExtensionSet() {
        return splitCsvToSet(getAllowedImageExtensions());
    }

    /** Allowed video extensions as a Set. */
    public static java.util.Set<String> getAllowedVideoExtensionSet() {
        return splitCsvToSet(getAllowedVideoExtensions());
    }

    private static java.util.Set<String> splitCsvToSet(String csv) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (csv == null) return out;
        for (String p : csv.split(",")) {
            // Same normalisation as getAllowedExtensionSet: ".MP4" and "mp4" become one entry.
            String t = p.trim().toLowerCase();
            if (t.startsWith(".")) t = t.substring(1);
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }
}
