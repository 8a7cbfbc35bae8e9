package com.sytera.cullstack.service;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perceptual hashing — a small "fingerprint" of what an image <em>looks like</em> rather than its
 * bytes, so two differently-encoded or lightly-edited copies of the same photo still match.
 *
 * <p>Implements <strong>dHash</strong> ("difference hash"): scale the image down to a 9×8 grayscale
 * grid and set one bit per horizontal pair of pixels according to whether the left pixel is brighter
 * than the right. The result is a 64-bit long robust to scaling, mild exposure/colour shifts and a
 * little cropping. It is computed from the decoded thumbnail.
 *
 * <p>{@link #dHash} returns {@code null} when no preview can be produced (missing/corrupt/undecodable
 * file), never a fingerprint of zero.
 */
public final class PerceptualHash {

  private static final Logger log = LoggerFactory.getLogger(PerceptualHash.class);

  private PerceptualHash() {}

  /**
   * dHash for {@code file}, or {@code null} when there is no decodable preview. Works from the
   * file's thumbnail.
   */
  public static Long dHash(File file) {
    try {
      // Throwable is caught below, so even errors raised while decoding end up as null rather than
      // propagating.
      BufferedImage img = ImageService.decodeThumbnailBuffered(file);
      if (img == null) {
        log.debug("[phash] no thumbnail for " + file.getName());
        return null;
      }
      return dHash(img);
    } catch (Throwable t) {
      log.debug("[phash] " + file.getName() + ": " + t.getMessage());
      return null;
    }
  }

  /** dHash of an already-decoded image; {@code null} if the image is unusable. */
  public static Long dHash(BufferedImage src) {
    if (src == null) {
      return null;
    }
    try {
      // Downscale to 9 columns x 8 rows, grayscale.
      final int w = 9, h = 8;
      // TYPE_INT_RGB drops any alpha channel, so only colour feeds the hash.
      BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = small.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(src, 0, 0, w, h, null);
      g.dispose();

      int[] gray = new int[w * h];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int rgb = small.getRGB(x, y);
          int r = (rgb >> 16) & 0xff, gC = (rgb >> 8) & 0xff, b = rgb & 0xff;
          // Standard luma.
          gray[y * w + x] = (299 * r + 587 * gC + 114 * b) / 1000;
        }
      }

      long hash = 0L;
      // Bits fill from 63 downward, so the top-left pair sets the sign bit and hashes can be
      // negative.
      int bit = 63;
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w - 1; x++) {
          // Equal neighbours leave a 0 bit. A uniform image hashes to 0L, a real result distinct
          // from null.
          if (gray[y * w + x] > gray[y * w + x + 1]) {
            hash |= (1L << bit);
          }
          bit--;
        }
      }
      return hash;
    } catch (Throwable t) {
      // Never treat a failure as a real hash.
      log.warn("[phash] dHash failed: " + t);
      return null;
    }
  }
}
