package com.sytera.cullstack.controller;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * nameTaken(source, dest) decides whether a rename target collides. On a case-insensitive
 * filesystem the destination of a case-only rename already exists, so an existence check alone
 * would report it as taken.
 */
class RenameCaseOnlyTest {

    @TempDir File dir;

    private java.io.File file(String name) throws Exception {
        java.io.File f = new java.io.File(dir, name);
        // One byte is written so the file really exists on disk.
        Files.write(f.toPath(), new byte[]{1});
        return f;
    }

    /**
     * Renaming {@code img_1234.jpg} to {@code IMG_1234.jpg} changes only the
     * capitals: a destination that is the source and no other file is not taken.
     */
    @Test
    void capitalsOnlyIsNotTaken() throws Exception {
        java.io.File source = file("img_1234.jpg");
        java.io.File dest = new java.io.File(dir, "IMG_1234.jpg");
        assertFalse(MainController.nameTaken(source, dest));
    }

    /** A different file at the destination is a collision, on any filesystem. */
    @Test
    void anotherFileIsTaken() throws Exception {
        java.io.File source = file("a.jpg");
        file("b.jpg");
        assertTrue(MainController.nameTaken(source, new java.io.File(dir, "b.jpg")));
    }

    /** A free name is free. */
    @Test
    void freeNameIsNotTaken() throws Exception {
        java.io.File source = file("c.jpg");
        assertFalse(MainController.nameTaken(source, new java.io.File(dir, "d.jpg")));
    }
}
