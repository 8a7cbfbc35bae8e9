package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DestinationNames;
import com.sytera.cullstack.service.LocalCopy;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.XmpSidecarService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Burst stacks and photo-plus-sidecar pairs, end to end: file moves and copies,
 * deletes, renames, ratings written and read back through the real XMP path,
 * pair rescans, stack health, and overwrite collisions.
 */
class StackSidecarIntegrityTest {
    private static Connection metadata;
    private static Connection cache;
    @TempDir Path root;

    @BeforeAll
    static void setUp() throws Exception {
        // Each in-memory SQLite database belongs to the connection that opened it, so the two
        // stores stay apart and are thrown away when their connections close.
        metadata = DriverManager.getConnection("jdbc:sqlite::memory:");
        cache = DriverManager.getConnection("jdbc:sqlite::memory:");
        Class<?> db = Class.forName("com.sytera.cullstack.service.Database");
        // The Database fields are replaced until tearDown puts them back, so every test in this
        // class shares these two empty databases.
        swap(db, "metadata", metadata);
        swap(db, "cache", cache);
        for (String name : new String[]{
                "com.sytera.cullstack.service.RatingsStore",
                "com.sytera.cullstack.service.CacheStore",
                "com.sytera.cullstack.service.IptcStore",
                "com.sytera.cullstack.service.OfflinePins",
                "com.sytera.cullstack.service.OfflineStore"}) {
            // Clearing the cached store instances drops any that were built before the swap and
            // still point at the old connections.
            swap(Class.forName(name), "instance", null);
        }
        // Both XmpSidecarService switches stay TRUE for the whole class. tearDown restores them
        // along with the other swapped fields.
        swap(XmpSidecarService.class, "forcedWrite", Boolean.TRUE);
        swap(XmpSidecarService.class, "forcedAllowed", Boolean.TRUE);
    }

    private static final List<Object[]> saved = new java.util.ArrayList<>();

    /** Every swap() records its field and prior value; all of them are
     *  restored at the end of the class, last in, first out, and the two
     *  connections are then closed. */
    @org.junit.jupiter.api.AfterAll
    static void tearDown() throws Exception {
        // The loop walks backwards so that a field swapped more than once ends up with the value
        // it held before the first swap.
        for (int i = saved.size() - 1; i >= 0; i--) {
            java.lang.reflect.Field f = (java.lang.reflect.Field) saved.get(i)[0];
            // Database, the store instances and the switches all get their prior values back.
            f.set(null, saved.get(i)[1]);
        }
        metadata.close();
        cache.close();
    }

    private static void swap(Class<?> cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        // Reading the old value and writing the new one under the class lock keeps the pair
        // recorded in saved consistent if swap is called from several threads.
        synchronized (cls) {
            saved.add(new Object[]{f, f.get(null)});
            f.set(null, value);
        }
    }

    private File file(String rel, String content) throws Exception {
        Path p = root.resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, content).toFile();
    }

    private File dir(String rel) throws Exception {
        return Files.createDirectories(root.resolve(rel)).toFile();
    }

    private static String key(File f) {
        return StableKey.of(f);
    }

    private static RatingsStore rs() {
        return RatingsStore.get();
    }

    /**
     * This is an XMP packet in the attribute form (xmp:Rating="n") with one extra crs attribute.
     * It stands for a sidecar written by another program rather than by this app. For example,
     * lightroomRating(4) contains xmp:Rating="4".
     */
    private static String lightroomRating(int stars) {
        return """
                <?xpacket begin="" id="W5M0MpCehiHzreSzNTczkc9d"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core 7.0-c000"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"><rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/" xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/" xmp:Rating=\""""
                + stars + "\" crs:Exposure2012=\"+0.5\"/></rdf:RDF></x:xmpmeta>\n<?xpacket end=\"w\"?>\n";
    }

    /** The rating held in the given sidecar file, or null if it is missing or has none. */
    private static Integer sidecarRating(File sc) throws Exception {
        if (!sc.isFile()) return null;
        String xml = Files.readString(sc.toPath());
        // This accepts both the element form and the attribute form, with an optional minus sign.
        // Group 1 holds the element value and group 2 the attribute value. Only the first match
        // counts.
        Matcher m = Pattern.compile("<xmp:Rating>\\s*(-?\\d+)\\s*</xmp:Rating>|xmp:Rating=\"(-?\\d+)\"").matcher(xml);
        return m.find() ? Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /**
     * The library view's hide rule, per item: a collapsed stack keeps its top
     * visible and hides the rest; anything unstacked or in an expanded stack
     * is shown.
     */
    private static boolean shownInFolderView(RatingsStore.StackSnapshot snap, String keyed) {
        String id = snap.stackId(keyed);
        // For example, a non-pick in a collapsed stack gives false, while a file with no stack id
        // gives true, whatever the stack state.
        return id == null || !snap.isCollapsed(id) || snap.isPick(keyed);
    }

    /** A fresh stack snapshot over the files physically in {@code rel}. */
    private RatingsStore.StackSnapshot view(String rel) {
        // listFiles returns null for a missing folder, which gives an empty snapshot. Only plain
        // files are offered, so subfolders never count as members.
        File[] kids = root.resolve(rel).toFile().listFiles();
        List<FileItem> items = new java.util.ArrayList<>();
        if (kids != null) for (File k : kids) if (k.isFile()) items.add(FileItem.ofLocal(k));
        return rs().stackSnapshot(items);
    }

    /** The stack's member keys whose files are still on disk. */
    private static List<String> membersOnDisk(String stackId) {
        List<String> on = new java.util.ArrayList<>();
        // Each member key is treated as a file path, which the whole-stack move test checks
        // against the destination's absolute path.
        for (String k : rs().getStackMemberKeys(stackId)) if (new File(k).isFile()) on.add(k);
        return on;
    }

    /**
     * Runs {@code sources} through LocalFileOp's group-and-run pipeline with no
     * UI, as a copy or a move, answering every conflict with {@code resolution};
     * fails on any reported fault or uncommitted move.
     */
    private static void transfer(List<File> sources, File dest, boolean winCopies,
                                 MainController.ConflictAction resolution) throws Exception {
        // Only moves get a ledger. A copy passes null, and settle is still called with it.
        TransferLedger ledger = winCopies ? null : new TransferLedger();
        // Four lanes to match the four pool threads below.
        LocalCopy.Lanes lanes = new LocalCopy.Lanes(4);
        AtomicBoolean stop = new AtomicBoolean();
        BooleanSupplier stopped = stop::get;
        DestinationNames names = new DestinationNames();
        List<String> faults = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Object lock = new Object();
        // These progress rows are no-ops, and every file reports row 0.
        LocalFileOp.Rows rows = new LocalFileOp.Rows() {
            public int beginFile(File intended, long total) { return 0; }
            public void updateFile(int row, long total) {}
            public void endFile(int row, long file, boolean failed) {}
            public void addDoneBytes(long bytes) {}
            public void addDoneFiles(int n) {}
            public void skipFile() {}
        };
        LocalFileOp.Batch batch = new LocalFileOp.Batch() {
            public BooleanSupplier stop() { return stopped; }
            public LocalCopy.Lanes lanes() { return lanes; }
            public DestinationNames names() { return names; }
            // A single lock object is shared by every group of this batch, so conflict decisions
            // are serialised across threads.
            public Object conflictLock() { return lock; }
            public TransferLedger ledger() { return ledger; }
            // Every conflict gets the same fixed answer, so no prompt is ever raised.
            public MainController.ConflictAction decide(String target, boolean commandKey) {
                return resolution;
            }
            public void cancelAll() { stop.set(true); }
            public LocalFileOp.Rows rows() { return rows; }
            public void landed(int n) {}
            public void skipped(int n) {}
            // A null dirStats means no folder statistics are supplied.
            public long[] dirStats(File folder) { return null; }
            // Faults are collected rather than thrown, which is why the list is synchronised and
            // checked only after all groups finish.
            public void failed(File source, Exception error) {
                faults.add(source.getName() + ": " + error);
            }
        };
        // The pool threads are daemons, so a task still running after a timeout cannot keep the
        // JVM alive.
        java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "fm-fileop");
            t.setDaemon(true);
            return t;
        });
        java.util.List<java.util.concurrent.Future<?>> futures = new java.util.ArrayList<>();
        // There is one task per group, so different groups may run at the same time.
        for (LocalFileOp.Group g : LocalFileOp.group(sources)) {
            futures.add(exec.submit(() -> LocalFileOp.run(g, dest, winCopies, batch)));
        }
        // get rethrows any task exception, wrapped, and fails the test. A group that takes longer
        // than two minutes fails it with a timeout.
        for (java.util.concurrent.Future<?> f : futures) f.get(2, java.util.concurrent.TimeUnit.MINUTES);
        exec.shutdown();
        // Settling must wait until every group has finished, or moves still in flight would be
        // missing from the ledger.
        FileActions.Settled settled = FileActions.settle(ledger, false);
        assertTrue(faults.isEmpty(), "pipeline faults: " + faults);
        assertTrue(settled.result().clean(), "commit failures: " + settled.result().failures());
    }

    private static void move(List<File> sources, File dest) throws Exception {
        // Move and copy both overwrite on conflict.
        transfer(sources, dest, false, MainController.ConflictAction.OVERWRITE);
    }

    private static void copy(List<File> sources, File dest) throws Exception {
        transfer(sources, dest, true, MainController.ConflictAction.OVERWRITE);
    }

    /** A collapsed three-frame stack under {@code rel}, top = IMG_1.JPG. */
    private List<File> stackOfThree(String rel) throws Exception {
        File a = file(rel + "/IMG_1.JPG", "one");
        File b = file(rel + "/IMG_2.JPG", "two");
        File c = file(rel + "/IMG_3.JPG", "three");
        // createStack returns the new stack id, and null here would mean no stack was made. The
        // last argument makes the stack collapsed.
        assertNotNull(rs().createStack(List.of(key(a), key(b), key(c)), key(a), true));
        return List.of(a, b, c);
    }

    // --- Ratings write through to disk -----------------------------------

    /** Rating a collapsed stack must leave a sidecar per member, touch nothing
     *  else, and re-assign must not bulk-update. */
    @Test
    void ratingACollapsedStackWritesEachMembersOwnSidecarAndNothingElses() throws Exception {
        List<File> jpegs = stackOfThree("rate");

        // Each member is rated on its own. No call rates the stack as a whole.
        for (File f : jpegs) rs().setStars(FileItem.ofLocal(f), 4);
        for (File f : jpegs)
            assertEquals(4, sidecarRating(XmpSidecarService.sidecarFor(f)), f.getName());

        // Re-assign one member: only that photo changes
        rs().setStars(FileItem.ofLocal(jpegs.get(2)), 2);
        assertEquals(4, sidecarRating(XmpSidecarService.sidecarFor(jpegs.get(0))));
        assertEquals(4, sidecarRating(XmpSidecarService.sidecarFor(jpegs.get(1))));
        assertEquals(2, sidecarRating(XmpSidecarService.sidecarFor(jpegs.get(2))));

        // And the stack is still whole
        String id = rs().getStackId(key(jpegs.get(0)));
        assertEquals(3, rs().getStackMemberKeys(id).size());
        assertTrue(rs().isStackPick(key(jpegs.get(0))));
    }

    /** JPEG + RAW: both resolve to IMG_7.xmp - one file, one rating. */
    @Test
    void aPairRatedTogetherSharesOneSidecarThatAgreesWithBothHalves() throws Exception {
        File raw = file("pair/IMG_7.CR2", "raw");
        File jpg = file("pair/IMG_7.JPG", "jpeg");
        File other = file("pair/IMG_8.JPG", "jpeg");
        rs().createStack(List.of(key(raw), key(jpg), key(other)), key(jpg), true);

        for (File f : List.of(raw, jpg, other)) rs().setStars(FileItem.ofLocal(f), 3);

        File sc = XmpSidecarService.sidecarFor(jpg);
        // IMG_7.CR2 and IMG_7.JPG share a base name, so both resolve to the same sidecar File.
        assertEquals(sc, XmpSidecarService.sidecarFor(raw), "one sidecar for the pair");
        assertEquals(3, sidecarRating(sc));
        assertEquals(3, sidecarRating(XmpSidecarService.sidecarFor(other)));

        // A re-scan merges identical values up - and keeps them there
        java.nio.file.Files.setLastModifiedTime(sc.toPath(),
                java.nio.file.attribute.FileTime.fromMillis(sc.lastModified() + 5000));
        rs().mergeExternalEdits(root.resolve("pair").toFile());
        assertEquals(3, rs().getStars(raw));
        assertEquals(3, rs().getStars(jpg));
    }

    /** JPEG and RAW rated apart share one sidecar that holds the last value;
     *  the database keeps each half's own rating across a rescan until the
     *  sidecar is really edited outside the app. */
    @Test
    void ratingTheTwoHalvesOfAPairDifferentlyKeepsBothOnReopen() throws Exception {
        File raw = file("split/IMG_9.CR2", "raw");
        File jpg = file("split/IMG_9.JPG", "jpeg");
        rs().createStack(List.of(key(raw), key(jpg)), key(jpg), true);

        rs().setStars(FileItem.ofLocal(jpg), 5);
        rs().setStars(FileItem.ofLocal(raw), 2);

        File sc = XmpSidecarService.sidecarFor(jpg);
        // The RAW was rated last, so its 2 overwrote the JPEG's 5 in the shared file.
        assertEquals(2, sidecarRating(sc), "the shared sidecar can only hold the last value");
        assertEquals(5, rs().getStars(jpg), "the database has the JPEG's own rating");

        // A reopen must not touch either half: its own write is not an edit
        rs().mergeExternalEdits(root.resolve("split").toFile());
        assertEquals(2, rs().getStars(raw));
        assertEquals(5, rs().getStars(jpg), "a sidecar Cullstack wrote itself is not an edit to import");

        // A real edit in Lightroom, written after, still comes in whole
        java.nio.file.Files.writeString(sc.toPath(), lightroomRating(4));
        // writeString has already set a new mtime. The extra 10 s keeps the edit clearly newer
        // than the app's own write, however quickly the test ran.
        java.nio.file.Files.setLastModifiedTime(sc.toPath(),
                java.nio.file.attribute.FileTime.fromMillis(sc.lastModified() + 10_000));
        rs().mergeExternalEdits(root.resolve("split").toFile());
        assertEquals(4, rs().getStars(jpg));
        assertEquals(4, rs().getStars(raw));
    }

    // --- Move: the whole stack moves together ----------------------------

    /** Moving every member must carry the entire stack - rows, pick, and
     *  sidecars - so the stack and its ratings are exactly as before, just at
     *  the new location. */
    @Test
    void movingTheWholeStackKeepsItTogetherWithItsPickRatingsAndSidecars() throws Exception {
        List<File> jpegs = stackOfThree("whole/a");
        // This sidecar is written before the move and without a database rating for IMG_2, so it
        // has to arrive at the destination with its content unchanged.
        file("whole/a/IMG_2.xmp", lightroomRating(4));
        rs().setStars(FileItem.ofLocal(jpegs.get(0)), 5);
        String id = rs().getStackId(key(jpegs.get(0)));
        File dest = dir("whole/b");

        move(jpegs, dest);

        List<String> members = rs().getStackMemberKeys(id);
        assertEquals(3, members.size());
        for (String k : members) {
            assertTrue(k.startsWith(dest.getAbsolutePath() + File.separator), "re-keyed: " + k);
            assertTrue(new File(k).isFile(), "member on disk: " + k);
        }

        File moved = new File(dest, "IMG_1.JPG");
        assertTrue(rs().isStackPick(key(moved)), "the pick moved with it");
        assertEquals(5, rs().getStars(moved));
        assertEquals(4, sidecarRating(new File(dest, "IMG_2.xmp")), "Lightroom's sidecar rode along untouched");
        assertFalse(root.resolve("whole/a/IMG_2.xmp").toFile().exists());
        assertFalse(root.resolve("whole/a/IMG_1.JPG").toFile().exists());
        // The old path now has no rating row, so the lookup reports 0.
        assertEquals(0, rs().getStars(jpegs.get(0)), "nothing left under the old key");
    }

    /** Copy: original untouched here, fresh UNSTACKED files there. */
    @Test
    void copyingAStackLeavesTheCopiesUnstackedAndTheOriginalWhole() throws Exception {
        List<File> jpegs = stackOfThree("copy/a");
        String id = rs().getStackId(key(jpegs.get(0)));
        File dest = dir("copy/b");

        copy(jpegs, dest);

        for (File f : jpegs) {
            assertNull(rs().getStackId(key(new File(dest, f.getName()))), "copy is unstacked");
        }
        assertEquals(3, rs().getStackMemberKeys(id).size());
        assertTrue(rs().isStackPick(key(jpegs.get(0))));
    }

    /** Moving a single hidden member keeps its stack row, but alone at the
     *  destination it shows as unstacked; the origin keeps a stack of two. */
    @Test
    void movingOneMemberOutOfACollapsedStackShowsItUnstackedAtTheDestination() throws Exception {
        List<File> jpegs = stackOfThree("one/a");
        String id = rs().getStackId(key(jpegs.get(0)));
        File dest = dir("one/b");

        move(List.of(jpegs.get(1)), dest);

        File moved = new File(dest, "IMG_2.JPG");
        assertTrue(moved.isFile());
        assertEquals(id, rs().getStackId(key(moved)),
                "the row travelled with the file");

        // At the destination the moved file is alone with itself: not a stack there.
        RatingsStore.StackSnapshot at = view("one/b");
        assertNull(at.stackId(key(moved)), "alone here: not a stack here");
        assertTrue(shownInFolderView(at, key(moved)));

        // At the origin it is a stack of two.
        RatingsStore.StackSnapshot then = view("one/a");
        // Only IMG_1 and IMG_3 are still in one/a, so the snapshot counts two members even though
        // the store still lists three.
        assertEquals(2, then.size(id));
        assertTrue(then.isPick(key(jpegs.get(0))));
        assertTrue(shownInFolderView(then, key(jpegs.get(0))));
        assertFalse(shownInFolderView(then, key(jpegs.get(2))));
    }

    /** Move the TOP out and the frames left behind still collapse, under a
     *  new pick. */
    @Test
    void movingThePickOutLeavesTheFramesBehindAsAStackWithANewTop() throws Exception {
        List<File> jpegs = stackOfThree("pick/a");
        String id = rs().getStackId(key(jpegs.get(0)));
        File dest = dir("pick/b");

        move(List.of(jpegs.get(0)), dest);

        RatingsStore.StackSnapshot remaining = view("pick/a");
        assertEquals(id, remaining.stackId(key(jpegs.get(1))));
        assertEquals(2, remaining.size(id));
        // IMG_1 has left the folder, so the lowest remaining position, IMG_2, becomes the top.
        assertTrue(remaining.isPick(key(jpegs.get(1))), "IMG_2, the lowest pos here, stands in as top");
        assertTrue(shownInFolderView(remaining, key(jpegs.get(1))));
        assertFalse(shownInFolderView(remaining, key(jpegs.get(2))));
        assertEquals(List.of(key(jpegs.get(1)), key(jpegs.get(2))), remaining.members(id),
                "what the badge counts: 2");

        // And the moved pick is unstacked at its destination.
        assertNull(view("pick/b").stackId(key(new File(dest, "IMG_1.JPG"))));
    }

    /** Overwrite replaces a FILE, not a stack slot: a stack keyed to the old
     *  file must not go on claiming the newcomer as its top, and a stack left
     *  with one member dissolves. */
    @Test
    void overwritingAnotherStacksPickDissolvesThatStackRatherThanHidingIt() throws Exception {
        File in = file("over/a/IMG_2.JPG", "incoming");
        // The victim has the same name as the incoming file, so the move lands on it and triggers
        // the OVERWRITE answer.
        File victim = file("over/b/IMG_2.JPG", "there before");
        File withVictim = file("over/b/IMG_9.JPG", "there before");
        rs().createStack(List.of(key(victim), key(withVictim)), key(victim), true);

        File dest = root.resolve("over/b").toFile();
        transfer(List.of(in), dest, false, MainController.ConflictAction.OVERWRITE);

        // The old path now holds the incoming content, which shows the overwrite really happened.
        assertEquals("incoming", Files.readString(victim.toPath()));
        assertNull(rs().getStackId(key(withVictim)), "a stack of one is no stack");

        // The replacement is an individual, not a stack member - it must not
        // inherit a badge, a drag-eligibility, or renumbered positions it
        // never earned.
        assertNull(rs().getStackId(key(victim)), "the replacement is not a member of the replaced file's stack");
        assertTrue(shownInFolderView(view("over/b"), key(withVictim)));
    }

    /** Copying over a stacked photo takes it out of its stack; the remaining
     *  members and their pick stay. */
    @Test
    void copyingOverAStackedPhotoTakesItOutOfItsStack() throws Exception {
        File in = file("overc/a/IMG_2.JPG", "incoming");
        File victim = file("overc/b/IMG_2.JPG", "there before");
        File keep8 = file("overc/b/IMG_8.JPG", "there before");
        File keep9 = file("overc/b/IMG_9.JPG", "there before");
        // IMG_9 is the pick, not the file being overwritten, so it must keep that role.
        String id = rs().createStack(List.of(key(victim), key(keep8), key(keep9)), key(keep9), true);

        transfer(List.of(in), root.resolve("overc/b").toFile(), true,
                MainController.ConflictAction.OVERWRITE);

        assertNull(rs().getStackId(key(victim)));
        assertEquals(List.of(key(keep8), key(keep9)), rs().getStackMemberKeys(id));
        assertTrue(rs().isStackPick(key(keep9)));
    }

    // --- Delete ------------------------------------------------------------

    /** Deleting the pick promotes the next frame in the view; removing its
     *  row promotes it in the store as well. */
    @Test
    void deletingThePickPromotesTheNextFrame() throws Exception {
        List<File> jpegs = stackOfThree("del/a");
        String id = rs().getStackId(key(jpegs.get(0)));

        // The file is deleted directly, not through the store, so its stack row survives until
        // removeFromStack below.
        Files.delete(jpegs.get(0).toPath());

        RatingsStore.StackSnapshot after = view("del/a");
        assertEquals(2, after.size(id));
        assertTrue(after.isPick(key(jpegs.get(1))));
        assertTrue(shownInFolderView(after, key(jpegs.get(1))));
        assertFalse(shownInFolderView(after, key(jpegs.get(2))));

        rs().removeFromStack(key(jpegs.get(0)));
        assertEquals(List.of(key(jpegs.get(1)), key(jpegs.get(2))), rs().getStackMemberKeys(id));
        assertTrue(rs().isStackPick(key(jpegs.get(1))));
    }

    /** A member deleted outside removeFromStack must stop counting at once,
     *  with cleanupOrphans left to prune the row. */
    @Test
    void aMemberGoneBehindTheAppsBackIsNotCountedAndCleanOrphansRemovesIt() throws Exception {
        List<File> jpegs = stackOfThree("ghost/a");
        String id = rs().getStackId(key(jpegs.get(0)));

        Files.delete(jpegs.get(2).toPath());

        // The snapshot is built only from files on disk, so the deleted frame is not counted while
        // its row remains.
        assertEquals(2, view("ghost/a").size(id), "the badge says 2 over two photos");
        assertEquals(3, rs().getStackMemberKeys(id).size(), "the row is still there");

        rs().cleanupOrphans();

        // After the cleanup, the stored members must be exactly the ones still on disk.
        assertEquals(membersOnDisk(id), rs().getStackMemberKeys(id));
        assertTrue(rs().isStackPick(key(jpegs.get(0))));
    }

    /** Deleting a photo takes its OWN sidecar - never a neighbour's file. */
    @Test
    void deletingAStackedPhotoTakesOnlyItsOwnSidecar() throws Exception {
        List<File> jpegs = stackOfThree("delx/a");
        File own = file("delx/a/IMG_1.xmp", "<a/>");
        File theirs = file("delx/a/IMG_2.xmp", "<b/>");

        // Only the deleted photo's own IMG_1.xmp may be returned as a companion, even though
        // IMG_2.xmp sits in the same folder and belongs to a stack mate.
        List<FileItem> cs = new FileActions(null)
                .companionsToDelete(List.of(FileItem.ofLocal(jpegs.get(0))));
        assertEquals(List.of(own), cs.stream().map(FileItem::getLocalFile).toList());
        assertTrue(theirs.isFile(), "the stack mate's sidecar is not touched");
    }

    // --- Rename ------------------------------------------------------------

    /** Renaming the pick re-keys its stack row, pick and rating to the new
     *  file, and its sidecar follows the new name. */
    @Test
    void renamingAStackedPhotoKeepsItsStackPickRatingAndSidecar() throws Exception {
        List<File> jpegs = stackOfThree("ren/a");
        rs().setStars(FileItem.ofLocal(jpegs.get(0)), 5);
        String id = rs().getStackId(key(jpegs.get(0)));
        File oldFile = jpegs.get(0);
        File renamed = new File(oldFile.getParentFile(), "Bride.JPG");
        assertTrue(oldFile.renameTo(renamed));
        // The store is told about the rename after the file has moved on disk, so the old key no
        // longer points at a file.
        rs().carryLocal(oldFile, renamed, true);

        assertEquals(id, rs().getStackId(key(renamed)));
        assertTrue(rs().isStackPick(key(renamed)));
        assertNull(rs().getStackId(key(oldFile)));
        assertEquals(5, rs().getStars(renamed));
        assertEquals(5, sidecarRating(new File(oldFile.getParentFile(), "Bride.xmp")));
        assertFalse(new File(oldFile.getParentFile(), "IMG_1.xmp").exists());
        assertEquals(3, rs().getStackMemberKeys(id).size());

        // and the view still collapses around the renamed top
        RatingsStore.StackSnapshot snap = rs().stackSnapshot();
        assertTrue(shownInFolderView(snap, key(renamed)));
        assertFalse(shownInFolderView(snap, key(jpegs.get(1))), "still collapsed under the renamed top");
    }

    // --- External (Lightroom) edits into a collapsed stack -----------------

    /** Lightroom edits each member's own sidecar: ratings land per member, never
     *  crossing into teammates, and the stack itself is untouched. */
    @Test
    void lightroomSidecarsFillEachStackMemberAndTheStackIsUntouched() throws Exception {
        List<File> jpegs = stackOfThree("lr/a");
        String id = rs().getStackId(key(jpegs.get(0)));

        file("lr/a/IMG_1.xmp", lightroomRating(5));
        file("lr/a/IMG_2.xmp", lightroomRating(1));
        // the third member has no sidecar

        // Mark them as newer than the recorded writes, as a real edit would be
        for (File f : jpegs) {
            File sc = XmpSidecarService.sidecarFor(f);
            if (sc.isFile())
                java.nio.file.Files.setLastModifiedTime(sc.toPath(),
                        java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 2000));
        }

        int changed = rs().mergeExternalEdits(root.resolve("lr/a").toFile());
        // Two sidecars were imported, so exactly two members change.
        assertEquals(2, changed);
        assertEquals(5, rs().getStars(jpegs.get(0)));
        assertEquals(1, rs().getStars(jpegs.get(1)));
        assertEquals(0, rs().getStars(jpegs.get(2)));

        // Next import may only fill the one that is still unset
        assertFalse(rs().seedFromExternal(key(jpegs.get(0)), 2, null, null), "set by the sidecar: not replaced");
        assertTrue(rs().seedFromExternal(key(jpegs.get(2)), 2, null, null), "unset: filled");
        assertEquals(5, rs().getStars(jpegs.get(0)));
        assertEquals(2, rs().getStars(jpegs.get(2)));

        // the stack survived all of it, pick and all
        assertEquals(id, rs().getStackId(key(jpegs.get(0))));
        assertTrue(rs().isStackPick(key(jpegs.get(0))));
        assertEquals(3, rs().getStackMemberKeys(id).size());
        // Lightroom's files were read, never rewritten: member 0's own sidecar
        assertEquals(5, sidecarRating(new File(root.resolve("lr/a").toFile(), "IMG_1.xmp")),
                "Lightroom's own sidecar is not rewritten by a read");
    }
}
