package com.sytera.cullstack.service;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a photo's EMBEDDED metadata: the raw XMP packet and the legacy IPTC-IIM
 * fields.
 */
public final class EmbeddedXmp {
    private EmbeddedXmp() {}

    /** The photo's embedded XMP packet (<code>x:xmpmeta...</code> XML), or {@code null}
     *  when absent. metadata-extractor first, byte-scan fallback for packets it
     *  doesn't deliver. Never throws. */
    public static String packetOf(File photo) {
        // Missing or empty files give null without touching any reader.
        if (photo == null || !photo.isFile() || photo.length() == 0L) return null;
        try {
            Metadata md = ImageMetadataReader.readMetadata(photo);
            for (XmpDirectory dir : md.getDirectoriesOfType(XmpDirectory.class)) {
                XMPMeta meta = dir.getXMPMeta();
                if (meta == null) continue;
                // The packet wrapper is omitted so the result starts at x:xmpmeta, the same shape
                // scanHead returns.
                String packet = XMPMetaFactory.serializeToString(meta,
                        new SerializeOptions().setOmitPacketWrapper(true));
                // The first directory with a non-blank packet wins.
                if (packet != null && !packet.isBlank()) return packet;
            }
        } catch (Throwable ignored) {
            // Fall through to the byte scan.
        }
        // Also reached when the reader finds no XMP directory or only blank ones.
        return scanHead(photo);
    }

    /** Maximum bytes scanned from the head when reading for a packet. */
    static final int SCAN_LIMIT = 1 << 20; // 1 MiB

    /** Scan the head of the photo's bytes for an {@code <x:xmpmeta} packet and return
     *  exactly that span (open tag through {@code </x:xmpmeta>}), or {@code null} when
     *  none is found within {@link #SCAN_LIMIT}. */
    static String scanHead(File photo) {
        // The cast stays in range because the length is capped at SCAN_LIMIT; smaller files are
        // read whole.
        byte[] head = new byte[(int) Math.min(photo.length(), SCAN_LIMIT)];
        try (RandomAccessFile raf = new RandomAccessFile(photo, "r")) {
            // A file that shrank since length() was taken fails readFully and yields null.
            raf.readFully(head);
        } catch (Exception e) {
            return null;
        }
        int start = indexOf(head, OPEN, 0);
        if (start < 0) return null;
        // The close tag is searched from the open tag on, so one appearing earlier is ignored.
        int end = indexOf(head, CLOSE, start);
        if (end < 0) return null; // truncated packet we'd rather not half-parse
        // Length runs through the close tag: start 100, end 500 gives 500 + 12 - 100 = 412 bytes.
        return new String(head, start, end + CLOSE.length - start, StandardCharsets.UTF_8);
    }

    // Packet delimiters for the byte scan.
    private static final byte[] OPEN = "<x:xmpmeta".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CLOSE = "</x:xmpmeta>".getBytes(StandardCharsets.US_ASCII);

    /**
     * The legacy IPTC-IIM fields a photo carries inside its own bytes.
     * Returns {@code null} when nothing is present or the photo can't be read;
     * never throws.
     */
    static IptcStore.Record legacyIptcOf(File photo) {
        if (photo == null || !photo.isFile() || photo.length() == 0L) return null;
        try {
            IptcDirectory iptc = ImageMetadataReader.readMetadata(photo)
                    .getFirstDirectoryOfType(IptcDirectory.class);
            if (iptc == null) return null;
            // The record is rebuilt through with; blank tags leave it unchanged.
            IptcStore.Record rec = IptcStore.Record.EMPTY;
            rec = put(rec, IptcStore.Field.TITLE, iptc, IptcDirectory.TAG_OBJECT_NAME);
            rec = put(rec, IptcStore.Field.HEADLINE, iptc, IptcDirectory.TAG_HEADLINE);
            rec = put(rec, IptcStore.Field.COPYRIGHT, iptc, IptcDirectory.TAG_COPYRIGHT_NOTICE);
            rec = put(rec, IptcStore.Field.CREATOR, iptc, IptcDirectory.TAG_BY_LINE);
            rec = put(rec, IptcStore.Field.CREDIT, iptc, IptcDirectory.TAG_CREDIT);
            rec = put(rec, IptcStore.Field.SOURCE, iptc, IptcDirectory.TAG_SOURCE);
            rec = put(rec, IptcStore.Field.DATE_CREATED, iptc, IptcDirectory.TAG_DATE_CREATED);
            rec = put(rec, IptcStore.Field.CITY, iptc, IptcDirectory.TAG_CITY);
            rec = put(rec, IptcStore.Field.STATE, iptc, IptcDirectory.TAG_PROVINCE_OR_STATE);
            rec = put(rec, IptcStore.Field.COUNTRY, iptc, IptcDirectory.TAG_COUNTRY_OR_PRIMARY_LOCATION_NAME);
            rec = put(rec, IptcStore.Field.LOCATION, iptc, IptcDirectory.TAG_SUB_LOCATION);
            rec = put(rec, IptcStore.Field.JOB_ID, iptc, IptcDirectory.TAG_ORIGINAL_TRANSMISSION_REFERENCE);
            // A directory whose mapped tags are all blank counts as absent, same as no directory.
            return rec.isEmpty() ? null : rec;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static IptcStore.Record put(IptcStore.Record rec, IptcStore.Field field,
                                        IptcDirectory iptc, int tag) {
        String v = iptc.getString(tag);
        return v == null || v.isBlank() ? rec : rec.with(field, v.trim());
    }

    /** Index of {@code needle} within {@code hay} at or after {@code from}, else -1. */
    private static int indexOf(byte[] hay, byte[] needle, int from) {
        // A negative from is clamped to 0; the bound stops before the needle would run past the
        // end.
        for (int i = Math.max(0, from); i + needle.length <= hay.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) { match = false; break; }
            }
            if (match) return i;
        }
        return -1;
    }
}
