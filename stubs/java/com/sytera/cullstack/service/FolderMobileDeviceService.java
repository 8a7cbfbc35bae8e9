/*
 * STAND-IN for a phone attached over USB, i.e. for the native device bridges
 * (WindowsMobileDeviceService's cullstack_wpd.dll, MacOsMobileDeviceService's
 * libmobile_devices.dylib) on machines that have neither. It serves one local folder,
 * named by the system property cullstack.mobile.folder, as one phone; without that
 * folder it reports no device. It fires no connect/disconnect events and has no
 * thumbnails of its own.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** A local folder served as a phone: device paths are paths below the folder, "/" its root. */
public final class FolderMobileDeviceService implements MobileDeviceService {

    /** The system property naming the folder to serve. */
    public static final String PROPERTY = "cullstack.mobile.folder";

    private final Path root;
    private final String id;

    public FolderMobileDeviceService(File folder) {
        root = folder.toPath().toAbsolutePath().normalize();
        id = "folder:" + root;
    }

    @Override
    public List<MobileDevice> listDevices() {
        if (!Files.isDirectory(root)) return List.of();
        return List.of(new MobileDevice(id, String.valueOf(root.getFileName()), "", "Folder",
                MobileDevice.Protocol.MTP));
    }

    /** The local path behind a device path; fails as the bridges do for a gone device or path. */
    private Path resolve(String deviceId, String path) throws DeviceException {
        if (!id.equals(deviceId) || !Files.isDirectory(root)) {
            throw new DeviceException(Reason.NOT_CONNECTED, "device not connected: " + deviceId);
        }
        Path p = root.resolve(WindowsMobileDeviceService.normalizePath(path).substring(1)).normalize();
        if (!p.startsWith(root) || !Files.exists(p)) {
            throw new DeviceException(Reason.NOT_FOUND, "path not found: " + path);
        }
        return p;
    }

    @Override
    public List<MobileDeviceFile> listFiles(String deviceId, String folderPath) throws IOException {
        Path dir = resolve(deviceId, folderPath);
        List<MobileDeviceFile> out = new ArrayList<>();
        try (Stream<Path> children = Files.list(dir)) {
            for (Path c : (Iterable<Path>) children::iterator) {
                boolean isDir = Files.isDirectory(c);
                String path = "/" + root.relativize(c).toString().replace(File.separatorChar, '/');
                out.add(new MobileDeviceFile(path, c.getFileName().toString(), isDir,
                        isDir ? 0 : Files.size(c), Files.getLastModifiedTime(c).toMillis(), ""));
            }
        }
        return out;
    }

    @Override
    public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder) throws IOException {
        return listFilesRecursive(deviceId, rootFolder, null);
    }

    @Override
    public List<MobileDeviceFile> listFilesRecursive(String deviceId, String rootFolder, ScanListener listener)
            throws IOException {
        return WindowsMobileDeviceService.walkRecursive(f -> listFiles(deviceId, f), rootFolder,
                new ArrayList<>(), listener);
    }

    @Override
    public void downloadFile(String deviceId, String filePath, File destination) throws IOException {
        Path src = resolve(deviceId, filePath);
        if (Files.isDirectory(src)) throw new DeviceException(Reason.NOT_FOUND, "not a file: " + filePath);
        File parent = destination.getParentFile();
        if (parent != null) parent.mkdirs();
        try {
            Files.copy(src, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Like the bridges, a failed download leaves no partial file.
            destination.delete();
            throw e;
        }
    }

    @Override
    public byte[] thumbnail(String deviceId, String filePath) {
        return null;
    }

    @Override
    public Object addDeviceListener(Consumer<DeviceEvent> listener) {
        return new Object();
    }

    @Override
    public void removeDeviceListener(Object handle) {}

    @Override
    public void close() {}
}
