package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * Writes CullStack's records into the photo's own JPEG bytes (XMP APP1). For
 * JPEG-format photos only.
 *
 * <p>Safety model:</p>
 * <ul>
 *   <li>Gated by {@link #forced} when set, otherwise by the embed opt-in together with
 *       the sidecar permission.</li>
 *   <li>Every rewrite is verified: the image bytes (from SOS to EOI) must be untouched,
 *       and the rewritten XMP must read back non-empty. Any miss throws and the
 *       original file stays in place.</li>
 * </ul>
 */
public final class EmbeddedXmpWriter {
    private EmbeddedXmpWriter() {}

    /** Override for {@link #writesOriginals}; {@code null} lets the preferences decide. */
    static volatile Boolean forced;

    /** Whether the embed-write approach is in effect at all — the override when set,
     *  otherwise the opt-in with the sidecar permission on. */
    public static boolean writesOriginals() {
        // The volatile is read once so the null check and the value used agree.
        Boolean forced = EmbeddedXmpWriter.forced;
        return forced != null ? forced.booleanValue()
                : AppPreferences.isEmbedOriginalJpegs() && XmpSidecarService.allowed();
    }

    /** Whether the photo is a JPEG (magic FF D8 FF) — the one format the direct
     *  write-back touches. */
    public static boolean supports(File photo) {
        if (photo == null || !photo.isFile()) return false;
        try (InputStream in = Files.newInputStream(photo.toPath())) {
            // Files shorter than three bytes give a short array and are rejected.
            byte[] head = in.readNBytes(3);
            return head.length == 3
                    && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Write {@code item}'s annotations into the photo's own XMP APP1 segment,
     * replacing any packet already there. An empty packet removes the existing one.
     * Returns {@code true} when the bytes were rewritten, {@code false} when writing
     * isn't allowed or there is nothing to write or remove.
     *
     * @throws IOException on read/write failure or a failed verification; the original
     *         file is left untouched whenever this throws before the move.
     */
    public static boolean write(File photo, FileItem item) throws IOException {
        // Only the sidecar permission is checked here, not the embed opt-in of writesOriginals.
        if (!XmpSidecarService.allowed()) return false;
        String existing;
        try {
            // A photo whose XMP can't be read aborts before any temp file exists.
            existing = Imaging.getXmpXml(photo);
        } catch (Exception e) {
            throw new IOException("can't read " + photo.getName() + ": " + e.getMessage(), e);
        }
        // Same packet the sidecar gets.
        String packet = XmpSidecarService.packetFor(existing, photo, item);
        if (packet == null) return false;
        String xmlPacket = asPacket(packet);
        // An empty packet with no existing packet would rewrite the file for nothing.
        if (xmlPacket.isEmpty() && (existing == null || existing.isBlank())) return false; // nothing there, nothing to take away

        // Taken before the rewrite so the folder's date order survives.
        long mtime = photo.lastModified();
        // Same directory as the photo so the final move stays on one file system and can be
        // atomic; the UUID keeps concurrent writes apart.
        File tmp = new File(photo.getParentFile(), "." + photo.getName() + ".cullstack-" + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                JpegXmpRewriter rewriter = new JpegXmpRewriter();
                if (xmlPacket.isEmpty()) {
                    rewriter.removeXmpXml(photo, out);
                } else {
                    rewriter.updateXmpXml(photo, out, xmlPacket);
                }
            } catch (IOException e) {
                // IOException passes through unchanged; anything else is wrapped so callers see
                // one exception type.
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
            // Hard gate: the image data must be untouched.
            if (!sameImageData(photo, tmp)) {
                throw new IOException("the rewritten photo's image data differs; original kept");
            }
            // Verify the metadata actually took.
            if (!xmlPacket.isEmpty()) {
                String after;
                try {
                    after = Imaging.getXmpXml(tmp);
                } catch (Exception e) {
                    after = null;
                }
                if (after == null || after.isBlank()) {
                    throw new IOException("the metadata didn't take; original kept");
                }
            }
            tmp.setLastModified(mtime); // preserve the photo's date in the folder
            replace(tmp, photo);
        } finally {
            // After a successful move tmp is gone and this does nothing; on any failure it drops
            // the partial file.
            Files.deleteIfExists(tmp.toPath());
        }
        // The photo's bytes changed on purpose; refresh its fingerprint.
        Fingerprints.ensure(photo);
        return true;
    }

    /** Replace {@code dest} with {@code tmp} (atomically where supported), with a
     *  bounded retry for transient file locks — up to 20 retries with a growing
     *  backoff (50 ms × attempt), interrupt-aware. */
    private static void replace(File tmp, File dest) throws IOException {
        // Attempts 0 to 20 make up to 21 moves; sleeps run 50, 100, ... 1000 ms, about 10.5 s in
        // all.
        for (int attempt = 0; ; attempt++) {
            try {
                try {
                    Files.move(tmp.toPath(), dest.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Fallback when the file system can't rename atomically.
                    Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (FileSystemException e) {
                // Only FileSystemException is retried, which covers files held by another process;
                // other IOExceptions propagate at once.
                if (attempt >= 20) throw e;
                try {
                    Thread.sleep(50L * (attempt + 1));
                } catch (InterruptedException ie) {
                    // Restore the interrupt flag and give up with the original error.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** A bare {@code <x:xmpmeta ...>} packet wrapped as the standard {@code <?xpacket?>}
     *  document. A leading XML declaration is dropped; a whole xpacket document passes
     *  through. Empty stays empty (= remove packet). */
    static String asPacket(String xmp) {
        if (xmp.isEmpty()) return xmp;
        String body = xmp.strip();
        // Everything up to the declaration's closing ?> is dropped.
        if (body.startsWith("<?xml")) body = body.substring(body.indexOf("?>") + 2).strip();
        if (body.startsWith("<?xpacket")) return body;
        // end="w" marks the packet as writable in place.
        return "<?xpacket begin=\"\ufeff\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
                + body + "\n<?xpacket end=\"w\"?>";
    }

    /** The bytes from the SOS marker through the end of the file must be
     *  identical — the rewrite touches metadata segments only. */
    static boolean sameImageData(File a, File b) throws IOException {
        byte[] ba = Files.readAllBytes(a.toPath());
        byte[] bb = Files.readAllBytes(b.toPath());
        // The SOS offsets may differ because metadata segments change size; only the tails are
        // compared.
        int ea = scanStart(ba), eb = scanStart(bb);
        if (ea < 0 || eb < 0 || ba.length - ea != bb.length - eb) return false;
        return Arrays.equals(ba, ea, ba.length, bb, eb, bb.length);
    }

    /** Offset of the SOS marker, or -1 when the segment walk fails. */
    private static int scanStart(byte[] jpeg) {
        // Starts past the SOI marker FF D8.
        int i = 2;
        // Each step needs the marker pair plus a two-byte length.
        while (i + 4 <= jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) return -1;
            int marker = jpeg[i + 1] & 0xFF;
            if (marker == 0xDA) return i; // SOS — the image data follows the header
            // These markers carry no length field: SOI, TEM and RST0 to RST7.
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += 2; // standalone markers
                continue;
            }
            // The big-endian length counts itself but not the marker: FF E1 00 10 moves i by 2 +
            // 16 = 18.
            int len = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            // Anything under 2 can't be valid and would stall or reverse the walk.
            if (len < 2) return -1;
            i += 2 + len;
        }
        // Ran off the end without finding SOS.
        return -1;
    }
}
