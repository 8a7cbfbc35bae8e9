package com.sytera.cullstack.storage.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sytera.cullstack.storage.RemotePath;

/** The local provider must do what the StorageProvider contract says for files and folders. */
class LocalProviderTest {

    @Test
    void copyingAFolderCopiesItsContents(@TempDir Path tmp) throws IOException {
        Path src = Files.createDirectories(tmp.resolve("shoot/raw"));
        Files.writeString(tmp.resolve("shoot/a.jpg"), "a");
        Files.writeString(src.resolve("b.cr2"), "bb");

        new LocalProvider().copy(new RemotePath(LocalProvider.ID, tmp.resolve("shoot").toString()),
                new RemotePath(LocalProvider.ID, tmp.resolve("copy").toString()));

        assertEquals("a", Files.readString(tmp.resolve("copy/a.jpg")));
        assertEquals("bb", Files.readString(tmp.resolve("copy/raw/b.cr2")));
    }
}
