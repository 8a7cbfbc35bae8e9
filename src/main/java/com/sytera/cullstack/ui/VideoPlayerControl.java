package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.EmbeddedSubtitles;
import com.sytera.cullstack.service.FfmpegSupport;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.SubtitleTrack;
import com.sytera.cullstack.service.VideoEditService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video player backed by JavaCV / FFmpeg. Decoded frames land in one reused PixelBuffer,
 * and audio goes through a single shared SourceDataLine.
 */
public final class VideoPlayerControl extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(VideoPlayerControl.class);

    private final ImageView  videoView      = new ImageView();
    private final Label      timeLabel      = new Label("0:00 / 0:00");
    private final Slider     seekSlider     = new Slider(0, 1, 0);
    private final Slider     volumeSlider   = new Slider(0, 100, 100);
    private final Button     playPause      = new Button("⏸");
    private final Button     snapshot       = new Button("📷");
    private final Button     rotLeft        = new Button("↺");
    private final Button     rotRight       = new Button("↻");
    private final MenuButton ccBtn          = new MenuButton("CC");
    /** Immersive-mode chrome: leave fullscreen and close the viewer window. */
    private final Button     fsExitBtn      = new Button("⛶");
    private final Button     fsCloseBtn     = new Button("✕");
    /** Media navigation buttons, hidden unless navigation actions are set. */
    private final Button     prevBtn        = new Button("⏮");
    private final Button     nextBtn        = new Button("⏭");
    private final StackPane canvas;
    private VBox controls;
    /** The bar's right group (volume, plus the exit/close pair in immersive). */
    private HBox rightGroup;

    // Caption overlay.
    private final Label captionLabel = new Label();
    /** Centered error message shown on the video area when opening fails, instead of a
     *  silently black view. */
    private final Label loadErrorLabel = new Label();
    private SubtitleTrack captionTrack;
    private List<File> subtitleSidecars = List.of();
    private boolean captionsEnabled = AppPreferences.isSubtitlesEnabled();
    private String lastCaptionText = "";
    private long lastCaptionSyncNanos;

    // Embedded subtitle streams probed from the open file.
    private List<EmbeddedSubtitles.Track> embeddedTracks = List.of();
    /** Active embedded text track's stream index, or -1 when a sidecar (or none) is active. */
    private int activeEmbeddedIndex = -1;
    /** Extracted text tracks, keyed by stream index. */
    private final Map<Integer, SubtitleTrack> embeddedCache = new HashMap<>();
    /** Owning video of the current subtitle state — extractions complete async and only
     *  apply while this is still the file being watched. */
    private File currentSubtitleVideo;
    /** Actions behind the native bar's subtitle menu, in menu order. */
    private List<Runnable> subtitleMenuActions = new ArrayList<>();
    /**
     * Created lazily by executorSubtitles() and shared by all players.
     */
    private static ExecutorService SUBTITLE_EXEC;

    // ── Metal (native) video surface (opt-in via `video.metal` or the preference) ──
    /** True while captions are drawn by the native Metal surface instead of captionLabel. */
    private volatile boolean metalCaptionPath;
    /** Immersive (fullscreen) mode: the bar overlays the video and hides after idle;
     *  mouse activity reveals it (see setImmersiveControls). */
    private boolean immersive;
    /** Cursor parked on the bar — never auto-hide while true. */
    private boolean barHovered;
    private PauseTransition idleHideTimer;
    private FadeTransition barFade;
    private EventHandler<MouseEvent> immersiveActivityHandler;
    /** Called when the window-close button is clicked in immersive mode. */
    private Runnable immersiveOnClose;
    /** Called when the fullscreen toggle is clicked in immersive mode. */
    private Runnable immersiveOnExitFullScreen;
    /** Hooks for the ⏮/⏭ buttons (null hides the button). */
    private Runnable onPrevMedia;
    private Runnable onNextMedia;
    private final ChangeListener<Number> immersiveBarHeightListener = (obs, o, n) -> updateBottomReserve();

    private File file;
    private Thread decodeThread;
    private Thread hwAudioThread;          // audio decode thread on the HW path
    private FFmpegFrameGrabber grabber;
    private FFmpegFrameGrabber audioOnlyGrabber; // audio-only grabber when hw path owns video
    private HwVideoPipeline hwPipe;        // non-null only when HW presentation path is engaged
    private MetalVideoSurface metalSurface;       // non-null only when Metal path is engaged
    /** Surface generation captured after {@link MetalVideoSurface#setAnchor}; passed with
     *  every submitted frame. */
    private volatile long metalSurfaceGen;

    // Shared audio line, reused across file switches while the format matches.
    private static SourceDataLine SHARED_AUDIO_LINE;
    private static FloatControl   SHARED_VOLUME_CTL;
    /**
     * Guards every write, flush, stop and close of the shared line across players and threads.
     */
    private static final Object SHARED_AUDIO_WRITE_LOCK = new Object();

    // Single shared opener thread — avoids spawning a new daemon thread per file switch
    private static final ExecutorService OPENER =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "video-open");
            t.setDaemon(true);
            return t;
        });
    private SourceDataLine audioLine;
    private FloatControl volumeCtl;

    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private AtomicBoolean running   = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /** All currently-alive players. */
    private static final Set<VideoPlayerControl> LIVE =
        Collections.synchronizedSet(
            Collections.newSetFromMap(
                new WeakHashMap<VideoPlayerControl, Boolean>()));

    /** Incremented on every load; background work from an older session is ignored. */
    private volatile long sessionId = 0;

    /** True when any player's decode loop is running (not paused, not stopped). */
    public static boolean anyPlaying() {
        // A synchronized set must be locked while iterating. The weak map drops players that are
        // no longer referenced.
        synchronized (LIVE) {
            for (VideoPlayerControl p : LIVE) {
                if (p.running.get() && !p.paused.get()) return true;
            }
            return false;
        }
    }

    /** Furthest position safe to seek to in a file still downloading (~90% of what has
     *  arrived). */
    private long seekCeilingUs() {
        FileResolver.Arrival a = arrival;
        // Without an arrival tracker, or before the duration is known, the ceiling is the duration
        // itself, which is 0 or less while unknown.
        if (a == null || durationUs <= 0) return durationUs;
        double f = a.fraction();
        // A fraction of 0.999 or more counts as complete, and the whole duration becomes seekable.
        // stillArriving() uses the same threshold.
        if (f >= 0.999) return durationUs;
        // Example: a 600 s duration with half the file arrived (fraction 0.5) gives 600 000 000 ×
        // 0.5 × 0.9 = 270 000 000 µs, so seeks stop at 4:30. A negative fraction gives 0.
        return (long) (durationUs * Math.max(0.0, f) * 0.9);
    }

    /** True while the source file is still growing (a .part download). */
    private boolean stillArriving() {
        FileResolver.Arrival a = arrival;
        return a != null && a.fraction() < 0.999;
    }

    /** At clean end-of-stream: warn if a growing file's download died before EOF. */
    private void noticeIfTruncated() {
        FileResolver.Arrival a = arrival;
        // Only a tracker reporting a failed download produces the notice. Complete files end
        // silently.
        if (a != null && a.failed())
            showPlaybackNotice(Messages.t("viewer.video.download_interrupted"));
    }

    /** Shows a notice in the caption area; it stays until cleared or replaced. */
    private void showPlaybackNotice(String notice) {
        this.playbackNotice = notice;
        Platform.runLater(() -> {
            // Several notices can be queued. Only the one still current when this runs is drawn,
            // so an older notice never overwrites a newer one or a cleared state.
            if (!notice.equals(playbackNotice)) return; // superseded or cleared meanwhile
            if (metalCaptionPath && metalSurface != null) {
                pushNativeCaption(notice);
                captionLabel.setVisible(false);
            } else {
                updateCaptionScale();
                captionLabel.setText(notice);
                captionLabel.setVisible(true);
            }
        });
    }

    private void clearPlaybackNotice() {
        if (playbackNotice == null) return;
        playbackNotice = null;
        // A NUL string never equals real caption text, so the first syncCaption after a notice
        // always repaints.
        lastCaptionText = "\0"; // forces the next caption sync to repaint
        Platform.runLater(() -> {
            if (playbackNotice != null) return;
            if (metalCaptionPath && metalSurface != null) pushNativeCaption("");
            else captionLabel.setVisible(false);
        });
    }

    /**
     * With an unknown duration the ceiling is at most 0, so every clamped seek lands at 0,
     * arrow-key seeks included.
     */
    private long clampSeek(long us) {
        return Math.max(0, Math.min(seekCeilingUs(), us));
    }

    private double seekCeilingFraction() {
        return durationUs > 0 ? (double) seekCeilingUs() / durationUs : 1.0;
    }

    /**
     * The UI target is written before the decoder's request. In the other order the decoder could
     * anchor and clear pendingSeekUiUs before it was set, leaving the slider on a stale target.
     */
    private void requestSeek(long us) {
        clearPlaybackNotice();
        pendingSeekUiUs = us;
        seekRequestUs = us;
    }

    public VideoPlayerControl() {
        videoView.setPreserveRatio(true);
        Group videoGroup = new Group(videoView);
        canvas = new StackPane(videoGroup);
        canvas.setStyle("-fx-background-color: black;");
        canvas.setMinSize(0, 0);
        videoView.fitWidthProperty().bind(canvas.widthProperty());
        videoView.fitHeightProperty().bind(canvas.heightProperty());
        canvas.setOnMouseClicked(e -> togglePlay());

        debugOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.75); -fx-text-fill: #9fff9f; -fx-font-family: monospace; -fx-font-size: 0.85em; -fx-padding: 6 10 6 10;");
        debugOverlay.setVisible(false);
        StackPane.setAlignment(debugOverlay, Pos.TOP_LEFT);
        StackPane.setMargin(debugOverlay, new Insets(8));
        canvas.getChildren().add(debugOverlay);

        captionLabel.setWrapText(true);
        captionLabel.setTextAlignment(TextAlignment.CENTER);
        captionLabel.setMouseTransparent(true);
        captionLabel.setVisible(false);
        captionLabel.setStyle(captionStyle(22));
        StackPane.setAlignment(captionLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(captionLabel, new Insets(0, 24, 28, 24));
        canvas.getChildren().add(captionLabel);

        loadErrorLabel.setWrapText(true);
        loadErrorLabel.setTextAlignment(TextAlignment.CENTER);
        loadErrorLabel.setMouseTransparent(true);
        loadErrorLabel.setVisible(false);
        loadErrorLabel.setStyle("-fx-text-fill: #bbb; -fx-font-size: 13px;");
        StackPane.setAlignment(loadErrorLabel, Pos.CENTER);
        StackPane.setMargin(loadErrorLabel, new Insets(16, 24, 16, 24));
        canvas.getChildren().add(loadErrorLabel);

        canvas.heightProperty().addListener((obs, o, n) -> updateCaptionScale());
        canvas.widthProperty().addListener((obs, o, n) -> updateCaptionScale());

        seekSlider.setMaxWidth(Double.MAX_VALUE);
        // Pressing starts a drag. Slider changes then issue seeks as it moves, and publishFrame
        // stops moving the slider.
        seekSlider.setOnMousePressed(e -> seekDragging = true);
        seekSlider.setOnMouseReleased(e -> {
            seekDragging = false;
            // The release issues one final seek at the drop position.
            if (durationUs > 0) requestSeek(clampSeek((long) (seekSlider.getValue() * durationUs)));
        });
        // Value changes outside a drag, such as publishFrame's own updates, never seek.
        seekSlider.valueProperty().addListener((obs, o, n) -> {
            if (seekDragging && durationUs > 0) {
                // Never let a drag go past what has arrived of a growing file.
                double ceiling = seekCeilingFraction();
                if (n.doubleValue() > ceiling) {
                    // Snapping back re-enters this listener with the ceiling value, which then
                    // issues the seek to the ceiling.
                    seekSlider.setValue(ceiling);
                    return;
                }
                requestSeek(clampSeek((long) (n.doubleValue() * durationUs)));
            }
        });
        timeLabel.setStyle("-fx-text-fill: white; -fx-min-width: 100px;");
        playPause.setOnAction(e -> togglePlay());
        volumeSlider.setPrefWidth(100);
        volumeSlider.valueProperty().addListener((obs, o, n) -> applyVolume(n.doubleValue()));

        snapshot.setTooltip(new Tooltip(Messages.t("viewer.video.snapshot_tooltip")));
        snapshot.setOnAction(e -> takeSnapshot());
        rotLeft.setTooltip(new Tooltip(Messages.t("viewer.video.rotate_left_tooltip")));
        rotLeft.setOnAction(e -> rotateVideo(-90));
        rotRight.setTooltip(new Tooltip(Messages.t("viewer.video.rotate_right_tooltip")));
        rotRight.setOnAction(e -> rotateVideo(90));
        ccBtn.setTooltip(new Tooltip(Messages.t("viewer.video.subtitles_tooltip")));
        refreshSubtitleMenu();
        fsExitBtn.setTooltip(new Tooltip(Messages.t("viewer.video.fullscreen_tooltip")));
        fsExitBtn.setOnAction(e -> {
            if (immersiveOnExitFullScreen != null) immersiveOnExitFullScreen.run();
        });
        fsCloseBtn.setTooltip(new Tooltip(Messages.t("viewer.video.close_tooltip")));
        fsCloseBtn.setOnAction(e -> {
            if (immersiveOnClose != null) immersiveOnClose.run();
        });
        for (Button b : new Button[]{prevBtn, nextBtn}) {
            b.setVisible(false);
            b.setManaged(false);
        }
        prevBtn.setTooltip(new Tooltip(Messages.t("viewer.image.prev_tooltip")));
        nextBtn.setTooltip(new Tooltip(Messages.t("viewer.image.next_tooltip")));
        prevBtn.setOnAction(e -> {
            if (onPrevMedia != null) onPrevMedia.run();
        });
        nextBtn.setOnAction(e -> {
            if (onNextMedia != null) onNextMedia.run();
        });

        Button[] barButtons = {prevBtn, playPause, nextBtn, rotLeft, rotRight, snapshot, fsExitBtn, fsCloseBtn};
        for (Button b : barButtons) b.getStyleClass().add("vbar-button");
        ccBtn.getStyleClass().add("vbar-menu");
        restoreFace(rotLeft, "↺");
        restoreFace(rotRight, "↻");
        restoreFace(snapshot, "📷");
        restoreFace(prevBtn, "⏮");
        restoreFace(nextBtn, "⏭");
        restoreFace(fsExitBtn, "⛶");
        restoreFace(fsCloseBtn, "✕");
        setPlayPauseFace(true);

        Separator sep = new Separator(Orientation.VERTICAL);
        sep.setOpacity(0.35);
        HBox centerGroup = new HBox(4, prevBtn, playPause, nextBtn, sep, rotLeft, rotRight, snapshot, ccBtn);
        rightGroup = new HBox(8, volumeSlider);
        centerGroup.setAlignment(Pos.CENTER);
        rightGroup.setAlignment(Pos.CENTER_RIGHT);
        // The three groups overlap in one StackPane. Pref-width caps stop them stretching over the
        // whole bar, and pickOnBounds false lets clicks on their empty space reach the group
        // underneath.
        for (Region r : new Region[]{timeLabel, centerGroup, rightGroup}) {
            r.setMaxWidth(Region.USE_PREF_SIZE);
            r.setPickOnBounds(false);
        }
        StackPane bar = new StackPane(timeLabel, centerGroup, rightGroup);
        StackPane.setAlignment(timeLabel, Pos.CENTER_LEFT);
        StackPane.setAlignment(centerGroup, Pos.CENTER);
        StackPane.setAlignment(rightGroup, Pos.CENTER_RIGHT);

        controls = new VBox(4, seekSlider, bar);
        controls.setPadding(new Insets(6, 10, 10, 10));
        controls.setStyle("-fx-background-color: #1a1a1a;");

        setCenter(canvas);
        setBottom(controls);
        setStyle("-fx-background-color: black;");
        setMinSize(0, 0);
        setFocusTraversable(true);
        setOnKeyPressed(e -> {
            KeyCode code = e.getCode();
            if (code == KeyCode.SPACE) {
                togglePlay();
            } else if (code == KeyCode.LEFT) {
                seekRelative(-scrubStepUs());
            } else if (code == KeyCode.RIGHT) {
                seekRelative(scrubStepUs());
            } else if (code == KeyCode.UP) {
                // Arrow keys step the volume by 10 within 0..100, and the slider listener applies
                // the gain.
                volumeSlider.setValue(Math.min(100, volumeSlider.getValue() + 10));
            } else if (code == KeyCode.DOWN) {
                volumeSlider.setValue(Math.max(0, volumeSlider.getValue() - 10));
            } else if (code == KeyCode.F) {
                debugVisible = !debugVisible;
                debugOverlay.setVisible(debugVisible);
            }
        });
    }

    /** Switches the bar between the docked layout and the immersive overlay. */
    public void setImmersiveControls(boolean immersive) {
        if (this.immersive == immersive) return;
        this.immersive = immersive;
        if (immersive) {
            controls.setStyle("-fx-background-color: rgba(0,0,0,0.60);");
            // The handler is created once, so the later removeEventFilter calls remove this same
            // instance.
            if (immersiveActivityHandler == null) immersiveActivityHandler = e -> wakeControls();
            addEventFilter(MouseEvent.MOUSE_MOVED, immersiveActivityHandler);
            addEventFilter(MouseEvent.MOUSE_DRAGGED, immersiveActivityHandler);
            controls.setOnMouseEntered(e -> {
                barHovered = true;
                restoreCursor();
                if (idleHideTimer != null) idleHideTimer.stop();
            });
            controls.setOnMouseExited(e -> {
                barHovered = false;
                armIdleHideTimer();
            });
            // Guards against adding the exit/close pair twice.
            if (!rightGroup.getChildren().contains(fsCloseBtn)) {
                rightGroup.getChildren().addAll(fsExitBtn, fsCloseBtn);
            }
            // The bar moves from the bottom slot into the canvas overlay, since a node can have
            // only one parent.
            setBottom(null);
            if (!canvas.getChildren().contains(controls)) {
                StackPane.setAlignment(controls, Pos.BOTTOM_CENTER);
                controls.setMaxWidth(Double.MAX_VALUE);
                controls.setMaxHeight(Region.USE_PREF_SIZE);
                canvas.getChildren().add(controls);
            }
            // Captions sit higher while the bar overlays the video: 64 px from the bottom instead
            // of 28.
            StackPane.setMargin(captionLabel, new Insets(0, 24, 64, 24));
            controls.heightProperty().addListener(immersiveBarHeightListener);
            updateBottomReserve();
            wakeControls();
        } else {
            if (immersiveActivityHandler != null) {
                removeEventFilter(MouseEvent.MOUSE_MOVED, immersiveActivityHandler);
                removeEventFilter(MouseEvent.MOUSE_DRAGGED, immersiveActivityHandler);
            }
            rightGroup.getChildren().removeAll(fsExitBtn, fsCloseBtn);
            controls.setOnMouseEntered(null);
            controls.setOnMouseExited(null);
            controls.heightProperty().removeListener(immersiveBarHeightListener);
            if (idleHideTimer != null) {
                idleHideTimer.stop();
                idleHideTimer = null;
            }
            if (barFade != null) {
                barFade.stop();
                barFade = null;
            }
            canvas.getChildren().remove(controls);
            // Leaving immersive mode undoes everything the idle hide may have changed: opacity,
            // visibility, mouse transparency and the cursor.
            setBottom(controls);
            StackPane.setMargin(captionLabel, new Insets(0, 24, 28, 24));
            if (metalSurface != null) metalSurface.setBottomReserve(0);
            controls.setStyle("-fx-background-color: #1a1a1a;");
            controls.setOpacity(1.0);
            controls.setVisible(true);
            controls.setManaged(true);
            controls.setMouseTransparent(false);
            restoreCursor();
        }
    }

    private void updateBottomReserve() {
        if (metalSurface != null) metalSurface.setBottomReserve(0);
    }

    /** Callback from the native bar: {@code code} names the control, {@code value} carries
     *  its argument (seek/volume fraction or subtitle menu index). */
    private void onNativeControl(int code, double value) {
        switch (code) {
            case 0:
                togglePlay();
                break;
            case 1:
                // A native seek arrives as a fraction of the duration and is ignored until the
                // duration is known.
                if (durationUs > 0) requestSeek(clampSeek((long) (value * durationUs)));
                break;
            case 2:
                if (immersiveOnClose != null) immersiveOnClose.run();
                break;
            case 3:
                if (immersiveOnExitFullScreen != null) immersiveOnExitFullScreen.run();
                break;
            case 5:
                wakeControls();
                break;
            case 6:
                // Native volume arrives as a fraction, and ×100 converts it to the slider's
                // percent scale.
                volumeSlider.setValue(value * 100);
                applyVolume(value * 100);
                break;
            case 7: {
                // The index arrives as a double and is rounded. It refers to subtitleMenuActions
                // as last built by pushSubtitleMenuToNative, and out-of-range values are ignored.
                int idx = (int) Math.round(value);
                if (idx >= 0 && idx < subtitleMenuActions.size()) subtitleMenuActions.get(idx).run();
                break;
            }
            case 8:
                rotateVideo(-90);
                break;
            case 9:
                rotateVideo(90);
                break;
            case 10:
                takeSnapshot();
                break;
            case 11:
                if (onPrevMedia != null) onPrevMedia.run();
                break;
            case 12:
                if (onNextMedia != null) onNextMedia.run();
                break;
            default:
                break;
        }
    }

    /** Mirrors the subtitle menu into the native bar (labels plus matching actions). */
    private void pushSubtitleMenuToNative() {
        if (!isMetalActive()) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Index 0 is "Off", which stays selected unless an active sidecar or embedded track is
        // found below.
        int selected = 0;
        labels.add(Messages.t("viewer.video.subtitles_off"));
        actions.add(() -> selectSubtitleTrack(null));
        for (File sidecar : subtitleSidecars) {
            labels.add(SubtitleTrack.labelFor(sidecar));
            actions.add(() -> selectSubtitleTrack(sidecar));
            if (activeEmbeddedIndex < 0 && captionTrack != null && sidecar.equals(captionTrack.file())) {
                selected = labels.size() - 1;
            }
        }
        for (EmbeddedSubtitles.Track track : embeddedTracks) {
            // Image-based tracks are left out here, so native indexes differ from the FX menu.
            // Lookups therefore go through this list's own actions.
            if (!track.textBased) continue;
            labels.add(Messages.t("viewer.video.subtitles_embedded", track.displayName()));
            actions.add(() -> selectEmbeddedTrack(track));
            if (activeEmbeddedIndex == track.subIndex) selected = labels.size() - 1;
        }
        labels.add(Messages.t("viewer.video.subtitles_load"));
        actions.add(this::chooseSubtitleFile);
        // Labels and actions are rebuilt together, so an index from the native bar always maps to
        // the matching action.
        subtitleMenuActions = actions;
        metalSurface.setSubtitleTracks(labels.toArray(new String[0]), selected);
    }

    private boolean isMetalActive() {
        return metalCaptionPath && metalSurface != null && MetalVideoSurface.isAvailable();
    }

    public void onFullScreenChanged() {
        // Re-fits now and again after 300 ms and 800 ms, giving the window time to settle after
        // the fullscreen change.
        scheduleReFit(0);
        scheduleReFit(300);
        scheduleReFit(800);
    }

    private void scheduleReFit(int delayMs) {
        Runnable refit = () -> {
            updateBottomReserve();
            if (metalSurface != null) metalSurface.forceResync();
        };
        if (delayMs <= 0) {
            refit.run();
            return;
        }
        PauseTransition pt = new PauseTransition(Duration.millis(delayMs));
        pt.setOnFinished(e -> refit.run());
        pt.play();
    }

    /** Reveals the immersive bar and cursor, and restarts the idle-hide timer. */
    public void wakeControls() {
        if (!immersive) return;
        restoreCursor();
        if (isMetalActive()) {
            metalSurface.setBarVisible(true);
        } else {
            controls.setMouseTransparent(false);
            if (controls.getOpacity() < 1.0) fadeBar(1.0, null);
        }
        armIdleHideTimer();
    }

    private void armIdleHideTimer() {
        if (!immersive) return;
        if (idleHideTimer == null) {
            // The bar hides after 10 s without mouse activity, and playFromStart restarts the
            // countdown on every wake.
            idleHideTimer = new PauseTransition(Duration.seconds(10));
            idleHideTimer.setOnFinished(e -> hideControls());
        }
        idleHideTimer.playFromStart();
    }

    private void hideControls() {
        if (!immersive) return;
        // Keep the bar up while a rotation runs or the cursor rests on it.
        if (rotateInFlight) {
            armIdleHideTimer();
            return;
        }
        if (barHovered) {
            armIdleHideTimer();
            return;
        }
        if (isMetalActive()) {
            metalSurface.setBarVisible(false);
        } else {
            // After fading out, the bar stops taking clicks, so they reach the video.
            fadeBar(0.0, () -> controls.setMouseTransparent(true));
        }
        hideCursor();
    }

    /** In immersive mode on the Metal path the native bar replaces the FX bar. */
    private void applyMetalBarMode() {
        boolean nativeBar = immersive && isMetalActive();
        controls.setVisible(!nativeBar);
        controls.setManaged(!nativeBar);
        if (nativeBar) pushSubtitleMenuToNative();
    }

    private void fadeBar(double to, Runnable onDone) {
        // A running fade is stopped first, so two fades never compete over opacity.
        if (barFade != null) barFade.stop();
        barFade = new FadeTransition(Duration.millis(220), controls);
        barFade.setToValue(to);
        if (onDone != null) barFade.setOnFinished(e -> onDone.run());
        barFade.play();
    }

    private void hideCursor() {
        Scene scene = getScene();
        if (scene != null) scene.setCursor(Cursor.NONE);
    }

    private void restoreCursor() {
        Scene scene = getScene();
        if (scene != null) scene.setCursor(Cursor.DEFAULT);
    }

    public void setImmersiveActions(Runnable onClose, Runnable onExitFullScreen) {
        this.immersiveOnClose = onClose;
        this.immersiveOnExitFullScreen = onExitFullScreen;
    }

    public void setMediaNavActions(Runnable onPrev, Runnable onNext) {
        this.onPrevMedia = onPrev;
        this.onNextMedia = onNext;
        prevBtn.setVisible(onPrev != null);
        prevBtn.setManaged(onPrev != null);
        nextBtn.setVisible(onNext != null);
        nextBtn.setManaged(onNext != null);
    }

    public void orderOutMetalSurface() {
        if (MetalVideoSurface.isAvailable()) {
            MetalVideoSurface.getShared().orderOutIfAnchoredTo(canvas);
        }
    }

    private static String captionStyle(int px) {
        String family = AppPreferences.getSubtitleFontFamily();
        String color = AppPreferences.getSubtitleTextColor();
        boolean banner = AppPreferences.isSubtitleBannerEnabled();
        String base = "-fx-text-fill: " + color + ";-fx-font-family: '" + family
            + "';-fx-font-size: " + px + "px;-fx-font-weight: bold;-fx-background-radius: 6;-fx-padding: 3 10 3 10;";
        if (banner) {
            return base + "-fx-background-color: "
                + rgbaFromHex(AppPreferences.getSubtitleBannerColor(), AppPreferences.getSubtitleBannerOpacity())
                + ";";
        }
        return base + "-fx-background-color: transparent;-fx-effect: dropshadow(gaussian, black, 3, 0.95, 0, 0);";
    }

    /** "#rrggbb" plus an opacity percentage as a CSS rgba() value (black on a bad color). */
    private static String rgbaFromHex(String hex, int opacityPct) {
        int r = 0, g = 0, b = 0;
        try {
            // Expects "#rrggbb". On a parse failure, components already parsed keep their values
            // and the rest stay 0.
            r = Integer.parseInt(hex.substring(1, 3), 16);
            g = Integer.parseInt(hex.substring(3, 5), 16);
            b = Integer.parseInt(hex.substring(5, 7), 16);
        } catch (Exception ignored) {}
        double alpha = Math.max(0, Math.min(100, opacityPct)) / 100.0;
        // Locale.ROOT keeps a dot as the decimal separator, which the CSS value needs. Example:
        // "#ff0000" at 60 % gives rgba(255,0,0,0.60).
        return "rgba(" + r + "," + g + "," + b + "," + String.format(Locale.ROOT, "%.2f", alpha) + ")";
    }

    /** Scales the caption font with the canvas height and limits its width. */
    private void updateCaptionScale() {
        double h = canvas.getHeight();
        double w = canvas.getWidth();
        // The caption size is canvas height × 0.045, scaled by the font-size preference relative
        // to 24 and clamped to 12..64 px. Example: a 720 px height with preference 24 gives 32 px.
        int px = (int) Math.round(Math.max(12.0,
            Math.min(64.0, h * 0.045 * (AppPreferences.getSubtitleFontSize() / 24.0))));
        captionLabel.setStyle(captionStyle(px));
        // Captions take 86 % of the canvas width, never less than 120 px.
        if (w > 0) captionLabel.setMaxWidth(Math.max(120.0, w * 0.86));
    }

    private void refreshSubtitleMenu() {
        ccBtn.getItems().clear();
        ToggleGroup group = new ToggleGroup();
        RadioMenuItem off = new RadioMenuItem(Messages.t("viewer.video.subtitles_off"));
        off.setToggleGroup(group);
        // "Off" is selected only when neither a sidecar nor an embedded track is active.
        off.setSelected(captionTrack == null && activeEmbeddedIndex < 0);
        off.setOnAction(e -> selectSubtitleTrack(null));
        ccBtn.getItems().add(off);
        for (File sidecar : subtitleSidecars) {
            RadioMenuItem item = new RadioMenuItem(SubtitleTrack.labelFor(sidecar));
            item.setToggleGroup(group);
            item.setSelected(activeEmbeddedIndex < 0 && captionTrack != null && captionTrack.file() != null
                && captionTrack.file().equals(sidecar));
            item.setOnAction(e -> selectSubtitleTrack(sidecar));
            ccBtn.getItems().add(item);
        }
        for (EmbeddedSubtitles.Track track : embeddedTracks) {
            if (track.textBased) {
                RadioMenuItem item = new RadioMenuItem(
                    Messages.t("viewer.video.subtitles_embedded", track.displayName()));
                item.setToggleGroup(group);
                item.setSelected(activeEmbeddedIndex == track.subIndex);
                item.setOnAction(e -> selectEmbeddedTrack(track));
                ccBtn.getItems().add(item);
                continue;
            }
            // Image-based subtitle streams are listed but cannot be shown.
            MenuItem item = new MenuItem(Messages.t("viewer.video.subtitles_image_unsupported",
                track.displayName() + " [" + track.codec + "]"));
            item.setDisable(true);
            ccBtn.getItems().add(item);
        }
        ccBtn.getItems().add(new SeparatorMenuItem());
        MenuItem load = new MenuItem(Messages.t("viewer.video.subtitles_load"));
        load.setOnAction(e -> chooseSubtitleFile());
        ccBtn.getItems().add(load);
        // The bullet marks that a caption track is loaded.
        ccBtn.setText(captionTrack != null ? "CC \u2022" : "CC");
        pushSubtitleMenuToNative();
    }

    /** Activates a sidecar subtitle file (parsed off the FX thread), or turns captions off for null. */
    private void selectSubtitleTrack(File f) {
        // The choice is saved as the global subtitles preference, and captionsEnabled stays set,
        // so later loads auto-select their first sidecar.
        captionsEnabled = f != null;
        AppPreferences.setSubtitlesEnabled(captionsEnabled);
        activeEmbeddedIndex = -1;
        if (f == null) {
            captionTrack = null;
            applyCaptionState();
            return;
        }
        File video = this.currentSubtitleVideo;
        executorSubtitles().submit(() -> {
            SubtitleTrack parsed = null;
            try {
                parsed = SubtitleTrack.parse(f);
            } catch (Exception e) {
                log.warn("[subtitles] parse failed for " + f + ": " + e);
            }
            final SubtitleTrack result = parsed;
            // A failed parse stores null. Captions stay hidden and the menu shows Off, while
            // captionsEnabled stays true.
            Platform.runLater(() -> {
                // A result parsed for a video that has since been replaced is ignored.
                if (video != currentSubtitleVideo) return;
                captionTrack = result;
                applyCaptionState();
            });
        });
    }

    /** Activates an embedded text track, extracting it once and caching the result. */
    private void selectEmbeddedTrack(EmbeddedSubtitles.Track track) {
        captionsEnabled = true;
        AppPreferences.setSubtitlesEnabled(true);
        activeEmbeddedIndex = track.subIndex;
        SubtitleTrack cached = embeddedCache.get(track.subIndex);
        if (cached != null) {
            captionTrack = cached;
            applyCaptionState();
            return;
        }
        // No captions show while extracting, and the menu already marks the chosen embedded track.
        captionTrack = null;
        refreshSubtitleMenu();
        File video = this.currentSubtitleVideo;
        executorSubtitles().submit(() -> {
            SubtitleTrack extracted = null;
            try {
                extracted = EmbeddedSubtitles.extract(video, track);
            } catch (Exception e) {
                log.warn("[subtitles] embedded extract failed (s:" + track.subIndex + "): " + e);
            }
            final SubtitleTrack result = extracted;
            Platform.runLater(() -> {
                // Apply only if the same video and track are still selected.
                if (video == null || !video.equals(currentSubtitleVideo)) return;
                if (activeEmbeddedIndex != track.subIndex) return;
                if (result != null) {
                    // Only successful extractions are cached, so a failed track is extracted again
                    // the next time it is chosen.
                    embeddedCache.put(track.subIndex, result);
                    captionTrack = result;
                }
                applyCaptionState();
            });
        });
    }

    /**
     * One lazily created daemon thread runs all parsing, extraction and probing, in submission
     * order.
     */
    private static synchronized ExecutorService executorSubtitles() {
        if (SUBTITLE_EXEC == null) {
            SUBTITLE_EXEC = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "subtitle-parse");
                t.setDaemon(true);
                return t;
            });
        }
        return SUBTITLE_EXEC;
    }

    private void applyCaptionState() {
        refreshSubtitleMenu();
        boolean show = captionsEnabled && captionTrack != null;
        // Cleared so the next syncCaption repaints even when the text is unchanged.
        lastCaptionText = "";
        if (!show) {
            captionLabel.setVisible(false);
            if (metalCaptionPath && metalSurface != null) metalSurface.clearCaption();
        }
        updateCaptionScale();
    }

    private void chooseSubtitleFile() {
        File dir = this.file != null ? this.file.getParentFile() : null;
        File picked = FilePicker.open(Messages.t("viewer.video.subtitles_load"), dir, "subtitle", "*.srt",
            "*.vtt").orElse(null);
        if (picked == null) return;
        // A file already in the list is not added again but is still selected.
        if (!subtitleSidecars.contains(picked)) {
            List<File> updated = new ArrayList<>(subtitleSidecars);
            updated.add(picked);
            subtitleSidecars = updated;
        }
        selectSubtitleTrack(picked);
    }

    /** Resets subtitle state for a newly loaded video: finds sidecars now, probes embedded
     *  streams in the background. */
    private void detectSubtitlesFor(File video) {
        this.currentSubtitleVideo = video;
        subtitleSidecars = SubtitleTrack.findSidecars(video);
        captionTrack = null;
        activeEmbeddedIndex = -1;
        embeddedTracks = List.of();
        embeddedCache.clear();
        lastCaptionText = "";
        captionLabel.setVisible(false);
        if (metalSurface != null) metalSurface.clearCaption();
        // With captions enabled, the first sidecar found is selected automatically.
        if (captionsEnabled && !subtitleSidecars.isEmpty()) {
            selectSubtitleTrack(subtitleSidecars.get(0));
        } else {
            refreshSubtitleMenu();
        }
        executorSubtitles().submit(() -> {
            List<EmbeddedSubtitles.Track> found = EmbeddedSubtitles.probe(video);
            // With no embedded streams, the menu keeps its sidecar-only contents.
            if (found.isEmpty()) return;
            Platform.runLater(() -> {
                // A probe result for a video that has since been replaced is ignored.
                if (!video.equals(currentSubtitleVideo)) return;
                embeddedTracks = found;
                refreshSubtitleMenu();
            });
        });
    }

    /** Updates the caption for the current position, at most every 80 ms. */
    private void syncCaption(long nowNanos) {
        // A notice owns the caption area, and subtitles wait until it is cleared.
        if (playbackNotice != null) return;
        if (!captionsEnabled || captionTrack == null) return;
        // At most one lookup every 80 ms, about 12 per second.
        if (nowNanos - lastCaptionSyncNanos < 80_000_000L) return;
        lastCaptionSyncNanos = nowNanos;
        String text = captionTrack.textAt(latestPtsUs);
        if (text.equals(lastCaptionText)) return;
        lastCaptionText = text;
        if (metalCaptionPath && metalSurface != null) {
            pushNativeCaption(text);
            captionLabel.setVisible(false);
        } else if (text.isEmpty()) {
            captionLabel.setVisible(false);
        } else {
            updateCaptionScale();
            captionLabel.setText(text);
            captionLabel.setVisible(true);
        }
    }

    private void pushNativeCaption(String text) {
        if (metalSurface == null) return;
        int px = (int) Math.round(Math.max(12.0,
            Math.min(64.0, canvas.getHeight() * 0.045 * (AppPreferences.getSubtitleFontSize() / 24.0))));
        // Text is forced fully opaque. The banner alpha is the opacity percent scaled to 0..255,
        // so 60 % gives 153.
        int textArgb = 0xff000000 | rgb(AppPreferences.getSubtitleTextColor());
        int bannerRgb = rgb(AppPreferences.getSubtitleBannerColor());
        int bannerAlpha = (int) Math.round(AppPreferences.getSubtitleBannerOpacity() * 2.55);
        metalSurface.setCaption(text, AppPreferences.getSubtitleFontFamily(), px, textArgb, bannerRgb, bannerAlpha,
            AppPreferences.isSubtitleBannerEnabled());
    }

    /** "#rrggbb" as an int (white on a bad color). */
    private static int rgb(String hex) {
        try {
            // Example: "#ff8800" gives 0xff8800, and anything that fails to parse gives white.
            return Integer.parseInt(hex.substring(1), 16) & 0xffffff;
        } catch (Exception e) {
            return 0xffffff;
        }
    }

    public long positionUs() {
        return latestPtsUs;
    }

    public File currentFile() {
        return file;
    }

    private volatile FileResolver.Arrival arrival;
    /** Playback problem message shown in place of the caption. While set, subtitles are
     *  suppressed; cleared on load or any seek request. */
    private volatile String playbackNotice;
    /** Retry-seek interval at an arriving file's current edge (ms). */
    private static final long EDGE_RETRY_MS = 300L;
    /** Seek target shown by the UI until playback has re-anchored there; -1 = none. */
    private volatile long pendingSeekUiUs = -1;

    public void loadAt(File f, long startUs) { loadAt(f, startUs, null); }

    /** Loads {@code f} and starts at {@code startUs}; {@code arrival} bounds seeks for a file
     *  that is still downloading (null for a complete file). */
    public void loadAt(File f, long startUs, FileResolver.Arrival arrival) {
        // load() resets arrival to null and seekRequestUs to -1, so both must be set after it.
        // Swapping the order would lose the start position and the download bound.
        load(f);
        this.arrival = arrival;
        if (startUs > 0) seekRequestUs = startUs;
    }

    /** Arrival tracker for a growing {@code .part} file, or null when none is needed. */
    public static FileResolver.Arrival arrivalFor(File f, long startUs) {
        // Only a .part file opened at a positive start position gets a tracker. Everything else
        // plays as a complete file.
        if (f == null || startUs <= 0 || !f.getName().endsWith(".part")) return null;
        return FileResolver.arrivalOf(f, startUs);
    }

    public void load(File f) {
        latestPtsUs = 0;
        // Silence FFmpeg stderr noise before the first grabber opens on this file.
        FfmpegSupport.configureLogging();
        long t0 = System.nanoTime();
        // The previous session is torn down before any field is reset, so its threads see their
        // flag cleared first.
        dispose();
        long t1 = System.nanoTime();
        log.debug("[video-debug] switch dispose "
            + (t1 - t0) / 1_000_000 + "ms");

        // Per-file state is reset before subtitle detection and before the opener runs.
        this.file          = f;
        this.atEnd         = false;
        seekRequestUs      = -1;
        audioSeekUs        = -1;
        pausedSeekTargetUs = -1;
        this.arrival       = null;
        playbackNotice     = null;
        pendingSeekUiUs    = -1;
        metalCaptionPath   = false;
        loadErrorLabel.setVisible(false);
        detectSubtitlesFor(f);

        // Every load gets a new session id and a fresh running flag. Threads from an earlier load
        // keep the flag they captured, which dispose() has set to false, so storing a new true
        // flag here cannot revive them.
        sessionId += 1;
        final long  mySession = sessionId;
        running = new AtomicBoolean(true);
        final AtomicBoolean myRunning = running;
        paused.set(false);
        // LIVE holds players weakly, so a collected player drops out even without dispose().
        LIVE.add(this);

        setPlayPauseFace(true);

        // Buffers are released so the first frame of the new file allocates them at its own size.
        resetBuffers();

        // AnimationTimer drives UI refresh — fires once per pulse.
        ticker = new AnimationTimer() {
            @Override public void handle(long now) {
                publishFrame();
            }
        };
        ticker.start();

        // Hand off the slow FFmpeg open to a single shared opener thread.
        File toOpen = f;
        long openT0 = System.nanoTime();
        // Opens are serialized on one thread, so a queued open for a file already replaced is
        // skipped before any FFmpeg work.
        OPENER.execute(() -> {
            // Superseded before we even started opening — skip.
            if (mySession != sessionId || !myRunning.get()) return;

            boolean hwDone = false;
            try {
                hwDone = tryStartHwPath(toOpen, mySession, myRunning, openT0);
            } catch (Throwable t) {
                log.warn("[video] hw path open failed: " + t);
            }

            // True covers both a running HW path and an abandoned stale open. In either case the
            // software decoder must not start.
            if (hwDone) {
                Platform.runLater(this::applyMetalBarMode);
                return;
            }

            // The HW attempt can take long enough for another load to supersede this one.
            if (mySession != sessionId || !myRunning.get()) return;

            // On the software path one thread decodes both audio and video from a single grabber.
            Thread t = new Thread(() -> decodeLoop(myRunning, mySession), "ffmpeg-decode");
            t.setDaemon(true);
            decodeThread = t;
            t.start();
            Platform.runLater(this::applyMetalBarMode);
        });
    }

    /** Attempts to open {@code toOpen} on the HW presentation path. Returns true if the
     *  path is running (or the open was abandoned as stale), false if HW decode is
     *  unavailable — the caller then falls through to decodeLoop. */
    private boolean tryStartHwPath(File toOpen, long mySession, AtomicBoolean myRunning,
                                   long openT0) {
        String deviceName = hwDeviceName();
        if (deviceName == null) return false;

        // Give the previous file's decode threads a moment to finish before opening the next pipeline.
        if (metalEnabled() && MetalVideoSurface.isAvailable()) {
            // On the Metal path only, the previous file's threads get up to 250 ms and 150 ms to
            // finish before the shared surface is taken. The opener thread never joins itself.
            Thread prevDec = decodeThread;
            Thread prevAud = hwAudioThread;
            long joinT0 = System.nanoTime();
            try {
                if (prevDec != null && prevDec != Thread.currentThread()) prevDec.join(250);
                if (prevAud != null && prevAud != Thread.currentThread()) prevAud.join(150);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            log.debug("[video-debug] switch join prev threads "
                + (System.nanoTime() - joinT0) / 1_000_000 + "ms");
        }

        // Decoder threads: available processors clamped to [4, 8].
        int threads = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));

        long openT1 = System.nanoTime();
        HwVideoPipeline pipe = new HwVideoPipeline(toOpen);
        try {
            // threads is the processor count clamped to 4..8: 2 cores give 4, 6 give 6, 16 give 8.
            boolean ok = pipe.open(deviceName, 1920, 1080, threads);
            if (!ok) { pipe.close(); return false; }
        } catch (Exception e) {
            // Codec not supported on this platform/device, no HW available, etc.
            // Caller falls through to the legacy decoder.
            log.warn("[video] hw pipeline open failed: " + e.getMessage());
            try { pipe.close(); } catch (Exception ignored) {}
            return false;
        }
        log.debug("[video-debug] switch HwVideoPipeline.open "
            + (System.nanoTime() - openT1) / 1_000_000 + "ms");

        // Re-check session in case load() was called again while we were opening.
        if (mySession != sessionId || !myRunning.get()) {
            try { pipe.close(); } catch (Exception ignored) {}
            log.debug("[video-debug] switch abandoned stale open (session "
                + mySession + " != " + sessionId + ")");
            return true;  // returning true stops caller from also starting decodeLoop
        }

        this.hwPipe     = pipe;
        // hwAudioLoop opens and owns its own audio grabber on its thread.
        this.audioOnlyGrabber = null;
        this.durationUs = pipe.getDurationUs();
        log.debug("[video] hw path engaged: "
            + pipe.getSrcWidth() + "x" + pipe.getSrcHeight()
            + " → " + pipe.getOutputWidth() + "x" + pipe.getOutputHeight()
            + " (hwaccel=" + deviceName + ")");

        // Attach the shared Metal surface on this background thread.
        if (metalEnabled() && MetalVideoSurface.isAvailable()) {
            long anchorT0 = System.nanoTime();
            try {
                metalSurface = MetalVideoSurface.getShared();
                // Don't take the shared surface if another load has superseded this one.
                if (mySession == sessionId && myRunning.get()) {
                    // The session is checked before and again after anchoring, since another load
                    // can start while the shared surface is being set up.
                    metalSurface.setAnchor(canvas,
                        pipe.getSrcWidth(),
                        pipe.getSrcHeight());
                    metalSurfaceGen = metalSurface.currentGeneration();
                    metalCaptionPath = true;
                    metalSurface.clearCaption();
                    metalSurface.setVideoInfo(buildVideoInfo(
                        toOpen, pipe.getSrcWidth(), pipe.getSrcHeight(), durationUs));
                    // The native bar reports clicks through onNativeControl. dispose() and
                    // leaveMetal() clear this listener.
                    MetalVideoSurface.setControlListener(this::onNativeControl);
                    Platform.runLater(() -> {
                        updateBottomReserve();
                        if (immersive) wakeControls();
                    });
                    // Keep decoded frames as CVPixelBuffers so they can be handed to Metal directly.
                    pipe.setKeepHwFrame(true);
                    log.debug("[metal] shared surface anchored — VT zero-copy path active (gen=" + metalSurfaceGen + ")");
                    // A newer load may have started while we were anchoring; back out.
                    if (mySession != sessionId || !myRunning.get()) {
                        metalSurface.detachIfAnchoredTo(canvas);
                        MetalVideoSurface.setControlListener(null);
                        metalSurface = null;
                        metalCaptionPath = false;
                        log.debug("[metal] un-anchored: session " + mySession + " superseded during anchor");
                    }
                } else {
                    metalSurface.detachIfAnchoredTo(canvas);
                    metalSurface = null;
                    log.debug("[metal] skipped anchor for superseded session " + mySession
                        + " (current " + sessionId + ")");
                }
            } catch (Exception e) {
                log.warn("[metal] attach failed: " + e);
                metalSurface = null;
            }
            log.debug("[video-debug] switch setAnchor "
                + (System.nanoTime() - anchorT0) / 1_000_000 + "ms");
        }
        // Video and audio run on separate daemon threads, and the audio thread opens its own
        // grabber.
        Thread vt = new Thread(() -> hwVideoLoop(myRunning, mySession), "hw-video-decode");
        vt.setDaemon(true);
        decodeThread = vt;
        Thread aud = new Thread(() -> hwAudioLoop(toOpen, myRunning), "hw-audio-decode");
        aud.setDaemon(true);
        hwAudioThread = aud;
        vt.start();
        aud.start();
        log.debug("[video-debug] switch total open "
            + (System.nanoTime() - openT0) / 1_000_000 + "ms");
        return true;
    }

    /** Returns the platform's preferred hardware decoder name, or null if HW
     *  decode is disabled / unavailable. */
    private String hwDeviceName() {
        // Setting the system property video.hw to false disables HW decoding before the preference
        // is even checked.
        if ("false".equalsIgnoreCase(System.getProperty("video.hw", "true"))) return null;
        // Settings "Force software video decoding" wins; re-read on every load.
        if (AppPreferences.isForceSoftwareVideoDecode()) return null;
        // Operating systems other than macOS, Windows and Linux get no HW decoder and use the
        // software path.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("mac"))   return "videotoolbox";
        if (osName.contains("win"))   return "d3d11va";
        if (osName.contains("linux")) return "vaapi";
        return null;
    }

    /** Permanent teardown (viewer close / tab delete). */
    public void destroy() {
        dispose();
        metalSurface = null;
    }

    public void dispose() {
        // The flag is cleared first so every loop sees it at its next check. Interrupting wakes
        // threads blocked in sleep, queue or join, and dispose() does not wait for them.
        running.set(false);
        LIVE.remove(this);
        // Don't wait for the loops to observe the flag; interrupt them out of their
        // blocking calls. The daemon threads finish their own teardown in the background.
        if (ticker != null) { ticker.stop(); ticker = null; }
        Thread dt = decodeThread;
        Thread at = hwAudioThread;
        Thread aw = audioWriterThread;
        if (dt != null) dt.interrupt();
        if (at != null) at.interrupt();
        if (aw != null) aw.interrupt();
        decodeThread = null;
        hwAudioThread = null;
        audioWriterThread = null;
        // Release the shared Metal surface anchor so the next player can reattach it.
        if (MetalVideoSurface.isAvailable()) {
            // Releases the shared Metal surface only if this player's canvas holds it.
            MetalVideoSurface.getShared().detachIfAnchoredTo(canvas);
            MetalVideoSurface.setControlListener(null);
        }
    }

    // ── Frame buffer (pre-allocated, reused for all frames) ──────────────────

    private int[] pixelsArr;
    private BufferedImage sharedBI;
    private IntBuffer directPixels;
    private PixelBuffer<IntBuffer> pixelBuffer;
    private WritableImage fxBuffer;
    /**
     * Held by the decoder threads while they copy into directPixels and by the FX thread while it
     * uploads.
     */
    private final Object frameLock = new Object();
    private final AtomicBoolean frameDirty = new AtomicBoolean(false);

    /**
     * Nulling pixelsArr makes writeVideoFrame and writeHwVideoFrame reallocate on the next frame.
     */
    private void resetBuffers() {
        pixelsArr    = null;
        sharedBI     = null;
        directPixels = null;
        pixelBuffer  = null;
        fxBuffer     = null;
        videoView.setImage(null);
        // Start each recycled view unrotated with the default fit bindings.
        videoView.setRotate(0);
        videoView.fitWidthProperty().unbind();
        videoView.fitHeightProperty().unbind();
        videoView.fitWidthProperty().bind(canvas.widthProperty());
        videoView.fitHeightProperty().bind(canvas.heightProperty());
    }

    // ── Decode loop (background thread) ─────────────────────────────────────

    private void decodeLoop(AtomicBoolean myRunning, long mySession) {
        FFmpegFrameGrabber g = null;

        try {
            g = openGrabber();
            this.grabber = g;
            durationUs = g.getLengthInTime();
            // Honor an embedded rotation tag so phone-recorded clips show upright.
            rotationDegrees = ImageService.readRotationDegrees(g);
            if (rotationDegrees != 0) Platform.runLater(this::applyRotation);
            openAudioLine();

            startNanos     = System.nanoTime();
            needsAnchor    = true;  // cleared as soon as the first video frame lands
            int consecutive = 0;
            long lastSeekUs    = -1; // last seek target — re-seek here at an arriving file's edge

            while (myRunning.get()) {
                // ── Seek request ──────────────────────────────────────────
                if (seekRequestUs >= 0) {
                    long us = Math.max(0, Math.min(seekCeilingUs(), seekRequestUs)); // never into unarrived bytes
                    // Any seek clears the end-of-stream flag, so pressing play afterwards does not
                    // restart from 0.
                    seekRequestUs = -1; atEnd = false;
                    // Flush the audio line so a seek doesn't keep playing the block already queued.
                    audioQueue.clear();
                    if (audioLine != null) { audioLine.stop(); audioLine.flush(); }
                    g.setTimestamp(us, false); // keyframe seek
                    // Re-anchor so the next frame paints immediately.
                    lastSeekUs    = us;
                    needsAnchor = true;
                    // While paused: decode toward THIS target until a frame at/after it paints.
                    if (paused.get()) pausedSeekTargetUs = us;
                    if (audioLine != null) { if (!paused.get()) audioLine.start(); }
                    // A newer request that arrived during this seek is handled before any frame is
                    // decoded.
                    if (seekRequestUs >= 0) continue;
                }

                if (paused.get()) {
                    // Paused: decode-and-discard until a frame AT/AFTER the seek
                    // target paints, then freeze.
                    if (needsAnchor) {
                        long target = pausedSeekTargetUs;
                        Frame hit = null;
                        boolean eof = false;
                        // Each attempt decodes at most 480 frames. If the target is not reached
                        // within them, the last video frame decoded is painted anyway.
                        for (int i = 0; i < 480; i++) {
                            Frame f = g.grab();
                            if (f == null) { eof = true; break; }      // ran off the end
                            if (f.image == null) continue;        // audio frame: skip
                            hit = f;
                            // With no target (-1), the first video frame is taken. That is how a
                            // pause after load or at EOF still paints a picture.
                            if (target < 0 || hit.timestamp >= target) break; // first frame AT/AFTER target
                        }
                        if (hit != null) {
                            long pts = hit.timestamp;
                            // Anchoring sets startNanos = now − pts × 1000, so (now − startNanos)
                            // / 1000 equals this frame's pts and playback continues from here
                            // without a jump.
                            startNanos     = System.nanoTime() - pts * 1000L;
                            needsAnchor  = false;
                            pendingSeekUiUs = -1;
                            writeVideoFrame(hit);
                            latestPtsUs = pts;
                        } else if (eof && stillArriving()) {
                            // The bytes behind this seek have not arrived yet: wait, re-seek
                            // and retry the same target.
                            Thread.sleep(EDGE_RETRY_MS);
                            // Re-seek to the last seek target, or to the current position if there
                            // was none, then retry with the same paused target.
                            g.setTimestamp(Math.max(0, lastSeekUs >= 0 ? lastSeekUs : latestPtsUs), false);
                            pausedSeekTargetUs = target;
                            continue;
                        }
                        // The target is cleared after every attempt, hit or not. A later pause
                        // without a seek therefore paints the first frame reached.
                        pausedSeekTargetUs = -1;
                    }
                    Thread.sleep(20);
                    continue;
                }

                // ── Normal playback path ──────────────────────────────────
                // Each phase is timed for the debug overlay.
                try {
                    long t0g = System.nanoTime();
                    Frame frame = g.grab();
                    long grabNs = System.nanoTime() - t0g;
                    grabTimeNs += grabNs;
                    if (grabNs > peakGrabNs) peakGrabNs = grabNs;

                    if (framesProbed < 20 && frame != null) {
                        framesProbed++;
                        log.debug("[probe] frame#" + framesProbed
                            + " image=" + (frame.image == null ? "null"
                                : frame.image.length + " planes, w=" + frame.imageWidth)
                            + " samples=" + (frame.samples == null ? "null"
                                : frame.samples.length + " planes")
                            + " pts=" + frame.timestamp);
                    }
                    if (frame == null) {
                        // For a file still downloading, null means the decoder reached
                        // the bytes that have arrived so far: wait, re-seek and keep going.
                        if (stillArriving()) {
                            Thread.sleep(EDGE_RETRY_MS);
                            // While still anchoring after a seek, the seek target is retried.
                            // Otherwise playback resumes from the last painted position. Either
                            // way the clock re-anchors on the next frame.
                            g.setTimestamp(Math.max(0, needsAnchor && lastSeekUs >= 0 ? lastSeekUs : latestPtsUs), false);
                            needsAnchor = true;
                            continue;
                        }
                        noticeIfTruncated();
                        atEnd = true;
                        // The pause is applied on the FX thread. Until it lands, this loop keeps
                        // getting null frames and sleeps 50 ms per round. atEnd lets togglePlay
                        // restart from 0.
                        Platform.runLater(() -> { paused.set(true); setPlayPauseFace(false); });
                        if (audioLine != null) audioLine.stop();
                        Thread.sleep(50);
                        continue;
                    }

                    // The clock is anchored on the first video frame after a seek/start.
                    if (needsAnchor) {
                        // Until the first video frame after a start or seek anchors the clock,
                        // audio frames are skipped rather than queued, so sound never runs ahead
                        // of the first picture.
                        if (frame.image == null)
                            continue;
                        startNanos  = System.nanoTime() - frame.timestamp * 1000L;
                        latestPtsUs = frame.timestamp;
                        needsAnchor = false;
                        pendingSeekUiUs = -1; // re-anchored at the target
                    }
                    long pts    = frame.timestamp;
                    long nowNs  = System.nanoTime();

                    // Audio samples are queued before any video timing decisions.
                    if (frame.samples != null && frame.samples.length > 0 && audioLine != null) {
                        // Audio frames skip the timing wait entirely. They are paced by the
                        // bounded audioQueue and the line's blocking write.
                        writeAudio(frame);
                        consecutive = 0;
                        continue;
                    }

                    if (frame.image != null && frame.imageWidth > 0) {
                        long mediaUs = pts;
                        long nowUs = (nowNs - startNanos) / 1000L;
                        long driftUs = mediaUs - nowUs;

                        // A frame more than 0.5 s behind rebases the clock instead of starting a
                        // long run of drops. Example: pts 10.0 s against a clock at 10.7 s gives
                        // drift −700 000 µs and a rebase to 10.0 s.
                        if (driftUs < -500_000L) {
                            startNanos = System.nanoTime() - mediaUs * 1000L;
                            driftUs = 0;
                        }
                        // A frame early by less than 2 s is waited for. A drift of 2 s or more
                        // falls to the else branch and, being positive, is painted at once.
                        if (driftUs > 0 && driftUs < 2_000_000L) {
                            long t0w = System.nanoTime();
                            // Park until ~0.5 ms before the target, then spin the rest.
                            long targetNanos = t0w + driftUs * 1000L;
                            for (;;) {
                                long remaining = targetNanos - System.nanoTime();
                                if (remaining <= 0) break;
                                // Spans longer than 2 ms are parked, leaving 0.5 ms, because
                                // parking can overshoot. The final stretch of 2 ms or less is
                                // always spun.
                                if (remaining > 2_000_000L) {
                                    LockSupport.parkNanos(remaining - 500_000L);
                                } else {
                                    Thread.onSpinWait();
                                }
                            }
                            long waited = System.nanoTime() - t0w;
                            waitTimeNs += waited;
                            if (waited > peakWaitNs) peakWaitNs = waited;
                        } else {
                            // Late frame: drop it when more than 120 ms behind,
                            // otherwise paint without waiting.
                            if (driftUs < -120_000L) {
                                droppedFrames++;
                                consecutive = 0;
                                continue;
                            }
                        }

                        long t0c = System.nanoTime();
                        writeVideoFrame(frame);
                        long drawNs = System.nanoTime() - t0c;
                        drawTimeNs += drawNs;
                        if (drawNs > peakDrawNs) peakDrawNs = drawNs;
                        drawnFrames++;
                        latestPtsUs = pts;
                    }

                    consecutive = 0;

                } catch (InterruptedException ie) {
                    throw ie;
                } catch (Exception frameEx) {
                    consecutive++;
                    if (consecutive <= 5)
                        log.warn("[video] per-frame error #" + consecutive + ": " + frameEx);
                    // Of consecutive per-frame errors, the first five are logged and the twentieth
                    // ends playback through the outer catch. Any successful frame resets the
                    // count.
                    if (consecutive >= 20) throw frameEx;
                    droppedFrames++;
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Playback error: " + e.getMessage());
            // The error label appears only when the grabber never opened. A failure later in
            // playback leaves the last painted frame on screen.
            if (g == null) showLoadError(mySession);
        } finally {
            cleanup(mySession, g);
        }
    }

    /** Video loop for the HW path: grabs frames from {@link HwVideoPipeline} and hands them
     *  to the shared {@link MetalVideoSurface}, or copies them into the FX buffer when
     *  Metal is not in use. */
    private void hwVideoLoop(AtomicBoolean myRunning, long mySession) {
        final HwVideoPipeline myHwPipe = this.hwPipe;
        MetalVideoSurface mySurface = this.metalSurface;
        // Generation passed with every frame submitted to the surface.
        final long        mySurfaceGen = metalSurfaceGen;
        final FFmpegFrameGrabber myAudioGrabber = this.audioOnlyGrabber;

        log.debug("[lifecycle] hwVideoLoop ENTER tid=" + Thread.currentThread().threadId()
            + " hwPipe=" + (myHwPipe == null ? "null" : System.identityHashCode(myHwPipe))
            + " metalSurface=" + (mySurface == null ? "null" : System.identityHashCode(mySurface)));

        // Rotation: Metal rotates natively; otherwise the ImageView is rotated on the FX thread.
        try {
            // Rotation comes from the pipeline when present. The Metal surface rotates natively;
            // otherwise the ImageView is rotated on the FX thread.
            if (myHwPipe != null)             rotationDegrees = myHwPipe.getRotationDegrees();
            else if (myAudioGrabber != null)  rotationDegrees = ImageService.readRotationDegrees(myAudioGrabber);
            if (mySurface != null) {
                mySurface.setRotation(rotationDegrees);
            } else if (rotationDegrees != 0) {
                Platform.runLater(this::applyRotation);
            }
        } catch (Exception ignored) {}

        startNanos     = System.nanoTime();
        needsAnchor    = true;
        int consecutive = 0;
        long lastSeekUs = -1; // last seek target — retry here at an arriving file's edge

        try {
            while (myRunning.get()) {
                // ── Seek request ──────────────────────────────────────────
                if (seekRequestUs >= 0) {
                    long us = Math.max(0, Math.min(seekCeilingUs(), seekRequestUs)); // never into unarrived bytes
                    seekRequestUs = -1;
                    try { myHwPipe.setTimestampUs(us); }
                    catch (Exception e) { log.warn("hw seek failed: " + e); }
                    // The audio thread picks this up and seeks its own grabber. Video and audio
                    // grabbers seek independently.
                    audioSeekUs = us;
                    lastSeekUs  = us;
                    needsAnchor = true;
                    // While paused: skip toward THIS target until a frame at/after it paints.
                    if (paused.get()) pausedSeekTargetUs = us;
                    if (seekRequestUs >= 0) continue;
                }

                if (paused.get()) {
                    if (needsAnchor) {
                        long target = pausedSeekTargetUs;
                        HwVideoPipeline.VideoFrame lastSkipped = null;
                        boolean eof = false;
                        for (int i = 0; i < 480; i++) {
                            // A skipped frame holding a CVPixelBuffer is released before the next
                            // grab. Only the frame kept after the loop stays held.
                            if (lastSkipped != null && lastSkipped.cvPixelBufferPtr != 0) {
                                myHwPipe.releaseLastFrame();
                            }
                            HwVideoPipeline.VideoFrame f = myHwPipe.grab();
                            if (f == null) { lastSkipped = null; eof = true; break; }   // ran off the end
                            lastSkipped = f;
                            if (target < 0 || lastSkipped.ptsUs >= target) break; // first frame AT/AFTER target
                        }
                        if (lastSkipped == null && eof && stillArriving()) {
                            // Same arriving-file recovery as the software loop: wait,
                            // re-seek and retry the unchanged paused target.
                            Thread.sleep(EDGE_RETRY_MS);
                            long reseek = lastSeekUs >= 0 ? lastSeekUs : latestPtsUs;
                            try { myHwPipe.setTimestampUs(Math.max(0, reseek)); }
                            catch (Exception e) { log.warn("hw edge re-seek failed: " + e); }
                            pausedSeekTargetUs = target;
                            continue;
                        }
                        HwVideoPipeline.VideoFrame hit = lastSkipped;
                        if (hit != null) {
                            latestPtsUs = hit.ptsUs;
                            // A frame without a CVPixelBuffer cannot go to Metal. The surface is
                            // dropped for the rest of this session, and frames are painted through
                            // the JavaFX buffer instead.
                            if (mySurface != null && hit.cvPixelBufferPtr == 0) {
                                leaveMetal(mySurface, mySession);
                                mySurface = null;
                            }
                            if (mySurface != null && hit.cvPixelBufferPtr != 0) {
                                mySurface.submitCvPixelBuffer(mySurfaceGen, hit.cvPixelBufferPtr);
                                myHwPipe.releaseLastFrame();
                            } else {
                                writeHwVideoFrame(hit);
                            }
                            needsAnchor     = false;
                            pendingSeekUiUs = -1;
                        }
                        pausedSeekTargetUs = -1;
                    }
                    Thread.sleep(20);
                    continue;
                }

                // ── Normal playback path ──────────────────────────────────
                try {
                    long t0g = System.nanoTime();
                    HwVideoPipeline.VideoFrame frame = myHwPipe.grab();
                    long grabNs = System.nanoTime() - t0g;
                    grabTimeNs += grabNs;
                    if (grabNs > peakGrabNs) peakGrabNs = grabNs;

                    if (frame == null) {
                        if (stillArriving()) {
                            Thread.sleep(EDGE_RETRY_MS);
                            // Re-seek to the pending seek target if not yet anchored, else
                            // to the current position, and wait for more bytes.
                            long reseek = needsAnchor && lastSeekUs >= 0 ? lastSeekUs : latestPtsUs;
                            try { myHwPipe.setTimestampUs(Math.max(0, reseek)); }
                            catch (Exception e) { log.warn("hw edge re-seek failed: " + e); }
                            needsAnchor = true;   // rebase timeline to whatever arrives
                            continue;
                        }
                        noticeIfTruncated();
                        atEnd = true;
                        Platform.runLater(() -> { paused.set(true); setPlayPauseFace(false); });
                        Thread.sleep(50);
                        continue;
                    }

                    long pts = frame.ptsUs;

                    if (needsAnchor) {
                        // Re-anchor the clock after a seek / first frame, as in decodeLoop;
                        // otherwise frames after a rewind look late and are all dropped.
                        startNanos = System.nanoTime() - pts * 1000L;
                        latestPtsUs = pts;
                        needsAnchor = false;
                        pendingSeekUiUs = -1; // re-anchored at the target
                    }

                    long nowUs  = (System.nanoTime() - startNanos) / 1000L;
                    long driftUs = pts - nowUs;

                    // Same timing gate as decodeLoop: wait up to 2 s when early, paint
                    // immediately when up to 120 ms late, drop beyond that.
                    if (driftUs < -500_000L) {
                        startNanos = System.nanoTime() - pts * 1000L;
                        driftUs    = 0;
                    }
                    if (driftUs > 0 && driftUs < 2_000_000L) {
                        long t0w = System.nanoTime();
                        long targetNanos = t0w + driftUs * 1000L;
                        for (;;) {
                            long remaining = targetNanos - System.nanoTime();
                            if (remaining <= 0) break;
                            if (remaining > 2_000_000L) {
                                LockSupport.parkNanos(remaining - 500_000L);
                            } else {
                                Thread.onSpinWait();
                            }
                        }
                        long waited = System.nanoTime() - t0w;
                        waitTimeNs += waited;
                        if (waited > peakWaitNs) peakWaitNs = waited;
                    } else if (driftUs < -120_000L) {
                        droppedFrames++;
                        consecutive = 0;
                        continue;
                    }

                    long t0d = System.nanoTime();
                    // A frame without a CVPixelBuffer means the decoder fell back to
                    // software frames: leave Metal and paint through JavaFX.
                    if (mySurface != null && frame.cvPixelBufferPtr == 0) {
                        leaveMetal(mySurface, mySession);
                        mySurface = null;
                    }
                    if (mySurface != null && frame.cvPixelBufferPtr != 0) {
                        // Hand the CVPixelBuffer to the surface, then release our hold so
                        // the decoder can recycle it.
                        mySurface.submitCvPixelBuffer(mySurfaceGen, frame.cvPixelBufferPtr);
                        myHwPipe.releaseLastFrame();
                    } else {
                        writeHwVideoFrame(frame);
                    }
                    long drawNs = System.nanoTime() - t0d;
                    drawTimeNs += drawNs;
                    if (drawNs > peakDrawNs) peakDrawNs = drawNs;
                    drawnFrames++;
                    latestPtsUs = pts;

                    consecutive = 0;

                } catch (InterruptedException ie) {
                    throw ie;
                } catch (Exception e) {
                    consecutive++;
                    if (consecutive <= 5)
                        log.warn("[video] hw per-frame error #" + consecutive + ": " + e);
                    if (consecutive >= 20) throw e;
                    droppedFrames++;
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Playback error (hw): " + e.getMessage());
        } finally {
            long tid = Thread.currentThread().threadId();
            log.debug("[lifecycle] hwVideoLoop EXIT tid=" + tid
                + "  closing hwPipe=" + (myHwPipe == null ? "null" : System.identityHashCode(myHwPipe))
                + "  metalSurface=" + (mySurface == null ? "null" : System.identityHashCode(mySurface)));
            try { if (myHwPipe != null) myHwPipe.close(); } catch (Exception ignored) {}
            // Only the current session relinquishes the shared audio line; a superseded
            // thread leaves it to the newer player.
            if (mySession == sessionId) {
                cleanupSharedAudio();
            } else {
                log.debug("[lifecycle] hwVideoLoop tid=" + tid
                    + " skipping cleanupSharedAudio (session " + mySession + " != current " + sessionId + ")");
            }
            log.debug("[lifecycle] hwVideoLoop DONE tid=" + tid);
        }
    }

    /**
     * Runs only for the current session. The poison chunk ends the writer loop, which gets up to
     * 500 ms to finish. The shared line is stopped and flushed but stays open for the next player.
     */
    private void cleanupSharedAudio() {
        try {
            audioQueue.put(AUDIO_POISON);
        } catch (InterruptedException ignored) {}
        if (audioWriterThread != null) {
            try { audioWriterThread.join(500); } catch (InterruptedException ignored) {}
            audioWriterThread = null;
        }
        try {
            if (audioLine != null) {
                synchronized (SHARED_AUDIO_WRITE_LOCK) {
                    if (audioLine.isOpen()) { audioLine.stop(); audioLine.flush(); }
                }
            }
        } catch (Exception ignored) {}
        // Shared line itself never closed/discarded — it belongs to the class.
    }

    /** Audio-only grabber loop used alongside {@link #hwVideoLoop} when the HW path is
     *  engaged. Opens, uses and closes its own grabber on this thread. */
    private void hwAudioLoop(File toOpen, AtomicBoolean myRunning) {
        FFmpegFrameGrabber ag = null;
        try {
            long tOpen0 = System.nanoTime();
            try {
                FFmpegFrameGrabber opened = new FFmpegFrameGrabber(toOpen);
                opened.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
                opened.setImageMode(FrameGrabber.ImageMode.RAW);
                // Audio only: select no video stream.
                opened.setVideoStream(Integer.MAX_VALUE);
                applyProbeCaps(opened);
                opened.start();
                ag = opened;
            } catch (Exception e) {
                // No audio stream, or audio decoder unavailable — video keeps playing
                // without sound.
                log.debug("[video] no audio stream — continuing video-only ("
                    + e.getMessage() + ")");
                return;
            }
            log.debug("[video-debug] switch audio open "
                + (System.nanoTime() - tOpen0) / 1_000_000 + "ms");
            audioOnlyGrabber = ag;
            openAudioLine();
            while (myRunning.get()) {
                long seekUs = audioSeekUs;
                if (seekUs >= 0) {
                    audioSeekUs = -1;
                    try { ag.setTimestamp(seekUs); }
                    catch (Exception e) { log.warn("[audio] seek failed: " + e.getMessage()); }
                    // Drain queued audio so the next write matches the seek target.
                    audioQueue.clear();
                    if (audioLine != null) {
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            if (audioLine.isOpen()) {
                                // flush() only discards buffered samples; the line keeps running.
                                audioLine.flush();
                            }
                        }
                    }
                }
                // Paused: don't grab or queue, so no backlog builds up in the bounded
                // queue to burst out on resume.
                if (audioLine != null && paused.get()) {
                    Thread.sleep(20);
                    continue;
                }
                Frame f;
                try {
                    f = ag.grab();
                } catch (Exception e) {
                    // Decoder hiccup — sleep and retry.
                    log.warn("[audio] grab failed: " + e.getMessage());
                    Thread.sleep(20);
                    continue;
                }
                if (f == null) {
                    // End of the audio track — wait for a seek or dispose.
                    Thread.sleep(20);
                    continue;
                }
                if (f.samples != null && f.samples.length > 0 && audioLine != null) {
                    writeAudio(f);
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("[audio] loop error: " + e.getMessage());
        } finally {
            try { if (ag != null) ag.close(); } catch (Exception ignored) {}
        }
    }

    /** Copies the decoded frame's BGRA pixel data into {@link #directPixels}, reallocating
     *  the buffers if the resolution changed. Rows are copied one by one when the source
     *  stride includes padding. */
    private void writeHwVideoFrame(HwVideoPipeline.VideoFrame f) {
        int w = f.width, h = f.height;
        if (w <= 0 || h <= 0) return;

        // Buffers are reallocated whenever the pixel count differs from the current buffers.
        // resetBuffers() nulls pixelsArr, so the first frame of each load always allocates.
        if (pixelsArr == null || pixelsArr.length != w * h) {
            initVideoBuffers(w, h);
        }
        if (directPixels == null) return;

        int dstStride = w * 4;
        // The copy runs under frameLock so publishFrame never hands JavaFX a half-written frame.
        synchronized (frameLock) {
            directPixels.rewind();
            if (f.stride == dstStride) {
                // Fast path — tightly packed, single bulk copy.
                f.bgra.rewind();
                // Read as little-endian ints, BGRA bytes give 0xAARRGGBB per pixel, the layout of
                // the IntArgbPre PixelBuffer.
                directPixels.put(f.bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
            } else {
                // Strided path — copy row by row, stride in ints.
                IntBuffer srcInts = f.bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                // Stride is in bytes, and four bytes per pixel give the ints per source row.
                // Example: width 1918 padded to 7680 bytes gives 1920 ints per row, of which the
                // first 1918 are copied.
                int srcIntsPerRow = f.stride / 4;
                int[] rowBuf = new int[w];
                for (int y = 0; y < h; y++) {
                    srcInts.position(y * srcIntsPerRow);
                    srcInts.get(rowBuf, 0, w);
                    directPixels.position(y * w);
                    directPixels.put(rowBuf);
                }
            }
            directPixels.rewind();
        }
        // The flag is set only after the copy completes, so the FX pulse uploads only whole
        // frames.
        frameDirty.set(true);
    }

    /** Applies {@link #rotationDegrees} to the live ImageView, swapping the fit bindings
     *  for 90°/270° so the rotated view still fits the canvas. */
    private void applyRotation() {
        videoView.setRotate(rotationDegrees);
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            videoView.fitWidthProperty().unbind();
            videoView.fitHeightProperty().unbind();
            videoView.fitWidthProperty().bind(canvas.heightProperty());
            videoView.fitHeightProperty().bind(canvas.widthProperty());
        }
    }

    /** Allocates sharedBI + pixelsArr + directPixels + PixelBuffer + WritableImage for a
     *  given resolution. Called on init and on resolution change. */
    private void initVideoBuffers(int w, int h) {
        sharedBI     = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        pixelsArr    = ((DataBufferInt) sharedBI.getRaster().getDataBuffer()).getData();
        // A JavaFX PixelBuffer needs a direct buffer in native byte order. The BufferedImage and
        // its int[] back the Java2D conversion path.
        directPixels = ByteBuffer.allocateDirect(w * h * 4)
                                 .order(ByteOrder.nativeOrder())
                                 .asIntBuffer();
        final int FW = w, FH = h;
        // The PixelBuffer and WritableImage are created on the FX thread. Until this runs,
        // pixelBuffer is null and publishFrame skips uploads, although the decoder can already
        // write into directPixels.
        Platform.runLater(() -> {
            try {
                pixelBuffer = new PixelBuffer<>(FW, FH, directPixels, PixelFormat.getIntArgbPreInstance());
                fxBuffer    = new WritableImage(pixelBuffer);
                videoView.setImage(fxBuffer);
            } catch (Exception e) { log.error("PixelBuffer init failed: " + e); }
        });
    }

    private void writeVideoFrame(Frame f) {
        if (f.image == null || f.image.length == 0) return;
        int w = f.imageWidth, h = f.imageHeight;
        if (w <= 0 || h <= 0) return;

        if (pixelsArr == null || pixelsArr.length != w * h) {
            initVideoBuffers(w, h);
        }

        // ── Fast path: packed 4-channel BGRA straight into the direct buffer ──
        if (f.image.length == 1 && f.imageChannels == 4 && f.image[0] instanceof ByteBuffer && directPixels != null) {
            // The fast path needs a single packed 4-channel plane in a ByteBuffer and allocated
            // JavaFX buffers. Every other layout goes through Java2D.
            ByteBuffer bgra = (ByteBuffer) f.image[0];
            int srcStride = f.imageStride;
            int dstStride = w * 4;
            synchronized (frameLock) {
                directPixels.rewind();
                if (srcStride == dstStride) {
                    bgra.rewind();
                    directPixels.put(bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
                } else {
                    IntBuffer srcInts = bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    int srcIntsPerRow = srcStride / 4;
                    for (int y = 0; y < h; y++) {
                        srcInts.position(y * srcIntsPerRow);
                        int[] row = new int[w];
                        srcInts.get(row, 0, w);
                        directPixels.position(y * w);
                        directPixels.put(row);
                    }
                }
                directPixels.rewind();
            }
            frameDirty.set(true);
            return;
        }

        // ── Other layouts: Java2D frame conversion ────────────
        BufferedImage bi = converter.getBufferedImage(f);
        if (bi == null) return;

        synchronized (frameLock) {
            // Reads the converted image into pixelsArr, then copies it into the direct buffer the
            // PixelBuffer wraps.
            bi.getRGB(0, 0, w, h, pixelsArr, 0, w);
            directPixels.rewind();
            directPixels.put(pixelsArr);
            directPixels.rewind();
        }
        frameDirty.set(true);
    }

    // Fires once per pulse — see AnimationTimer in load(). All UI refresh
    // (video + timeline) happens here.
    private AnimationTimer ticker;
    private long lastUiUpdateNanos = 0;
    // Current decoder timestamp (microseconds)
    private volatile long latestPtsUs  = 0;

    private int framesProbed = 0;   // diagnostic: log the first 20 frames of every decoder

    // Debug HUD (toggle with the F key while the player is focused)
    private final Label debugOverlay = new Label();
    private boolean     debugVisible = false;
    private int    droppedFrames  = 0; // reported once per second, then reset
    private int    drawnFrames  = 0;
    private int    publishCount = 0;
    private int    pulseCount   = 0;
    private long   drawTimeNs   = 0;  // cumulative per reporting interval
    private long   waitTimeNs   = 0;
    private long   grabTimeNs  = 0;
    private long   publishTimeNs = 0;
    private long   peakGrabNs   = 0;
    private long   peakDrawNs   = 0;
    private long   peakWaitNs   = 0;
    private long   peakPulseGapNs = 0;  // longest gap between pulses in window
    private long   lastPulseNs  = 0;
    private long   lastFpsUpdateNanos = 0;
    private int    peakQueue       = 0;  // max audioQueue size observed in window

    // Seek: -1 = no pending seek, else target µs (set by UI thread, cleared by decoder)
    private volatile long seekRequestUs = -1;
    private volatile long audioSeekUs   = -1;
    /** Target of a seek made while paused. While set, the paused branch discards
     *  frames until a frame AT/AFTER it paints — see {@link #decodeLoop} /
     *  {@link #hwVideoLoop}. -1 = no target. */
    private volatile long pausedSeekTargetUs = -1;
    // Playback clock, shared between the decode loops and the UI thread.
    private volatile long   startNanos     = 0;  // wall-clock ns corresponding to PTS 0
    private volatile boolean needsAnchor   = false;
    // Audio writer thread — decouples audioLine.write() from the decode thread so the
    // video clock is not blocked by a full audio buffer.
    private final BlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>(32);
    private Thread audioWriterThread;
    /**
     * This sentinel is compared by identity, and queuing it ends the writer thread.
     */
    private static final byte[] AUDIO_POISON = new byte[0];

    // EOF — set by decoder when it runs off the end, cleared by seek
    private volatile boolean atEnd = false;
    // Duration in microseconds (set after grabber opens)
    private volatile long durationUs = 0;

    private volatile boolean seekDragging = false;
    // Clockwise rotation applied to the rendered frame, in 0/90/180/270.
    private int rotationDegrees = 0;

    private void publishFrame() {
        long t0p = System.nanoTime();
        pulseCount++;
        if (lastPulseNs != 0) {
            long gap = t0p - lastPulseNs;
            if (gap > peakPulseGapNs) peakPulseGapNs = gap;
        }
        lastPulseNs = t0p;

        // The dirty flag is cleared before the upload, so a frame written during updateBuffer
        // marks the buffer dirty again for the next pulse.
        if (frameDirty.get() && pixelBuffer != null) {
            frameDirty.set(false);
            // Returning null from the callback marks the whole buffer as changed. Holding
            // frameLock keeps the decoder out during the upload.
            synchronized (frameLock) { pixelBuffer.updateBuffer(ignored -> null); }
            publishCount++;
        }

        long nowNanos = System.nanoTime();

        // ── Caption ──
        syncCaption(nowNanos);

        // ── Timeline ──
        if (nowNanos - lastUiUpdateNanos > 250_000_000L) {
            // The slider, time label and native transport update at most every 250 ms.
            lastUiUpdateNanos = nowNanos;
            long pendingUs = pendingSeekUiUs;
            // While a seek is pending, the slider shows its target, so it does not snap back to
            // the old position before the decoder anchors.
            long shown = pendingUs >= 0 ? pendingUs : latestPtsUs;
            if (!seekDragging && durationUs > 0)
                seekSlider.setValue((double) shown / durationUs);
            timeLabel.setText(fmt(shown / 1000) + " / " + fmt(durationUs / 1000));
            // Drive the native fullscreen bar on the Metal path.
            if (immersive && isMetalActive())
                metalSurface.setTransport(!paused.get(), shown, durationUs,
                    volumeSlider.getValue() / 100.0, seekCeilingFraction());
        }
        int curQ = audioQueue.size();
        if (curQ > peakQueue) peakQueue = curQ;
        publishTimeNs += System.nanoTime() - t0p;

        long elapsed = nowNanos - lastFpsUpdateNanos;
        // Stats cover roughly one second, and Math.max(1, ...) guards each division. Example: 30
        // frames drawn in 1002 ms gives fps 29.9.
        if (elapsed > 1_000_000_000L) {
            long intervalMs = elapsed / 1_000_000L;
            lastFpsUpdateNanos = nowNanos;
            double fps   = drawnFrames * 1000.0 / Math.max(1, intervalMs);
            double dropF = droppedFrames * 1000.0 / Math.max(1, intervalMs);
            double pulseF = pulseCount * 1000.0 / Math.max(1, intervalMs);
            double pubF  = publishCount * 1000.0 / Math.max(1, intervalMs);
            // Drift of the latest video PTS against the playback clock.
            long audioElapsedUs = (nowNanos - startNanos) / 1000L;
            long videoPtsUs     = latestPtsUs;
            long driftMs        = (videoPtsUs - audioElapsedUs) / 1_000L;
            double avgGrab = drawnFrames > 0 ? grabTimeNs / 1e6 / drawnFrames : 0;
            double avgDraw = drawnFrames > 0 ? drawTimeNs / 1e6 / drawnFrames : 0;
            double avgWait = drawnFrames > 0 ? waitTimeNs / 1e6 / drawnFrames : 0;
            double totalFx = publishTimeNs / 1e6;
            String stats = String.format(
                "fps %.1f  drop %.1f  pulse %.1f  pub %.1f  q=%d(max %d)  drift=%dms%n"
                + "avg/frame  grab=%.2fms  copy=%.2fms  wait=%.2fms%n"
                + "peaks      grab=%.1fms  copy=%.1fms  wait=%.1fms  pulseGap=%.1fms  fx/s=%.1fms",
                fps, dropF, pulseF, pubF, curQ, peakQueue, driftMs,
                avgGrab, avgDraw, avgWait,
                peakGrabNs / 1e6, peakDrawNs / 1e6, peakWaitNs / 1e6,
                peakPulseGapNs / 1e6, totalFx);
            if (debugVisible) debugOverlay.setText(stats);
            log.debug("[video-debug] " + stats.replace("\n", " | "));
            pulseCount = 0; publishCount = 0; droppedFrames = 0; drawnFrames = 0;
            publishTimeNs = 0; waitTimeNs = 0; drawTimeNs = 0; grabTimeNs = 0; peakPulseGapNs = 0;
            peakWaitNs = 0; peakDrawNs = 0; peakGrabNs = 0;
            // The queue peak restarts at the current size rather than at 0.
            peakQueue = curQ;
        }
    }

    private FFmpegFrameGrabber openGrabber() throws Exception {
        boolean useHw = !"false".equalsIgnoreCase(System.getProperty("video.hw", "true"))
                     && !AppPreferences.isForceSoftwareVideoDecode();
        String osName = System.getProperty("os.name", "").toLowerCase();
        String hwAccel = !useHw ? null :
            osName.contains("mac")   ? "videotoolbox" :
            osName.contains("win")   ? "d3d11va" :
            osName.contains("linux") ? "vaapi"  : null;

        // Decoder threads: available processors clamped to [4, 8].
        String hwThreads = String.valueOf(
            Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors())));

        // Attempt HW first (if available), with transparent software fallback.
        if (hwAccel != null) {
            // Open order is HW decode, then software with audio, then software with the audio
            // stream disabled. Each failed grabber is closed before the next attempt.
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setVideoOption("hwaccel", hwAccel);
            g.setVideoOption("threads", hwThreads);
            try {
                g.start();
                FfmpegSupport.useMainVideoStream(g);
                FFmpegFrameGrabber scaled = maybeReopenScaled(g, hwAccel, hwThreads);
                if (scaled != null) {
                    log.debug("[video] opened with hwaccel=" + hwAccel
                        + " + downscale to " + scaled.getImageWidth() + "x" + scaled.getImageHeight());
                    return scaled;
                }
                log.debug("[video] opened with hwaccel=" + hwAccel);
                return g;
            } catch (Exception hwEx) {
                log.warn("[video] hwaccel=" + hwAccel + " failed (" + hwEx.getMessage()
                    + ") — falling back");
                try { g.close(); } catch (Exception ignored) {}
            }
        }

        // Plain software decode — audio first, video-only fallback.
        try {
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setVideoOption("threads", hwThreads);
            g.start();
            FfmpegSupport.useMainVideoStream(g);
            FFmpegFrameGrabber scaled = maybeReopenScaled(g, null, hwThreads);
            if (scaled != null) {
                log.debug("[video] software decode + downscale to "
                    + scaled.getImageWidth() + "x" + scaled.getImageHeight()
                    + " (threads=" + hwThreads + ")");
                return scaled;
            }
            log.debug("[video] opened with software decode (threads=" + hwThreads + ")");
            return g;
        } catch (Exception audioEx) {
            log.warn("Opening with audio failed (" + audioEx.getMessage() + ") — retrying video-only.");
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            // Integer.MAX_VALUE selects no audio stream, so files whose audio cannot be decoded
            // still play silently.
            g.setAudioStream(Integer.MAX_VALUE);
            g.setVideoOption("threads", hwThreads);
            g.start();
            FfmpegSupport.useMainVideoStream(g);
            return g;
        }
    }

    /** Videos larger than 1920x1080 are reopened with output scaled to fit within it
     *  (even dimensions). Returns null when no rescale is needed; otherwise {@code g}
     *  is closed and the new grabber returned. */
    private FFmpegFrameGrabber maybeReopenScaled(FFmpegFrameGrabber g, String hwAccel, String hwThreads) throws Exception {
        int w = g.getImageWidth(), h = g.getImageHeight();
        // Example: 3840x2160 gives s = 0.5 and 1920x1080. 4096x2160 gives s = 0.46875 and 1920 by
        // 1012.5, rounded to 1013 and made even as 1012.
        if (w <= 1920 && h <= 1080) return null;  // not needed — keep original
        double s = Math.min(1920.0 / w, 1080.0 / h);
        int tw = (int) Math.round(w * s); tw = tw / 2 * 2;
        int th = (int) Math.round(h * s); th = th / 2 * 2;
        // The stream index is read before closing, so the reopened grabber decodes the same video
        // stream.
        int streamIdx = g.getVideoStream();
        try { g.close(); } catch (Exception ignored) {}
        FFmpegFrameGrabber scaled = new FFmpegFrameGrabber(file);
        configureGrabber(scaled);
        if (hwAccel != null) scaled.setVideoOption("hwaccel", hwAccel);
        scaled.setVideoOption("threads", hwThreads);
        scaled.setImageWidth(tw);
        scaled.setImageHeight(th);
        scaled.setVideoStream(streamIdx);
        scaled.start();
        return scaled;
    }

    /** 16-bit audio samples, BGRA video frames, shared probe caps. */
    private static void configureGrabber(FFmpegFrameGrabber g) {
        // BGRA feeds the fast path in writeVideoFrame, and S16 matches the line's AudioFormat.
        g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        g.setPixelFormat(avutil.AV_PIX_FMT_BGRA);
        applyProbeCaps(g);
    }

    /** Shared probe limits, applied by every grabber opened here. */
    static void applyProbeCaps(FFmpegFrameGrabber g) {
        // Caps how much input FFmpeg reads to identify streams (3 s of media, 5 MB), which bounds
        // the time an open can take.
        g.setOption("analyzeduration", "3000000");  // 3 s
        g.setOption("probesize",       "5000000");  // 5 MB
    }

    // ── Audio (shared line reused across players) ──

    private void openAudioLine() {
        // Grabber owning audio: legacy path = `grabber` (main A+V grabber);
        // hw path   = `audioOnlyGrabber` (separate A-only grabber opened on hwAudioLoop thread).
        FFmpegFrameGrabber g = (Thread.currentThread() == hwAudioThread) ? audioOnlyGrabber : grabber;
        if (g == null) { log.debug("[audio] no grabber available"); return; }
        try {
            int  ch       = g.getAudioChannels();
            int  rate     = g.getSampleRate();
            log.debug("[audio] grabber reports channels=" + ch + " sampleRate=" + rate
                + " audioBitrate=" + g.getAudioBitrate() + " audioCodec=" + g.getAudioCodecName());
            if (ch <= 0 || rate <= 0) { log.debug("[audio] skipped — no audio stream"); return; }

            // Signed 16-bit little-endian matches the AV_SAMPLE_FMT_S16 set on the grabbers and
            // the byte order writeAudio produces.
            AudioFormat fmt =
                new AudioFormat(rate, 16, ch, true, false); // signed, LE

            // Reuse the shared line when the format matches; otherwise replace it.
            synchronized (VideoPlayerControl.class) {
                // The class lock serializes players reusing or replacing the shared line. The
                // write lock keeps the writer thread out while the line is flushed, stopped or
                // closed.
                boolean reuse = SHARED_AUDIO_LINE != null
                             && SHARED_AUDIO_LINE.getFormat().matches(fmt);
                if (reuse) {
                    synchronized (SHARED_AUDIO_WRITE_LOCK) {
                        SHARED_AUDIO_LINE.flush();
                        SHARED_AUDIO_LINE.start();        // idempotent
                    }
                    this.audioLine = SHARED_AUDIO_LINE;
                    this.volumeCtl = SHARED_VOLUME_CTL;
                    log.debug("[audio] shared line reused (format matches)");
                } else {
                    // Discard old line (if any) — can't switch formats on a live line
                    if (SHARED_AUDIO_LINE != null) {
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            try { SHARED_AUDIO_LINE.stop(); SHARED_AUDIO_LINE.close(); } catch (Exception ignored) {}
                            SHARED_AUDIO_LINE = null;
                            SHARED_VOLUME_CTL = null;
                        }
                    }
                    SHARED_AUDIO_LINE = (SourceDataLine)
                        AudioSystem.getLine(
                            new DataLine.Info(
                                SourceDataLine.class, fmt));
                    // A buffer of rate × channels × 2 bytes holds one second of 16-bit audio. At
                    // 48 kHz stereo that is 192 000 bytes.
                    SHARED_AUDIO_LINE.open(fmt, rate * ch * 2); // 1 s buffer; write blocks on backpressure
                    SHARED_AUDIO_LINE.start();
                    this.audioLine = SHARED_AUDIO_LINE;
                    log.debug("[audio] shared line opened, buffer=" + audioLine.getBufferSize() + " bytes");

                    // Cache volume control for the newly-opened line
                    if (audioLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                        SHARED_VOLUME_CTL = (FloatControl)
                            audioLine.getControl(FloatControl.Type.MASTER_GAIN);
                        this.volumeCtl = SHARED_VOLUME_CTL;
                    }
                }
            }
            // Applies the current slider value to whichever gain control is now in use.
            if (volumeCtl != null) applyVolume(volumeSlider.getValue());
            startAudioWriterThread();
        } catch (Exception e) {
            log.warn("[audio] UNAVAILABLE: " + e.getMessage());
            audioLine = null;
        }
    }

    private void startAudioWriterThread() {
        // Chunks left over from a previous file are dropped before the writer starts.
        audioQueue.clear();
        // Capture references here (not from fields) — fields may change before the thread runs
        AtomicBoolean running = this.running;
        SourceDataLine al = this.audioLine;
        audioWriterThread = new Thread(() -> {
            while (running.get()) {
                try {
                    byte[] chunk = audioQueue.take(); // blocks until data or interrupted
                    // The poison array is compared by identity. A real zero-length chunk would be
                    // a different array and would simply be written.
                    if (chunk == AUDIO_POISON) break;
                    if (al != null) {
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            // Writing under the shared lock keeps a flush, stop or close on
                            // another thread from overlapping a write. Chunks for a line that is
                            // no longer open are dropped.
                            if (al.isOpen()) al.write(chunk, 0, chunk.length);
                        }
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // write failure on a line closed meanwhile — skip the chunk
                }
            }
        }, "audio-writer");
        audioWriterThread.setDaemon(true);
        audioWriterThread.start();
    }

    private int audioProbed = 0;
    /** Converts the frame's samples to 16-bit little-endian PCM and queues them for the writer. */
    private void writeAudio(Frame f) {
        for (Buffer b : f.samples) {
            // Only the first five sample buffers per player are logged.
            if (audioProbed < 5) {
                audioProbed++;
                log.debug("[audio-probe] buffer#" + audioProbed
                    + " type=" + (b == null ? "null" : b.getClass().getSimpleName())
                    + " capacity=" + (b == null ? 0 : b.capacity())
                    + " limit=" + (b == null ? 0 : b.limit()));
            }
            if (b == null) continue;

            byte[] pcm;
            if (b instanceof ShortBuffer) {
                ShortBuffer s = (ShortBuffer) b; s.rewind();
                // Each short sample becomes two little-endian bytes.
                pcm = new byte[s.limit() * 2];
                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
            } else if (b instanceof FloatBuffer) {
                FloatBuffer fb = (FloatBuffer) b; fb.rewind();
                int n = fb.limit();
                pcm = new byte[n * 2];
                ByteBuffer out = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < n; i++) {
                    // Float samples are clamped to [-1, 1] and scaled by 32767. For example, 0.5
                    // becomes 16383 and 1.3 becomes 32767.
                    float v = Math.max(-1f, Math.min(1f, fb.get(i)));
                    out.putShort((short)(v * 32767));
                }
            } else if (b instanceof ByteBuffer) {
                // Byte buffers are copied byte for byte, with no conversion.
                ByteBuffer bb = (ByteBuffer) b; bb.rewind();
                pcm = new byte[bb.remaining()];
                bb.get(pcm);
            } else continue;

            try {
                // With 32 chunks waiting, this blocks the decoding thread until the writer catches
                // up.
                audioQueue.put(pcm);  // blocks if the writer thread is behind
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void applyVolume(double percent) {
        if (volumeCtl == null) return;
        float db;
        if (percent <= 0) db = volumeCtl.getMinimum();
        else {
            // Linear percent becomes gain: 100 gives 0 dB, 50 about −6.0 dB, 10 gives −20 dB. The
            // result is clamped to the control's range, and 0 maps to its minimum.
            db = (float)(20.0 * Math.log10(percent / 100.0));
            db = Math.max(volumeCtl.getMinimum(), Math.min(volumeCtl.getMaximum(), db));
        }
        volumeCtl.setValue(db);
    }

    // ── Controls ─────────────────────────────────────────────────────────────

    private void togglePlay() {
        // compareAndSet makes each call either resume or pause, never both.
        if (paused.compareAndSet(true, false)) {
            // Resuming after the end restarts at 0. Otherwise the clock is rebased on the last
            // painted frame, so the time spent paused does not count as lateness.
            if (atEnd) { atEnd = false; seekRequestUs = 0; }
            else       startNanos = System.nanoTime() - latestPtsUs * 1000L;
            if (audioLine != null) audioLine.start();
            setPlayPauseFace(true);   // resume → ⏸
        } else if (paused.compareAndSet(false, true)) {
            if (audioLine != null) audioLine.stop();
            setPlayPauseFace(false);  // pause → ▶
        }
    }

    private void seekRelative(long deltaUs) {
        // Steps from the last painted position. Targets before 0 or past the ceiling are clamped.
        requestSeek(clampSeek(latestPtsUs + deltaUs));
    }

    private static long scrubStepUs() {
        // The preference is whole seconds, so 5 gives 5 000 000 µs.
        return AppPreferences.getScrubStepSeconds() * 1_000_000L;
    }

    /** The decoder produced frames without a CVPixelBuffer: drop the Metal surface for
     *  this session and fall back to the JavaFX view. */
    private void leaveMetal(MetalVideoSurface surface, long mySession) {
        log.debug("[metal] software frames from the decoder: leaving Metal for session " + mySession);
        Platform.runLater(() -> {
            // A fallback reported by an older session is ignored.
            if (mySession != sessionId) return;
            surface.detachIfAnchoredTo(canvas);
            MetalVideoSurface.setControlListener(null);
            // The field is cleared only if it still refers to the surface being left.
            if (metalSurface == surface) metalSurface = null;
            metalCaptionPath = false;
            updateBottomReserve();
            if (rotationDegrees != 0) applyRotation();
            if (immersive) wakeControls();
        });
    }

    private void showLoadError(long mySession) {
        Platform.runLater(() -> {
            if (mySession != sessionId) return;
            loadErrorLabel.setText(Messages.t("video.cannot_play"));
            loadErrorLabel.setVisible(true);
        });
    }

    private static boolean metalEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean("video.metal") || AppPreferences.isVideoMetalEnabled();
    }

    /** Toolbar faces: the icon when the modern look is on, else the legacy glyph. */
    private void setPlayPauseFace(boolean isPlaying) {
        if (AppPreferences.isModernLook()) {
            playPause.setText(null);
            playPause.setGraphic(isPlaying ? ToolbarIcons.pause(playPause) : ToolbarIcons.play(playPause));
        } else {
            playPause.setGraphic(null);
            playPause.setText(isPlaying ? "\u23F8" : "\u25B6");
        }
    }

    private void restoreFace(Button b, String legacy) {
        Node icon = AppPreferences.isModernLook() ? modernIcon(b) : null;
        if (icon != null) { b.setText(null); b.setGraphic(icon); }
        else              { b.setGraphic(null); b.setText(legacy); }
    }

    /** Transient status mark (✓ ✗ …) is plain text in either skin. */
    private static void showMark(Button b, String mark) {
        b.setGraphic(null);
        b.setText(mark);
    }

    /** The modern icon for a button, or null if it has none. */
    private Node modernIcon(Button b) {
        if      (b == rotLeft)    return ToolbarIcons.reset(b);
        else if (b == rotRight)   return ToolbarIcons.reload(b);
        else if (b == snapshot)   return ToolbarIcons.camera(b);
        else if (b == prevBtn)    return ToolbarIcons.skipBack(b);
        else if (b == nextBtn)    return ToolbarIcons.skipForward(b);
        else if (b == fsExitBtn)  return ToolbarIcons.exitFullScreen(b);
        else if (b == fsCloseBtn) return ToolbarIcons.close(b);
        return null;
    }

    /** Flashes a status mark on the rotate button for ~1.2s then restores the arrow. */
    private void flashRotateButton(int delta, String mark) {
        // Positive deltas belong to the clockwise button.
        Button b      = delta > 0 ? rotRight : rotLeft;
        String legacy = delta > 0 ? "↻" : "↺";
        showMark(b, mark);
        PauseTransition pt = new PauseTransition(Duration.seconds(1.2));
        pt.setOnFinished(ev -> {
            restoreFace(b, legacy);
            // Both rotate buttons are re-enabled only when a flash ends, so they stay disabled for
            // the whole rotation.
            rotLeft.setDisable(false);
            rotRight.setDisable(false);
        });
        pt.play();
    }

    /** Flashes a status mark on the snapshot button for ~1.2s then restores the 📷 glyph. */
    private void flashSnapshotButton(String mark) {
        showMark(snapshot, mark);
        PauseTransition pt = new PauseTransition(Duration.seconds(1.2));
        pt.setOnFinished(ev -> {
            restoreFace(snapshot, "📷");
            snapshot.setDisable(false);
        });
        pt.play();
    }

    private static BufferedImage rotate(BufferedImage src, int cw) {
        // Normalizes any multiple of 90, negatives included, to quarter turns: −90 gives 270 and q
        // = 3. Odd quarter turns swap width and height.
        int q = ((cw % 360) + 360) % 360 / 90;
        if (q == 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        int dw = (q % 2 == 0) ? w : h;
        int dh = (q % 2 == 0) ? h : w;
        // The result is TYPE_INT_RGB, so any alpha channel is dropped.
        BufferedImage dst = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
        AffineTransform tx = new AffineTransform();
        tx.translate(dw / 2.0, dh / 2.0);
        tx.rotate(Math.toRadians(q * 90));
        tx.translate(-w / 2.0, -h / 2.0);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, tx, null);
        g.dispose();
        return dst;
    }

    /** Builds {@code <name>_HH-MM-SS.<ext>} next to the source; appends {@code _1}, {@code _2}, …
     *  if a file with that name already exists so we never overwrite an existing snapshot. */
    private static File uniqueSnapshotFile(File src, long usec, String ext) {
        // Example: clip.mp4 at 3725.4 s gives clip_01-02-05.png, then clip_01-02-05_1.png and
        // clip_01-02-05_2.png if the earlier names exist.
        long sec = usec / 1_000_000L;
        long hh = sec / 3600, mm = (sec / 60) % 60, ss = sec % 60;
        String ts = String.format("%02d-%02d-%02d", hh, mm, ss);
        String base = src.getName();
        int dot = base.lastIndexOf('.');
        // A name whose only dot is the first character keeps it as part of the base name.
        if (dot > 0) base = base.substring(0, dot);
        File dir = src.getParentFile() != null ? src.getParentFile() : new File(".");
        File out = new File(dir, base + "_" + ts + "." + ext);
        int n = 1;
        while (out.exists()) {
            out = new File(dir, base + "_" + ts + "_" + n + "." + ext);
            n++;
        }
        return out;
    }

    /** Saves the frame at the current position next to the video, in the preferred
     *  format and with the current rotation applied, and flashes ✓/✗ on the button. */
    private void takeSnapshot() {
        File src = this.file;
        if (src == null) return;
        long usec = Math.max(0, latestPtsUs);
        int rot = rotationDegrees;
        String fmt = AppPreferences.getVideoSnapshotFormat();
        snapshot.setDisable(true);
        showMark(snapshot, "…");
        new Thread(() -> {
            try {
                // The snapshot opens its own grabber on a worker thread and leaves the playback
                // grabber and buffers untouched. BGR24 carries no alpha.
                FFmpegFrameGrabber g = new FFmpegFrameGrabber(src);
                g.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
                applyProbeCaps(g);
                g.start();
                FfmpegSupport.useMainVideoStream(g);
                try {
                    g.setTimestamp(usec, false); // seek to nearest keyframe
                    // Decode forward and keep the last image up to the target, not the
                    // keyframe itself (which can be seconds earlier).
                    Frame f = null;
                    // Decodes at most 2000 frames from the keyframe and stops at the first frame
                    // at or after the target. If the stream ends first, the last frame decoded is
                    // used.
                    for (int i = 0; i < 2000; i++) {
                        Frame candidate = g.grabImage();
                        if (candidate == null) break;
                        f = candidate;
                        if (g.getTimestamp() >= usec) break;
                    }
                    if (f == null) throw new IllegalStateException("no frame at " + usec + "us");
                    BufferedImage img;
                    try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                        img = conv.convert(f);
                    }
                    if (img == null) throw new IllegalStateException("convert returned null");
                    if (rot != 0) img = rotate(img, rot);
                    File out = uniqueSnapshotFile(src, usec, fmt);
                    // Only "jpg" selects the JPEG writer and any other value writes PNG, while the
                    // file extension uses the preference value as given.
                    ImageIO.write(img, fmt.equals("jpg") ? "jpg" : "png", out);
                    log.debug("[snapshot] saved " + out.getAbsolutePath());
                    Platform.runLater(() -> flashSnapshotButton("✓"));
                } finally {
                    try { g.stop(); } catch (Exception ignored) {}
                    try { g.close(); } catch (Exception ignored) {}
                }
            } catch (Exception ex) {
                log.error("[snapshot] failed: " + ex);
                Platform.runLater(() -> flashSnapshotButton("✗"));
            }
        }, "snapshot-worker").start();
    }

    private Function<String, BackgroundActivity> activityFactory;
    public void setActivityFactory(Function<String, BackgroundActivity> f) { this.activityFactory = f; }

    /** Rotates the loaded file in place by ±90° and reloads it, showing progress on the
     *  button and in the activity panel. */
    private void rotateVideo(int delta) {
        if (rotateInFlight) {
            log.warn("[rotate] ignored — another rotation is still running");
            return;
        }
        File src = this.file;
        if (src == null || !src.exists()) {
            log.warn("[rotate] no file loaded");
            flashRotateButton(delta, "✗");
            return;
        }
        // The file is rewritten in place, so it must be writable.
        if (!src.canWrite()) {
            log.warn("[rotate] file not writable: " + src);
            flashRotateButton(delta, "✗");
            return;
        }
        log.debug("[rotate] " + (delta > 0 ? "+90" : "-90") + "° on " + src.getName()
            + " (" + src.length() + " bytes)");
        rotateInFlight = true;
        rotLeft.setDisable(true);
        rotRight.setDisable(true);
        Button button = delta > 0 ? rotRight : rotLeft;
        // Keep the immersive bar visible while the rotation runs (see hideControls).
        wakeControls();
        BackgroundActivity activity = activityFactory != null
            ? activityFactory.apply(Messages.t("activity.rotating_video", src.getName()))
            : null;
        if (activity != null) activity.update(0, Messages.t("activity.starting"));

        // Opens the file on the calling thread. A result of 0 means unknown and switches the tick
        // to elapsed seconds.
        long dur = probeDurationUs(src);
        AtomicLong done = new AtomicLong(0);
        long t0 = System.nanoTime();
        // Once a second: ETA and speed when progress is known, else elapsed seconds.
        Timeline tick = new Timeline(new KeyFrame(Duration.seconds(1), ev -> {
            long elapsed = System.nanoTime() - t0;
            long elSec   = elapsed / 1_000_000_000L;
            long d       = done.get();
            if (dur > 0 && d > 0) {
                double elMs = elapsed / 1e6;
                // d and dur are both media microseconds. Example: 30 s of media done after 10 s
                // gives a speed of 3.0x, and with dur at 120 s the ETA is 10 s × 90 / 30 = 30 s.
                double uSpd = d / (elMs * 1e3);  // media µs per elapsed µs → speed factor
                long eta = (long) (elapsed * ((double)(dur - d) / (double) d));
                long etaSec = Math.max(0, eta / 1_000_000_000L);
                button.setText(etaSec + "s (" + String.format("%.1fx", uSpd) + ")");
                if (activity != null) {
                    int pctDone = (int) Math.round(100.0 * (double) d / (double) dur);
                    String etalbl = etaSec >= 60 ? (etaSec / 60) + "m " + (etaSec % 60) + "s" : etaSec + "s";
                    activity.update((double) d / (double) dur,
                        Messages.t("activity.eta_left", pctDone, etalbl));
                }
            } else {
                button.setText(elSec + "s");
                if (activity != null) activity.update(-1, Messages.t("activity.rotating_elapsed", elSec));
            }
        }));
        tick.setCycleCount(Timeline.INDEFINITE);
        button.setText(dur > 0 ? "…" : "0s");
        tick.play();

        new Thread(() -> {
            long tw = System.nanoTime();
            try {
                // Progress reports are compared with dur, so they are media positions in the same
                // microsecond units.
                VideoEditService.rotateInPlace(src, delta, done::set);
                long ms = (System.nanoTime() - tw) / 1_000_000L;
                log.debug("[rotate] done in " + ms + "ms, new size=" + src.length());
                Platform.runLater(() -> {
                    tick.stop();
                    if (activity != null) activity.finish();
                    flashRotateButton(delta, "✓");
                    // Reload the player on the rotated file.
                    load(src);
                });
            } catch (Exception ex) {
                log.error("[rotate] failed", ex);
                Platform.runLater(() -> {
                    tick.stop();
                    if (activity != null) activity.finish();
                    flashRotateButton(delta, "✗");
                    wakeControls();
                });
            } finally {
                // The latch is cleared on the worker thread, so it can already be false before the
                // queued reload or failure handling has run on the FX thread.
                rotateInFlight = false;
            }
        }, "video-rotate").start();
    }

    /** Re-entry latch — a second Rotate click while one is mid-flight is ignored. */
    private volatile boolean rotateInFlight;

    private static long probeDurationUs(File src) {
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(src)) {
            g.start();
            long d = g.getLengthInTime();
            g.stop();
            // A zero or negative length becomes 0, the "unknown" value that callers test for.
            return d > 0 ? d : 0;
        } catch (Exception ignored) { return 0; }
    }

    private void cleanup(long mySession, FFmpegFrameGrabber g) {
        // The grabber is always closed. The writer thread, the audio line and the HW and Metal
        // resources are released only by the current session.
        try { if (g != null) g.close(); } catch (Exception ignored) {}
        // A newer session owns the shared audio state; leave it alone.
        if (mySession != sessionId) return;
        try { audioQueue.put(AUDIO_POISON); } catch (InterruptedException ignored) {}
        if (audioWriterThread != null) {
            try { audioWriterThread.join(500); } catch (InterruptedException ignored) {}
            audioWriterThread = null;
        }
        // Drain + close the audio line. Next load() reopens via openAudioLine().
        try {
            if (audioLine != null) {
                audioLine.drain();
                synchronized (VideoPlayerControl.class) {
                    synchronized (SHARED_AUDIO_WRITE_LOCK) {
                        audioLine.close();
                        if (SHARED_AUDIO_LINE == audioLine) {
                            SHARED_AUDIO_LINE = null;
                            SHARED_VOLUME_CTL = null;
                        }
                    }
                }
            }
        }
        catch (Exception ignored) {}
        try { if (audioOnlyGrabber != null) audioOnlyGrabber.close(); } catch (Exception ignored) {}
        try { if (hwPipe         != null) hwPipe.close();         } catch (Exception ignored) {}
        try { if (metalSurface   != null) metalSurface.detachIfAnchoredTo(canvas); } catch (Exception ignored) {}

        audioLine = null;
        // Identity-guarded clear — don't wipe a grabber opened by a later session.
        if (this.grabber == g) this.grabber = null;
        audioOnlyGrabber = null;
        hwPipe           = null;
        metalSurface     = null;
    }

    private static String fmt(long ms) {
        // Example: 3 725 000 ms gives "1:02:05", and 65 000 ms gives "1:05".
        int s = (int)(ms / 1000), m = s / 60, h = m / 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m % 60, s % 60)
                     : String.format("%d:%02d",      m, s % 60);
    }

    /** Info string for the Metal fullscreen bar: "Name  |  size  |  mtime [ | WxH px] [ | duration]". */
    private static String buildVideoInfo(File f, int w, int h, long dur) {
        // Formatted in the default time zone and locale.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
            .format(new Date(f.lastModified()));
        long kb = f.length() / 1024;
        // Sizes are truncated to whole KB first, so 1536 KB prints as "1.5 MB" and 1023 KB as
        // "1023 KB".
        String size = kb >= 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB";
        StringBuilder s = new StringBuilder(f.getName()).append("  |  ").append(size).append("  |  ").append(date);
        if (w > 0 && h > 0) s.append("  |  ").append(w).append('x').append(h).append(" px");
        if (dur > 0) s.append("  |  ").append(fmt(dur / 1000));
        return s.toString();
    }
}
