package com.sytera.cullstack.service;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Decides whether a failure was caused by a lost or unusable connection.
 *
 * <ul>
 *   <li><b>typed</b> network failures — socket / channel / host-resolution / SSL / interruption,
 *       half-read streams (EOF), and the client libraries' own connection exceptions (by class
 *       <em>name</em>, so no library jar is needed on the compile path);</li>
 *   <li><b>connection-shaped messages</b> — phrases and gateway statuses found in the message text.</li>
 * </ul>
 *
 * Library connection exceptions whose message mentions a host key are not counted as network
 * failures.
 */
public final class NetworkFailure {

    private NetworkFailure() {}

    /** Phrases, matched case-insensitively, that a connection failure carries. */
    private static final List<String> PHRASES = List.of(
            "socket closed", "connection reset", "connection closed", "connection refused",
            "connection abort", "broken pipe", "channel closed", "stream closed", "pipe closed",
            "not connected", "disconnected", "connection pool shut down",
            "timed out", "timeout",
            "no route to host", "network is unreachable", "network is down", "host is down",
            "host is unreachable", "unreachable", "nodename nor servname",
            "name or service not known", "temporary failure in name resolution", "unable to resolve host",
            "unexpected end of stream", "remote host closed", "failed to respond",
            "request execution failed", "bad gateway", "service unavailable", "gateway timeout",
            "service closed", "has been closed");

    /** A 502, 503 or 504 status carried as text. */
    private static final Pattern GATEWAY_STATUS = Pattern.compile("(?:status|http)\\s*50[234]\\b");

    /**
     * The client libraries' connection exceptions, by class <em>name</em> so they never become a
     * compile-time dependency.
     */
    private static final Set<String> TYPES = Set.of(
            "org.apache.http.ConnectionClosedException",
            "org.apache.http.NoHttpResponseException",
            "org.apache.http.conn.ConnectTimeoutException",
            "org.apache.http.conn.HttpHostConnectException",
            "org.apache.http.conn.ConnectionPoolTimeoutException",
            "net.schmizz.sshj.transport.TransportException",
            "net.schmizz.sshj.connection.ConnectionException");

    /**
     * Whether this failure is a lost connection anywhere up the cause chain. The identity set and
     * depth cap bound a cyclic or very long chain.
     */
    public static boolean isNetworkFailure(Throwable e) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The walk ends on a null cause, on a throwable already visited (a cyclic chain), or after
        // 12 links, and it stops at the first link that matches either tier.
        for (Throwable c = e; c != null && seen.add(c) && seen.size() <= 12; c = c.getCause()) {
            if (byType(c) || byMessage(c.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static boolean byType(Throwable c) {
        // SocketTimeoutException is an InterruptedIOException, so read and connect timeouts are
        // caught here without a message check.
        if (c instanceof SocketException || c instanceof InterruptedIOException
                || c instanceof UnknownHostException || c instanceof EOFException
                || c instanceof ClosedChannelException || c instanceof UnresolvedAddressException) {
            return true;
        }
        if (c instanceof SSLException) return true;
        // Walking superclasses lets a subclass of a listed library type match too. The walk stops
        // before Throwable because no listed name lies above it.
        for (Class<?> k = c.getClass(); k != null && k != Throwable.class; k = k.getSuperclass()) {
            if (TYPES.contains(k.getName())) {
                // The host-key exclusion only answers the type tier. The caller still runs the
                // message tier on the same link, so "connection closed" in such a message still
                // counts. A null message becomes "null" and is counted.
                return !String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("host key");
            }
        }
        return false;
    }

    /** The message tier alone: whether the text carries a known connection phrase or gateway status. */
    static boolean byMessage(String message) {
        if (message == null || message.isEmpty()) return false;
        // Locale.ROOT keeps lowercasing independent of the default locale, so "TIMEOUT" always
        // becomes "timeout".
        String m = message.toLowerCase(Locale.ROOT);
        for (String p : PHRASES) {
            // This is a substring test, so short phrases are broad: "timeout" also matches
            // "timeouts", and "unreachable" matches every longer unreachable phrase.
            if (m.contains(p)) return true;
        }
        // On the lowercased text, "Status 503" and "HTTP504" match. "HTTP 5030" does not match
        // because of \b, and "HTTP/1.1 503" does not match because of the version text.
        return GATEWAY_STATUS.matcher(m).find();
    }
}
