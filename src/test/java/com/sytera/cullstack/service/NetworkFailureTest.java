/*
 * Pins down which exceptions NetworkFailure.isNetworkFailure treats as a dropped or unreachable
 * connection and which as a real answer from the server. The true cases cover JDK socket and TLS
 * types, HttpClient and SSHJ types, gateway statuses 502 to 504 and closed-session wording in
 * messages, and causes buried under wrappers. The false cases are null, a cause chain that loops
 * back on itself, 4xx statuses, a missing local file, a refused login and an SSH host-key
 * mismatch.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLHandshakeException;

import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.jupiter.api.Test;

class NetworkFailureTest {

    @Test
    void jdkSocketFailuresAreTheNetwork() {
        assertTrue(NetworkFailure.isNetworkFailure(new SocketTimeoutException("Read timed out")));
        assertTrue(NetworkFailure.isNetworkFailure(new SocketTimeoutException("Connect timed out")));
        assertTrue(NetworkFailure.isNetworkFailure(new ConnectException("Connection refused")));
        assertTrue(NetworkFailure.isNetworkFailure(new UnknownHostException("seafile.example.com")));
        // EOFException here and ClosedChannelException below carry no message, so they can only be
        // recognised by their type.
        assertTrue(NetworkFailure.isNetworkFailure(new EOFException()));
        assertTrue(NetworkFailure.isNetworkFailure(new SSLHandshakeException("Remote host terminated the handshake")));
        assertTrue(NetworkFailure.isNetworkFailure(new ClosedChannelException()));
    }

    @Test
    void httpClientAndSshjTypesAreTheNetwork() {
        // These types come from Apache HttpClient and SSHJ rather than the JDK, so the classifier
        // must know about both libraries.
        assertTrue(NetworkFailure.isNetworkFailure(new NoHttpResponseException("host:443 failed to respond")));
        assertTrue(NetworkFailure.isNetworkFailure(new ConnectionClosedException("Premature end of chunk")));
        assertTrue(NetworkFailure.isNetworkFailure(new ConnectTimeoutException("Connect to host:443 timed out")));
        assertTrue(NetworkFailure.isNetworkFailure(new TransportException("Broken transport; encountered EOF")));
        assertTrue(NetworkFailure.isNetworkFailure(new ConnectionException("Timeout expired")));
    }

    @Test
    void connectionPoolShutDownIsTheNetwork() {
        // An IllegalStateException is not an IOException, yet the pool-shutdown message still
        // counts, so the check is not limited to IO types.
        assertTrue(NetworkFailure.isNetworkFailure(
                new IllegalStateException("Connection pool shut down")));
    }

    @Test
    void gatewayStatusesAreTheNetwork() {
        // The gateway status appears in different phrasings (after "status", inside "(HTTP 503)",
        // inside "(HTTP 504)"), and each must be recognised from the message text alone.
        assertTrue(NetworkFailure.isNetworkFailure(new IOException("Unexpected status 502 listing /Photos")));
        assertTrue(NetworkFailure.isNetworkFailure(new IOException("Dropbox API x failed (HTTP 503): busy")));
        assertTrue(NetworkFailure.isNetworkFailure(
                new IOException("OneDrive service unavailable (HTTP 504) — Microsoft Graph is temporarily unreachable.")));
    }

    @Test
    void ourOwnClosedSessionWordingIsTheNetwork() {
        // These are plain IOExceptions with no network type anywhere, so only their wording can
        // mark them as a lost connection.
        assertTrue(NetworkFailure.isNetworkFailure(new IOException("SFTP service has been closed")));
        assertTrue(NetworkFailure.isNetworkFailure(new IOException("DropboxService closed")));
        assertTrue(NetworkFailure.isNetworkFailure(new IOException("Operation timed out")));
        assertTrue(NetworkFailure.isNetworkFailure(new IOException("Software caused connection abort")));
    }

    @Test
    void wrappedCausesAreWalked() {
        // The ConnectException sits two levels below the top exception, and the outer exceptions
        // have no network wording, so the check has to follow getCause down the chain.
        assertTrue(NetworkFailure.isNetworkFailure(
                new IOException(new RuntimeException(new ConnectException("No route to host")))));
        Exception socketBuried = new Exception("PROPFIND failed", new SocketTimeoutException("Read timed out"));
        assertTrue(NetworkFailure.isNetworkFailure(new IOException(socketBuried)));
    }

    @Test
    void aLoopingCauseChainEnds() {
        IOException a = new IOException("a");
        IOException b = new IOException("b", a);
        // a and b are now each other's cause, so a walk down getCause would never reach null; it
        // must stop on a repeat, and with no network clue in either exception the answer is false.
        a.initCause(b);
        assertFalse(NetworkFailure.isNetworkFailure(a));
    }

    @Test
    void nullIsNotAFailure() {
        assertFalse(NetworkFailure.isNetworkFailure(null));
    }

    @Test
    void serverAnswersAreNotTheNetwork() {
        // 4xx statuses mean the server was reached and answered, so they must not be treated as a
        // network outage.
        assertFalse(NetworkFailure.isNetworkFailure(new IOException("Unexpected status 403 listing /Private")));
        assertFalse(NetworkFailure.isNetworkFailure(new IOException("Delete failed with status 404")));
        assertFalse(NetworkFailure.isNetworkFailure(
                new IOException("OneDrive GET https://graph/me HTTP 401: expired")));
        assertFalse(NetworkFailure.isNetworkFailure(
                new IOException("Dropbox auth rejected — token invalid or expired")));
        assertFalse(NetworkFailure.isNetworkFailure(new FileNotFoundException("/Volumes/x/y.jpg")));
    }

    @Test
    void aFolderNamedLikeAStatusDoesNotCount() {
        // The real status is 403; the 502 is part of a folder name, so finding a gateway code
        // anywhere in the message is not enough to count it.
        assertFalse(NetworkFailure.isNetworkFailure(
                new IOException("Unexpected status 403 listing /2024/502 photos")));
    }

    @Test
    void rejectedLoginIsNotTheNetwork() {
        // The wrapped UserAuthException marks a refused login, which must win over the wrapper's
        // message and keep the result false.
        IOException auth = new IOException("Exhausted available authentication methods (server accepts: publickey, password)",
                new UserAuthException("Exhausted available authentication methods"));
        assertFalse(NetworkFailure.isNetworkFailure(auth));
    }

    @Test
    void hostKeyMismatchIsNotTheNetwork() {
        // A TransportException counts as network in the earlier case, but this host-key message
        // must not, so the exception type alone cannot decide.
        assertFalse(NetworkFailure.isNetworkFailure(new TransportException(
                "Could not verify `ssh-ed25519` host key with fingerprint `x` for `zork` on port 22022")));
    }
}
