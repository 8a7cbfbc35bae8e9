package com.sytera.cullstack.service;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore.ColorLabel;
import com.sytera.cullstack.service.RatingsStore.Flag;
import com.sytera.cullstack.service.RatingsStore.Tag;
import com.sytera.cullstack.util.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the standard {@code <stem>.xmp} sidecar of media files:
 * rating, pick/reject label, color label, tags, comment and IPTC fields.
 * An existing sidecar is merged, so fields Cullstack does not own survive.
 */
public final class XmpSidecarService {

    private static final Logger log = LoggerFactory.getLogger(XmpSidecarService.class);

    private XmpSidecarService() {}

    /**
     * The standard XMP sidecar path for a media file: its stem plus
     * {@code .xmp} in the same folder ({@code A001_C014.mov} →
     * {@code A001_C014.xmp}). Null for a null input.
     */
    public static java.io.File sidecarFor(java.io.File file) {
        if (file == null) return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is dropped and a leading dot is kept: "a.b.mov" gives "a.b.xmp"
        // and ".hidden" gives ".hidden.xmp".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        // With no parent directory the sidecar path is resolved relative to the working directory.
        return new java.io.File(file.getParentFile(), stem + ".xmp");
    }

    /**
     * Move or copy step for the file organizer: carry source's sidecar to
     * target. The sidecar is copied unless the target already has one and
     * shares its stem with other media; then it only counts as carried when
     * both files are byte-identical. When nothing was carried the target's
     * sidecar is written from the stores instead. On a move
     * (deleteSource) the source sidecar is removed once it was carried and
     * no other media file still shares it.
     */
    public static void carry(java.io.File source, java.io.File target, boolean deleteSource) {
        java.io.File src = sidecarFor(source);
        java.io.File dst = sidecarFor(target);
        // Equal paths mean source and target share a stem in the same folder and therefore already
        // share one sidecar.
        if (src == null || dst == null || src.equals(dst)) return;
        synchronized (carryLock(dst)) {
            try {
                // Paths that differ but name one file (a folder alias) already share the sidecar too.
                if (src.isFile() && dst.isFile() && Files.isSameFile(src.toPath(), dst.toPath())) return;
                // copied: the source sidecar was byte-carried to the target.
                // agreed: the target already carries an identical sidecar
                boolean copied = false;
                boolean agreed = false;
                if (src.isFile()) {
                    // The target's sidecar is also used by other media with the same stem, so
                    // overwriting it would change their marks; instead it only counts as carried
                    // when it is already byte-identical.
                    if (dst.isFile() && hasPartner(target)) {
                        // Files.mismatch returns -1 only when both files have the same length and
                        // content.
                        agreed = Files.mismatch(src.toPath(), dst.toPath()) == -1L;
                    } else {
                        // REPLACE_EXISTING covers a target sidecar that no other media shares.
                        // COPY_ATTRIBUTES keeps the source's timestamps.
                        java.nio.file.Files.copy(src.toPath(), dst.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                                java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                        copied = true;
                    }
                }
                if (!copied && !agreed) {
                    // nothing landed at target: refresh an existing sidecar
                    // when there is data, or start one if sidecars are on
                    if (dst.isFile() && dataOf(target, null).any()) {
                        write(target, null);
                    } else if (!dst.isFile() && writesSidecars()) {
                        write(target, null);
                    }
                }
                // move: drop the source sidecar only when it traveled or
                // already agrees at the target, and no partner still uses it
                if (deleteSource && (copied || agreed) && !hasPartner(source)) {
                    java.nio.file.Files.deleteIfExists(src.toPath());
                }
            } catch (IOException e) {
                // A failure is only logged, so the organizer's move or copy of the media itself
                // goes ahead.
                log.warn("XMP sidecar carry failed " + src + " -> " + dst + ": " + e.getMessage());
            }
        }
    }

    /** Stripes for {@link #carryLock}. */
    private static final Object[] CARRY_LOCKS;

    /** Test overrides for {@link #writesSidecars} and {@link #allowed}; null = use the real settings. */
    static volatile Boolean forcedWrite;
    /**
     * Volatile so that a value set by a test thread is seen by worker threads.
     */
    static volatile Boolean forcedAllowed;

    private static final String CULLSTACK_NS = "https://cullstack.com/xmp/1.0/";
    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String EXIF_NS = "http://ns.adobe.com/exif/1.0/";
    private static final String XMP_NS = "http://ns.adobe.com/xap/1.0/";
    private static final String PS_NS = "http://ns.adobe.com/photoshop/1.0/";

    /** Fields Cullstack rewrites on every merge, removed before the generated block is applied. */
    private static final String[][] OWNED = {
            {XMP_NS, "Rating"},
            {XMP_NS, "Label"},
            {PS_NS, "Urgency"},
    };

    /** Namespaces a sidecar written only by Cullstack may contain. */
    private static final Set<String> OWN_NAMESPACES = Set.of(
            "adobe:ns:meta/", RDF_NS,
            "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2000/xmlns/", XMP_NS,
            "http://purl.org/dc/elements/1.1/", "http://ns.adobe.com/lightroom/1.0/",
            PS_NS, "http://ns.adobe.com/xap/1.0/rights/",
            "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/", EXIF_NS,
            CULLSTACK_NS);

    static {
        CARRY_LOCKS = new Object[64];
        for (int i = 0; i < CARRY_LOCKS.length; i++) CARRY_LOCKS[i] = new Object();
    }

    /**
     * The lock guarding {@code dst}'s sidecar against concurrent carries.
     * Striped by the sidecar's path so unrelated files rarely contend.
     */
    private static Object carryLock(java.io.File dst) {
        // The key is lowercased so that paths differing only in letter case share a stripe, as
        // they can name the same file on case-insensitive file systems.
        String key = dst.getAbsolutePath().toLowerCase(Locale.ROOT);
        // floorMod keeps the index in 0..63 for negative hash codes, e.g. a hash of -7 maps to
        // stripe 57.
        return CARRY_LOCKS[Math.floorMod(key.hashCode(), CARRY_LOCKS.length)];
    }

    /**
     * Bring the sidecar shared by a group of same-stem files in line with the
     * first existing group member that has any data. An existing sidecar that
     * already agrees is left alone; a missing one is only created when
     * sidecar writing is on.
     */
    public static void settleSidecar(List<java.io.File> group) {
        if (group == null || group.isEmpty()) return;
        java.io.File sc = sidecarFor(group.get(0));
        if (sc == null) return;
        java.io.File source = null;
        Data data = null;
        for (java.io.File f : group) {
            if (!f.isFile()) continue;
            Data candidate = dataOf(f, null);
            if (candidate.any()) {
                source = f;
                data = candidate;
                break;
            }
        }
        if (source == null) return; // no data among the group
        if (sc.isFile()) {
            Snapshot snap = readAll(sc);
            // A null snapshot means the file was blank or unreadable. It falls through to a write,
            // which leaves an unparseable file untouched.
            if (snap != null && agrees(snap, data)) return;
            write(source, null);
        } else if (writesSidecars()) {
            write(source, null);
        }
    }

    /** Whether a read-back sidecar holds exactly {@code data}'s marks, tags, comment and IPTC. */
    private static boolean agrees(Snapshot snap, Data data) {
        // Absent fields are normalised to their defaults, so a sidecar with no rating agrees with
        // zero stars and no flag.
        int stars = snap.stars() == null ? 0 : snap.stars();
        Flag flag = snap.flag() == null ? Flag.NONE : snap.flag();
        ColorLabel color = snap.color() == null ? ColorLabel.NONE : snap.color();
        String comment = snap.comment() == null ? "" : snap.comment().trim();
        String wantComment = data.comment() == null ? "" : data.comment().trim();
        if (stars != data.stars()
                || flag != data.flag()
                || color != data.color()
                || !comment.equals(wantComment)) return false;
        // Tags are compared as lowercase sets, so case, order and duplicates do not matter.
        Set<String> tags = new HashSet<>();
        if (snap.tags() != null) {
            for (String t : snap.tags()) tags.add(t.toLowerCase(Locale.ROOT));
        }
        Set<String> want = new HashSet<>();
        for (RatingsStore.Tag t : data.tags()) want.add(t.name().toLowerCase(Locale.ROOT));
        if (!tags.equals(want)) return false;
        boolean hasIptc = data.iptc() != null && !data.iptc().isEmpty();
        // When the stores hold no IPTC, any IPTC already in the sidecar is not compared and does
        // not trigger a rewrite.
        if (!hasIptc) return true;
        return snap.iptc() != null && !snap.iptc().isEmpty()
                && data.iptc().equals(snap.iptc());
    }

    /** Whether another media file shares {@code file}'s stem, and so its sidecar. */
    public static boolean hasPartner(java.io.File file) {
        return !partnersOf(file).isEmpty();
    }

    /** The other media files sharing {@code file}'s stem; empty for a lone file. */
    static List<java.io.File> partnersOf(java.io.File file) {
        List<java.io.File> partners = new ArrayList<>();
        java.io.File dir = file.getParentFile();
        // list() is null when the parent is not a readable directory, which yields no partners.
        String[] names = dir == null ? null : dir.list();
        if (names == null) return partners;
        String stem = stemOf(file.getName());
        for (String n : names) {
            if (Companions.sameStem(n, file.getName(), dir)) continue;
            int dot = n.lastIndexOf('.');
            // Names with no extension or starting with a dot are skipped, and only extensions
            // accepted by RatingsStore.isMediaExt count as partners.
            if (dot <= 0 || !RatingsStore.isMediaExt(n.substring(dot + 1).toLowerCase(Locale.ROOT))) continue;
            java.io.File cand = new java.io.File(dir, n);
            if (Companions.sameStem(stemOf(n), stem, dir) && cand.isFile()) partners.add(cand);
        }
        return partners;
    }

    private static String stemOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Touch the file's fingerprint and, when sidecar writing is on, rewrite
     * its sidecar from current store values.
     */
    public static void writeFor(java.io.File media) {
        if (media == null || !media.isFile()) return;
        // The fingerprint is touched even when sidecar writing is off.
        Fingerprints.touch(media);
        if (!writesSidecars()) return;
        write(media, null);
    }

    /** Rewrite the sidecar from current store values, only if one already exists. */
    static void refresh(java.io.File media) {
        java.io.File sidecar = sidecarFor(media);
        if (media == null || !media.isFile() || sidecar == null || !sidecar.isFile()) return;
        write(media, null);
    }

    /** Entitlement gate for XMP I/O. */
    static boolean allowed() {
        Boolean a = forcedAllowed;
        return a != null ? a : FeatureGate.xmpWriter();
    }

    /** Opt-in sidecar writes, additionally gated on the entitlement. */
    static boolean writesSidecars() {
        Boolean w = forcedWrite;
        // A forced value replaces both the preference and the entitlement check.
        return w != null ? w : AppPreferences.isWriteSidecars() && allowed();
    }

    /**
     * Rewrite/start the sidecar reflecting the item's current in-memory
     * state.
     */
    public static void exportFor(java.io.File file, FileItem item) {
        if (file == null || !file.isFile() || item == null) return;
        write(file, item);
    }

    /** Everything exportable about one file's current marks. */
    private record Data(int stars, Flag flag, ColorLabel color, List<Tag> tags, String comment,
                        IptcStore.Record iptc) {
        boolean any() {
            return stars > 0 || flag != Flag.NONE || color != ColorLabel.NONE
                    || !tags.isEmpty() || (comment != null && !comment.trim().isEmpty())
                    || (iptc != null && !iptc.isEmpty());
        }
    }

    /** A fresh reader for a source — a stream can be consumed once. */
    private interface Source { java.io.InputStream get() throws IOException; }

    /**
     * A file's exportable data from the live stores: item-keyed when an
     * item is given, otherwise path-keyed.
     */
    private static Data dataOf(java.io.File file, FileItem item) {
        RatingsStore store = RatingsStore.get();
        return item != null
                ? new Data(store.getStars(item), store.getFlag(item), store.getColor(item),
                        store.userTagsForFile(item), store.getComment(item), IptcStore.get().get(item))
                : new Data(store.getStars(file), store.getFlag(file), store.getColor(file),
                        store.userTagsForFile(file), store.getComment(file), IptcStore.get().get(file));
    }

    /**
     * Merge the file's current data into a given XMP packet. A blank or
     * missing packet gets a fresh one ("" when there is nothing to write).
     * Returns null only for an unparseable packet.
     */
    static String packetFor(String existingPacket, java.io.File media, FileItem item) {
        Data d = dataOf(media, item);
        Map<Integer, Tag> byId = new HashMap<>();
        for (Tag t : RatingsStore.get().allTags()) byId.put(t.id(), t);
        if (existingPacket == null || existingPacket.isBlank()) {
            // With no data and no packet there is nothing to merge into, so "" is returned instead
            // of an empty packet.
            return d.any() ? buildXmp(d.stars(), d.flag(), d.color(), d.tags(), byId,
                    d.comment(), d.iptc()) : "";
        }
        final byte[] existing = existingPacket.getBytes(StandardCharsets.UTF_8);
        // A Source, not a single stream, because the merge needs a fresh reader over the same
        // bytes.
        return mergeInto(() -> new java.io.ByteArrayInputStream(existing), media.getPath(),
                d.stars(), d.flag(), d.color(), d.tags(), byId, d.comment(), d.iptc());
    }

    private static void write(java.io.File media, FileItem item) {
        // re-check at the mutation site: a downgraded install must not keep
        // writing XMP from already-queued work
        if (!allowed()) return;
        Data d = dataOf(media, item);
        RatingsStore store = RatingsStore.get();
        final int stars = d.stars();
        final Flag flag = d.flag();
        final ColorLabel color = d.color();
        final List<Tag> tags = d.tags();
        final String comment = d.comment();
        final IptcStore.Record iptc = d.iptc();
        final boolean anyData = d.any();
        final java.io.File sidecar = sidecarFor(media);
        final boolean sidecarExists = sidecar != null && sidecar.isFile();
        try {
            Map<Integer, Tag> byId = new HashMap<>();
            for (Tag t : store.allTags()) byId.put(t.id(), t);
            if (sidecarExists) {
                // MERGE into the existing file so unrelated namespaces
                // survive untouched; an unparseable file is never rebuilt
                String merged = mergeIntoExisting(sidecar, stars, flag, color, tags, byId, comment, iptc);
                if (merged == null) {
                    log.warn("XMP sidecar not parseable, left untouched: " + sidecar);
                    return;
                }
                // "" means the description held nothing once the owned fields were removed.
                if (merged.isEmpty()) {
                    // nothing left in the description: drop the file
                    sidecar.delete();
                    return;
                }
                writeAtomically(sidecar, merged);
                // Marked only after the atomic move, so the recorded mtime belongs to the final
                // file.
                seen(media, item, sidecar);
            } else {
                if (!anyData) return; // nothing to say → no sidecar
                writeAtomically(sidecar, buildXmp(stars, flag, color, tags, byId, comment, iptc));
                seen(media, item, sidecar);
            }
        } catch (IOException e) {
            log.warn("XMP sidecar write failed for " + media + ": " + e.getMessage());
        }
    }

    /**
     * Record the written sidecar's mtime as already seen for the target and
     * all its partners, so the write is not picked up again as a foreign
     * change. Skipped for item-keyed writes.
     */
    private static void seen(java.io.File target, FileItem item, java.io.File sc) {
        // Item-keyed writes record nothing; only path-keyed writes mark the target and its
        // partners as seen.
        if (item != null) return;
        // Every partner gets the same mtime because they all read this one sidecar.
        long mtime = sc.lastModified();
        RatingsStore store = RatingsStore.get();
        store.markSidecarSeen(StableKey.of(target), mtime);
        for (java.io.File p : partnersOf(target)) {
            store.markSidecarSeen(StableKey.of(p), mtime);
        }
    }

    /**
     * Merge Cullstack's fields into an existing sidecar, preserving
     * everything else.
     *
     * @return the serialized document, "" when the description ends up
     *         empty (caller deletes the file), or null when the existing
     *         file is unparseable (caller leaves it untouched)
     */
    private static String mergeIntoExisting(java.io.File sidecar, int stars, Flag flag,
                                            ColorLabel color, List<Tag> tags,
                                            Map<Integer, Tag> byId, String comment,
                                            IptcStore.Record iptc) {
        return mergeInto(() -> new java.io.FileInputStream(sidecar),
                sidecar.getPath(), stars, flag, color, tags, byId, comment, iptc);
    }

    /**
     * The merge core over a ready source: the owned fields and the previous
     * Cullstack block are removed, every field the generated description
     * carries replaces its counterpart, and everything else is kept.
     */
    private static String mergeInto(Source source, String label, int stars, Flag flag,
                                    ColorLabel color, List<Tag> tags, Map<Integer, Tag> byId,
                                    String comment, IptcStore.Record iptc) {
        try {
            // The generated packet is parsed first so that its element list decides which existing
            // fields get replaced.
            Document built = parse(new ByteArrayInputStream(
                    buildXmp(stars, flag, color, tags, byId, comment, iptc)
                            .getBytes(StandardCharsets.UTF_8)));
            Element genDesc = firstDescription(built);

            Document doc = parse(source.get());
            Element desc = firstDescription(doc);
            // An existing packet without a Description but with an rdf:RDF gets a fresh empty
            // Description. With no RDF at all the merge gives up with null.
            if (desc == null) {
                org.w3c.dom.NodeList rdfs = doc.getElementsByTagNameNS(RDF_NS, "RDF");
                if (rdfs.getLength() == 0) return null; // no RDF to write into
                desc = doc.createElementNS(RDF_NS, "rdf:Description");
                desc.setAttributeNS(RDF_NS, "rdf:about", "");
                rdfs.item(0).appendChild(desc);
            }
            // The owned fields go even when the generated block omits them: clearing a rating of 3
            // to 0 writes no xmp:Rating, so this removal is the only thing that erases the old
            // value.
            for (String[] ns : OWNED) removeField(desc, ns[0], ns[1]);
            // Drops every cullstack: element (such as ColorLabel) so a color cleared since the
            // last write does not linger in the merged file.
            removeNamespace(desc, CULLSTACK_NS);
            if (genDesc != null) {
                // drop every field the generated block re-supplies, then append it
                for (Node gn = genDesc.getFirstChild(); gn != null; gn = gn.getNextSibling()) {
                    if (gn.getNodeType() == Node.ELEMENT_NODE) {
                        removeField(desc, gn.getNamespaceURI(), gn.getLocalName());
                    }
                }
                for (Node gn = genDesc.getFirstChild(); gn != null; gn = gn.getNextSibling()) {
                    if (gn.getNodeType() == Node.ELEMENT_NODE) {
                        // Deep import is required because the generated nodes belong to the other
                        // document and cannot be appended directly.
                        desc.appendChild(doc.importNode(gn, true));
                    }
                }
            }
            // When nothing remains after the merge, "" tells the caller to delete the sidecar
            // rather than write an empty description.
            NodeList allDescs = doc.getElementsByTagNameNS(RDF_NS, "Description");
            boolean allEmpty = true;
            for (int i = 0; i < allDescs.getLength(); i++) {
                if (!isEffectivelyEmpty((Element) allDescs.item(i))) allEmpty = false;
            }
            if (allEmpty) return "";
            return serialize(doc);
        } catch (Exception e) {
            // signal unparseable with null — callers leave the file untouched
            log.warn("XMP merge failed for " + label + ": " + e.getMessage());
            return null;
        }
    }

    private static Document parse(InputStream stream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail. In a merge this counts as unparseable, so the sidecar is
        // left untouched.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The stream is closed here, including a FileInputStream opened by the caller or by a
        // Source.
        try (InputStream in = stream) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /**
     * Whether {@code sidecar} was written by Cullstack (x:xmptk="Cullstack")
     * and uses only namespaces Cullstack writes. Any read or parse failure
     * counts as not Cullstack-only.
     */
    public static boolean isCullstackOnly(java.io.File sidecar) {
        try {
            Element root = parse(new FileInputStream(sidecar)).getDocumentElement();
            // A missing xmptk attribute fails this equality as well.
            if (!"Cullstack".equals(root.getAttributeNS("adobe:ns:meta/", "xmptk"))) return false;
            return ownOnly(root);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the element, its attributes and all descendants use only {@link #OWN_NAMESPACES}. */
    private static boolean ownOnly(Element el) {
        // An element with no namespace has a null URI, and Set.of rejects null lookups with
        // NullPointerException; isCullstackOnly catches that and reports false.
        if (!OWN_NAMESPACES.contains(el.getNamespaceURI())) return false;
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String ns = attrs.item(i).getNamespaceURI();
            // Attributes with no namespace are allowed; only namespaced attributes must belong to
            // the set.
            if (ns != null && !OWN_NAMESPACES.contains(ns)) return false;
        }
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childEl && !ownOnly(childEl)) return false;
        }
        return true;
    }

    /** Write (or with null clear) the capture date in the file's sidecar. */
    public static void writeCaptureDate(java.io.File media, LocalDateTime time) throws IOException {
        writeCaptureDate(media, time, true);
    }

    static void writeCaptureDate(java.io.File media, LocalDateTime time, boolean markSeen) throws IOException {
        if (!allowed()) return;
        java.io.File sidecar = sidecarFor(media);
        if (sidecar == null) throw new IOException("no sidecar path for " + media);
        // Clearing a date when no sidecar exists needs no file at all.
        if (time == null && !sidecar.isFile()) return;
        // Nanos are dropped. LocalDateTime.toString then omits seconds when they are zero, so a
        // time on a whole minute is written without seconds.
        String value = time == null ? null : time.withNano(0).toString();
        try {
            Document doc;
            if (sidecar.isFile()) {
                doc = parse(new FileInputStream(sidecar));
            } else {
                doc = parse(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Cullstack\">\n  <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n    <rdf:Description rdf:about=\"\"/>\n  </rdf:RDF>\n</x:xmpmeta>\n"
                        .getBytes(StandardCharsets.UTF_8)));
            }
            Element desc = firstDescription(doc);
            if (desc == null) {
                NodeList rdfs = doc.getElementsByTagNameNS(RDF_NS, "RDF");
                if (rdfs.getLength() == 0) {
                    // An existing file with no RDF element is reported as an error and is not
                    // rewritten.
                    throw new IOException("unreadable sidecar left untouched: " + sidecar);
                }
                desc = doc.createElementNS(RDF_NS, "rdf:Description");
                desc.setAttributeNS(RDF_NS, "rdf:about", "");
                rdfs.item(0).appendChild(desc);
            }
            // Both date fields are removed and then written with the same value, so they never
            // disagree.
            removeField(desc, EXIF_NS, "DateTimeOriginal");
            removeField(desc, XMP_NS, "CreateDate");
            if (value != null) {
                Element original = doc.createElementNS(EXIF_NS, "exif:DateTimeOriginal");
                original.setTextContent(value);
                desc.appendChild(original);
                Element created = doc.createElementNS(XMP_NS, "xmp:CreateDate");
                created.setTextContent(value);
                desc.appendChild(created);
            }
            writeAtomically(sidecar, serialize(doc));
            // markSeen false lets the caller write the date without recording the mtime as already
            // seen.
            if (markSeen) seen(media, null, sidecar);
        } catch (IOException e) {
            // IOExceptions pass through unchanged; every other failure is wrapped with the media
            // file's name.
            throw e;
        } catch (Exception e) {
            throw new IOException("sidecar date write failed for " + media.getName() + ": " + e.getMessage(), e);
        }
    }

    private static Element firstDescription(Document doc) {
        NodeList descs = doc.getElementsByTagNameNS(RDF_NS, "Description");
        return descs.getLength() == 0 ? null : (Element) descs.item(0);
    }

    /** Remove a field in attribute form from {@code desc} and in element form anywhere in the document. */
    private static void removeField(Element desc, String ns, String local) {
        if (desc.hasAttributeNS(ns, local)) desc.removeAttributeNS(ns, local);
        NodeList found = desc.getOwnerDocument().getElementsByTagNameNS(ns, local);
        // The NodeList is live, so removal runs back to front; going forward would shift the
        // indices and skip every other match.
        for (int i = found.getLength() - 1; i >= 0; i--) {
            Node node = found.item(i);
            if (node.getParentNode() != null) node.getParentNode().removeChild(node);
        }
    }

    /** Remove every element of a namespace anywhere in the document. */
    private static void removeNamespace(Element desc, String ns) {
        NodeList found = desc.getOwnerDocument().getElementsByTagNameNS(ns, "*");
        for (int i = found.getLength() - 1; i >= 0; i--) {
            Node node = found.item(i);
            if (node.getParentNode() != null) node.getParentNode().removeChild(node);
        }
    }

    /** No child elements and no attributes other than namespace declarations and rdf:about. */
    private static boolean isEffectivelyEmpty(Element desc) {
        for (int i = 0; i < desc.getChildNodes().getLength(); i++) {
            if (desc.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) return false;
        }
        NamedNodeMap attrs = desc.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.item(i).getNodeName();
            // getNodeName includes the prefix, so "xmlns" covers both default and prefixed
            // declarations, and only rdf:about under the rdf prefix is tolerated.
            if (!name.startsWith("xmlns") && !"rdf:about".equals(name)) return false;
        }
        return true;
    }

    private static String serialize(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** A fresh Cullstack XMP packet; a reject is written as rating -1. */
    private static String buildXmp(int stars, Flag flag, ColorLabel color, List<Tag> tags,
                                   Map<Integer, Tag> byId, String comment, IptcStore.Record iptc) {
        // A reject is written as rating -1 and its star count is dropped.
        int rating = switch (flag) {
            case REJECT -> -1;
            default -> stars;
        };
        String flagLabel = switch (flag) {
            case REJECT -> "Reject";
            case PICK -> "Pick";
            default -> "";
        };
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Cullstack\">\n");
        sb.append("  <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
        sb.append("    <rdf:Description rdf:about=\"\"\n")
                .append("        xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"\n")
                .append("        xmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n")
                .append("        xmlns:lr=\"http://ns.adobe.com/lightroom/1.0/\"\n")
                .append("        xmlns:photoshop=\"http://ns.adobe.com/photoshop/1.0/\"\n")
                .append("        xmlns:xmpRights=\"http://ns.adobe.com/xap/1.0/rights/\"\n")
                .append("        xmlns:Iptc4xmpCore=\"http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/\"\n")
                .append("        xmlns:cullstack=\"https://cullstack.com/xmp/1.0/\">\n");
        // A zero rating writes no element; the merge's removal of owned fields is what clears an
        // older value.
        if (rating != 0) {
            sb.append("      <xmp:Rating>").append(rating).append("</xmp:Rating>\n");
        }
        if (!flagLabel.isEmpty()) {
            sb.append("      <xmp:Label>").append(flagLabel).append("</xmp:Label>\n");
        }
        if (color != null && color != ColorLabel.NONE) {
            // Urgency is written for other readers, and the extension element carries the exact
            // color, which parseXmp prefers when reading back.
            sb.append("      <photoshop:Urgency>").append(color.urgencyValue()).append("</photoshop:Urgency>\n");
            sb.append("      <cullstack:ColorLabel>").append(color.name()).append("</cullstack:ColorLabel>\n");
        }
        if (!tags.isEmpty()) {
            sb.append("      <dc:subject>\n");
            sb.append("        <rdf:Bag>\n");
            for (Tag t : tags) {
                sb.append("          <rdf:li>").append(xml(t.name())).append("</rdf:li>\n");
            }
            sb.append("        </rdf:Bag>\n");
            sb.append("      </dc:subject>\n");
            sb.append("      <lr:hierarchicalSubject>\n");
            sb.append("        <rdf:Bag>\n");
            for (Tag t : tags) {
                // Each keyword gets its full parent path, e.g. "Lens" under "Gear" becomes
                // "Gear|Lens".
                sb.append("          <rdf:li>").append(xml(hierarchyPath(t, byId))).append("</rdf:li>\n");
            }
            sb.append("        </rdf:Bag>\n");
            sb.append("      </lr:hierarchicalSubject>\n");
        }
        if (comment != null && !comment.trim().isEmpty()) {
            sb.append("      <dc:description>\n");
            sb.append("        <rdf:Alt>\n");
            sb.append("          <rdf:li xml:lang=\"x-default\">").append(xml(comment)).append("</rdf:li>\n");
            sb.append("        </rdf:Alt>\n");
            sb.append("      </dc:description>\n");
        }
        if (iptc != null && !iptc.isEmpty()) {
            appendAltField(sb, "dc:title", iptc.title());
            appendAltField(sb, "dc:rights", iptc.copyright());
            appendCreatorSeq(sb, iptc.creator());
            appendSimpleField(sb, "photoshop:Headline", iptc.headline());
            appendSimpleField(sb, "photoshop:Credit", iptc.credit());
            appendSimpleField(sb, "photoshop:Source", iptc.source());
            appendSimpleField(sb, "photoshop:DateCreated", iptc.dateCreated());
            appendSimpleField(sb, "photoshop:City", iptc.city());
            appendSimpleField(sb, "photoshop:State", iptc.state());
            appendSimpleField(sb, "photoshop:Country", iptc.country());
            appendSimpleField(sb, "Iptc4xmpCore:Location", iptc.location());
            appendSimpleField(sb, "photoshop:TransmissionReference", iptc.jobId());
            appendSimpleField(sb, "xmpRights:UsageTerms", iptc.rightsUsage());
            String status = iptc.copyrightStatus();
            if (status != null && !status.isBlank()) {
                // Only the two known status values write xmpRights:Marked; any other status writes
                // nothing.
                if ("Copyrighted".equalsIgnoreCase(status)) {
                    appendSimpleField(sb, "xmpRights:Marked", "True");
                } else if ("Public Domain".equalsIgnoreCase(status)) {
                    appendSimpleField(sb, "xmpRights:Marked", "False");
                }
            }
            String email = iptc.contactEmail();
            String url = iptc.contactUrl();
            if ((email != null && !email.isBlank()) || (url != null && !url.isBlank())) {
                // parseType Resource lets the contact fields sit directly inside this element
                // without a nested Description.
                sb.append("      <Iptc4xmpCore:CreatorContactInfo rdf:parseType=\"Resource\">\n");
                appendIndentedSimple(sb, "Iptc4xmpCore:CiEmailWork", email);
                appendIndentedSimple(sb, "Iptc4xmpCore:CiUrlWork", url);
                sb.append("      </Iptc4xmpCore:CreatorContactInfo>\n");
            }
        }
        sb.append("    </rdf:Description>\n");
        sb.append("  </rdf:RDF>\n");
        sb.append("</x:xmpmeta>\n");
        return sb.toString();
    }

    private static void appendAltField(StringBuilder sb, String tag, String value) {
        if (value == null || value.isBlank()) return;
        sb.append("      <").append(tag).append(">\n").append("        <rdf:Alt>\n")
                .append("          <rdf:li xml:lang=\"x-default\">").append(xml(value)).append("</rdf:li>\n")
                .append("        </rdf:Alt>\n").append("      </").append(tag).append(">\n");
    }

    private static void appendCreatorSeq(StringBuilder sb, String creator) {
        if (creator == null || creator.isBlank()) return;
        sb.append("      <dc:creator>\n").append("        <rdf:Seq>\n").append("          <rdf:li>")
                .append(xml(creator)).append("</rdf:li>\n").append("        </rdf:Seq>\n").append("      </dc:creator>\n");
    }

    private static void appendSimpleField(StringBuilder sb, String tag, String value) {
        if (value == null || value.isBlank()) return;
        sb.append("      <").append(tag).append(">").append(xml(value)).append("</").append(tag).append(">\n");
    }

    private static void appendIndentedSimple(StringBuilder sb, String tag, String value) {
        if (value == null || value.isBlank()) return;
        sb.append("        <").append(tag).append(">").append(xml(value)).append("</").append(tag).append(">\n");
    }

    /** The tag's "Parent|Child" path; depth is capped so a parent cycle cannot loop forever. */
    private static String hierarchyPath(Tag tag, Map<Integer, Tag> byId) {
        List<String> path = new ArrayList<>();
        Tag current = tag;
        // The depth cap bounds the walk. A parent cycle A→B→A yields a path of 32 names instead of
        // looping forever.
        for (int depth = 0; depth < 32 && current != null; depth++) {
            // Names are inserted at the front, so the path runs from the root down to the tag.
            path.add(0, current.name());
            Integer parent = current.parentId();
            current = parent == null ? null : byId.get(parent);
        }
        return String.join("|", path);
    }

    private static String xml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("&quot;");
                case '&' -> sb.append("&amp;");
                case '\'' -> sb.append("&apos;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Atomic write: the data goes to a sibling temp file first, which is
     * then moved over the target, so readers never observe a half-written
     * sidecar.
     */
    private static void writeAtomically(java.io.File target, String content) throws IOException {
        java.io.File parent = target.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // The temp file sits beside the target so the move stays on one file system, which
        // ATOMIC_MOVE requires.
        Path tmp = new java.io.File(parent, target.getName() + ".tmp").toPath();
        Files.writeString(tmp, content, StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
        try {
            Files.move(tmp, target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(tmp, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ── Import (read-back) ───────────────────────────────────────────

    /** The IPTC fields of a sidecar file; null when it is missing or unreadable. */
    public static IptcStore.Record readIptc(java.io.File sidecar) {
        if (sidecar == null || !sidecar.isFile()) return null;
        String xmp;
        // Invalid UTF-8 makes readString throw, which is reported here as unreadable.
        try { xmp = Files.readString(sidecar.toPath(), StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
        return parseIptc(xmp);
    }

    /** The IPTC fields of an XMP text; null for blank input. */
    public static IptcStore.Record parseIptc(String xmp) {
        if (xmp == null || xmp.isBlank()) return null;
        // Text with none of these fields yields EMPTY rather than null.
        IptcStore.Record rec = IptcStore.Record.EMPTY;
        String title = extractAltValue(xmp, "dc:title");
        if (title != null) rec = rec.with(IptcStore.Field.TITLE, title);
        String rights = extractAltValue(xmp, "dc:rights");
        if (rights != null) rec = rec.with(IptcStore.Field.COPYRIGHT, rights);
        String creator = extractSeqFirst(xmp, "dc:creator");
        if (creator != null) rec = rec.with(IptcStore.Field.CREATOR, creator);
        String headline = firstValue(xmp, "photoshop:Headline");
        if (headline != null) rec = rec.with(IptcStore.Field.HEADLINE, headline);
        String credit = firstValue(xmp, "photoshop:Credit");
        if (credit != null) rec = rec.with(IptcStore.Field.CREDIT, credit);
        String source = firstValue(xmp, "photoshop:Source");
        if (source != null) rec = rec.with(IptcStore.Field.SOURCE, source);
        String dateCreated = firstValue(xmp, "photoshop:DateCreated");
        if (dateCreated != null) rec = rec.with(IptcStore.Field.DATE_CREATED, dateCreated);
        String city = firstValue(xmp, "photoshop:City");
        if (city != null) rec = rec.with(IptcStore.Field.CITY, city);
        String state = firstValue(xmp, "photoshop:State");
        if (state != null) rec = rec.with(IptcStore.Field.STATE, state);
        String country = firstValue(xmp, "photoshop:Country");
        if (country != null) rec = rec.with(IptcStore.Field.COUNTRY, country);
        String location = firstValue(xmp, "Iptc4xmpCore:Location");
        if (location != null) rec = rec.with(IptcStore.Field.LOCATION, location);
        String jobId = firstValue(xmp, "photoshop:TransmissionReference");
        if (jobId != null) rec = rec.with(IptcStore.Field.JOB_ID, jobId);
        String usage = firstValue(xmp, "xmpRights:UsageTerms");
        if (usage != null) rec = rec.with(IptcStore.Field.RIGHTS_USAGE, usage);
        String marked = firstValue(xmp, "xmpRights:Marked");
        if (marked != null) {
            String m = marked.trim();
            if ("True".equalsIgnoreCase(m)) {
                rec = rec.with(IptcStore.Field.COPYRIGHT_STATUS, "Copyrighted");
            } else if ("False".equalsIgnoreCase(m)) {
                rec = rec.with(IptcStore.Field.COPYRIGHT_STATUS, "Public Domain");
            }
        }
        String email = firstValue(xmp, "Iptc4xmpCore:CiEmailWork");
        if (email != null) rec = rec.with(IptcStore.Field.CONTACT_EMAIL, email);
        String url = firstValue(xmp, "Iptc4xmpCore:CiUrlWork");
        if (url != null) rec = rec.with(IptcStore.Field.CONTACT_URL, url);
        return rec;
    }

    /** All exportable marks read from a sidecar. Null fields = not
     *  present in the file. */
    public record Snapshot(Integer stars, Flag flag, ColorLabel color,
                           String comment, List<String> tags,
                           IptcStore.Record iptc) {
        public boolean isEmpty() {
            return stars == null && flag == null && color == null
                    && (comment == null || comment.isBlank())
                    && (tags == null || tags.isEmpty())
                    && (iptc == null || iptc.isEmpty());
        }
    }

    /** All exportable marks, tags, comment and IPTC from a sidecar file;
     *  null when it is missing, unreadable or blank. */
    public static Snapshot readAll(java.io.File sidecar) {
        if (sidecar == null || !sidecar.isFile()) return null;
        String xmp;
        try { xmp = Files.readString(sidecar.toPath(), StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
        Snapshot s = parseXmp(xmp);
        if (s == null) return null;
        // The IPTC fields come from a second read of the same file.
        return new Snapshot(s.stars(), s.flag(), s.color(), s.comment(), s.tags(),
                readIptc(sidecar));
    }

    /** Extract xmp:Rating (0-5), xmp:Label (Pick/Reject or a color name),
     *  the cullstack:ColorLabel extension, photoshop:Urgency, the comment
     *  and the keywords. IPTC is left null. */
    public static Snapshot parseXmp(String xmp) {
        if (xmp == null || xmp.isBlank()) return null;
        Integer rating = null;
        // a rating of -1 means Reject
        Flag flag = null;
        String ratingStr = firstValue(xmp, "xmp:Rating", "xap:Rating");
        if (ratingStr != null) {
            try {
                int r = Integer.parseInt(ratingStr.trim());
                // -1 means Reject with zero stars. Values outside -1..5 and non-numbers leave the
                // rating unset.
                if (r == -1) { flag = Flag.REJECT; rating = 0; }
                else if (r >= 0 && r <= 5) rating = r;
            } catch (NumberFormatException ignore) { /* leave null */ }
        }
        ColorLabel color = null;
        String label = firstValue(xmp, "xmp:Label", "xap:Label");
        if (label != null) {
            String l = label.trim();
            // The label is read after the rating, so a Pick label overrides a Reject taken from
            // rating -1.
            if (l.equalsIgnoreCase("Pick")) flag = Flag.PICK;
            else if (l.equalsIgnoreCase("Reject")) flag = Flag.REJECT;
            else color = colorFromLabelName(l);
        }
        // extension override: the exact Cullstack color wins over the label name
        ColorLabel ext = null;
        String extLabel = firstValue(xmp, "cullstack:ColorLabel");
        if (extLabel != null) {
            try { ext = ColorLabel.valueOf(extLabel.trim().toUpperCase()); }
            catch (IllegalArgumentException ignore) { /* not ours */ }
        }
        if (ext != null) color = ext;
        // fallback: photoshop:Urgency numeric color code
        if (color == null) {
            String urgency = firstValue(xmp, "photoshop:Urgency");
            if (urgency != null) {
                try { color = colorFromUrgency(Integer.parseInt(urgency.trim())); }
                catch (NumberFormatException ignore) { /* leave null */ }
            }
        }
        String comment = extractAltValue(xmp, "dc:description");
        List<String> tags = extractBagAll(xmp, "dc:subject");
        return new Snapshot(rating, flag, color, comment, tags, null);
    }

    static ColorLabel colorFromLabelName(String l) {
        if (l == null) return null;
        return switch (l.trim().toLowerCase()) {
            case "red", "select"     -> ColorLabel.RED;
            case "orange"            -> ColorLabel.ORANGE;
            case "yellow", "second"  -> ColorLabel.YELLOW;
            case "green", "approved" -> ColorLabel.GREEN;
            case "blue", "review"    -> ColorLabel.BLUE;
            case "purple", "to do"   -> ColorLabel.PURPLE;
            case "pink"              -> ColorLabel.PINK;
            default -> null;
        };
    }

    private static String firstValue(String xmp, String... tags) {
        for (String t : tags) {
            String v = extractSimple(xmp, t);
            // Element form is tried before attribute form, and earlier tag names win over later
            // ones.
            if (v == null) v = extractAttribute(xmp, t);
            if (v != null) return v;
        }
        return null;
    }

    /** Attribute form (xmp:Rating="3" inside rdf:Description) — the other
     *  common shape RDF allows. */
    private static String extractAttribute(String xmp, String tag) {
        // The lookbehind stops a match inside a longer name that ends with the tag, such as
        // "myxmp:Rating".
        Matcher m = Pattern.compile(
                "(?<![\\w:])" + Pattern.quote(tag) + "\\s*=\\s*\"([^\"]*)\"",
                Pattern.CASE_INSENSITIVE).matcher(xmp);
        return m.find() ? unxml(m.group(1).trim()) : null;
    }

    private static ColorLabel colorFromUrgency(int u) {
        return switch (u) {
            case 4 -> ColorLabel.GREEN;
            case 3 -> ColorLabel.YELLOW;
            case 2 -> ColorLabel.ORANGE;
            case 1 -> ColorLabel.RED;
            case 5 -> ColorLabel.BLUE;
            case 6 -> ColorLabel.PURPLE;
            case 7 -> ColorLabel.PINK;
            default -> null;
        };
    }

    /** All rdf:li items of a Bag/Seq field — {@code dc:subject} holds several
     *  keywords (one per rdf:li). Returns null when the field is absent (so the
     *  caller can distinguish "no subject" from an explicitly-empty Bag). */
    private static List<String> extractBagAll(String xmp, String tag) {
        Pattern field = Pattern.compile(
                "<" + Pattern.quote(tag) + "[\\s>]([\\s\\S]*?)</" + Pattern.quote(tag) + ">",
                Pattern.CASE_INSENSITIVE);
        Matcher fm = field.matcher(xmp);
        // A missing field gives null, an empty Bag gives an empty list.
        if (!fm.find()) return null;
        String block = fm.group(1);
        Pattern li = Pattern.compile("<rdf:li[^>]*>([\\s\\S]*?)</rdf:li>", Pattern.CASE_INSENSITIVE);
        Matcher lm = li.matcher(block);
        List<String> out = new ArrayList<>();
        while (lm.find()) {
            String v = unxml(lm.group(1).trim());
            // Blank items are skipped, so a Bag holding only blank items reads as empty.
            if (v != null && !v.isBlank()) out.add(v);
        }
        return out;
    }

    /** The first rdf:li value inside a field (Lang Alt or Seq); null when absent. */
    private static String extractAltValue(String xmp, String tag) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag)
                + "[\\s>][\\s\\S]*?<rdf:li[^>]*>([\\s\\S]*?)</rdf:li>[\\s\\S]*?</" + Pattern.quote(tag) + ">",
                Pattern.CASE_INSENSITIVE).matcher(xmp);
        return m.find() ? unxml(m.group(1).trim()) : null;
    }

    private static String extractSeqFirst(String xmp, String tag) {
        return extractAltValue(xmp, tag);
    }

    /** The entity-decoded text between a simple element's tags; null when absent. */
    private static String extractSimple(String xmp, String tag) {
        // Only text content matches. A field with child elements is not found here, and attributes
        // on the opening tag are allowed.
        Pattern p = Pattern.compile("<" + Pattern.quote(tag) + "(?:\\s[^>]*)?>([^<]*)</" + Pattern.quote(tag) + ">",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(xmp);
        return m.find() ? unxml(m.group(1).trim()) : null;
    }

    private static String unxml(String s) {
        if (s == null) return null;
        // &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
        return s.replace("&apos;", "'").replace("&quot;", "\"").replace("&gt;", ">")
                .replace("&lt;", "<").replace("&amp;", "&");
    }
}
