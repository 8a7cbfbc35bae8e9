/*
 * Picks one frame out of a stack of images and reports why it won. pick reads every item, turns
 * each into a Score (eye state, whole-frame sharpness, face sharpness, exposure and clipping), and
 * only then ranks them, because the exposure penalties compare each frame against medians over the
 * whole stack. bestOf ranks on eye penalty first, then exposure penalty, then sharpness.
 * preferOriginal may then move the choice to a sibling file whose name matches, and reasonFor
 * labels the chosen score.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.NaturalOrder;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.DoubleStream;

public final class BestFrame {

    private BestFrame() {}

    public enum Reason { EYES_OPEN, NO_CLEAN_FRAME, SHARPEST, }

    public record Pick(int index, Reason reason) {}

    /**
     * Size passed to ImageService.analysisImage for every frame read.
     */
    static final int READ_SIZE = 1536;

    /**
     * Bounds on mean luma as multiples of the stack median: with a median of 100, a frame below 60
     * or above 160 is penalised.
     */
    static final double TOO_DARK = 0.6;

    static final double TOO_BRIGHT = 1.6;

    /**
     * A frame counts as blown only above this fraction of clipped samples and above three times
     * the stack median; the face limit below uses twice the median.
     */
    static final double BLOWN_FRAME = 0.02;

    static final double BLOWN_FACE = 0.05;

    /**
     * A sample counts as clipped when any one of its channels reaches this value.
     */
    static final int BLOWN_LEVEL = 254;

    /**
     * Face and eye analysis run only when EyeCheck.available() reports true.
     */
    public static Pick pick(List<FileItem> items, BooleanSupplier cancelled) {
        return pick(items, cancelled, EyeCheck.available());
    }

    /**
     * With fewer than two items nothing is read and index 0 is returned. Cancellation is checked
     * before each read and gives the same result, so callers cannot tell the two cases apart.
     */
    static Pick pick(List<FileItem> items, BooleanSupplier cancelled, boolean eyeCheck) {
        if (items == null || items.size() < 2)
            return new Pick(0, Reason.SHARPEST);
        List<Score> scores = new ArrayList<>(items.size());
        for (FileItem item : items) {
            if (cancelled != null && cancelled.getAsBoolean())
                return new Pick(0, Reason.SHARPEST);
            scores.add(score(item, read(item), eyeCheck));
        }
        // preferOriginal runs after ranking, so the reason comes from the score at the final
        // index, which may not be the ranked winner.
        int best = preferOriginal(items, bestOf(scores));
        return new Pick(best, reasonFor(scores.get(best)));
    }

    /**
     * An unreadable frame keeps only its cached eye penalty; all other fields stay NaN, so it
     * loses the sharpness comparison to any measured frame. The eye check runs only when the cache
     * has no result, and any failure in face work leaves the face fields NaN.
     */
    private static Score score(FileItem item, BufferedImage frame, boolean eyeCheck) {
        EyeStateCache.Result eyes = EyeStateCache.get(item);
        double face = Double.NaN;
        double sharpness = Double.NaN;
        double faceBlown = Double.NaN;
        if (frame == null)
            return new Score(eyePenalty(eyes), eyes, face, sharpness);
        try { sharpness = BlurQualityService.maxLocalSharpness(frame); } catch (Throwable ignored) { }
        double[] wholeFrameExposure = exposure(frame, 0, 0, frame.getWidth(), frame.getHeight());
        if (eyeCheck) {
            try {
                List<FaceDetector.Face> faces = FaceDetector.detect(frame);
                if (eyes == null)
                    eyes = EyeCheck.check(item, frame, faces);
                face = faceSharpness(frame, faces);
                faceBlown = faceBlown(frame, faces);
            } catch (Throwable ignored) { }
        }
        return new Score(eyePenalty(eyes), eyes, face, sharpness,
                wholeFrameExposure[0], wholeFrameExposure[1], faceBlown);
    }

    /**
     * Area-weighted mean of per-face sharpness, skipping faces too small to measure. Faces of
     * 100x100 at 200 and 50x50 at 400 give (2,000,000 + 1,000,000) / 12,500 = 240. With no
     * measurable face the result is NaN.
     */
    static double faceSharpness(BufferedImage frame, List<FaceDetector.Face> faces) {
        double weighted = 0, area = 0;
        for (FaceDetector.Face f : faces) {
            double s = BlurQualityService.regionSharpness(frame, f.x(), f.y(), f.w(), f.h());
            if (Double.isNaN(s))
                continue;
            double a = (double) f.w() * f.h();
            weighted += s * a;
            area += a;
        }
        return area == 0 ? Double.NaN : weighted / area;
    }

    /**
     * NaN or null marks a value that was not measured; the shorter constructors fill the missing
     * fields that way.
     */
    record Score(int eyePenalty, EyeStateCache.Result eyes,
                 double faceSharpness, double sharpness,
                 double meanLuma, double blown, double faceBlown) {
        Score(int eyePenalty, double sharpness) {
            this(eyePenalty, null, Double.NaN, sharpness);
        }
        Score(int eyePenalty, EyeStateCache.Result eyes, double faceSharpness, double sharpness) {
            this(eyePenalty, eyes, faceSharpness, sharpness, Double.NaN, Double.NaN, Double.NaN);
        }
    }

    /**
     * If any one frame has face sharpness, every frame is compared on face sharpness, and frames
     * without it lose. Because the comparison is strict, ties keep the earlier index.
     */
    static int bestOf(List<Score> scores) {
        boolean faceAware = scores.stream().anyMatch(s -> !Double.isNaN(s.faceSharpness()));
        int[] exposurePenalty = exposurePenalties(scores);
        int best = 0;
        for (int i = 1; i < scores.size(); i++) {
            if (better(scores.get(i), exposurePenalty[i],
                    scores.get(best), exposurePenalty[best], faceAware))
                best = i;
        }
        return best;
    }

    /**
     * Each entry is 0 or 1. The lumaBase > 0 guard matters: with a zero median, every frame that
     * is not black would otherwise count as too bright.
     */
    static int[] exposurePenalties(List<Score> scores) {
        double lumaBase = median(scores.stream().mapToDouble(Score::meanLuma));
        double blownBase = median(scores.stream().mapToDouble(Score::blown));
        double faceBlownBase = median(scores.stream().mapToDouble(Score::faceBlown));
        int[] out = new int[scores.size()];
        for (int i = 0; i < out.length; i++) {
            Score s = scores.get(i);
            boolean bad = false;
            if (!Double.isNaN(s.meanLuma()) && !Double.isNaN(lumaBase) && lumaBase > 0) {
                bad |= s.meanLuma() < lumaBase * TOO_DARK
                        || s.meanLuma() > lumaBase * TOO_BRIGHT;
            }
            if (!Double.isNaN(s.blown()) && !Double.isNaN(blownBase))
                bad |= s.blown() > BLOWN_FRAME && s.blown() > 3 * blownBase;
            if (!Double.isNaN(s.faceBlown()) && !Double.isNaN(faceBlownBase))
                bad |= s.faceBlown() > BLOWN_FACE && s.faceBlown() > 2 * faceBlownBase;
            out[i] = bad ? 1 : 0;
        }
        return out;
    }

    /**
     * Median that ignores NaN: {3, NaN, 1, 2} sorts to [1, 2, 3] and gives 2; an even count
     * averages the two middle values. It returns NaN when no values are left.
     */
    private static double median(DoubleStream s) {
        double[] v = s.filter(d -> !Double.isNaN(d)).sorted().toArray();
        if (v.length == 0)
            return Double.NaN;
        return v.length % 2 == 1
                ? v[v.length / 2]
                : (v[v.length / 2 - 1] + v[v.length / 2]) / 2;
    }

    /**
     * True only when a ranks strictly above b. A measured sharpness beats NaN, and two NaNs
     * compare as not better.
     */
    private static boolean better(Score a, int aPenalty, Score b, int bPenalty, boolean faceAware) {
        if (a.eyePenalty() != b.eyePenalty())
            return a.eyePenalty() < b.eyePenalty();
        if (aPenalty != bPenalty)
            return aPenalty < bPenalty;
        double av = faceAware ? a.faceSharpness() : a.sharpness();
        double bv = faceAware ? b.faceSharpness() : b.sharpness();
        boolean aValid = !Double.isNaN(av);
        if (aValid != !Double.isNaN(bv))
            return aValid;
        return aValid && av > bv;
    }

    /**
     * Returns {mean luma on a 0 to 255 scale using Rec. 709 weights, clipped fraction} for the
     * region after clipping it to the frame. The step keeps samples near 60,000: a region of
     * 1536x1024 gives sqrt(26.2), about 5.1, so the step is 5. A region narrower or shorter than 2
     * pixels gives two NaNs, so n is never zero.
     */
    static double[] exposure(BufferedImage frame, int rx, int ry, int rw, int rh) {
        int x0 = Math.max(0, rx), y0 = Math.max(0, ry);
        int x1 = Math.min(frame.getWidth(), rx + rw);
        int y1 = Math.min(frame.getHeight(), ry + rh);
        if (x1 - x0 < 2 || y1 - y0 < 2)
            return new double[] { Double.NaN, Double.NaN };
        int step = (int) Math.max(1, Math.sqrt((double) (x1 - x0) * (y1 - y0) / 60_000));
        double lumaSum = 0;
        long blown = 0, n = 0;
        for (int y = y0; y < y1; y += step) {
            for (int x = x0; x < x1; x += step) {
                int rgb = frame.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                lumaSum += (2126L * r + 7152L * g + 722L * b) / 10000.0;
                if (r >= BLOWN_LEVEL || g >= BLOWN_LEVEL || b >= BLOWN_LEVEL)
                    blown++;
                n++;
            }
        }
        return new double[] { lumaSum / n, (double) blown / n };
    }

    /**
     * Weights by the full face box area even where exposure clipped the box to the frame.
     */
    static double faceBlown(BufferedImage frame, List<FaceDetector.Face> faces) {
        double weighted = 0, area = 0;
        for (FaceDetector.Face f : faces) {
            double[] e = exposure(frame, f.x(), f.y(), f.w(), f.h());
            if (Double.isNaN(e[1]))
                continue;
            double a = (double) f.w() * f.h();
            weighted += e[1] * a;
            area += a;
        }
        return area == 0 ? Double.NaN : weighted / area;
    }

    /**
     * Always drops the character at index 4, whatever position iphoneEditAt reports:
     * "IMG_E0001.HEIC" becomes the key "img_0001", which matches "IMG_0001.JPG". The first other
     * item with that stem wins.
     */
    static int preferOriginal(List<FileItem> items, int best) {
        String name = items.get(best).getName();
        if (name == null || NaturalOrder.iphoneEditAt(name) < 0)
            return best;
        String key = stem(name.substring(0, 4) + name.substring(5));
        for (int j = 0; j < items.size(); j++)
            if (j != best && items.get(j).getName() != null
                    && stem(items.get(j).getName()).equals(key))
                return j;
        return best;
    }

    /**
     * Strips the last extension unless the dot is at index 0. Lowercasing with Locale.ROOT keeps
     * matches independent of the default locale.
     */
    private static String stem(String name) {
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
    }

    /**
     * Eye penalty is the first ranking key, so a positive penalty here means every frame in the
     * stack had closed eyes.
     */
    static Reason reasonFor(Score s) {
        if (s.eyes() == EyeStateCache.Result.ALL_OPEN)
            return Reason.EYES_OPEN;
        if (s.eyePenalty() > 0)
            return Reason.NO_CLEAN_FRAME;
        return Reason.SHARPEST;
    }

    /**
     * A null result (no eye data) costs nothing, the same as open eyes.
     */
    static int eyePenalty(EyeStateCache.Result r) {
        if (r == null)
            return 0;
        return switch (r) {
            case BOTH_CLOSED -> 2;
            case ANY_CLOSED -> 1;
            default -> 0;
        };
    }

    /**
     * Any failure yields null, which score handles as an unreadable frame.
     */
    private static BufferedImage read(FileItem item) {
        try {
            return ImageService.analysisImage(item, READ_SIZE, false);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
