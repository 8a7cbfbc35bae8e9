package com.sytera.cullstack.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stable identifier of the volume mounted at a path, so a drive can be recognised when it comes
 * back under another mount point: the filesystem UUID on Linux ({@code /dev/disk/by-uuid}, else
 * {@code lsblk}) and macOS ({@code diskutil info}), the volume serial number on Windows.
 */
public final class VolumeIds {

    private static final Logger log = LoggerFactory.getLogger(VolumeIds.class);

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final Pattern MAC_UUID = Pattern.compile("(?m)^\\s*(?:Volume UUID|Disk / Partition UUID):\\s*(\\S+)");
    private static final Pattern WIN_SERIAL = Pattern.compile("([0-9A-Fa-f]{4}-[0-9A-Fa-f]{4})");

    private VolumeIds() {}

    /** The identifier of the volume mounted at {@code mountRoot}; null when there is none to be had. */
    public static String of(Path mountRoot) {
        if (mountRoot == null) return null;
        try {
            if (OS.contains("mac")) {
                Matcher m = MAC_UUID.matcher(run("diskutil", "info", mountRoot.toString()).text());
                return m.find() ? m.group(1) : null;
            }
            if (OS.contains("win")) {
                String drive = mountRoot.toString().replaceAll("[\\\\/]+$", "");
                Matcher m = WIN_SERIAL.matcher(run("cmd", "/c", "vol", drive).text());
                return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : null;
            }
            return linuxUuid(mountRoot);
        } catch (IOException e) {
            log.debug("no volume id for " + mountRoot + ": " + e.getMessage());
            return null;
        }
    }

    private static String linuxUuid(Path mountRoot) throws IOException {
        String device = deviceOf(mountRoot);
        if (device == null || !device.startsWith("/dev/")) return null;
        Path real = Path.of(device).toRealPath();
        Path byUuid = Path.of("/dev/disk/by-uuid");
        if (Files.isDirectory(byUuid)) {
            try (DirectoryStream<Path> links = Files.newDirectoryStream(byUuid)) {
                for (Path link : links) {
                    if (link.toRealPath().equals(real)) return link.getFileName().toString();
                }
            }
        }
        Output out = run("lsblk", "-no", "UUID", device);
        String uuid = out.ok() ? out.text().strip() : "";
        return uuid.isEmpty() ? null : uuid;
    }

    /**
     * The device mounted at {@code mountRoot} according to {@code /proc/self/mounts} (Linux);
     * null when nothing is mounted there. The last matching line wins, as it is the one on top.
     */
    static String deviceOf(Path mountRoot) throws IOException {
        Path mounts = Path.of("/proc/self/mounts");
        if (!Files.isReadable(mounts)) return null;
        String want = mountRoot.toAbsolutePath().normalize().toString();
        String device = null;
        for (String line : Files.readAllLines(mounts, StandardCharsets.UTF_8)) {
            String[] f = line.split(" ");
            if (f.length >= 2 && unescape(f[1]).equals(want)) device = unescape(f[0]);
        }
        return device;
    }

    /** The kernel writes spaces, tabs, newlines and backslashes in mount entries as octal escapes. */
    private static String unescape(String s) {
        Matcher m = Pattern.compile("\\\\([0-7]{3})").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 8))));
        return m.appendTail(sb).toString();
    }

    /** A finished tool run: its exit code and its merged output. */
    record Output(int exit, String text) {
        boolean ok() { return exit == 0; }
    }

    /** Runs an OS tool to completion, capturing stdout and stderr together. */
    static Output run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(List.of(cmd)).redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Output(p.waitFor(), text);
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(cmd[0] + " interrupted", e);
        }
    }
}
