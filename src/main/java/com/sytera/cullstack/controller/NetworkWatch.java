package com.sytera.cullstack.controller;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * The connection watchdog. Only MEASURING lives here: every few seconds it
 * checks whether a real network interface has a host address and which SFTP
 * services report a dead transport, then hands both to
 * {@link MainController#onNetworkTick} on the FX thread. The consequences
 * stay with the controller.
 */
final class NetworkWatch {
    /** The watch period. */
    private static final long PERIOD_SECONDS = 3;

    /** Interface-name prefixes that are no real network (loopback has its
     *  own flag; the rest are tunnel, bridge, VM and container interfaces). */
    private static final List<String> NOT_A_NETWORK = List.of(
            "utun", "awdl", "llw", "bridge", "vmnet", "vboxnet", "docker",
            "veth", "anpi", "gif", "stf");

    private final MainController mc;
    /**
     * A daemon thread, so the watch never keeps the JVM alive. One thread, so ticks never overlap.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "network-watch");
        t.setDaemon(true);
        return t;
    });

    NetworkWatch(MainController mc) {
        this.mc = mc;
    }

    void start() {
        // Fixed delay: the first tick comes after 3 s, and each next one 3 s after the previous
        // tick ends, so a slow tick never stacks.
        timer.scheduleWithFixedDelay(this::tick, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /** Measures (off-FX), then hands the result to the main window. */
    private void tick() {
        // An exception escaping a scheduled task would cancel all later runs. Catching Throwable
        // keeps the schedule alive.
        try {
            boolean up = networkUp();
            List<String> dead = mc.sftpServices.entrySet().stream()
                    .filter(e -> !e.getValue().transportAlive())
                    .map(Map.Entry::getKey)
                    .toList();
            Platform.runLater(() -> mc.onNetworkTick(up, dead));
        } catch (Throwable t) {
            // The watchdog must survive anything; the next tick measures again.
        }
    }

    /** Whether any real interface has a host address. Loopback and
     *  link-local addresses count as no host address. */
    static boolean networkUp() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the host has no interfaces.
            if (ifaces == null) return false;
            for (NetworkInterface nif : Collections.list(ifaces)) {
                if (!nif.isUp() || nif.isLoopback() || nif.isVirtual() || nif.isPointToPoint()) {
                    continue;
                }
                String name = nif.getName();
                // By prefix, so "utun3" or "docker0" is skipped, while "en0" is checked.
                if (NOT_A_NETWORK.stream().anyMatch(name::startsWith)) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true; // on an enumeration error, assume the network is up
        }
    }
}
