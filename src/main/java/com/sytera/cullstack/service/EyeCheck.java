package com.sytera.cullstack.service;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Finds closed eyes in a frame: it runs the face detector, reads each face's eye state,
 * and keeps a per-photo record of it ({@link EyeStateCache}). It also decides which photos
 * count as marked for closed eyes.
 */
public final class EyeCheck {

    private EyeCheck() {}

    /**
     * Whether eye detection can run at all: AI must be enabled, blink detection must be
     * licensed, and both the face model and the eye-state model must be available.
     */
    public static boolean available() {
        // && stops at the first false, so the licence and models are not consulted when AI is off.
        return AppPreferences.isAIEnabled()
                && FeatureGate.blinkDetection()
                && FaceDetector.isModelAvailable()
                && EyeStateDetector.isModelAvailable();
    }

    /**
     * Runs the detectors on an already-decoded frame and caches both the face count
     * ({@link FaceCountCache}) and the eye state ({@link EyeStateCache}).
     */
    public static EyeStateCache.Result check(FileItem item, BufferedImage image) {
        return check(item, image, FaceDetector.detect(image));
    }

    /**
     * As {@link #check(FileItem, BufferedImage)} but reusing faces the caller already detected on this
     * frame, so the face model is not run twice. The face count is still cached here.
     */
    public static EyeStateCache.Result check(FileItem item, BufferedImage image,
                                           List<FaceDetector.Face> faces) {
        // Cached even when there are no faces (count 0), and before the eye model runs.
        FaceCountCache.put(item, faces.size());
        EyeStateCache.Result result;
        if (faces.isEmpty()) {
            result = EyeStateCache.Result.NO_FACES;
        } else {
            boolean anyBoth = false;
            boolean anyHalf = false;
            // The worst face decides the result. For example, one face with all eyes open and one
            // with a single closed eye gives ANY_CLOSED.
            for (EyeStateDetector.EyeState state : EyeStateDetector.detect(image, faces)) {
                if (state.bothClosed()) anyBoth = true;
                if (state.anyClosed()) anyHalf = true;
            }
            result = anyBoth ? EyeStateCache.Result.BOTH_CLOSED
                    : anyHalf ? EyeStateCache.Result.ANY_CLOSED
                    : EyeStateCache.Result.ALL_OPEN;
        }
        // EyeStateCache.put persists this detection but keeps a user correction as the in-memory
        // value.
        EyeStateCache.put(item, result);
        return result;
    }

    /**
     * Whether this photo counts as having closed eyes. A user correction wins: then any
     * closed eye (ANY_CLOSED or BOTH_CLOSED) counts. Without one, only a BOTH_CLOSED
     * {@code answer} does.
     */
    public static boolean marked(FileItem item, EyeStateCache.Result answer) {
        // The correction is read from the store, so the caller's answer is ignored whenever one
        // exists.
        EyeStateCache.Result corrected = EyeStateCache.correction(item);
        if (corrected != null) {
            return corrected == EyeStateCache.Result.ANY_CLOSED
                    || corrected == EyeStateCache.Result.BOTH_CLOSED;
        }
        // Without a correction, ANY_CLOSED alone does not mark the photo.
        return answer == EyeStateCache.Result.BOTH_CLOSED;
    }
}
