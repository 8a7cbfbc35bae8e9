package com.sytera.cullstack.util;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Whether the machine runs on battery, so background work can wait for mains power.
 * Read from {@code pmset -g batt} on macOS, {@code /sys/class/power_supply} on Linux and
 * {@code GetSystemPowerStatus} on Windows. Unknown counts as mains. The answer is cached for
 * 30 seconds, since callers ask often.
 */
public final class PowerSource {

    private static final long TTL_MS = 30_000;

    private static volatile boolean cached;
    private static volatile long cachedAt;

    private PowerSource() {}

    /** True when running on battery; false on mains power or when it can't be told. */
    public static boolean onBattery() {
        long now = System.currentTimeMillis();
        if (cachedAt != 0 && now - cachedAt < TTL_MS) return cached;
        boolean b;
        try {
            if (SystemFiles.isMac()) b = macOnBattery();
            else if (SystemFiles.isWindows()) b = windowsOnBattery();
            else b = linuxOnBattery(Path.of("/sys/class/power_supply"));
        } catch (Throwable e) {
            b = false;
        }
        cached = b;
        cachedAt = now;
        return b;
    }

    /** The first line of {@code pmset -g batt} reads "Now drawing from 'Battery Power'" on battery. */
    private static boolean macOnBattery() throws IOException, InterruptedException {
        Process p = new ProcessBuilder("pmset", "-g", "batt").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroy();
        return out.contains("'Battery Power'");
    }

    /**
     * On battery when no mains or USB supply is online and a battery reports discharging.
     * A desktop (no battery) or a missing tree gives false.
     */
    static boolean linuxOnBattery(Path root) throws IOException {
        if (!Files.isDirectory(root)) return false;
        boolean discharging = false;
        try (DirectoryStream<Path> supplies = Files.newDirectoryStream(root)) {
            for (Path s : supplies) {
                String type = read(s.resolve("type"));
                // A wireless mouse or keyboard battery has scope "Device"; it says nothing about
                // the machine.
                if ("Device".equalsIgnoreCase(read(s.resolve("scope")))) continue;
                if ("Battery".equalsIgnoreCase(type)) {
                    if ("Discharging".equalsIgnoreCase(read(s.resolve("status")))) discharging = true;
                } else if ("1".equals(read(s.resolve("online")))) {
                    return false;
                }
            }
        }
        return discharging;
    }

    private static String read(Path p) {
        try {
            return Files.readString(p, StandardCharsets.UTF_8).trim();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** SYSTEM_POWER_STATUS.ACLineStatus: 0 offline (battery), 1 online, 255 unknown. */
    private static boolean windowsOnBattery() throws Throwable {
        MethodHandle get = Linker.nativeLinker().downcallHandle(
                SymbolLookup.libraryLookup("kernel32", Arena.global())
                        .find("GetSystemPowerStatus").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
        try (Arena arena = Arena.ofConfined()) {
            // Four bytes of flags, then two DWORDs: 12 bytes.
            MemorySegment status = arena.allocate(12, 4);
            if ((int) get.invokeExact(status) == 0) return false;
            return status.get(ValueLayout.JAVA_BYTE, 0) == 0;
        }
    }
}
