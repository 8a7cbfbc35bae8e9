package com.sytera.cullstack.ui;

import java.nio.IntBuffer;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

/**
 * Clipping warning drawn over a photo as an {@link ImageView} that tracks
 * the photo's view; the mask comes from {@link Exposure#mask} and is
 * computed on a background worker.
 */
final class ClippingOverlay extends ImageView {

    /**
     * The result callback ignores the token and simply swaps in the new mask.
     */
    private final LatestImageWorker<Image> worker;

    ClippingOverlay(ImageView photo) {
        this.worker = new LatestImageWorker<>("cull-clipping",
                ClippingOverlay::maskOf, (token, out) -> setImage(out));
        setPreserveRatio(true);
        // The mask is sub-sampled, so scaling it up without smoothing keeps each cell sharp
        // instead of blurring into the photo.
        setSmooth(false);
        // Scroll, zoom and drag events pass through to the photo underneath.
        setMouseTransparent(true);
        // Follow the photo's size, zoom and pan so the mask stays aligned.
        fitWidthProperty().bind(photo.fitWidthProperty());
        fitHeightProperty().bind(photo.fitHeightProperty());
        scaleXProperty().bind(photo.scaleXProperty());
        scaleYProperty().bind(photo.scaleYProperty());
        translateXProperty().bind(photo.translateXProperty());
        translateYProperty().bind(photo.translateYProperty());
    }

    /** Clear the current mask, drop any pending work, and start building a
     *  mask for {@code seed}; {@code null} just clears. */
    void show(Image seed) {
        // Pending work for the previous image is dropped before clearing, so the new image starts
        // from a blank overlay.
        worker.cancel();
        setImage(null);
        if (seed != null) {
            worker.submit(seed);
        }
    }

    /** Build the mask from a more exact image; the current mask stays up
     *  until the new one arrives. */
    void refine(Image full) {
        if (full != null) {
            worker.submit(full);
        }
    }

    /** Stop the worker; no more masks will be made. */
    void dispose() {
        worker.dispose();
    }

    /** A sub-sampled clipping mask of {@code image}, or {@code null} when
     *  the image cannot be read. */
    private static Image maskOf(Image image) {
        PixelReader reader = image.getPixelReader();
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        // Unreadable, empty or failed images produce no mask, and the overlay stays clear.
        if (reader == null || w <= 0 || h <= 0 || image.isError()) {
            return null;
        }
        WritablePixelFormat<IntBuffer> fmt = PixelFormat.getIntArgbInstance();
        int step = Exposure.stepFor(w, h);
        // Ceiling division gives a partial last block its own cell. For example, w=1000 with
        // step=3 gives ow=334.
        int ow = (w + step - 1) / step;
        int oh = (h + step - 1) / step;
        // Read pixels one row at a time rather than per pixel.
        int[] mask = Exposure.mask(w, h, step,
                (y, row) -> reader.getPixels(0, y, w, 1, fmt, row, 0, w));
        // setPixels below reads the mask as ow*oh values, row by row, with a stride of ow.
        if (mask == null) {
            return null;
        }
        WritableImage out = new WritableImage(ow, oh);
        out.getPixelWriter().setPixels(0, 0, ow, oh, fmt, mask, 0, ow);
        return out;
    }
}
