package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Rotate / crop of local image files, using {@code java.awt} with ImageIO.
 *
 * <h2>Output policy</h2>
 * <ul>
 *   <li>When {@link AppPreferences#isNonDestructiveEdit()} is set, or the source is
 *       HEIC/RAW (see {@link #mustCopy}), the result is written to a NEW sibling
 *       named per {@link CopyNames}, with the extension chosen by
 *       {@link #copyExtension}. The source stays untouched.</li>
 *   <li>Otherwise the source is overwritten in place, through a temp file that is
 *       moved over the original once the encode succeeded.</li>
 * </ul>
 * JPEG output honours {@link AppPreferences#getConvertQuality()} and EXIF is carried
 * over via {@link ExifTransfer#copyEssentialExif} (JPEG outputs only).
 *
 * {@link #rotateInPlace} and {@link #cropInPlaceNormalized} return the file that
 * exists afterwards: the source itself when it was overwritten, otherwise the new
 * sibling.
 */
public final class ImageEditService {

    private ImageEditService() {}

    /**
     * @param src     source image
     * @param degrees a multiple of 90
     * @return the source when overwritten in place, otherwise the new sibling
     */
    public static File rotateInPlace(File src, int degrees) throws IOException {
        // Java's % keeps the sign of the dividend, so adding 360 folds negatives in: -90 gives 270
        // and 450 gives 90. Anything that is not a multiple of 90 is rejected before any decode.
        int d = ((degrees % 360) + 360) % 360;
        if (d != 0 && d != 90 && d != 180 && d != 270) {
            throw new IOException("Rotation must be a multiple of 90°");
        }
        // Decided before decoding. HEIC/RAW sources always go to a copy, whatever the preference
        // says.
        boolean toCopy = mustCopy(src) || AppPreferences.isNonDestructiveEdit();
        BufferedImage img = uprightSource(src);
        if (img == null) throw new IOException("Unsupported image: " + src);

        BufferedImage rotated = d == 0 ? img : rotateImage(img, d);
        if (!toCopy) {
            // Overwrite the source in place, but the write goes to a temp file
            // first and is moved over the original afterwards — a failed
            // encode must never leave a half-written original.
            File tmp = File.createTempFile("rot-", "." + extOf(src));
            try {
                writeAtomic(tmp, rotated);
                // EXIF goes onto the temp file before the move, so the original is only ever
                // replaced by a fully tagged result.
                keepExif(src, tmp);
                Files.move(tmp.toPath(), src.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp no longer exists. Only a failed encode, EXIF
                // copy or move leaves one to delete.
                if (tmp.exists()) tmp.delete();
            }
            return src;
        }
        File out = editedSibling(src, copyExtension(src));
        writeAtomic(out, rotated);
        keepExif(src, out);
        return out;
    }

    /**
     * Crop with normalized coordinates (0..1), optionally scaling the result to
     * {@code targetW} x {@code targetH} when both are positive.
     *
     * @return the source when overwritten in place, otherwise the new sibling
     */
    public static File cropInPlaceNormalized(File file, double nx, double ny, double nw, double nh,
                                             int targetW, int targetH) throws IOException {
        if (file == null) throw new IOException("src required");
        boolean toCopy = mustCopy(file) || AppPreferences.isNonDestructiveEdit();

        BufferedImage src = uprightSource(file);
        if (src == null) throw new IOException("Unsupported image: " + file);

        int sw = src.getWidth();
        int sh = src.getHeight();

        // Normalized to pixels by rounding: nx = 0.25 on a 4000 px wide image gives x = 1000.
        int x = (int) Math.round(nx * sw);
        int y = (int) Math.round(ny * sh);
        int w = (int) Math.round(nw * sw);
        int h = (int) Math.round(nh * sh);

        // Clamp to image bounds
        x = Math.max(0, Math.min(sw - 1, x));
        y = Math.max(0, Math.min(sh - 1, y));
        w = Math.max(1, Math.min(sw - x, w));
        h = Math.max(1, Math.min(sh - y, h));

        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources are redrawn as
        // TYPE_INT_RGB, which has no alpha.
        int type = src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : src.getType();
        BufferedImage cropped = blankLike(src, w, h, type);
        Graphics2D g = cropped.createGraphics();
        // getSubimage shares the source raster; drawing it copies the pixels into an independent
        // image.
        g.drawImage(src.getSubimage(x, y, w, h), 0, 0, null);
        g.dispose();

        // Scaling needs both targets positive. A zero or negative value in either skips it, as
        // does a crop that already has the target size.
        if (targetW > 0 && targetH > 0 && (w != targetW || h != targetH)) {
            BufferedImage scaled = blankLike(src, targetW, targetH, type);
            Graphics2D sg = scaled.createGraphics();
            sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            sg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            sg.drawImage(cropped, 0, 0, targetW, targetH, null);
            sg.dispose();
            cropped = scaled;
        }

        if (!toCopy) {
            // In-place overwrite goes through a temp file + move: a
            // failed encode must never leave a half-written original.
            File tmp = File.createTempFile("crop-", "." + extOf(file));
            try {
                writeAtomic(tmp, cropped);
                keepExif(file, tmp);
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (tmp.exists()) tmp.delete();
            }
            return file;
        }

        File out = editedSibling(file, copyExtension(file));
        writeAtomic(out, cropped);
        keepExif(file, out);
        return out;
    }

    // ── internals ─────────────────────────────────────────────────────────

    /**
     * Sources that are always saved as a COPY, never overwritten in place:
     * HEIC/HEIF and RAW files, which ImageIO cannot write back.
     */
    static boolean mustCopy(File src) {
        return ImageService.isHeicFile(src) || RawPreviewExtractor.isRawFile(src);
    }

    /**
     * Extension for a copy of {@code src}. Sources that may be overwritten keep
     * their own extension; HEIC/RAW copies use the convert format from
     * {@link AppPreferences#getConvertFormat()} when it is png or tif, else jpg.
     */
    static String copyExtension(File src) {
        if (!mustCopy(src)) return extOf(src);
        String fmt = AppPreferences.getConvertFormat();
        if ("png".equals(fmt) || "tif".equals(fmt)) return fmt;
        return "jpg";
    }

    /** JPEG quality from {@link AppPreferences#getConvertQuality()} (0..100 → 0..1). */
    private static float jpegQuality() {
        // Maps the 0..100 preference onto ImageIO's 0..1 scale, e.g. 85 gives 0.85f.
        return AppPreferences.getConvertQuality() / 100f;
    }

    /** Decode the source: a full RAW decode when its embedded preview is poor, else ImageService. */
    private static BufferedImage uprightSource(File src) throws IOException {
        // The full RAW decode is used only when the preview is poor. A null from decodeFull falls
        // back to the normal reader.
        if (RawPreviewExtractor.isRawFile(src) && RawDecoder.previewIsPoor(src)) {
            BufferedImage raw = RawDecoder.decodeFull(src);
            if (raw != null) return raw;
        }
        return ImageService.readBufferedImage(src);
    }

    /** A blank image of the given type, keeping the source palette for indexed types. */
    private static BufferedImage blankLike(BufferedImage src, int w, int h, int type) {
        if ((type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY)
                && src.getColorModel() instanceof IndexColorModel) {
            return new BufferedImage(w, h, type, (IndexColorModel) src.getColorModel());
        }
        return new BufferedImage(w, h, type);
    }

    private static BufferedImage rotateImage(BufferedImage src, int degrees) {
        int w = src.getWidth();
        int h = src.getHeight();
        // For 90 and 270 the width and height swap, e.g. 4000x3000 becomes 3000x4000.
        int nw = (degrees == 90 || degrees == 270) ? h : w;
        int nh = (degrees == 90 || degrees == 270) ? w : h;
        int type = src.getType() == BufferedImage.TYPE_CUSTOM
                ? BufferedImage.TYPE_INT_RGB : src.getType();
        BufferedImage dst = blankLike(src, nw, nh, type);
        Graphics2D g = dst.createGraphics();
        switch (degrees) {
            // For 90, rotate maps (x, y) to (-y, x) and the translate shifts that to (h - y, x).
            // The top-left source pixel lands at the top-right corner and every pixel stays inside
            // nw x nh.
            case 90  -> { g.translate(h, 0); g.rotate(Math.toRadians(90)); }
            case 180 -> { g.translate(w, h); g.rotate(Math.toRadians(180)); }
            case 270 -> { g.translate(0, w); g.rotate(Math.toRadians(270)); }
            default  -> { /* 0 — identity */ }
        }
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    // ── sidecars (EXIF) ───────────────────────────────────────────────────

    /**
     * Carry over the source's EXIF when the result is JPEG. Rotate/crop
     * decodes → transforms → re-encodes, which would otherwise drop the
     * source's tags. PNG/TIFF results are left as written.
     */
    private static void keepExif(File src, File edited) {
        String ext = extOf(edited).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            ExifTransfer.copyEssentialExif(src, edited, true);
        }
    }

    // ── encoding ──────────────────────────────────────────────────────────

    /** Write an image, encoded by the destination's extension. */
    public static void writeImage(File out, BufferedImage img) throws IOException {
        writeAtomic(out, img);
    }

    /**
     * The image is encoded to a sibling temp file first and only moved over
     * {@code out} after a successful encode, so a failed write never leaves a
     * half-written destination in place.
     */
    private static void writeAtomic(File out, BufferedImage img) throws IOException {
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The temp sits in the destination's own directory so the final move can be a
        // same-directory rename. The encoder is still chosen from out's extension, not from the
        // ".tmp" name.
        File tmp = new File(dir != null ? dir : out.getAbsoluteFile().getParentFile(),
                out.getName() + ".tmp");
        String ext = extOf(out).toLowerCase();
        if (ext.isEmpty()) {
            throw new IOException("Destination needs a file extension");
        }
        boolean ok;
        switch (ext) {
            case "jpg", "jpeg" -> {
                // JPEG has no alpha channel → flatten transparency to white.
                ok = writeWith(opaque(img), "jpeg", tmp, p -> {
                    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setCompressionQuality(jpegQuality());
                });
            }
            case "tif", "tiff" -> {
                // TIFF is written with LZW compression.
                ok = writeWith(img, "tiff", tmp, p -> {
                    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setCompressionType("LZW");
                });
            }
            // ImageIO.write returns false, rather than throwing, when no writer handles ext. That
            // is why ok is checked below.
            default -> ok = ImageIO.write(img, ext, tmp);
        }
        if (!ok) throw new IOException("No ImageIO writer for format: " + ext);
        try {
            // Try an atomic replace first. Filesystems that refuse it still get a plain replacing
            // move.
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Encode through a specific ImageWriter with a configured write param. */
    private static boolean writeWith(BufferedImage img, String format, File out,
                                     Consumer<ImageWriteParam> params) throws IOException {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(format);
        if (!it.hasNext()) return false;
        ImageWriter writer = it.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            params.accept(param);
            // Written with no metadata, which is why callers copy EXIF afterwards through
            // keepExif.
            writer.write(null, new IIOImage(img, null, null), param);
            return true;
        } finally {
            writer.dispose();
        }
    }

    /** Flatten a (possibly alpha) image to opaque RGB on white, for formats without alpha. */
    private static BufferedImage opaque(BufferedImage src) {
        if (!src.getColorModel().hasAlpha()) return src;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Transparent pixels are composited over white instead of becoming black.
        g.drawImage(src, 0, 0, Color.WHITE, null);
        g.dispose();
        return out;
    }

    private static String extOf(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The edited copy's file: {@code <stem>.<ext>} beside the source, or, when
     * that is taken, the next free name from {@link CopyNames}.
     */
    private static File editedSibling(File src, String ext) {
        File dir = src.getParentFile();
        String fileName = src.getName();
        int dot = fileName.lastIndexOf('.');
        // dot > 0, so a name like ".hidden" keeps the whole name as its stem.
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;

        File candidate = new File(dir, stem + "." + ext);
        // For a source that keeps its own extension, the first candidate is the source's own name.
        // That exists, so CopyNames always picks the name in that case.
        if (!candidate.exists()) return candidate;
        String[] all = dir.list();
        // An unreadable directory listing is passed to CopyNames as null.
        return new File(dir, CopyNames.next(stem + "." + ext, false, all == null ? null : Arrays.asList(all)));
    }

    /** An edit of a file: returns the file holding the result (the input itself
     *  when it was overwritten, or a new file). */
    @FunctionalInterface
    public interface Edit {
        File apply(File input) throws Exception;
    }
}
