package com.sytera.cullstack.controller;

import com.sytera.cullstack.service.ConnectionProfile;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * sftpProfileFor(address, profiles, connected) returns the name of the saved profile whose host,
 * and port when given, match the address, or null.
 */
class SftpAddressTest {

    private static ConnectionProfile sftp(String name, String host, int port) {
        ConnectionProfile p = new ConnectionProfile(name);
        p.type = ConnectionProfile.Type.SFTP;
        p.sftpHost = host;
        p.sftpPort = port;
        return p;
    }

    /**
     * atlex and zork share port 22022, so only the host tells them apart. "plain" is saved with
     * port 0.
     */
    private final List<ConnectionProfile> saved = List.of(
            sftp("atlex", "atlex.example.com", 22022),
            sftp("zork", "192.168.1.100", 22022),
            sftp("plain", "nas.local", 0));

    /**
     * An address is matched against the HOST the user named, not the first
     * profile that happens to be connected.
     */
    @Test
    void hostPicksTheServerNotTheFirstConnected() {
        Set<String> bothConnected = Set.of("atlex", "zork");
        assertEquals("zork",
                MainController.sftpProfileFor("192.168.1.100:22022", saved, bothConnected));
        // `user@host` names the same server.
        assertEquals("zork",
                MainController.sftpProfileFor("root@192.168.1.100", saved, Set.of("atlex")));
    }

    /** A port given and not matched names no server we know. */
    @Test
    void portMustMatchWhenGiven() {
        // zork's port is 22022, so ":22" gives null even though zork is connected.
        assertNull(MainController.sftpProfileFor("192.168.1.100:22", saved, Set.of("zork")));
        // Host names match case-insensitively.
        assertEquals("plain",
                MainController.sftpProfileFor("NAS.local:22", saved, Set.of()));
    }

    /** An address nobody recognises lights nothing rather than something wrong. */
    @Test
    void unknownHostOpensNothing() {
        assertNull(MainController.sftpProfileFor("other.example.com",
                saved, Set.of("atlex", "zork")));
        // An empty address gives null rather than whichever profile is connected.
        assertNull(MainController.sftpProfileFor("", saved, Set.of("atlex")));
    }

    /** Among profiles on the named host, a connected one wins. */
    @Test
    void connectedProfilePreferredForTheSameHost() {
        var twins = List.of(sftp("a", "h", 22), sftp("b", "h", 22));
        assertEquals("b", MainController.sftpProfileFor("h", twins, Set.of("b")));
        // With neither twin connected, the first in list order is returned.
        assertEquals("a", MainController.sftpProfileFor("h", twins, Set.of()));
    }
}
