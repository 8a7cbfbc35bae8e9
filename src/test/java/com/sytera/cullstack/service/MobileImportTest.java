package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The per-file part of ImportOps' phone import, on a folder served as a phone: files the
 * ledger knows are not copied again, and a failed copy is blamed on the file or the phone.
 */
class MobileImportTest {

    @TempDir Path tmp;

    /** ImportOps' copy loop without its dialogs: copies what the ledger does not know yet. */
    private static List<MobileDeviceFile> importNew(MobileDeviceService phone, String id,
                                                    MobileImportLedger ledger, File destRoot) throws IOException {
        var known = ledger.importedKeys(id);
        List<MobileDeviceFile> copied = new ArrayList<>();
        for (MobileDeviceFile f : phone.listFilesRecursive(id, "/", null)) {
            if (!f.isMedia() || known.contains(MobileImportLedger.key(f.path(), f.size(), f.lastModified()))) continue;
            File dest = new File(destRoot, f.path().substring(1));
            phone.downloadFile(id, f.path(), dest);
            ledger.record(id, f.path(), f.size(), f.lastModified(), dest, MobileImportLedger.sha256Of(dest));
            copied.add(f);
        }
        return copied;
    }

    @Test
    void importsOnceThenSkipsAndClassifiesFailures() throws Exception {
        Path phoneDir = Files.createDirectories(tmp.resolve("phone/DCIM/Camera"));
        Files.writeString(phoneDir.resolve("a.jpg"), "aaa");
        Files.writeString(phoneDir.resolve("b.mp4"), "bbbb");
        Files.writeString(tmp.resolve("phone/notes.txt"), "not media");
        File destRoot = Files.createDirectories(tmp.resolve("import")).toFile();
        String db = "jdbc:sqlite:" + tmp.resolve("ledger.db");

        var phone = new FolderMobileDeviceService(tmp.resolve("phone").toFile());
        String id = phone.listDevices().get(0).id();

        List<MobileDeviceFile> first = importNew(phone, id, new MobileImportLedger(DriverManager.getConnection(db)), destRoot);
        assertEquals(2, first.size());
        assertEquals("aaa", Files.readString(destRoot.toPath().resolve("DCIM/Camera/a.jpg")));

        // A fresh ledger over the same database remembers both files and their content.
        var ledger = new MobileImportLedger(DriverManager.getConnection(db));
        assertEquals(List.of(), importNew(phone, id, ledger, destRoot));
        assertEquals(2, ledger.importedHashes().size());

        // A file gone from the phone fails alone; an unplugged phone stops the run.
        MobileDeviceFile a = first.stream().filter(f -> f.name().equals("a.jpg")).findFirst().orElseThrow();
        Files.delete(phoneDir.resolve("a.jpg"));
        File dest = new File(destRoot, "again/a.jpg");
        IOException gone = assertThrows(IOException.class, () -> phone.downloadFile(id, a.path(), dest));
        assertEquals(MobileImportFailure.Kind.FILE, MobileImportFailure.classify(
                gone, destRoot, a.size(), !phone.listDevices().isEmpty(), 1));

        Files.move(tmp.resolve("phone"), tmp.resolve("unplugged"));
        IOException unplugged = assertThrows(IOException.class, () -> phone.downloadFile(id, a.path(), dest));
        assertEquals(MobileImportFailure.Kind.DEVICE_GONE, MobileImportFailure.classify(
                unplugged, destRoot, a.size(), !phone.listDevices().isEmpty(), 1));
    }
}
