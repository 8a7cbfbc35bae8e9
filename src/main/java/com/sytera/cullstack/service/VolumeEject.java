package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safely ejects a mounted volume with what the OS offers: {@code diskutil eject} on macOS,
 * {@code udisksctl} (unmount, then power off) or else {@code umount} on Linux, and the shell's
 * Eject verb on Windows.
 */
public final class VolumeEject {

    private static final Logger log = LoggerFactory.getLogger(VolumeEject.class);

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    /** The outcome; {@code message} is the tool's own explanation when it failed. */
    public record Result(boolean ok, String message) {}

    private VolumeEject() {}

    /** Whether this machine has a way to eject. */
    public static boolean isSupported() {
        if (OS.contains("mac") || OS.contains("win")) return true;
        return onPath("udisksctl") || onPath("umount");
    }

    /** Ejects the volume mounted at {@code mountRoot}. Blocking. */
    public static Result eject(File mountRoot) {
        if (mountRoot == null) return new Result(false, "no volume");
        try {
            VolumeIds.Output out;
            if (OS.contains("mac")) {
                out = VolumeIds.run("diskutil", "eject", mountRoot.getAbsolutePath());
            } else if (OS.contains("win")) {
                String drive = mountRoot.getAbsolutePath().replaceAll("[\\\\/]+$", "");
                out = VolumeIds.run("powershell", "-NoProfile", "-Command",
                        "(New-Object -ComObject Shell.Application).Namespace(17).ParseName('" + drive
                                + "').InvokeVerb('Eject')");
                // The verb reports nothing; the drive going away is the answer.
                for (int i = 0; i < 20 && mountRoot.exists(); i++) Thread.sleep(250);
                if (out.ok() && mountRoot.exists()) out = new VolumeIds.Output(1, "the drive is still there");
            } else {
                out = ejectLinux(mountRoot);
            }
            String text = out.text().strip();
            if (!out.ok()) log.warn("eject " + mountRoot + " failed: " + text);
            return new Result(out.ok(), out.ok() ? "" : text);
        } catch (IOException e) {
            return new Result(false, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, e.getMessage());
        }
    }

    private static VolumeIds.Output ejectLinux(File mountRoot) throws IOException {
        String device = VolumeIds.deviceOf(mountRoot.toPath());
        if (device == null) return new VolumeIds.Output(1, "nothing is mounted at " + mountRoot);
        if (!onPath("udisksctl") || !device.startsWith("/dev/")) {
            return VolumeIds.run("umount", mountRoot.getAbsolutePath());
        }
        VolumeIds.Output out = VolumeIds.run("udisksctl", "unmount", "-b", device);
        // Powering the drive off makes it safe to unplug; a drive that can't be powered off
        // (an internal disk, say) is still unmounted, which is what counts.
        if (out.ok()) VolumeIds.run("udisksctl", "power-off", "-b", device);
        return out;
    }

    private static boolean onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, tool).canExecute()) return true;
        }
        return false;
    }
}
