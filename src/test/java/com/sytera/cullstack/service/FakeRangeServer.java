package com.sytera.cullstack.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A range-serving HTTP server in miniature: it answers what it is asked,
 * and each defect can be switched on alone — a server that ignores Range,
 * one that sends no Content-Range or claims a wrong start, a short read.
 * Past the end it answers 416.
 */
final class FakeRangeServer {

    final byte[] data;
    /** Answer with the bytes asked for; off, the whole file at 200. */
    boolean honourRange = true;
    /** Put a Content-Range on the 206. */
    boolean sendContentRange = true;
    /** Hand over at most this many bytes whatever was asked. */
    int cap = Integer.MAX_VALUE;
    /** Report a start other than the one asked for — a position claim. */
    long claimStart = -1L;
    /** Requests that actually reached the server. */
    int requests;
    /** Responses aborted by the client. */
    int aborts;
    /** Bytes the server itself offered. */
    long bytesOffered;

    FakeRangeServer(byte[] data) {
        this.data = data;
    }

    HttpRangeReader.Exchange exchange() {
        // from and to are inclusive byte offsets, as in an HTTP Range, and to may lie past the
        // end.
        return (from, to) -> {
            requests++;
            if (!honourRange) {
                bytesOffered += data.length;
                // Ignoring Range sends the whole file at 200 with no Content-Range.
                return response(200, null, String.valueOf(data.length), data);
            }
            if (from >= data.length) {
                // A start at or past the end gets 416 with the total length, as HTTP does.
                return response(416, "bytes */" + data.length, "0", new byte[0]);
            }
            // The request is clamped to the last byte: from 10 to 99 on 50 bytes asks for 40.
            int want = (int) (Math.min(to, data.length - 1) - from + 1);
            // The cap shortens the body, and Content-Length and Content-Range report only what was
            // sent.
            int sent = Math.min(want, cap);
            byte[] body = Arrays.copyOfRange(data, (int) from, (int) from + sent);
            bytesOffered += sent;
            // claimStart changes only the header; the body still starts at from.
            long start = claimStart >= 0 ? claimStart : from;
            String contentRange = sendContentRange
                    ? "bytes " + start + "-" + (start + sent - 1) + "/" + data.length
                    : null;
            return response(206, contentRange, String.valueOf(sent), body);
        };
    }

    private HttpRangeReader.Response response(int status, String contentRange,
                                              String length, byte[] body) {
        return new HttpRangeReader.Response() {
            public int status() { return status; }
            public String header(String name) {
                if ("Content-Range".equalsIgnoreCase(name)) return contentRange;
                if ("Content-Length".equalsIgnoreCase(name)) return length;
                return null;
            }
            public InputStream body() { return new ByteArrayInputStream(body); }
            // Only abort is counted; close does nothing.
            public void abort() { aborts++; }
            public void close() { }
        };
    }
}
