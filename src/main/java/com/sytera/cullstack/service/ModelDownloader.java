package com.sytera.cullstack.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches any of the local AI models that aren't sitting in {@code models/} yet.
 *
 * <p>{@link #CATALOG} is the one place that knows which file goes with which URL and licence.
 * Downloads go through {@link CLIPDownloader}; a sibling {@code .sources} file records where each
 * installed model came from.</p>
 */
public final class ModelDownloader {

    /**
     * @param filename    on-disk name under {@code models/}
     * @param featureKey  bundle key (resolved by the caller) naming what this model does
     * @param licence     licence of the weights, shown to the user
     * @param url         direct download URL, or {@code null} when there is no automatic one — the
     *                    model is then listed but must be installed manually
     * @param bytes       expected size; a download under half of it is rejected as incomplete
     * @param sourcePage  human-readable "where this came from"
     */
    public record Entry(String filename, String featureKey, String licence, String sourcePage,
                        String url, long bytes, String pageUrl, String manualReasonKey) {

        /**
         * A blank URL counts the same as none, so the entry stays listed but is skipped by
         * missing() and fetchable().
         */
        public boolean fetchable() { return url != null && !url.isBlank(); }

        public File target() { return new File(AIService.MODELS_DIR, filename); }

        public boolean installed() {
            File f = target();
            // A zero-length file counts as not installed, so an empty leftover is fetched again by
            // missing().
            return f.isFile() && f.length() > 0;
        }

        /** Installed, fetchable from here, and its recorded source differs from {@link #url}. */
        public boolean updateAvailable() {
            // Nothing is offered without a file on disk and a URL to fetch from, and a
            // user-installed file is never flagged, so a hand-placed model is not replaced.
            if (!installed() || !fetchable()) return false;
            String source = ModelDownloader.sourceOf(filename);
            if (ModelDownloader.USER_INSTALLED.equals(source)) return false;
            // A recorded download is checked against the URL it came from.
            if (source != null) return !source.equals(url);
            // With no record, only a known superseded file size counts as outdated.
            Long superseded = SUPERSEDED.get(filename);
            // Only an exact byte match counts; an unrecorded file of any other length is left
            // alone.
            return superseded != null && superseded == target().length();
        }
    }

    // ── Source record ─────────────────────────────────────────────────────────────
    // A hand-installed model must never be replaced behind the user's back, so the origin of
    // each installed model is kept in a sibling ledger next to the model files.

    private static final String USER_INSTALLED = "user-installed";

    /** Sizes of earlier downloads of a file that the current catalogue URL replaces. */
    private static final Map<String, Long> SUPERSEDED =
            Map.of("face_yunet.onnx", 232_589L);
    /**
     * The ledger sits inside the models directory as a dot-file, next to the models it describes.
     */
    private static final File SOURCES_FILE = new File(AIService.MODELS_DIR, ".sources");

    /**
     * The file is read fresh on every call with no in-memory copy; a missing or unreadable file
     * yields an empty set, so every lookup returns null.
     */
    private static synchronized Properties readSources() {
        Properties p = new Properties();
        if (SOURCES_FILE.isFile()) {
            try (FileInputStream in = new FileInputStream(SOURCES_FILE)) {
                p.load(in);
            } catch (IOException ex) {
                // An unreadable record is treated as empty.
            }
        }
        return p;
    }

    /**
     * The directory is created first so the ledger can be written before any model exists; the
     * whole file is overwritten with p.
     */
    private static synchronized void writeSources(Properties p) {
        AIService.MODELS_DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(SOURCES_FILE)) {
            p.store(out, "Where Cullstack downloaded each model from. "
                    + "Hand-installed models are deliberately absent.");
        } catch (IOException ex) {
            // The record is best effort; a failed write leaves the old one in place.
        }
    }

    /** URL a model was downloaded from, {@code "user-installed"}, or {@code null} if unrecorded. */
    public static String sourceOf(String filename) {
        // Null when the ledger is missing, unreadable or has no key for this file.
        return readSources().getProperty(filename);
    }

    /**
     * Read, change and rewrite the whole ledger, so the other models' records are kept.
     */
    private static synchronized void recordSource(String filename, String source) {
        Properties p = readSources();
        p.setProperty(filename, source);
        writeSources(p);
    }

    private static synchronized void forgetSource(String filename) {
        Properties p = readSources();
        // The file is rewritten only when a key was actually present, so removing an unrecorded
        // model leaves the ledger untouched.
        if (p.remove(filename) != null) writeSources(p);
    }

    private ModelDownloader() {}

    /** Fetchable models that aren't installed, in catalogue order. */
    public static List<Entry> missing() {
        // Catalogue order is kept, and entries with no URL never appear even when absent, since
        // they can only be installed by hand.
        List<Entry> out = new ArrayList<>();
        for (Entry e : CATALOG) {
            if (e.fetchable() && !e.installed()) out.add(e);
        }
        return out;
    }

    /**
     * One monitor object per filename; entries are never removed, so the map holds at most one per
     * distinct filename passed to download().
     */
    private static final ConcurrentHashMap<String, Object> IN_FLIGHT =
            new ConcurrentHashMap<>();

    /** Forget {@code filename}'s cached session, so the next use loads the file on disk. */
    public static void releaseSession(String filename) {
        // A null name is ignored rather than matched.
        if (filename == null) return;
        switch (filename) {
            case "face_yunet.onnx"       -> FaceDetector.resetSession();
            case "face_embed.onnx"       -> FaceEmbedder.resetSession();
            case "face_mesh.onnx"        -> FaceMeshDetector.resetSession();
            case "face_blendshapes.onnx" -> FaceBlendshapes.resetSession();
            case "nsfw.onnx"             -> NSFWClassifier.resetSession();
            case "eye_state.onnx"        -> EyeStateDetector.resetSession();
            case "ai-detector.onnx"      -> AIImageDetector.resetSession();
            // Both filenames share one detector session.
            case "person_detect.onnx", "yolov8_person.onnx" -> PersonDetector.resetSession();
            default -> { /* not a model this app holds a session for */ }
        }
    }

    /** Delete an installed model, its source record and its cached session. */
    public static void remove(Entry entry) {
        File target = entry.target();
        // The result of delete() is not checked; the ledger entry and the session are dropped
        // either way.
        if (target.isFile()) target.delete();
        forgetSource(entry.filename());
        releaseSession(entry.filename());
    }

    /**
     * Install a model file the user already holds at the entry's {@link Entry#target()} path and
     * record it as user-installed.
     */
    public static void installFrom(File source, Entry entry) throws IOException {
        // A null, missing or directory source is rejected before the models directory is touched.
        if (source == null || !source.isFile()) throw new IOException("No such file");
        AIService.MODELS_DIR.mkdirs();
        File target = entry.target();
        // The copy is staged beside the target in the same directory, so the move stays on one
        // file system, which ATOMIC_MOVE needs; a stale .part is overwritten.
        File staged = new File(target.getAbsolutePath() + ".part");
        Files.copy(source.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Atomic swap onto the path the sessions open.
        Files.move(staged.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Recorded only after the move succeeds, since a failed copy or move throws first; the
        // user-installed mark keeps updateAvailable() from ever offering to replace it.
        recordSource(entry.filename(), USER_INSTALLED);
        // Released after the file is in place, so the next use opens the new file and not the old
        // one.
        releaseSession(entry.filename());
    }

    /**
     * Download one entry. Blocking; call off the UI thread.
     * @throws IOException when the download fails or produces a missing or incomplete file
     */
    public static void download(Entry entry, CLIPDownloader.ProgressListener listener)
            throws IOException {
        // One lock per filename, so two fetches of the same model never overlap.
        Object lock = IN_FLIGHT.computeIfAbsent(entry.filename, k -> new Object());
        // Different files download in parallel, and the same file is serialised. A waiting caller
        // downloads again once the first finishes, because nothing here skips an already-installed
        // file.
        synchronized (lock) {
            downloadLocked(entry, listener);
        }
    }

    private static void downloadLocked(Entry entry, CLIPDownloader.ProgressListener listener)
            throws IOException {
        AIService.MODELS_DIR.mkdirs();
        // The result is checked on disk below instead of being taken from this call.
        CLIPDownloader.downloadOne(entry.filename, entry.url, listener);
        File f = entry.target();
        if (!f.isFile() || f.length() == 0) {
            throw new IOException(entry.filename + ": download produced no file");
        }
        // A size far under the declared one is treated as a truncated or wrong body.
        if (entry.bytes > 0 && f.length() < entry.bytes / 2) {
            // Half the declared size is the floor: for 229,738 expected bytes, anything under
            // 114,869 is rejected. A size of 0 or less skips the check, and larger files are
            // always accepted.
            long got = f.length();
            // The short file is deleted so installed() does not report it.
            f.delete();
            throw new IOException(entry.filename + ": incomplete download (" + got
                    + " bytes, expected around " + entry.bytes + ")");
        }
        // The source is recorded only after both checks pass, so a rejected download leaves the
        // previous record in place.
        recordSource(entry.filename, entry.url);
        // The cached session is released after the new file is written, so the next use loads it.
        releaseSession(entry.filename);
    }

    // ── Catalogue ─────────────────────────────────────────────────────────────────
    // One row per model file the feature classes open.

    public static final List<Entry> CATALOG = List.of(

        // ── FaceDetector: YuNet ───────────────────────────────────────────────
        new Entry("face_yunet.onnx",
            "models.feature.face_detect",
            "MIT",
            "OpenCV Zoo — YuNet 2026may",
            "https://github.com/opencv/opencv_zoo/raw/main/models/face_detection_yunet/face_detection_yunet_2026may.onnx",
            229_738L,
            "https://github.com/opencv/opencv_zoo/tree/main/models/face_detection_yunet",
            null),

        // ── FaceEmbedder: SFace identity embedding ────────────────────────────
        new Entry("face_embed.onnx",
            "models.feature.face_identity",
            "Apache 2.0",
            "OpenCV Zoo — SFace 2021dec",
            "https://github.com/opencv/opencv_zoo/raw/main/models/face_recognition_sface/face_recognition_sface_2021dec.onnx",
            38_696_353L,
            "https://github.com/opencv/opencv_zoo/tree/main/models/face_recognition_sface",
            null),

        // ── FaceMeshDetector: MediaPipe Face Mesh ─────────────────────────────
        new Entry("face_mesh.onnx",
            "models.feature.face_mesh",
            "Apache 2.0",
            "MediaPipe Face Mesh, keijiro ONNX conversion",
            "https://downloads.modelhost.example/models/face_mesh.onnx",
            2_440_358L,
            "https://github.com/keijiro/FaceMeshBarracuda",
            null),

        // ── FaceBlendshapes: blendshapes from the mesh ────────────────────────
        new Entry("face_blendshapes.onnx",
            "models.feature.blendshapes",
            "Apache 2.0",
            "PINTO0309 facemesh_onnx_tensorrt 1.0.0",
            "https://github.com/PINTO0309/facemesh_onnx_tensorrt/releases/download/1.0.0/face_blendshapes.onnx",
            1_861_685L,
            "https://github.com/PINTO0309/facemesh_onnx_tensorrt",
            null),

        // ── NSFWClassifier: AdamCodd ViT-base-384 ─────────────────────────────
        new Entry("nsfw.onnx",
            "models.feature.nsfw",
            "Apache 2.0",
            "AdamCodd/vit-base-nsfw-detector (ViT-base 384)",
            "https://huggingface.co/AdamCodd/vit-base-nsfw-detector/resolve/main/onnx/model.onnx",
            344_569_044L,
            "https://huggingface.co/AdamCodd/vit-base-nsfw-detector",
            null),

        // ── EyeStateDetector: ViT (dima806/closed_eyes_image_detection) ───────
        new Entry("eye_state.onnx",
            "models.feature.eye_state",
            "Apache 2.0",
            "dima806/closed_eyes_image_detection, relabelled",
            "https://downloads.modelhost.example/models/eye_state.onnx",
            343_437_022L,
            "https://huggingface.co/dima806/closed_eyes_image_detection",
            null),

        // ── AIImageDetector: Community Forensics ──────────────────────────────
        new Entry("ai-detector.onnx",
            "models.feature.ai_detect",
            "MIT",
            "OwensLab/commfor-model-384, Community Forensics",
            "https://downloads.modelhost.example/models/ai-detector.onnx",
            87_408_936L,
            "https://huggingface.co/OwensLab/commfor-model-384",
            null),

        // ── PersonDetector: YOLOX-s ───────────────────────────────────────────
        new Entry("person_detect.onnx",
            "models.feature.person",
            "Apache 2.0",
            "Megvii YOLOX-s 0.1.1rc0",
            "https://github.com/Megvii-BaseDetection/YOLOX/releases/download/0.1.1rc0/yolox_s.onnx",
            35_858_002L,
            "https://github.com/Megvii-BaseDetection/YOLOX",
            null)
    );

    /** Catalogue entries that have a download URL. */
    public static List<Entry> fetchable() {
        // Unlike missing(), installed entries are included.
        List<Entry> out = new ArrayList<>();
        for (Entry e : CATALOG) if (e.fetchable()) out.add(e);
        return out;
    }
}
