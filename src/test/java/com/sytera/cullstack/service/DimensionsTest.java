/*
 * Calls Dimensions.measure directly on files written into a JUnit temporary directory: a real JPEG
 * must give back its pixel size, and a text file must give null rather than throw.
 */
package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Measuring a file's dimensions. */
class DimensionsTest {

    @TempDir Path dir;

    @Test
    void aPhotoIsMeasuredFromItsHeader() throws Exception {
        File jpg = dir.resolve("p.jpg").toFile();
        // A blank 640x480 image, so the expected array is {640, 480}, width first.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        assertArrayEquals(new int[] {640, 480}, Dimensions.measure(jpg));
    }

    @Test
    void somethingThatIsNotAPhotoMeasuresToNothing() throws Exception {
        Path t = Files.writeString(dir.resolve("notes.txt"), "no picture here");
        assertNull(Dimensions.measure(t.toFile()));
    }

}
