package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that the ImageView transform from {@code fxOrientation} shows the
 * same pixels as {@code applyExifOrientation}, for every EXIF orientation.
 * The mirror and the rotation do not commute, so their order matters.
 */
class FxOrientationTest {

    /**
     * Three by two is not square, so a quarter turn changes the shape and the width and height
     * checks catch a missing swap. Pixel (x,y) holds (1 + x + 3y) * 0x101010, e.g. (2,1) gives 6 *
     * 0x101010 = 0x606060. The smallest value is 0x101010, so no pixel is black, and an output
     * pixel left unwritten (still zero) shows up as a mismatch.
     */
    private static BufferedImage sample() {
        // Every pixel unique, so any permutation of the image is a
        // different image and nothing can pass by symmetry.
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 3; x++)
                img.setRGB(x, y, (1 + x + 3 * y) * 0x101010);
        return img;
    }

    /**
     * What an ImageView shows: the source mirrored at (flipX, flipY) first,
     * then turned clockwise in quarter turns (rotate = 0,90,180,270).
     */
    private static BufferedImage asImageViewShows(BufferedImage src, ImageService.FxOrientation o) {
        int W = src.getWidth(), H = src.getHeight();
        // Rounds to whole quarter turns, and & 3 wraps the count into 0..3: 270 gives 3, 360 gives
        // 0, and -90 gives -1 & 3 = 3.
        int turns = (int) Math.round(o.rotateDeg() / 90.0) & 3;
        int outW = (turns & 1) == 1 ? H : W;
        int outH = (turns & 1) == 1 ? W : H;
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int sx = o.flipX() ? W - 1 - x : x;  // mirror first …
                int sy = o.flipY() ? H - 1 - y : y;
                int dx = sx, dy = sy, w = W, h = H;
                for (int t = 0; t < turns; t++) {    // … then rotate
                    // One clockwise quarter turn in a w-by-h frame sends (x,y) to (h-1-y, x), e.g.
                    // (0,0) in a 3x2 frame goes to (1,0). w and h then swap, so the next turn
                    // works in the turned frame.
                    int nx = h - 1 - dy;
                    dy = dx;
                    dx = nx;
                    int s = w;
                    w = h;
                    h = s;
                }
                // The mapping is a permutation, so every output pixel is written exactly once.
                out.setRGB(dx, dy, src.getRGB(x, y));
            }
        }
        return out;
    }

    @Test
    void mirroredQuarterTurnsFollowTheExifDefinitions() {
        // 5 = transpose, 7 = transverse.
        BufferedImage src = sample();
        int W = src.getWidth(), H = src.getHeight();
        BufferedImage o5 = ImageService.applyExifOrientation(src, 5);
        BufferedImage o7 = ImageService.applyExifOrientation(src, 7);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Orientation 5 reads src(x,y) at (y,x). Orientation 7 reads the point reflected
                // through the centre, src(W-1-x, H-1-y), at (y,x).
                Assertions.assertEquals(src.getRGB(x, y), o5.getRGB(y, x),
                        "orientation 5 at " + y + "," + x);
                Assertions.assertEquals(src.getRGB(W - 1 - x, H - 1 - y), o7.getRGB(y, x),
                        "orientation 7 at " + y + "," + x);
            }
        }
    }

    @Test
    void imageViewTransformMatchesThePixelRotationForEveryOrientation() {
        BufferedImage src = sample();
        // Covers all eight EXIF orientation values, including 1, which must come out unchanged.
        for (int o = 1; o <= 8; o++) {
            BufferedImage expected = ImageService.applyExifOrientation(src, o);
            BufferedImage actual = asImageViewShows(src, ImageService.fxOrientation(o));
            Assertions.assertEquals(expected.getWidth(), actual.getWidth(), "width, orientation " + o);
            Assertions.assertEquals(expected.getHeight(), actual.getHeight(), "height, orientation " + o);
            for (int y = 0; y < expected.getHeight(); y++)
                for (int x = 0; x < expected.getWidth(); x++)
                    Assertions.assertEquals(expected.getRGB(x, y), actual.getRGB(x, y),
                            "pixel " + x + "," + y + ", orientation " + o);
        }
    }
}
