package com.sytera.cullstack.license;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

/**
 * Computes a stable fingerprint of this machine, sent to the license server
 * and used to bind entitlement tokens to the device.
 *
 * Source material per platform:
 *   macOS   – {@code ioreg -rd1 -c IOPlatformExpertDevice} → IOPlatformUUID
 *   Windows – {@code HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid}
 *   Linux   – {@code /etc/machine-id} (fallback /var/lib/dbus/machine-id)
 *
 * The raw source is hashed with SHA-256 together with a fixed version tag
 * before it's returned, so the raw identifier never leaves the device.
 */
public final class MachineFingerprint {

    /**
     * Computed at most once per class load; a fallback value sticks for the rest of the session.
     */
    private static volatile String cached;

    private MachineFingerprint() {}

    /** Compute (or return cached) fingerprint for this JVM session.
     *  Safe to call from any thread. */
    public static String get() {
        String local = cached;
        if (local != null) return local;
        synchronized (MachineFingerprint.class) {
            if (cached == null) {
                // Re-checked under the lock so concurrent first calls run the platform read once.
                cached = compute();
            }
            return cached;
        }
    }

    private static String compute() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String raw;
        try {
            if (os.contains("mac")) {
                raw = readMacOsUuid();
            } else if (os.contains("win")) {
                raw = readWindowsGuid();
            } else {
                raw = readLinuxMachineId();
            }
        } catch (Exception e) {
            // Last-ditch fallback so we never throw at the caller. Uses
            // arch + hostname so SOMETHING stable-ish for this machine
            // gets sent.
            raw = "fallback:" + System.getProperty("os.arch", "?") + ":" + safeHostName();
        }
        // Changing this prefix changes every fingerprint, so tokens bound to the old value stop
        // verifying. Output is 64 lowercase hex chars.
        return sha256Hex("cullstack-v1:" + raw);
    }

    // ─── Platform reads ────────────────────────────────────────────────────

    private static String readMacOsUuid() throws IOException, InterruptedException {
        // Run ioreg. No need for a real parser — the line we want is:
        //   "IOPlatformUUID" = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX"
        Process p = new ProcessBuilder("/bin/sh", "-c",
                "ioreg -rd1 -c IOPlatformExpertDevice | awk -F'\"' '/IOPlatformUUID/ {print $4}'")
                .redirectErrorStream(true).start();
        // Output is drained before waiting, so the child can't stall on a full pipe buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        boolean done = p.waitFor(5, TimeUnit.SECONDS);
        if (!done) { p.destroyForcibly(); throw new IOException("ioreg timed out"); }
        if (out.isBlank()) throw new IOException("empty IOPlatformUUID");
        return out;
    }

    private static String readWindowsGuid() throws IOException, InterruptedException {
        Process p = new ProcessBuilder("reg", "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        boolean done = p.waitFor(5, TimeUnit.SECONDS);
        if (!done) { p.destroyForcibly(); throw new IOException("reg query timed out"); }
        // Output lines look like:
        //   MachineGuid    REG_SZ    12345678-1234-1234-1234-123456789012
        for (String line : out.split("\\R")) {
            String t = line.trim();
            int sz = t.indexOf("REG_SZ");
            // The first line containing REG_SZ wins; the value is whatever follows that marker.
            if (sz >= 0) return t.substring(sz + "REG_SZ".length()).trim();
        }
        throw new IOException("MachineGuid not found in reg output");
    }

    private static String readLinuxMachineId() throws IOException {
        Path machineId = Path.of("/etc/machine-id");
        if (Files.isReadable(machineId)) {
            String s = Files.readString(machineId).trim();
            // A blank /etc/machine-id falls through to the D-Bus copy instead of hashing an empty
            // value.
            if (!s.isBlank()) return s;
        }
        Path dbusId = Path.of("/var/lib/dbus/machine-id");
        if (Files.isReadable(dbusId)) {
            String s = Files.readString(dbusId).trim();
            if (!s.isBlank()) return s;
        }
        throw new IOException("no machine-id file readable");
    }

    private static String safeHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown-host";
        }
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
