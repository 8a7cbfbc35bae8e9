package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Linux reading of /sys/class/power_supply, on a made-up tree. */
class PowerSourceTest {

    private static void supply(Path root, String name, String... fileAndValue) throws IOException {
        Path dir = Files.createDirectories(root.resolve(name));
        for (int i = 0; i < fileAndValue.length; i += 2) {
            Files.writeString(dir.resolve(fileAndValue[i]), fileAndValue[i + 1] + "\n");
        }
    }

    @Test
    void aDischargingBatteryWithoutMainsIsBattery(@TempDir Path root) throws IOException {
        supply(root, "AC", "type", "Mains", "online", "0");
        supply(root, "BAT0", "type", "Battery", "status", "Discharging");
        assertTrue(PowerSource.linuxOnBattery(root));
    }

    @Test
    void mainsOnlineWins(@TempDir Path root) throws IOException {
        supply(root, "AC", "type", "Mains", "online", "1");
        supply(root, "BAT0", "type", "Battery", "status", "Discharging");
        assertFalse(PowerSource.linuxOnBattery(root));
    }

    @Test
    void aWirelessMouseBatteryIsNotTheMachines(@TempDir Path root) throws IOException {
        supply(root, "hid-mouse-battery", "type", "Battery", "scope", "Device", "status", "Discharging");
        assertFalse(PowerSource.linuxOnBattery(root));
        assertFalse(PowerSource.linuxOnBattery(root.resolve("missing")));
    }
}
