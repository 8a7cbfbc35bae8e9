package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Ratings, labels and IPTC fields written into the image itself or into a
 * sidecar. These pin the reader against both the element and the attribute
 * forms of XMP, and against the legacy IPTC-IIM block.
 */
class EmbeddedXmpImportTest {

    /** Rating and label written as elements inside rdf:Description. */
    private static final String ELEMENT_FORM = """
            <x:xmpmeta xmlns:x="adobe:ns:meta/">
             <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
              <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/">
               <xmp:Rating>4</xmp:Rating>
               <xmp:Label>Pick</xmp:Label>
              </rdf:Description>
             </rdf:RDF>
            </x:xmpmeta>
            """;

    /** Rating and label written as attributes on rdf:Description. */
    private static final String ATTRIBUTE_FORM = """
            <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
             <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
              <rdf:Description rdf:about=""
                xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                xmp:Rating="2"
                xmp:Label="Red"
                crs:Exposure2012="+1.35"/>
             </rdf:RDF>
            </x:xmpmeta>
            """;

    @Test
    void elementFormReadsRatingAndPick() {
        XmpSidecarService.Snapshot snap = XmpSidecarService.parseXmp(ELEMENT_FORM);
        assertEquals(4, snap.stars());
        assertEquals(RatingsStore.Flag.PICK, snap.flag());
        assertNull(snap.color());
    }

    @Test
    void attributeFormReadsRatingAndColourName() {
        XmpSidecarService.Snapshot snap = XmpSidecarService.parseXmp(ATTRIBUTE_FORM);
        assertEquals(2, snap.stars(), "Lightroom's attribute-form rating used to be missed entirely");
        assertEquals(RatingsStore.ColorLabel.RED, snap.color(), "a colour name in xmp:Label is a colour label");
        assertNull(snap.flag());
    }

    @Test
    void minusOneIsAReject() {
        // Removing the label leaves the rating of -1 as the only source of the reject. The star
        // count must then read 0, not -1.
        String rejected = ELEMENT_FORM
                .replace("<xmp:Rating>4</xmp:Rating>", "<xmp:Rating>-1</xmp:Rating>")
                .replace("<xmp:Label>Pick</xmp:Label>", "");
        XmpSidecarService.Snapshot snap = XmpSidecarService.parseXmp(rejected);
        assertEquals(RatingsStore.Flag.REJECT, snap.flag());
        assertEquals(0, snap.stars());
    }

    @Test
    void oldXapPrefixAndBridgeLabelsAreUnderstood() {
        // xap: is the namespace's older prefix.
        // Bridge writes "Approved" as its default green label.
        String old = ATTRIBUTE_FORM.replace("xmp:Rating=", "xap:Rating=")
                .replace("xmp:Label=\"Red\"", "xmp:Label=\"Approved\"");
        XmpSidecarService.Snapshot snap = XmpSidecarService.parseXmp(old);
        assertEquals(2, snap.stars());
        assertEquals(RatingsStore.ColorLabel.GREEN, snap.color(), "Bridge's default label set has fixed colours");
        // A label name outside the known colour set gives null, not a default colour.
        assertNull(XmpSidecarService.colorFromLabelName("Winner"), "an unknown label is not a colour");
    }

    @Test
    void cullstacksOwnColourOutranksTheLabelName() {
        // Cullstack's own ColorLabel field wins over the colour named in xmp:Label.
        String ours = ELEMENT_FORM.replace("<xmp:Label>Pick</xmp:Label>",
                "<xmp:Label>Yellow</xmp:Label><cullstack:ColorLabel>GREEN</cullstack:ColorLabel>");
        XmpSidecarService.Snapshot snap = XmpSidecarService.parseXmp(ours);
        assertEquals(RatingsStore.ColorLabel.GREEN, snap.color());
    }

    @Test
    void embeddedValuesFillOnlyWhatTheUserHasNotSet() {
        var empty = RatingsStore.Rating.EMPTY;
        // A null flag leaves the flag at NONE, and 3 stars and RED fill the empty fields.
        assertEquals(new RatingsStore.Rating(3, RatingsStore.Flag.NONE, RatingsStore.ColorLabel.RED),
                RatingsStore.fillUnset(empty, 3, null, RatingsStore.ColorLabel.RED));

        // My explicit choices and my colour are never overwritten.
        var mine = new RatingsStore.Rating(5, RatingsStore.Flag.PICK, RatingsStore.ColorLabel.NONE);
        // ColorLabel.NONE counts as unset, so BLUE fills it. Stars and flag that are already set
        // are kept.
        assertEquals(new RatingsStore.Rating(5, RatingsStore.Flag.PICK, RatingsStore.ColorLabel.BLUE),
                RatingsStore.fillUnset(mine, 2, RatingsStore.Flag.REJECT, RatingsStore.ColorLabel.BLUE),
                "stars and flag I gave are kept; only the empty colour is filled");

        // A reject I gave here is not undone by a heart in Photos.
        var rejected = new RatingsStore.Rating(0, RatingsStore.Flag.REJECT, RatingsStore.ColorLabel.NONE);
        assertEquals(rejected, RatingsStore.fillUnset(rejected, null, RatingsStore.Flag.PICK, null),
                "a heart in Photos never undoes a reject given here");

        // Zero stars and an absent flag are "no information", not a value.
        assertEquals(empty, RatingsStore.fillUnset(empty, 0, null, null), "a zero rating is not a value");
        assertEquals(empty, RatingsStore.fillUnset(empty, null, null, null));
    }

    @Test
    void packetIsFoundInsideAJpeg() throws Exception {
        java.io.File tmp = java.io.File.createTempFile("rated", ".jpg");
        tmp.deleteOnExit();
        // Craft a minimal JPEG: SOI, one APP1 XMP segment carrying the packet,
        // EOI. No real image data is needed to find the segment.
        var out = new java.io.ByteArrayOutputStream();
        // SOI marker.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8});
        // In APP1, the XMP namespace identifier and a NUL byte come before the packet text.
        byte[] packet = ("http://ns.adobe.com/xap/1.0/\0" + ATTRIBUTE_FORM).getBytes(StandardCharsets.UTF_8);
        // A JPEG segment length counts its own two bytes but not the marker. For example, a
        // 600-byte packet gives 602 = 0x025A, written high byte first. The byte casts keep only
        // the low 8 bits, so the packet must stay under 65534 bytes.
        int segLen = packet.length + 2;
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (segLen >> 8), (byte) segLen});
        out.write(packet);
        // EOI marker.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD9});
        java.nio.file.Files.write(tmp.toPath(), out.toByteArray());

        String found = EmbeddedXmp.packetOf(tmp);
        assertNotNull(found);
        XmpSidecarService.Snapshot snap = XmpSidecarService.parseXmp(found);
        assertEquals(2, snap.stars());
        assertEquals(RatingsStore.ColorLabel.RED, snap.color());
    }

    @Test
    void headScanFindsAPacketInAnUnknownContainer() throws Exception {
        // A packet lying in the clear inside a container the reader has no
        // dedicated parser for.
        java.io.File tmp = java.io.File.createTempFile("oddbox", ".cr3");
        tmp.deleteOnExit();
        // 4 KiB of zeros on each side, so the packet sits in neither the first nor the last bytes
        // of the file.
        byte[] pad = new byte[4096];
        java.nio.file.Files.write(tmp.toPath(), concat(pad,
                ELEMENT_FORM.getBytes(StandardCharsets.UTF_8), pad));

        String found = EmbeddedXmp.packetOf(tmp);
        assertNotNull(found);
        assertEquals(4, XmpSidecarService.parseXmp(found).stars());

        // And a file with no packet at all says so, rather than inventing one.
        java.io.File plain = java.io.File.createTempFile("plain", ".cr3");
        plain.deleteOnExit();
        java.nio.file.Files.write(plain.toPath(), pad);
        // Zeros alone must give null.
        assertNull(EmbeddedXmp.packetOf(plain));
    }

    @Test
    void sidecarReaderSharesTheParser() throws Exception {
        // A sidecar file goes through the same parser.
        java.io.File xmp = java.io.File.createTempFile("lightroom", ".xmp");
        xmp.deleteOnExit();
        // A sidecar file starts with an XML declaration before the packet, unlike an embedded
        // packet.
        java.nio.file.Files.writeString(xmp.toPath(), "<?xml version=\"1.0\"?>\n" + ATTRIBUTE_FORM);
        XmpSidecarService.Snapshot snap = XmpSidecarService.readAll(xmp);
        assertNotNull(snap);
        assertEquals(2, snap.stars());
        assertEquals(RatingsStore.ColorLabel.RED, snap.color());
    }

    @Test
    void iptcAttributeFormIsRead() {
        String withIptc = ATTRIBUTE_FORM.replace("xmp:Label=\"Red\"",
                "xmp:Label=\"Red\" xmlns:photoshop=\"http://ns.adobe.com/photoshop/1.0/\" "
                        + "photoshop:City=\"New York\" photoshop:State=\"NY\" photoshop:Headline=\"Skyline\"");
        var rec = XmpSidecarService.parseIptc(withIptc);
        assertEquals("New York", rec.city());
        assertEquals("NY", rec.state());
        assertEquals("Skyline", rec.headline());
        assertNull(rec.country());
    }

    @Test
    void iptcFillsBlanksOnly() {
        var mine = IptcStore.Record.EMPTY.with(IptcStore.Field.CITY, "Boston");
        var embedded = IptcStore.Record.EMPTY.with(IptcStore.Field.CITY, "New York")
                .with(IptcStore.Field.COUNTRY, "USA");
        var merged = IptcStore.filled(mine, embedded);
        assertEquals("Boston", merged.city(), "the city I typed stays");
        assertEquals("USA", merged.country(), "the country I never gave is filled");
    }

    /**
     * The legacy shape: no packet, just an IPTC-IIM 8BIM resource.
     */
    @Test
    void legacyPhotoshopIptcBlockIsRead() throws Exception {
        // Two IIM datasets: 2:90 city (New York), 2:80 by-line (Ann).
        var iim = new java.io.ByteArrayOutputStream();
        // IIM dataset: the 0x1C tag marker, record 2, dataset 0x5A (90), then a two-byte
        // big-endian length of 8, which is "New York".length().
        iim.write(new byte[] {0x1C, 0x02, 0x5A, 0x00, 0x08});
        iim.write("New York".getBytes(StandardCharsets.US_ASCII));
        // Dataset 0x50 (80), length 3 for "Ann".
        iim.write(new byte[] {0x1C, 0x02, 0x50, 0x00, 0x03});
        iim.write("Ann".getBytes(StandardCharsets.US_ASCII));
        byte[] iimBytes = iim.toByteArray();

        // Wrap it in an 8BIM resource block (ID 0x0404 = IPTC-NAA).
        var irb = new java.io.ByteArrayOutputStream();
        // An APP13 payload opens with "Photoshop 3.0" and a NUL.
        irb.write("Photoshop 3.0\0".getBytes(StandardCharsets.US_ASCII));
        irb.write("8BIM".getBytes(StandardCharsets.US_ASCII));
        // Resource ID 0x0404.
        irb.write(new byte[] {0x04, 0x04});
        // The empty resource name, a Pascal string: a zero length byte and one pad byte to keep it
        // even.
        irb.write(new byte[] {0x00, 0x00});
        // Four-byte big-endian size. Only the low byte is set because the IIM block here is 13 + 8
        // = 21 bytes. Anything over 255 would wrap.
        irb.write(new byte[] {0x00, 0x00, 0x00, (byte) iimBytes.length});
        irb.write(iimBytes);
        // Resource data is padded to an even length, so these 21 bytes get one zero byte.
        if (iimBytes.length % 2 == 1) irb.write(0);
        byte[] irbBytes = irb.toByteArray();

        // Park it in a JPEG APP13 segment.
        var jpeg = new java.io.ByteArrayOutputStream();
        jpeg.write(new byte[] {(byte) 0xFF, (byte) 0xD8});
        int segLen = irbBytes.length + 2;
        // FF ED is APP13. The length is counted the same way as for APP1.
        jpeg.write(new byte[] {(byte) 0xFF, (byte) 0xED, (byte) (segLen >> 8), (byte) segLen});
        jpeg.write(irbBytes);
        jpeg.write(new byte[] {(byte) 0xFF, (byte) 0xD9});

        java.io.File tmp = java.io.File.createTempFile("legacy-iptc", ".jpg");
        tmp.deleteOnExit();
        java.nio.file.Files.write(tmp.toPath(), jpeg.toByteArray());

        // With no APP1 segment there is no packet. The IIM block is read only through
        // legacyIptcOf.
        assertNull(EmbeddedXmp.packetOf(tmp), "no XMP in this file");
        var rec = EmbeddedXmp.legacyIptcOf(tmp);
        assertNotNull(rec);
        assertEquals("New York", rec.city());
        assertEquals("Ann", rec.creator());
    }

    private static byte[] concat(byte[]... parts) {
        var out = new java.io.ByteArrayOutputStream();
        // writeBytes declares no IOException, which keeps this helper free of a throws clause.
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
