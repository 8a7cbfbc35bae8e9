package com.sytera.cullstack.controller;

import com.sytera.cullstack.controller.MainController.ConflictAction;
import com.sytera.cullstack.service.Companions;
import com.sytera.cullstack.service.DestinationNames;
import com.sytera.cullstack.service.LocalCopy;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.XmpSidecarService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stress-tests copy and move ({@link LocalFileOp} over {@link LocalCopy}) with generated cases — nested
 * folders, odd/unicode/long/colliding/case-twin names, companion files and xmp sidecars, large files,
 * empty folders, ratings, pre-existing destinations, cancels, a source deleted/appended/unreadable
 * mid-copy, a read-only destination, a full disk, and conflict answers — and after each one checks that
 * nothing is lost, every destination file is its old self or a whole copy, folders are recreated,
 * ratings and dates travel with their files, and no scratch files are left behind.
 *
 * <p>Short run: the default. Long run: {@code -Dstress.long=true -Dstress.minutes=60}.<br>
 * Every path is checked by {@link #guard} to lie under the scratch root before it is touched; temp
 * volumes are sparse images under that root, detached in finally blocks and by a shutdown hook. Case
 * folders are deleted after an ok verdict and kept after a failure. The SQLite connections are swapped
 * for in-memory databases and the store singletons are cleared before any case runs.
 */
class CopyMoveStressTest {

    private static final boolean LONG = Boolean.getBoolean("stress.long");
    /**
     * Worker-count sweep: runs the same bulk copy at 1..16 lanes against the scratch disk and, on
     * macOS, against a disk image, and logs throughput. A measurement, not a verdict — run with
     * -Dstress.sweep=true.
     */
    private static final boolean SWEEP = Boolean.getBoolean("stress.sweep");
    private static final int MINUTES = Integer.getInteger("stress.minutes", 60);
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    /**
     * Scratch names end in a dot, a run of digits and ".part", e.g. "IMG_1000.HEIC.3.part". Such
     * files are left out of snapshots and reported as residue when found after a run.
     */
    private static final Pattern PART = Pattern.compile(".*\\.\\d+\\.part$");

    @TempDir
    static Path tempRoot;
    private static Path root;
    private static Path logFile;

    /** Static-field swaps: the field and its previous value. */
    private static final List<Object[]> saved = new ArrayList<>();

    /** Singletons cleared at set-up so they are rebuilt on the swapped databases. */
    private static final String[][] SINGLETONS = {
        {"com.sytera.cullstack.service.RatingsStore", "instance"},
        {"com.sytera.cullstack.service.CacheStore", "instance"},
        {"com.sytera.cullstack.service.IptcStore", "instance"},
        {"com.sytera.cullstack.service.OfflinePins", "instance"},
        {"com.sytera.cullstack.service.OfflineStore", "instance"},
    };

    @BeforeAll
    static void setUp() throws Exception {
        // -Dstress.root picks the scratch directory; the JUnit temp dir otherwise.
        String stressRoot = System.getProperty("stress.root");
        Path base = (stressRoot != null && !stressRoot.isBlank())
                ? Path.of(stressRoot) : tempRoot;
        Files.createDirectories(base);
        // guard compares resolved paths, so the root is resolved here too; an unresolved root
        // reached through a symlink would fail every prefix test.
        root = base.toRealPath();
        tempRootReal = root;
        logFile = root.resolve("stress-log.txt");

        if (MAC && Boolean.getBoolean("stress.caseSensitive")) {
            // From here on root, and with it every case folder and volume image, lies on the
            // case-sensitive volume; logFile and tempRootReal stay on the base.
            caseVolume = Volume.attach("casesens", 2048, "Case-sensitive APFS");
            root = caseVolume.mount;
        }

        // Fresh in-memory SQLite for both databases, and the singletons cleared on top of them.
        Class<?> db = Class.forName("com.sytera.cullstack.service.Database");
        // Each swap records the field's previous value in saved before replacing it.
        swap(db, "metadata", DriverManager.getConnection("jdbc:sqlite::memory:"));
        swap(db, "cache", DriverManager.getConnection("jdbc:sqlite::memory:"));
        for (String[] sample : SINGLETONS) {
            swap(Class.forName(sample[0]), sample[1], null);
        }
        Class<?> xmp = Class.forName("com.sytera.cullstack.service.XmpSidecarService");
        swap(xmp, "forcedWrite", Boolean.FALSE);
        swap(xmp, "forcedAllowed", Boolean.TRUE);

        log("root " + root + (LONG ? " LONG " + MINUTES + " min" : " short"));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Each case sets forcedVerify at random; null is put back once all cases are done.
        setForcedVerify(null);
        // Reverse order; only the XmpSidecarService seams are put back.
        for (int i = saved.size() - 1; i >= 0; i--) {
            Field field = (Field) saved.get(i)[0];
            if (field.getDeclaringClass().getSimpleName().equals("XmpSidecarService")) {
                synchronized (field.getDeclaringClass()) {
                    field.set(null, saved.get(i)[1]);
                }
            }
        }
        if (caseVolume != null) {
            Volume vol = caseVolume;
            caseVolume = null;
            // root points back at the temp base before the volume goes, so nothing afterwards
            // resolves onto the detached mount.
            root = tempRoot.toRealPath();
            vol.detach();
        }
    }

    private static void swap(Class<?> owner, String fieldName, Object value) throws Exception {
        Field f = owner.getDeclaredField(fieldName);
        f.setAccessible(true);
        // The old value is read and the new one written under one lock on the owning class.
        synchronized (owner) {
            saved.add(new Object[]{f, f.get(null)});
            f.set(null, value);
        }
    }

    private static void setForcedVerify(Boolean value) throws Exception {
        Field f = LocalCopy.class.getDeclaredField("forcedVerify");
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The safety rail: returns the path unchanged if it and its nearest existing ancestor (resolved)
     *  both lie under the scratch root or under the temp base; throws otherwise. */
    static Path guard(Path path) {
        try {
            Path abs = path.toAbsolutePath().normalize();
            Path probe = abs;
            // The path may not exist yet, so the check walks up to the nearest ancestor that does.
            // NOFOLLOW_LINKS lets a dangling symlink end the walk; toRealPath then fails on it,
            // and the path is refused through an UncheckedIOException.
            while (probe != null && !Files.exists(probe, LinkOption.NOFOLLOW_LINKS)) {
                probe = probe.getParent();
            }
            if (probe == null) {
                throw new IllegalStateException("GUARD: no existing parent for " + path);
            }
            Path real = probe.toRealPath();
            // Both tests are needed: the resolved ancestor catches a symlink that leads out of the
            // root, and the normalized path catches a path spelled outside the root whose ancestor
            // resolves back into it. The temp base is a second allowed area because root moves
            // onto the case-sensitive volume when one is attached.
            boolean allowed = (real.startsWith(root) && abs.startsWith(root))
                    || (tempRootReal != null && real.startsWith(tempRootReal) && abs.startsWith(tempRootReal));
            if (!allowed) {
                throw new IllegalStateException("GUARD: refusing to touch " + path + " (outside " + root + ")");
            }
            // The caller gets its own path back, not the normalized one.
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The temp base, resolved to its real path. */
    static Path tempRootReal;

    // ---------- scenarios ----------

    enum Scenario {
        COPY_FILES, COPY_FOLDERS, COPY_DEEP, COPY_WIDE, COPY_MIXED,
        MOVE_SAME_VOLUME, MOVE_ACROSS_VOLUME,
        COPY_CANCEL, MOVE_CANCEL, MOVE_ACROSS_CANCEL,
        CONFLICT_OVERWRITE, CONFLICT_SKIP, CONFLICT_KEEP_BOTH, MOVE_CONFLICT,
        FAULT_SOURCE_DELETED, FAULT_READ_ONLY_DEST, FAULT_DISK_FULL,
        FAULT_SOURCE_GROWS, FAULT_SOURCE_UNREADABLE,
        DUPLICATE_NAMES, CASE_TWINS_TO_INSENSITIVE, LARGE_FILES;

        boolean available(boolean longMode) {
            return switch (this) {
                case MOVE_ACROSS_VOLUME, MOVE_ACROSS_CANCEL -> longMode && crossVolume != null;
                case FAULT_DISK_FULL -> longMode && tinyVolume != null;
                case FAULT_READ_ONLY_DEST, FAULT_SOURCE_UNREADABLE -> !WINDOWS; // relies on POSIX permissions
                case CASE_TWINS_TO_INSENSITIVE -> caseVolume != null;           // macOS-only fixture
                case LARGE_FILES -> longMode;                                   // short run keeps it small
                default -> true;
            };
        }
    }

    static Volume caseVolume;
    static Volume crossVolume;
    static Volume tinyVolume;

    @Test
    void replayOne() throws Exception {
        String c = System.getProperty("stress.case");
        if (c != null) {
            // The seed is read as unsigned hex, the form the log line prints with %016x, so a
            // failing line's seed can be passed back with -Dstress.case. The shape also depends on
            // stress.long, so replay with the same setting as the failing run.
            long seed = Long.parseUnsignedLong(System.getProperty("stress.seed", "1"), 16);
            String fail = runCase(Scenario.valueOf(c), seed, LONG);
            if (fail != null) Assertions.fail(fail);
        }
    }

    @Test
    void shortRun() throws Exception {
        if (LONG || SWEEP || System.getProperty("stress.case") != null) return;
        // A wall-clock budget of 45 s, 120 s on Windows; plan entries left when it runs out are
        // not run.
        long deadlineNs = System.nanoTime() + (WINDOWS ? 120 : 45) * 1_000_000_000L;
        List<String> failures = new ArrayList<>();
        int ran = 0;
        // Every scenario once, then weighted repeats of the gnarly ones.
        List<Scenario> plan = new ArrayList<>(Arrays.asList(Scenario.values()));
        // The plan holds every scenario once, then these five four more times: 22 + 20 = 42
        // entries.
        for (int i = 0; i < 4; i++) {
            plan.addAll(List.of(Scenario.COPY_CANCEL, Scenario.MOVE_CANCEL,
                    Scenario.MOVE_CONFLICT, Scenario.CONFLICT_OVERWRITE, Scenario.MOVE_SAME_VOLUME));
        }
        int available = 0;
        for (Scenario s : plan) if (s.available(false)) available++;
        for (int i = 0; i < plan.size() && System.nanoTime() < deadlineNs; i++) {
            // The seed is the plan index plus one, 1..42, counting unavailable entries, so each
            // entry keeps its seed whatever the platform offers.
            long seed = i + 1;
            Scenario sc = plan.get(i);
            if (!sc.available(false)) continue;
            String fail = runCase(sc, seed, false);
            ran++;
            if (fail != null) failures.add(fail);
        }
        log("short: " + ran + " runs, " + failures.size() + " failures");
        if (!failures.isEmpty()) Assertions.fail(String.join("\n", failures));
        // available counts plan entries, repeats included; at least min(10, available) must
        // actually run within the budget.
        Assertions.assertTrue(ran >= Math.min(10, available), "too few runs: " + ran + " of " + available);
    }

    @Test
    void longRun() throws Exception {
        if (!LONG) return;
        long endAt = System.nanoTime() + TimeUnit.MINUTES.toNanos(MINUTES);
        Random driver = new Random();
        Map<Scenario, int[]> counts = new TreeMap<>();
        List<String> failures = new ArrayList<>();
        // Temp volumes for the cross-volume cases and for the disk-full case (a 48 MB volume).
        Volume cross = MAC ? Volume.attach("vol", 3072) : null;
        Volume tiny = MAC ? Volume.attach("tiny", 48) : null;
        try {
            crossVolume = cross;
            tinyVolume = tiny;
            // Stops at the deadline or after ten failures.
            while (System.nanoTime() < endAt && failures.size() < 10) {
                // A uniform draw over all scenarios; an unavailable one is redrawn and not
                // counted.
                Scenario sc = Scenario.values()[driver.nextInt(Scenario.values().length)];
                if (!sc.available(true)) continue;
                long seed = driver.nextLong();
                String fail = runCase(sc, seed, true);
                // Each entry holds {runs, failures}; the TreeMap prints them in enum order.
                counts.computeIfAbsent(sc, k -> new int[2])[0]++;
                if (fail != null) {
                    counts.get(sc)[1]++;
                    failures.add(fail);
                }
            }
        } finally {
            // The fields are cleared before the images go, so available() reports those scenarios
            // off again.
            crossVolume = null;
            tinyVolume = null;
            if (cross != null) cross.detach();
            if (tiny != null) tiny.detach();
        }
        StringBuilder summary = new StringBuilder("long run summary:\n");
        counts.forEach((sc, c) -> summary.append(String.format("  %-22s runs=%5d failures=%d%n",
                sc, c[0], c[1])));
        log(summary.toString());
        if (!failures.isEmpty()) {
            Assertions.fail(failures.size() + " failures, see " + logFile + "\n" + String.join("\n", failures));
        }
    }

    // ---------- one case ----------

    /**
     * Runs one generated case and returns a failure description, or null on success. Everything
     * created lives under {@code root/case-<name>-<hex seed>}; on success it is deleted, on failure
     * it is left in place (its path is in the failure line).
     */
    private String runCase(Scenario sc, long seed, boolean longMode) {
        // Long.toHexString gives the unpadded unsigned form: seed 26 gives case-copy_files-1a,
        // while the log line pads the same seed to 16 digits.
        Path base = root.resolve("case-" + sc.name().toLowerCase(Locale.ROOT) + "-" + Long.toHexString(seed));
        long started = System.nanoTime();
        String failure;
        try {
            failure = runCaseIn(sc, seed, longMode, base);
        } catch (Throwable t) {
            failure = "exception: " + t;
        }
        long ms = (System.nanoTime() - started) / 1_000_000;
        // The case folder is deleted only after an ok verdict; a failed cleanup turns the ok into
        // a failure.
        if (failure == null) {
            try {
                deleteTree(base);
            } catch (IOException e) {
                failure = "cleanup failed: " + e;
            }
            // Cases on a temp volume keep their destination there, under the case's folder name.
            if (crossVolume != null) {
                try {
                    deleteTree(crossVolume.mount.resolve(base.getFileName().toString()));
                } catch (IOException ignore) {
                    // best effort
                }
            }
            if (tinyVolume != null) {
                try {
                    deleteTree(tinyVolume.mount.resolve(base.getFileName().toString()));
                } catch (IOException ignore) {
                    // best effort
                }
            }
        }
        String line = String.format("%-22s seed=%016x %6d ms %s", sc, seed, ms,
                failure == null ? "ok" : "FAIL " + failure);
        log(line);
        // The returned line adds the kept folder's path; the log gets the line without it.
        return failure == null ? null : line + "  (kept: " + base + ")";
    }

    private String runCaseIn(Scenario sc, long seed, boolean longMode, Path base) throws Exception {
        // These two build and check their own cases, each with its own generator from the seed.
        if (sc == Scenario.DUPLICATE_NAMES) {
            return runDuplicateNames(seed, base);
        }
        if (sc == Scenario.CASE_TWINS_TO_INSENSITIVE) {
            return runCaseTwinsToInsensitive(seed, base);
        }
        // Every value of a case comes from this one generator in a fixed order, so a seed replays
        // the same case only while the sequence of draws stays the same; adding, removing or
        // reordering a draw, even one whose result goes unused, changes every later value for that
        // seed.
        Random rnd = new Random(seed);
        setForcedVerify(rnd.nextBoolean());

        Path source = Files.createDirectories(guard(base.resolve("src")));
        // Cross-volume and disk-full cases put their destination on a temp volume.
        Path destBase = switch (sc) {
            case MOVE_ACROSS_VOLUME, MOVE_ACROSS_CANCEL ->
                    crossVolume.mount.resolve(base.getFileName().toString());
            case FAULT_DISK_FULL -> tinyVolume.mount.resolve(base.getFileName().toString());
            default -> base;
        };
        // For volume cases destBase lies on the volume, so the later scans cover both base and
        // destBase.
        Path destination = Files.createDirectories(guard(destBase.resolve("dest")));

        // ---- 1. build the source tree ----
        Shape shape = Shape.forScenario(sc, rnd, longMode);
        List<Path> items = Generator.build(source, shape, rnd);
        // Every top-level name can collide, leaving nothing to act on; that counts as ok.
        if (items.isEmpty()) return null; // nothing generated — not a failure

        boolean move = switch (sc) {
            case MOVE_SAME_VOLUME, MOVE_ACROSS_VOLUME, MOVE_CANCEL, MOVE_ACROSS_CANCEL, MOVE_CONFLICT -> true;
            // The nextInt(4) draw is made before the name test, so COPY scenarios consume it too
            // and the draws after it stay aligned.
            default -> rnd.nextInt(4) == 0 && !sc.name().startsWith("COPY"); // other non-COPY cases move one time in four
        };
        ConflictAction action = switch (sc) {
            case CONFLICT_OVERWRITE -> ConflictAction.OVERWRITE;
            case CONFLICT_SKIP -> ConflictAction.SKIP;
            case CONFLICT_KEEP_BOTH -> ConflictAction.KEEP_BOTH;
            // One of the first three ConflictAction constants, picked at random.
            case MOVE_CONFLICT -> ConflictAction.values()[rnd.nextInt(3)];
            default -> ConflictAction.OVERWRITE; // unused when destination is clean
        };

        // Pre-existing destination entries for conflict-flavored cases (and some others for richness).
        if (sc.name().startsWith("CONFLICT") || sc == Scenario.MOVE_CONFLICT || rnd.nextInt(5) == 0) {
            Generator.preExisting(destination, items, rnd);
        }

        // ---- 1b. ratings: merge the sidecars' ratings into the store, then star some lone files ----
        // -Dstress.skipImport=true leaves the sidecars unmerged.
        if (!Boolean.getBoolean("stress.skipImport")) {
            // dirs leaves out the source folder itself, so it is merged on its own afterwards.
            for (Path d : dirs(source)) {
                RatingsStore.get().mergeExternalEdits(d.toFile());
            }
            RatingsStore.get().mergeExternalEdits(source.toFile());
        }

        Map<Path, Integer> starred = new HashMap<>(); // source path -> stars set before the run
        for (Path file : Generator.filesUnder(items)) {
            // Stars go only to non-empty files with no same-stem sibling in their folder, about
            // one file in six.
            if (rnd.nextInt(6) == 0 && Generator.lone(file) && Files.size(file) > 0) {
                // 1..5 stars.
                int stars = 1 + rnd.nextInt(5);
                RatingsStore.get().setStars(file.toFile(), stars);
                starred.put(file, stars);
            }
        }
        if (Boolean.getBoolean("stress.traces")) {
            StringBuilder it = new StringBuilder(
                    "ITEMS (" + items.size() + ", " + (move ? "move":"copy") + ", clash answer " + action + "):");
            for (Path p : items) it.append("\n    ").append(source.relativize(p))
                    .append(Files.isDirectory(p) ? "/" : "");
            log(it.toString());
        }

        // ---- 2. snapshot (digests, dates, xmp ratings, companions' stars) ----
        Map<Path, Digest> snapSrc = snapshot(source);
        Map<Path, Digest> snapDest = snapshot(destination);
        Map<Path, Long> mtimeBefore = new HashMap<>();
        Map<Path, String> xmpRatingBefore = new HashMap<>();
        Map<Path, String> xmpDbBefore = new HashMap<>(); // companions' stars in the ratings store
        for (Path p : snapSrc.keySet()) {
            mtimeBefore.put(p, Files.getLastModifiedTime(p).toMillis());
            if (Generator.isSidecar(p)) {
                xmpRatingBefore.put(p, xmpRating(p));
                // The sidecar's companions as Companions.sameStem pairs them, with their stars, for
                // the failure message.
                StringBuilder db = new StringBuilder();
                String stem = stemOf(p.getFileName().toString());
                try (Stream<Path> sibs = Files.list(p.getParent())) {
                    for (Path s : sibs.toList()) {
                        if (s.equals(p)) continue;
                        if (Companions.sameStem(stemOf(s.getFileName().toString()), stem, p.getParent().toFile())) {
                            db.append(s.getFileName()).append('=')
                                    .append(RatingsStore.get().getStars(s.toFile())).append(' ');
                        }
                    }
                }
                xmpDbBefore.put(p, db.toString().trim());
            }
        }
        // Unreadable source: the file stays readable while it is snapshotted, then loses its read
        // permission before the operation starts.
        List<Path> unreadable = new ArrayList<>();
        if (sc == Scenario.FAULT_SOURCE_UNREADABLE) {
            List<Path> candidates = new ArrayList<>(snapSrc.keySet());
            candidates.removeIf(Generator::isSidecar);
            if (!candidates.isEmpty()) {
                Path victim = guard(candidates.get(rnd.nextInt(candidates.size())));
                victim.toFile().setReadable(false);
                if (!Files.isReadable(victim)) {
                    unreadable.add(victim);
                } else {
                    // still readable (e.g. running as root): no fault is planned
                    victim.toFile().setReadable(true);
                }
            }
        }

        // ---- 3. expected destinations, derived from the snapshot (plus the KEEP_BOTH renames) ----
        Set<Path> topSet = dirs(source);           // every source directory
        List<Path> tops = new ArrayList<>(items);  // items plus the top-level sidecars that travel with them
        Map<Path, Path> expectedDest = new HashMap<>(); // top-level source -> expected destination path
        // A top-level sidecar whose companion is a top-level file is not in items but travels with
        // it; it gets its own expected path at the destination root.
        try (Stream<Path> tl = Files.list(source)) {
            for (Path p : tl.toList()) {
                if (Generator.isSidecar(p) && !items.contains(p)) {
                    tops.add(p);
                    expectedDest.put(p, destination.resolve(p.getFileName().toString()));
                }
            }
        }
        for (Path top : items) {
            expectedDest.put(top, destination.resolve(top.getFileName().toString()));
        }
        if (action == ConflictAction.KEEP_BOTH) {
            // Names come from a separate DestinationNames, grouped by Companions.fold so that a file
            // and its companions share one new stem.
            DestinationNames naming = new DestinationNames();
            Map<String, List<Path>> groups = new LinkedHashMap<>();
            for (Path top : items) {
                // A folder gets a new name only when its name is already taken at the destination;
                // otherwise it keeps its plain expected path.
                if (Files.isDirectory(top)) {
                    if (Files.exists(destination.resolve(top.getFileName().toString()))) {
                        File renamed = naming.uniqueName(destination.toFile(), top.getFileName().toString());
                        expectedDest.put(top, renamed.toPath());
                    }
                } else {
                    // Files are grouped by folded stem, so IMG_1000.HEIC and IMG_1000.MOV share
                    // one group.
                    groups.computeIfAbsent(Companions.fold(stemOf(top.getFileName().toString()), source.toFile()),
                            k -> new ArrayList<>()).add(top);
                }
            }
            for (List<Path> grp : groups.values()) {
                // A group is renamed when any member's name is taken, and then every member moves
                // to the new stem together.
                if (!grp.stream().anyMatch(p -> Files.exists(destination.resolve(p.getFileName().toString())))) {
                    continue;
                }
                String stem = stemOf(grp.get(0).getFileName().toString());
                Set<String> ext = new LinkedHashSet<>();
                // Extensions are cut at the first member's stem length: stem IMG_1000 and
                // IMG_1000.MOV give MOV. This holds only while every member's stem has that
                // length.
                for (Path g : grp) ext.add(g.getFileName().toString().substring(stem.length() + 1));
                List<Path> sidecars = new ArrayList<>();
                // Top-level sidecars outside items join the group whose stem they match, so their
                // extension is reserved as well and they follow the new stem.
                for (Path top : tops) {
                    if (!items.contains(top) && Companions.sameStem(
                            stemOf(top.getFileName().toString()), stem, source.toFile())) {
                        sidecars.add(top);
                        ext.add(top.getFileName().toString().substring(stem.length() + 1));
                    }
                }
                // uniqueStem sees every extension the group will use, e.g. {HEIC, MOV, xmp}, so
                // the new stem is free for all of them.
                String target = naming.uniqueStem(destination.toFile(), stem, ext);
                for (Path g : grp) {
                    String gExt = g.getFileName().toString().substring(stem.length() + 1);
                    expectedDest.put(g, destination.resolve(target + "." + gExt));
                }
                for (Path s : sidecars) {
                    expectedDest.put(s, destination.resolve(
                            target + "." + s.getFileName().toString().substring(stem.length() + 1)));
                }
            }
        }

        // ---- 4. run the operation, live, through LocalFileOp's adapter contract ----
        AtomicBoolean cancelFlag = new AtomicBoolean();
        Set<Path> deleted = ConcurrentHashMap.newKeySet();
        Map<Path, Digest> growing = new ConcurrentHashMap<>(); // source -> digest after the append
        AtomicInteger startCount = new AtomicInteger(), finishCount = new AtomicInteger(),
                failCount = new AtomicInteger();
        // Cancellation point, counted in finished files so it fires whatever the source size.
        int fileTotal = snapSrc.size();
        // A 1-based finish count in 1..fileTotal: 12 files give a cancel after the 1st to the 12th
        // finished file. fileTotal counts sidecars too; if fewer files report finished than the
        // drawn count, only the timer, when drawn, cancels. -1 never matches.
        int cancelAfterFile = isCancel(sc) ? 1 + rnd.nextInt(Math.max(1, fileTotal)) : -1;
        // Half the cancel cases also cancel on a timer, possibly mid-file.
        long cancelTimerMs = isCancel(sc) && rnd.nextBoolean() ? rnd.nextInt(400) : -1;
        // Drawn in every scenario, not only the fault cases, so the later draws do not depend on
        // the scenario.
        int faultAtFile = 1 + rnd.nextInt(Math.max(1, fileTotal)); // victim selection

        // Read-only destination: pre-create the destination folder of the first top-level source
        // folder and make it read-only.
        List<Path> ro = new ArrayList<>();
        if (sc == Scenario.FAULT_READ_ONLY_DEST) {
            for (Path top : items) {
                if (Files.isDirectory(top)) {
                    Path ds = guard(destination.resolve(top.getFileName().toString()));
                    Files.createDirectories(ds);
                    ro.add(ds);
                    break;
                }
            }
            for (Path d : ro) {
                d.toFile().setWritable(false);
            }
            snapDest = snapshot(destination); // baseline AFTER the fault setup
        }

        LocalCopy.FileListener listener = new LocalCopy.FileListener() {
            @Override
            public void started(File f, long total) {
                int n = startCount.incrementAndGet();
                // On the faultAtFile-th start, one other existing source file is deleted; HashMap
                // order decides which, and only one deletion is tried per case.
                if (sc == Scenario.FAULT_SOURCE_DELETED && n == faultAtFile) {
                    // Victim = another source file that still exists.
                    for (Path cand : snapSrc.keySet()) {
                        if (cand.toFile().equals(f)) continue;
                        if (Files.exists(cand) && !deleted.contains(cand)) {
                            try {
                                Files.delete(guard(cand));
                                deleted.add(cand);
                            } catch (IOException ignore) {
                                // best effort
                            }
                            break;
                        }
                    }
                }
                if (sc == Scenario.FAULT_SOURCE_GROWS && n == faultAtFile) {
                    // Append mid-copy; the digest after the append is accepted at the destination too.
                    Path victim = f.toPath();
                    try (OutputStream out = Files.newOutputStream(guard(victim), StandardOpenOption.APPEND)) {
                        out.write(new byte[65536]);
                        growing.put(victim, Digest.of(victim));
                    } catch (IOException ignore) {
                        // best effort
                    }
                }
            }

            @Override
            public void progress(File f, long done) {
            }

            @Override
            public void finished(File f, long size) {
                // An exact match, so the count cancels once.
                if (finishCount.incrementAndGet() == cancelAfterFile) {
                    cancelFlag.set(true);
                }
            }

            @Override
            public void failed(File f) {
                failCount.incrementAndGet();
            }
        };

        if (cancelTimerMs >= 0) {
            // Daemon, so a sleeping timer does not keep the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(cancelTimerMs);
                } catch (InterruptedException ignore) {
                    // cancel anyway
                }
                cancelFlag.set(true);
            }, "stress-cancel");
            t.setDaemon(true);
            t.start();
        }

        // Only moves get a ledger; copies pass null and settle is still called.
        TransferLedger ledger = move ? new TransferLedger() : null;
        LocalCopy.Lanes lanes = new LocalCopy.Lanes(4);
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        ExecutorService pool = Executors.newFixedThreadPool(
                Integer.getInteger("stress.workers", 4), r -> {
                    Thread t = new Thread(r, "fm-fileop");
                    t.setDaemon(true);
                    return t;
                });
        // stop() reads the same flag that cancelAll() and the listener set.
        LocalFileOp.Batch op = batchFor(action, cancelFlag::get, cancelFlag,
                ledger, listener, failures, lanes, new DestinationNames());

        List<Future<?>> topFutures = new ArrayList<>();
        // One task per Group; all tasks share op, and with it one conflict lock and one
        // DestinationNames for the batch.
        for (LocalFileOp.Group t : LocalFileOp.group(items.stream().map(Path::toFile).toList())) {
            topFutures.add(pool.submit(() -> LocalFileOp.run(t, destination.toFile(), !move, op)));
        }
        try {
            for (Future<?> f : topFutures) {
                // Each group gets up to ten minutes; a timeout throws and runCase records it as the
                // failure.
                f.get(10, TimeUnit.MINUTES);
            }
        } finally {
            pool.shutdownNow();
        }
        // Settle the ledger: commit, or roll back after a cancel.
        boolean wasCancel = cancelFlag.get();
        FileActions.Settled settled = FileActions.settle(ledger, wasCancel);

        // Restore modes so cleanup can delete and the checks can read.
        for (Path d : ro) {
            d.toFile().setWritable(true);
        }
        for (Path u : unreadable) {
            u.toFile().setReadable(true);
            // The copy may carry the source's mode; make it readable too.
            Path copy = destFor(u, tops, expectedDest);
            if (copy != null && Files.exists(copy)) {
                copy.toFile().setReadable(true);
            }
        }

        // ---- 5. invariants (independent ground truth vs the real tree) ----
        List<String> problems = new ArrayList<>();
        // Scratch residue anywhere known to be the operation's working area.
        for (Path scratchRoot : List.of(base, destBase)) {
            if (!Files.exists(scratchRoot)) continue;
            try (Stream<Path> w = Files.walk(scratchRoot)) {
                w.filter(p -> PART.matcher(p.getFileName().toString()).matches())
                        .forEach(p -> problems.add("scratch left: " + p));
            }
        }
        // The destination after the run.
        Map<Path, Digest> snapDestAfter = snapshot(destination);
        // Expected destination path -> the source file meant to land there.
        Map<Path, Path> srcToDest = new HashMap<>();
        for (Path top : tops) {
            for (Path f : Generator.filesUnderOne(top, snapSrc.keySet())) {
                Path rel = top.relativize(f);
                // A top-level file relativizes to the empty path and maps to its own expected
                // destination.
                srcToDest.put(rel.toString().isEmpty() ? expectedDest.get(top)
                        : expectedDest.get(top).resolve(rel), f);
            }
        }
        // (a) no corruption at the destination: every file is its original or an exact byte copy of
        // its source — a half-written or hybrid file fails both digest equalities.
        for (Map.Entry<Path, Digest> d : snapDestAfter.entrySet()) {
            // Sidecars are checked for their rating in (g), not byte for byte.
            if (Generator.isSidecar(d.getKey())) {
                continue;
            }
            Digest pre = snapDest.get(d.getKey());
            Path srcOrigin = srcToDest.get(d.getKey());
            Digest origDigest = srcOrigin == null ? null : snapSrc.get(srcOrigin);
            Digest growDigest = srcOrigin == null ? null : growing.get(srcOrigin);
            // A record's equals is false against null, so a missing earlier file or origin simply
            // fails that test.
            boolean ok = d.getValue().equals(pre)                         // untouched original
                    || d.getValue().equals(origDigest)                    // exact copy
                    || (growDigest != null && d.getValue().equals(growDigest)); // copy after the append
            if (!ok) {
                problems.add("dest file is neither its old self nor a whole copy: " + d.getKey()
                        + " (" + d.getValue() + ")");
            }
        }
        // (b) nothing lost: every source item is either still at the source or present (by digest) at
        // its destination — except files the test deleted; sidecars only need to exist somewhere.
        for (Map.Entry<Path, Digest> s : snapSrc.entrySet()) {
            if (deleted.contains(s.getKey())) {
                continue;
            }
            // The digest after the mid-copy append, when there was one.
            Digest sizing = growing.getOrDefault(s.getKey(), s.getValue());
            if (Generator.isSidecar(s.getKey())) {
                Path expected = destFor(s.getKey(), tops, expectedDest);
                if (!Files.exists(s.getKey()) && (expected == null || !Files.exists(expected))) {
                    problems.add("LOST sidecar: " + s.getKey());
                }
                continue;
            }
            boolean atSrc = Files.exists(s.getKey()) && Digest.of(s.getKey()).equals(sizing);
            Path expected = destFor(s.getKey(), tops, expectedDest);
            // The destination must hold a whole copy: the snapshot digest, or the digest after the
            // test's mid-copy append.
            boolean atDest = expected != null && Files.exists(expected)
                    && (Digest.of(expected).equals(s.getValue()) || Digest.of(expected).equals(sizing));
            if (!atSrc && !atDest) {
                problems.add("LOST: " + s.getKey() + " is neither at its source nor at " + expected);
            }
            // A copy must leave every source exactly as it was.
            if (!move && !atSrc) {
                problems.add("copy changed or removed a source: " + s.getKey());
            }
        }
        // (b') a fault when none was planned
        boolean faultPlanned = sc == Scenario.FAULT_SOURCE_DELETED
                || sc == Scenario.FAULT_READ_ONLY_DEST || sc == Scenario.FAULT_DISK_FULL
                || sc == Scenario.FAULT_SOURCE_UNREADABLE;
        // FAULT_SOURCE_GROWS is not a planned fault: an append during the copy must not fail the
        // file.
        if (!faultPlanned && !failures.isEmpty()) {
            problems.add("unexpected fault(s): " + failures.subList(0, Math.min(3, failures.size())));
        }
        // (c) exact content where a clean completion was expected (no cancel, no planned loss)
        boolean cleanRun = !wasCancel && failures.isEmpty() && deleted.isEmpty() && unreadable.isEmpty()
                && sc != Scenario.FAULT_READ_ONLY_DEST && sc != Scenario.FAULT_DISK_FULL;
        // A copy that ran without cancel must report the unreadable file as a failure.
        if (!move && !unreadable.isEmpty() && failures.isEmpty() && !wasCancel) {
            problems.add("an unreadable source raised no fault: " + unreadable);
        }
        if (cleanRun) {
            for (Map.Entry<Path, Digest> s : snapSrc.entrySet()) {
                Path top = topItem(s.getKey(), tops);
                // Items SKIP left out are not expected at the destination.
                if (action == ConflictAction.SKIP && skippedByClash(top, items, destination, snapDest.keySet())) {
                    continue; // skipped items/companions correctly do not land
                }
                Path expected = destFor(s.getKey(), tops, expectedDest);
                Digest sizing = growing.getOrDefault(s.getKey(), s.getValue());
                boolean landed = Generator.isSidecar(s.getKey())
                        ? (expected != null && Files.exists(expected))
                        // the snapshot digest, or the digest after the test's mid-copy append
                        : (expected != null && Files.exists(expected)
                        && (Digest.of(expected).equals(s.getValue()) || Digest.of(expected).equals(sizing)));
                if (!landed) {
                    problems.add("missing or wrong at destination after a clean run: " + expected);
                }
                // (d) a move leaves no source (sidecars included; skipped items excluded)
                if (move && Files.exists(s.getKey())) {
                    problems.add("move left its source behind: " + s.getKey());
                }
            }
            // Every source folder is recreated, empty ones too.
            for (Path d : topSet) {
                Path top = topItem(d, tops);
                // Under SKIP no folder is checked.
                if (top == null || action == ConflictAction.SKIP) continue;
                Path rel = top.relativize(d);
                Path expected = rel.toString().isEmpty() ? expectedDest.get(top) : expectedDest.get(top).resolve(rel);
                if (!Files.isDirectory(expected)) {
                    problems.add("folder not recreated: " + expected);
                }
            }
            // (e) ratings travel: the destination carries the source's stars. Under SKIP a destination
            // file that was already there is not this run's copy; excluded.
            for (Map.Entry<Path, Integer> st : starred.entrySet()) {
                Path dest = destFor(st.getKey(), tops, expectedDest);
                if (dest == null || !Files.exists(dest)
                        || (action == ConflictAction.SKIP && snapDest.containsKey(dest))) continue;
                int got = RatingsStore.get().getStars(dest.toFile());
                if (got != st.getValue()) {
                    problems.add("rating not carried: " + dest + " has " + got + ", want " + st.getValue()
                            + " [source now " + (Files.exists(st.getKey()) ? RatingsStore.get().getStars(st.getKey().toFile()) : -1)
                            + ", srcKey " + StableKey.of(st.getKey().toFile())
                            + ", destKey " + StableKey.of(dest.toFile()) + "]");
                }
            }
            // (f) ledger settled clean
            if (!settled.result().clean()) {
                problems.add("commit reported failures: " + settled.result().failures());
            }
            // (g) new destination files keep their modification date (within 2 s), and copied
            // sidecars keep their rating.
            for (Map.Entry<Path, Digest> s : snapSrc.entrySet()) {
                Path dest = destFor(s.getKey(), tops, expectedDest);
                // Only files new at the destination are checked; slots taken before the run keep
                // their own dates.
                if (dest == null || !Files.exists(dest) || snapDest.containsKey(dest)) continue;
                if (Generator.isSidecar(s.getKey())) {
                    String expectedRating = xmpRatingBefore.get(s.getKey());
                    String landed = xmpRating(dest);
                    if (expectedRating != null && !expectedRating.equals(landed)) {
                        problems.add("sidecar rating changed: " + dest + " has " + landed
                                + ", want " + expectedRating + " [db after import: "
                                + xmpDbBefore.get(s.getKey()) + "]");
                    }
                    continue;
                }
                long want = mtimeBefore.get(s.getKey());
                long got = Files.getLastModifiedTime(dest).toMillis();
                // Grown sources legitimately changed their date.
                if (!growing.containsKey(s.getKey()) && Math.abs(got - want) > 2_000) {
                    problems.add("date not kept: " + dest + " " + got + " vs " + want);
                }
            }
            // A moved file's rating leaves its old path with it.
            if (move) {
                for (Path src : starred.keySet()) {
                    // A non-zero rating still stored under a moved file's old path fails.
                    if (!Files.exists(src) && RatingsStore.get().getStars(src.toFile()) != 0) {
                        problems.add("a moved file's rating stayed at its old path: " + src);
                    }
                }
            }
        }
        // (move) a rolled-back move reports no failures and leaves no new destination file whose
        // source is back in place.
        if (move && wasCancel && settled.rolledBack()) {
            if (!settled.result().clean()) {
                problems.add("rollback reported failures: " + settled.result().failures());
            }
            Map<Path, Digest> afterDest = snapshot(destination);
            for (Path fresh : afterDest.keySet()) {
                if (snapDest.containsKey(fresh)) continue; // was there before the run
                Path orig = srcToDest.get(fresh);
                if (orig != null && Files.exists(orig)) {
                    problems.add("rollback left a fresh copy beside its source: " + fresh);
                }
            }
        }
        // (move) a cancelled move puts every source file back, unless its destination slot was
        // already taken before the run (or, under OVERWRITE, its top-level folder already existed).
        if (move && wasCancel && settled.rolledBack()) {
            for (Map.Entry<Path, Digest> s : snapSrc.entrySet()) {
                if (deleted.contains(s.getKey())) continue;
                if (Generator.isSidecar(s.getKey())) continue;
                Path dest = destFor(s.getKey(), tops, expectedDest);
                if (dest != null && snapDest.containsKey(dest)) continue; // slot was already taken
                Path top = topItem(s.getKey(), tops);
                Path topDest = top == null ? null : destination.resolve(top.getFileName().toString());
                // Any file that existed before the run under the top item's plain destination name
                // marks that folder as already there.
                boolean preex = topDest != null && snapDest.keySet().stream().anyMatch(d -> d.startsWith(topDest));
                if (preex && action == ConflictAction.OVERWRITE) continue;
                if (!Files.exists(s.getKey())) {
                    problems.add("cancelled move did not put back: " + s.getKey());
                } else if (dest != null && Files.exists(dest)
                        && !snapDest.containsKey(dest)) {
                    problems.add("cancelled move left a copy at the destination: " + dest);
                }
            }
        }
        // (h) listener accounting
        if (startCount.get() != finishCount.get() + failCount.get()) {
            problems.add("file listener counts disagree: started " + startCount.get()
                    + ", finished " + finishCount.get() + ", failed " + failCount.get());
        }
        // (i) disk-full: a clean result is fine only if the files fit in 48 MB.
        if (sc == Scenario.FAULT_DISK_FULL && failures.isEmpty() && !wasCancel
                && totalSize(snapSrc) > 48L * 1024 * 1024) {
            problems.add("disk-full case reported no fault");
        }

        // The message holds the full count and at most the first five problems.
        return problems.isEmpty() ? null
                : problems.size() + " problem(s): " + String.join(" | ",
                problems.subList(0, Math.min(5, problems.size())));
    }

    private static boolean isCancel(Scenario sc) {
        return sc == Scenario.COPY_CANCEL || sc == Scenario.MOVE_CANCEL || sc == Scenario.MOVE_ACROSS_CANCEL;
    }

    /**
     * Where a source item is expected to land, following its top-level item's expected destination
     * (KEEP_BOTH renames included).
     */
    private static Path destFor(Path srcItem, List<Path> tops, Map<Path, Path> expectedDest) {
        Path top = topItem(srcItem, tops);
        if (top == null) return null;
        Path rel = top.relativize(srcItem);
        return rel.toString().isEmpty() ? expectedDest.get(top) : expectedDest.get(top).resolve(rel);
    }

    /** A Batch for the harness: fixed conflict answer, faults collected into a list, and file events
     *  forwarded to the given listener. */
    private static LocalFileOp.Batch batchFor(ConflictAction action,
                                              java.util.function.BooleanSupplier stop, AtomicBoolean flag,
                                              TransferLedger ledger, LocalCopy.FileListener observed,
                                              List<String> failures, LocalCopy.Lanes lanes,
                                              DestinationNames names) {
        // One lock object per Batch, shared by every group that runs with it.
        Object destinationLock = new Object();
        LocalFileOp.Rows rows = rowsFor(observed);
        LocalFileOp.Batch op = new LocalFileOp.Batch() {
            @Override public BooleanSupplier stop() { return stop; }
            @Override public LocalCopy.Lanes lanes() { return lanes; }
            @Override public DestinationNames names() { return names; }
            @Override public Object conflictLock() { return destinationLock; }
            @Override public TransferLedger ledger() { return ledger; }
            // The name and overwrite flag are ignored; every clash gets the fixed answer.
            @Override public ConflictAction decide(String name, boolean overwrite) { return action; }
            @Override public void cancelAll() { flag.set(true); }
            @Override public LocalFileOp.Rows rows() { return rows; }
            @Override public void landed(int files) { }
            @Override public void skipped(int files) { }
            @Override public long[] dirStats(File destDir) { return null; }
            @Override public void failed(File from, Exception e) {
                failures.add(from.getName() + ": " + e);
                if (Boolean.getBoolean("stress.traces")) {
                    StringBuilder t = new StringBuilder("TRACE " + from.getName() + ": " + e);
                    for (StackTraceElement el : e.getStackTrace()) {
                        // Only frames from the application's own packages are traced.
                        if (el.getClassName().startsWith("com.sytera")) {
                            t.append("\n    at ").append(el);
                        }
                    }
                    log(t.toString());
                }
            }
        };
        return op;
    }

    /** Rows that forward each file's start, progress and end to the listener: failed when the row
     *  was marked failed, finished otherwise. */
    private static LocalFileOp.Rows rowsFor(final LocalCopy.FileListener observed) {
        // Rows in progress, keyed by id; ids start at 1.
        ConcurrentHashMap<Integer, File> live = new ConcurrentHashMap<>();
        ConcurrentHashMap.KeySetView<Integer, Boolean> deadRows = ConcurrentHashMap.newKeySet();
        AtomicInteger ids = new AtomicInteger();
        return new LocalFileOp.Rows() {
            @Override public int beginFile(File from, long size) {
                int id = ids.incrementAndGet();
                live.put(id, from);
                observed.started(from, size);
                return id;
            }
            @Override public void updateFile(int rowId, long copied) {
                File f = live.get(rowId);
                if (f != null) observed.progress(f, copied);
            }
            // The failure is only noted here; the listener hears of it when the row ends.
            @Override public void fileFailed(int rowId) { deadRows.add(rowId); }
            @Override public void endFile(int rowId, long copied, boolean committed) {
                // Removing the row makes endFile act once per row; a second call, or an update
                // after the end, finds nothing and is ignored.
                File f = live.remove(rowId);
                if (f == null) return;
                // Each started row reports exactly one of failed or finished, which check (h)
                // relies on.
                if (deadRows.remove(rowId)) observed.failed(f);
                else observed.finished(f, copied);
            }
            @Override public void addDoneBytes(long bytes) { }
            @Override public void addDoneFiles(int files) { }
            @Override public void skipFile() { }
        };
    }

    // ---------- the worker sweep (not a verdict) ----------

    /**
     * Logs the median MB/s and files/s of {@link LocalCopy#copyTree} over one source tree at widths
     * 1..16, against the scratch disk and, on macOS, against a disk image; three timed rounds per
     * cell. Only completeness is asserted.
     */
    @Test
    void workerSweep() throws Exception {
        if (!SWEEP) return;

        // LANES is read by reflection as a Semaphore; the sweep lends it extra permits for the
        // wider runs.
        java.lang.reflect.Field laneSem = LocalCopy.class.getDeclaredField("LANES");
        laneSem.setAccessible(true);
        Semaphore globalLanes = (Semaphore) laneSem.get(null);

        int widths[] = {1, 2, 4, 6, 8, 12, 16};
        // 300 files of random bytes: mostly 2..20 MB, every 60th one 200 MB
        Path srcDir = Files.createDirectories(guard(root.resolve("sweep-src")));
        Random rnd = new Random(42);
        for (int i = 0; i < 300; i++) {
            // Sizes in MiB via <<20: indices 0, 60, 120, 180 and 240 get 200 MiB, the rest 2..20
            // MiB, about 11 on average, so roughly 4.2 GiB in all. The nextInt(19) draw is made
            // only for the smaller files.
            long size = (long) (i % 60 == 0 ? 200 : 2 + rnd.nextInt(19)) << 20;
            Generator.writeRandom(srcDir.resolve(String.format("IMG_%04d.HEIC", i)), size, rnd);
        }
        long totalBytes = totalSize(snapshot(srcDir));

        Volume img = MAC ? Volume.attach("sweepvol", 12288) : null;
        StringBuilder out = new StringBuilder(String.format(
                "worker sweep, %d files, %.1f GB%n%-8s %-28s %-28s%n",
                300, totalBytes / 1e9, "lanes", "same SSD (MB/s, files/s)",
                img != null ? "SSD -> disk image (MB/s, files/s)" : ""));
        try {
            for (int width : widths) {
                // Add global lane permits for widths beyond four; taken back afterwards.
                globalLanes.release(Math.max(0, width - 4));
                try {
                    double[] same = sweepOnce(srcDir, root.resolve("sweep-dest"), width, totalBytes);
                    double[] quad = img == null ? null
                            : sweepOnce(srcDir, img.mount.resolve("sweep-dest"), width, totalBytes);
                    out.append(String.format("%-8d %8.0f MB/s %6.1f f/s      %s%n",
                            width, same[0], same[1],
                            quad == null ? ""
                                    : String.format("%8.0f MB/s %6.1f f/s", quad[0], quad[1])));
                } finally {
                    globalLanes.acquire(Math.max(0, width - 4));
                }
            }
        } finally {
            if (img != null) img.detach();
            deleteTree(srcDir);
        }
        log(out.toString());
    }

    /** One timed round set: {@code [medianMBps, medianFilesPerSec]}. */
    private double[] sweepOnce(Path source, Path destDir, int width, long totalBytes) throws Exception {
        double[] mb = new double[3];
        double[] fps = new double[3];
        for (int round = 0; round < 3; round++) {
            // The destination is cleared before every round so each round copies the whole tree.
            deleteTree(destDir);
            long t0 = System.nanoTime();
            LocalCopy.copyTree(source.toFile(), destDir.toFile(), () -> false, null, null, width);
            double secs = (System.nanoTime() - t0) / 1e9;
            // Decimal megabytes: 4.2e9 bytes in 10 s gives 420 MB/s.
            mb[round] = totalBytes / 1e6 / secs;
            // 300 is the file count written above; the two must change together.
            fps[round] = 300 / secs;
            // completeness: the copy must hold as many files as the source
            Map<Path, Digest> a = snapshot(source);
            Map<Path, Digest> b = snapshot(destDir);
            if (a.size() != b.size()) {
                throw new AssertionError("sweep copy incomplete at width " + width);
            }
        }
        deleteTree(destDir);
        Arrays.sort(mb);
        Arrays.sort(fps);
        // Index 1 of three sorted values is the median. The arrays are sorted separately, so the
        // MB/s and files/s medians may come from different rounds.
        return new double[] {mb[1], fps[1]};
    }

    // ---------- generator ----------

    record Shape(int topItems, int depth, int width, int maxFileKb,
                 double largeChance, long largeBytes, boolean oddNames, boolean pairs, boolean empties) {

        static Shape forScenario(Scenario sc, Random rnd, boolean longMode) {
            // Long mode triples the counts: COPY_FILES gets 30..49 top files instead of 10..29.
            int unit = longMode ? 3 : 1;
            return switch (sc) {
                // Two folders, depth 2, 6..11 files per folder of up to 8 MiB, one in five of them
                // 20 MiB; the total may or may not pass the 48 MB volume, and check (i) allows
                // both.
                case FAULT_DISK_FULL -> new Shape(2, 2, 6, 8192, 0.2, 20L << 20, false, false, false);
                case COPY_WIDE -> new Shape(1, 1, longMode ? 500 : 120, 256, 0, 0, true, true, false);
                // 7 or 8 levels.
                case COPY_DEEP -> new Shape(2, 7 + rnd.nextInt(2), 2, 512, 0, 0, true, false, true);
                // Depth 0, so every top item is a file.
                case COPY_FILES -> new Shape(10 * unit + rnd.nextInt(20), 0, 0, 2048, 0, 0, true, true, false);
                // Large files of 60..239 MiB, chosen six times in ten.
                case LARGE_FILES -> new Shape(3, 1, 2, 1024, 0.6, (60L + rnd.nextInt(180)) << 20, false, false, false);
                default -> new Shape(3 + rnd.nextInt(5 * unit), 1 + rnd.nextInt(3),
                        2 + rnd.nextInt(5 * unit),
                        longMode ? 4096 : 1024,
                        longMode ? 0.02 : 0, 30L << 20, true, true, true);
            };
        }
    }

    static final class Generator {
        private static final String[] BASES = WINDOWS
                ? new String[]{"IMG_%04d", "DSC_%04d", "photo with spaces %d", "café %d", "über_%d",
                "日本_%d", "#1 & 50%% off %d", "wedding (final) %d", "a.b.c %d"}
                : new String[]{"IMG_%04d", "DSC_%04d", "photo with spaces %d", "café %d", "cafe\u0301 %d",
                "über_%d", "日本_%d", "📸 shot %d", "#1 & 50%% off %d", "wedding (final) %d",
                ".hidden_%d", "a.b.c %d", "UPPER %d", "upper %d"};
        private static final String[] EXT = {"HEIC", "MOV", "JPG", "jpg", "NEF", "DNG", "PNG", "mp4"};

        static String name(Random rnd, Shape shape, int seq, boolean dir) {
            String base = shape.oddNames() ? String.format(BASES[rnd.nextInt(BASES.length)], seq)
                    : String.format("IMG_%04d", seq);
            if (shape.oddNames() && rnd.nextInt(40) == 0 && !WINDOWS) {
                // 151 extra characters.
                base = base + "_" + "x".repeat(150); // occasional long names (not on Windows)
            }
            // "a.b.c 7" becomes "a_b_c 7_dir".
            if (dir) return base.replace('.', '_') + "_dir"; // dir names carry no extension
            return base + "." + EXT[rnd.nextInt(EXT.length)];
        }

        /**
         * @return the generated top-level items (files, their non-sidecar companions, and folders) —
         * the set the operation acts on.
         */
        static List<Path> build(Path parent, Shape shape, Random rnd) throws IOException {
            List<Path> tops = new ArrayList<>();
            int seq = 1000;
            for (int i = 0; i < shape.topItems(); i++) {
                // With three or fewer top items every one is a folder when depth allows; otherwise
                // one in three, and only then is nextInt(3) drawn.
                boolean dir = shape.depth() > 0 && (shape.topItems() <= 3 || rnd.nextInt(3) == 0);
                Path item = parent.resolve(name(rnd, shape, seq++, dir));
                // An existing name is skipped, never overwritten.
                if (exists(item)) continue; // name collision — skip
                if (dir) {
                    Files.createDirectory(guard(item));
                    seq = fill(item, shape, rnd, shape.depth(), seq);
                    tops.add(item);
                } else if (writeFile(item, shape, rnd)) {
                    if (shape.pairs() && rnd.nextInt(3) == 0) {
                        for (Path c : pairUp(item, shape, rnd)) {
                            // Companions go into the list before their photo.
                            if (!isSidecar(c)) tops.add(c); // sidecars travel with their companions
                        }
                    }
                    tops.add(item);
                }
            }
            return tops;
        }

        private static int fill(Path dir, Shape shape, Random rnd, int depthLeft, int seq) throws IOException {
            // Width 5 gives 5..9 files, width 2 exactly 2; never fewer than one.
            int files = Math.max(1, shape.width() + (shape.width() > 3 ? rnd.nextInt(shape.width()) : 0));
            for (int i = 0; i < files; i++) {
                Path f = dir.resolve(name(rnd, shape, seq++, false));
                // Paths over 150 characters are skipped on Windows.
                if (WINDOWS && f.toString().length() > 150) continue;
                if (exists(f)) continue;
                if (writeFile(f, shape, rnd) && shape.pairs() && rnd.nextInt(4) == 0) {
                    pairUp(f, shape, rnd);
                }
            }
            if (shape.empties() && rnd.nextInt(3) == 0) {
                Path empty = dir.resolve("empty_" + seq++);
                if (!exists(empty)) Files.createDirectory(guard(empty));
            }
            if (depthLeft > 1) {
                // One or two subfolders per level while more than one level is left.
                int subdirs = 1 + rnd.nextInt(2);
                for (int s = 0; s < subdirs; s++) {
                    Path sub = dir.resolve(name(rnd, shape, seq++, true));
                    if (exists(sub)) continue;
                    if (WINDOWS && sub.toString().length() > 150) continue;
                    Files.createDirectory(guard(sub));
                    seq = fill(sub, shape, rnd, depthLeft - 1, seq);
                }
            }
            // seq is returned and threaded through the recursion so every generated name gets its
            // own number.
            return seq;
        }

        /** Adds MOV/JPG/xmp siblings with the same stem, and sometimes a case twin. */
        private static List<Path> pairUp(Path photo, Shape shape, Random rnd) throws IOException {
            List<Path> added = new ArrayList<>();
            String name = photo.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String stem = dot > 0 ? name.substring(0, dot) : name;
            for (String ext : new String[]{"MOV", "JPG", "xmp"}) {
                Path sib = photo.resolveSibling(stem + "." + ext);
                // The nextBoolean draw happens only when the sibling does not exist yet.
                if (!exists(sib) && rnd.nextBoolean() && writeFile(sib, shape, rnd)) {
                    added.add(sib);
                }
            }
            if (rnd.nextInt(4) == 0) { // case twin on POSIX
                // The whole name flips case: "IMG_1000.jpg" gives "IMG_1000.JPG", and an
                // all-uppercase "DSC_1001.NEF" gives "dsc_1001.nef". In a case-insensitive folder
                // CREATE_NEW refuses the twin and nothing is added.
                Path twin = photo.resolveSibling(name.toUpperCase(Locale.ROOT).equals(name)
                        ? name.toLowerCase(Locale.ROOT) : name.toUpperCase(Locale.ROOT));
                if (!twin.equals(photo) && !exists(twin) && writeFile(twin, shape, rnd)) {
                    added.add(twin);
                }
            }
            return added;
        }

        /** True for .xmp sidecars. */
        static boolean isSidecar(Path f) {
            return f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xmp");
        }

        /** True when no OTHER file in the same directory shares this path's stem (ignoring case). */
        static boolean lone(Path file) {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            // Compared ignoring case; a name whose only dot is its first character is its own
            // stem.
            String stem = (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
            try (Stream<Path> sibs = Files.list(file.getParent())) {
                return sibs.filter(s -> !s.equals(file)).noneMatch(s -> {
                    String n = s.getFileName().toString();
                    int d = n.lastIndexOf('.');
                    return (d > 0 ? n.substring(0, d) : n).toLowerCase(Locale.ROOT).equals(stem);
                });
            } catch (IOException e) {
                // An unlistable folder counts as not lone, so no stars are set there.
                return false;
            }
        }

        static boolean exists(Path p) {
            return Files.exists(p);
        }

        /** Sidecars get crafted XMP carrying a rating; everything else is random bytes. */
        static boolean writeFile(Path f, Shape shape, Random rnd) throws IOException {
            // 8 % zero-length files.
            long size = rnd.nextInt(100) < 8 ? 0
                    : (shape.largeChance() > 0 && rnd.nextDouble() < shape.largeChance())
                    ? shape.largeBytes() : 1 + rnd.nextInt(Math.max(1, shape.maxFileKb()) * 1024);
            // The size is drawn for sidecars too, so the draws stay aligned; a sidecar ignores it.
            try {
                if (isSidecar(f)) {
                    // Rating 0..5; the Exposure attribute is left out under
                    // -Dstress.ratingOnlySidecars.
                    String xmp = """
                            <?xpacket begin="" id="W5M0MpCehiHzreSzNTczkc9d"?>
                            <x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"><rdf:Description xmlns:xmp="http://ns.adobe.com/xap/1.0/" xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/" xmp:Rating="%d"%s/></rdf:RDF></x:xmpmeta>
                            <?xpacket end="w"?>
                            """.formatted(rnd.nextInt(6),
                            Boolean.getBoolean("stress.ratingOnlySidecars") ? "" : " crs:Exposure2012=\"+0.35\"");
                    // CREATE_NEW makes an existing name, including a case twin in a
                    // case-insensitive folder, throw instead of being replaced.
                    Files.writeString(guard(f), xmp, StandardOpenOption.CREATE_NEW);
                    return true;
                }
                writeRandom(f, size, rnd);
                return true;
            } catch (FileAlreadyExistsException e) {
                return false; // case-insensitive collision with an earlier file
            }
        }

        static void writeRandom(Path f, long size, Random rnd) throws IOException {
            // The buffer is at most 1 MiB and refilled for each chunk; size 0 gives an empty
            // buffer and an empty file.
            byte[] buf = new byte[(int) Math.min(size, 1 << 20)];
            try (OutputStream out = Files.newOutputStream(guard(f), StandardOpenOption.CREATE_NEW)) {
                long left = size;
                while (left > 0) {
                    rnd.nextBytes(buf);
                    int n = (int) Math.min(buf.length, left);
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }

        /** Plants pre-existing entries at destination names that collide with the incoming tops. */
        static void preExisting(Path destination, List<Path> tops, Random rnd) throws IOException {
            for (Path top : tops) {
                // Each top item gets a clash one time in two.
                if (rnd.nextInt(2) != 0) continue;
                Path twin = destination.resolve(top.getFileName().toString());
                if (Files.exists(twin)) continue;
                if (Files.isDirectory(top)) {
                    // same-named folder that MERGES with the incoming one
                    Files.createDirectories(guard(twin));
                    try (Stream<Path> inner = Files.list(top)) {
                        for (Path ip : inner.toList()) {
                            // Some of the folder's files get same-named files of random bytes, and
                            // one extra file is added that the source does not have.
                            if (Files.isRegularFile(ip) && rnd.nextBoolean()) {
                                writeRandom(twin.resolve(ip.getFileName().toString()),
                                        1 + rnd.nextInt(4096), rnd);
                            }
                        }
                    }
                    writeRandom(twin.resolve("already_here_" + rnd.nextInt(1000) + ".txt"), 100, rnd);
                } else {
                    // A file clash is 1..8192 random bytes.
                    writeRandom(twin, 1 + rnd.nextInt(8192), rnd);
                }
            }
        }

        /** All regular files under the given items (or the item itself when it is a file). */
        static List<Path> filesUnder(List<Path> roots) throws IOException {
            List<Path> out = new ArrayList<>();
            for (Path r : roots) {
                if (Files.isRegularFile(r)) {
                    out.add(r);
                } else {
                    try (Stream<Path> w = Files.walk(r)) {
                        w.filter(Files::isRegularFile).forEach(out::add);
                    }
                }
            }
            return out;
        }

        /** Files at/under {@code item}, taken from an already-walked snapshot. */
        static List<Path> filesUnderOne(Path item, Set<Path> snapFiles) {
            List<Path> out = new ArrayList<>();
            for (Path f : snapFiles) {
                // Path.startsWith compares whole name elements, so "a_dir" does not match
                // "a_dir2/x".
                if (f.equals(item) || f.startsWith(item)) out.add(f);
            }
            return out;
        }
    }

    /**
     * The sidecar's stars as {@link XmpSidecarService#readAll} reads them: "0" when it has none,
     * "unreadable" when it cannot be read.
     */
    static String xmpRating(Path p) {
        XmpSidecarService.Snapshot snapshot = XmpSidecarService.readAll(p.toFile());
        if (snapshot == null) {
            return "unreadable";
        }
        return snapshot.stars() == null ? "0" : String.valueOf(snapshot.stars());
    }

    /**
     * Two to four folders, each holding the same frame names ({@code IMG_0000.HEIC} ...), with random
     * content, copied or moved flat into one destination with Keep Both. Every source must end up
     * either still in place or as its own file at the destination: as many destination files as
     * sources, and no source digest missing.
     */
    private String runDuplicateNames(long seed, Path base) throws Exception {
        Random rnd = new Random(seed);
        setForcedVerify(rnd.nextBoolean());
        Path source = Files.createDirectories(guard(base.resolve("src")));
        Path dest = Files.createDirectories(guard(base.resolve("dest")));
        List<Path> tops = new ArrayList<>();
        // 2..7 frames in each of 2..4 folders: 3 folders of 4 frames give 12 files sharing 4
        // names.
        int frames = 2 + rnd.nextInt(6);
        int cards = 2 + rnd.nextInt(3);
        for (int c = 0; c < cards; c++) {
            Path card = Files.createDirectories(guard(source.resolve("folder_" + c)));
            for (int i = 0; i < frames; i++) {
                Path f = card.resolve(String.format("IMG_%04d.HEIC", i));
                Generator.writeRandom(f, 1 + rnd.nextInt(256 * 1024), rnd);
                // The files, not the folders, are the items, so all of them land flat in one
                // destination.
                tops.add(f);
            }
        }
        // Shuffle so same-named files are dispatched interleaved.
        Collections.shuffle(tops, rnd);
        // A move in about half the runs.
        boolean move = !rnd.nextBoolean();
        Map<Path, Digest> before = snapshot(source);

        TransferLedger ledger = move ? new TransferLedger() : null;
        LocalCopy.Lanes lanes = new LocalCopy.Lanes(4);
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        LocalCopy.FileListener quiet = new LocalCopy.FileListener() {
            @Override public void started(File f, long total) { }
            @Override public void progress(File f, long done) { }
            @Override public void finished(File f, long size) { }
            @Override public void failed(File f) { }
        };
        ExecutorService pool = Executors.newFixedThreadPool(Integer.getInteger("stress.workers", 4), r -> {
            Thread t = new Thread(r, "fm-fileop");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>();
        // One DestinationNames shared by all groups of the batch.
        DestinationNames names = new DestinationNames();
        LocalFileOp.Batch op = batchFor(ConflictAction.KEEP_BOTH, () -> false, new AtomicBoolean(),
                ledger, quiet, failures, lanes, names);
        for (LocalFileOp.Group t : LocalFileOp.group(tops.stream().map(Path::toFile).toList())) {
            futures.add(pool.submit(() -> LocalFileOp.run(t, dest.toFile(), !move, op)));
        }
        try {
            for (Future<?> f : futures) {
                f.get(5, TimeUnit.MINUTES);
            }
        } finally {
            pool.shutdown();
        }
        // No cancel here, so a move's ledger is committed.
        FileActions.settle(ledger, false);

        List<String> problems = new ArrayList<>();
        // Landing is judged by content; where in the destination a file ended up does not matter.
        Set<Digest> landed = new HashSet<>(snapshot(dest).values());
        for (Map.Entry<Path, Digest> d : before.entrySet()) {
            boolean atSrc = Files.exists(d.getKey()) && Digest.of(d.getKey()).equals(d.getValue());
            if (!atSrc && !landed.contains(d.getValue())) {
                problems.add("LOST: " + source.relativize(d.getKey()));
            }
        }
        // Keep Both must give every source its own destination file.
        int expected = tops.size();
        int actual = snapshot(dest).size();
        // The count is checked only when nothing failed.
        if (failures.isEmpty() && actual != expected) {
            problems.add("Keep Both landed " + actual + " files for " + expected + " sources ("
                    + (move ? "move" : "copy") + ")");
        }
        try (Stream<Path> w = Files.walk(base)) {
            w.filter(p -> PART.matcher(p.getFileName().toString()).matches())
                    .forEach(p -> problems.add("scratch left: " + p));
        }
        return problems.isEmpty() ? null
                : problems.size() + " problem(s) (" + (move ? "move" : "copy") + "): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size())));
    }

    /**
     * Case twins ({@code IMG_0000.JPG} and {@code img_0000.jpg}, some with a sidecar) copied or moved
     * from a case-sensitive source to a case-insensitive destination under the temp base, with
     * OVERWRITE or KEEP_BOTH: every twin must land as its own file. Returns null without checking
     * when the volumes do not ignore case that way.
     */
    private String runCaseTwinsToInsensitive(long seed, Path base) throws Exception {
        Random rnd = new Random(seed);
        setForcedVerify(rnd.nextBoolean());
        Path source = Files.createDirectories(guard(base.resolve("src")));
        // The destination sits under the temp base, outside the case folder, so runCase's cleanup
        // does not reach it; it is removed here after an ok result only.
        Path destination = Files.createDirectories(
                guard(tempRootReal.resolve("mixed-" + Long.toHexString(seed)).resolve("dest")));
        if (Companions.ignoresCase(source.toFile()) || !Companions.ignoresCase(destination.toFile())) {
            // Returning null counts as ok.
            return null; // precondition not met — nothing to verify
        }
        List<Path> items = new ArrayList<>();
        int tw = 2 + rnd.nextInt(4);
        for (int i = 0; i < tw; i++) {
            Path upper = source.resolve(String.format("IMG_%04d.JPG", i));
            Path lower = source.resolve(String.format("img_%04d.jpg", i));
            Generator.writeRandom(upper, 1 + rnd.nextInt(64 * 1024), rnd);
            Generator.writeRandom(lower, 1 + rnd.nextInt(64 * 1024), rnd);
            items.add(upper);
            items.add(lower);
            if (rnd.nextBoolean()) {
                Path xmp = source.resolve(String.format("IMG_%04d.xmp", i));
                // Only the uppercase twin's stem gets a sidecar, and it is not an item; the shape
                // is passed only because writeFile takes one.
                Generator.writeFile(xmp, Shape.forScenario(Scenario.COPY_FILES, rnd, false), rnd);
            }
        }
        Collections.shuffle(items, rnd);
        boolean move = !rnd.nextBoolean();
        ConflictAction action = rnd.nextBoolean() ? ConflictAction.OVERWRITE : ConflictAction.KEEP_BOTH;
        Map<Path, Digest> before = snapshot(source);

        TransferLedger ledger = move ? new TransferLedger() : null;
        LocalCopy.Lanes lanes = new LocalCopy.Lanes(4);
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        LocalCopy.FileListener quiet = new LocalCopy.FileListener() {
            @Override public void started(File f, long total) { }
            @Override public void progress(File f, long done) { }
            @Override public void finished(File f, long size) { }
            @Override public void failed(File f) { }
        };
        ExecutorService pool = Executors.newFixedThreadPool(Integer.getInteger("stress.workers", 4), r -> {
            Thread t = new Thread(r, "fm-fileop");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>();
        LocalFileOp.Batch op = batchFor(action, () -> false, new AtomicBoolean(),
                ledger, quiet, failures, lanes, new DestinationNames());
        try {
            for (LocalFileOp.Group t : LocalFileOp.group(items.stream().map(Path::toFile).toList())) {
                futures.add(pool.submit(() -> LocalFileOp.run(t, destination.toFile(), !move, op)));
            }
            for (Future<?> f : futures) {
                f.get(5, TimeUnit.MINUTES);
            }
        } finally {
            pool.shutdown();
        }
        FileActions.settle(ledger, false);

        List<String> problems = new ArrayList<>();
        Set<Digest> landed = new HashSet<>(snapshot(destination).values());
        for (Map.Entry<Path, Digest> d : before.entrySet()) {
            // Sidecars are not counted as photos.
            if (Generator.isSidecar(d.getKey())) continue;
            boolean atSrc = Files.exists(d.getKey()) && Digest.of(d.getKey()).equals(d.getValue());
            if (!atSrc && !landed.contains(d.getValue())) {
                problems.add("LOST: " + source.relativize(d.getKey()));
            }
            if (!move && !atSrc) {
                problems.add("copy changed a source: " + d.getKey());
            }
        }
        // The twins must survive as separate files — never collide into one slot.
        long destPhotos = snapshot(destination).keySet().stream()
                .filter(p -> !Generator.isSidecar(p)).count();
        if (failures.isEmpty() && destPhotos != items.size()) {
            problems.add("twins landed " + destPhotos + " photos for " + items.size()
                    + " sources (" + action + ", " + (move ? "move" : "copy") + ")");
        }
        if (!failures.isEmpty()) {
            problems.add("unexpected fault(s): " + failures.subList(0, Math.min(3, failures.size())));
        }
        try (Stream<Path> w = Files.walk(destination.getParent())) {
            w.filter(p -> PART.matcher(p.getFileName().toString()).matches())
                    .forEach(p -> problems.add("scratch left: " + p));
        }
        if (problems.isEmpty()) {
            deleteTree(destination.getParent()); // the destination lives outside the case folder
        }
        return problems.isEmpty() ? null
                : problems.size() + " problem(s) (" + action + ", " + (move ? "move" : "copy") + "): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size())));
    }

    private static String stemOf(String name) {
        // The text before the last dot, unless that dot is the first character: "a.b.c 7.JPG"
        // gives "a.b.c 7", ".hidden_5" gives itself.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Whether SKIP leaves this top-level item out: for a folder (or a file whose name is already a
     * folder at the destination), anything already under its destination name; for a file, an
     * existing destination file named like it or like one of its companions.
     */
    private static boolean skippedByClash(Path top, List<Path> items, Path destination, Set<Path> destBefore) {
        // A file whose name is already a folder at the destination is treated like a folder.
        if (!Files.isDirectory(top) && destBefore.stream()
                .noneMatch(p -> p.getParent() != null
                        && p.getParent().startsWith(destination.resolve(top.getFileName().toString())))) {
            String stem = stemOf(top.getFileName().toString());
            File dir = top.getParent() == null ? null : top.getParent().toFile();
            for (Path other : items) {
                // For a file, any top item with the same stem whose name was taken at the
                // destination before the run makes this item skipped.
                if (Companions.sameStem(stemOf(other.getFileName().toString()), stem, dir)
                        && destBefore.contains(destination.resolve(other.getFileName().toString()))) {
                    return true;
                }
            }
            return false;
        }
        return destBefore.stream().anyMatch(p -> p.startsWith(destination.resolve(top.getFileName().toString())));
    }

    /** The top-level item that is, or contains, the given path; null if none. */
    private static Path topItem(Path path, List<Path> tops) {
        for (Path top : tops) {
            if (path.equals(top) || path.startsWith(top)) {
                return top;
            }
        }
        return null;
    }

    // ---------- digests, snapshots, io ----------

    /** Size plus the first 16 hex digits of the SHA-256 of the content; size -1 when unreadable. */
    record Digest(long size, String sha) {
        static Digest of(Path p) {
            try {
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[1 << 20];
                long n = 0;
                try (InputStream in = Files.newInputStream(p)) {
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        d.update(buf, 0, r);
                        n += r;
                    }
                }
                // The byte count plus the first 64 bits of the SHA-256 as 16 hex digits.
                return new Digest(n, HexFormat.of().formatHex(d.digest()).substring(0, 16));
            } catch (Exception e) {
                // An unreadable file gets size -1 and the error text in place of hex, which no
                // readable file's digest equals.
                return new Digest(-1, "unreadable: " + e.getMessage());
            }
        }

        @Override
        public String toString() {
            return size + "B " + sha;
        }
    }

    /** Regular files under dir with their digests; scratch files (.N.part) are left out. */
    static Map<Path, Digest> snapshot(Path dir) throws IOException {
        Map<Path, Digest> out = new HashMap<>();
        // A missing folder gives an empty map.
        if (!Files.exists(dir)) return out;
        try (Stream<Path> w = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) w::iterator) {
                if (Files.isRegularFile(p) && !PART.matcher(p.getFileName().toString()).matches()) {
                    out.put(p, Digest.of(p));
                }
            }
        }
        return out;
    }

    static Set<Path> dirs(Path root) throws IOException {
        Set<Path> out = new HashSet<>();
        try (Stream<Path> w = Files.walk(root)) {
            w.filter(Files::isDirectory).forEach(out::add);
        }
        // The root itself is left out.
        out.remove(root);
        return out;
    }

    static long totalSize(Map<Path, Digest> snap) {
        long n = 0;
        for (Digest d : snap.values()) {
            // max(0, ...) keeps the -1 of an unreadable file out of the total.
            n += Math.max(0, d.size());
        }
        return n;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        guard(dir);
        try (Stream<Path> w = Files.walk(dir)) {
            // Reverse path order puts every entry before the folder that holds it, so each folder
            // is empty by its turn.
            for (Path p : w.sorted(Comparator.reverseOrder()).toList()) {
                // Every entry is checked by guard before it is touched, not only the top.
                guard(p);
                p.toFile().setWritable(true); // read-only case trees must be deletable
                deleteRetrying(p);
            }
        }
    }

    /** Deletes one path; on Windows a failure is retried up to ten attempts, 100 ms apart. */
    private static void deleteRetrying(Path p) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                Files.deleteIfExists(p);
                return;
            } catch (FileSystemException e) {
                // Only Windows retries: up to ten attempts 100 ms apart, about 0.9 s of waiting;
                // elsewhere the first failure is thrown.
                if (!WINDOWS || attempt >= 10) {
                    throw e;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is set again before the first failure is rethrown.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * synchronized so lines from worker threads do not interleave in the file.
     */
    static synchronized void log(String line) {
        System.out.println("[stress] " + line);
        try {
            Files.writeString(guard(logFile), line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignore) {
            // console is the fallback sink
        }
    }

    // ---------- temp APFS volumes (attached as sparse images under the scratch root) ----------

    /** A temp macOS volume attached from a sparse image under the scratch root, guarded end to end
     *  and detached on demand (or by a shutdown hook as the crash backstop). */
    static final class Volume {
        final Path image;
        final Path mount;

        private Volume(Path image, Path mount) {
            this.image = image;
            this.mount = mount;
        }

        static Volume attach(String name, int megabytes) throws Exception {
            return attach(name, megabytes, "APFS");
        }

        static Volume attach(String name, int megabytes, String fsFlag) throws Exception {
            Path image = guard(root.resolve(name + ".sparseimage"));
            Path mountPoint = guard(root.resolve(name + "-mnt"));
            // A leftover image of the same name is removed so create starts fresh.
            Files.deleteIfExists(image);
            Files.createDirectories(mountPoint);
            // hdiutil appends ".sparseimage" to a SPARSE image's name, so it gets the path without
            // that suffix.
            run("hdiutil", "create", "-size", megabytes + "m", "-fs", fsFlag, "-volname",
                    "CS" + name, "-type", "SPARSE", image.toString().replace(".sparseimage", ""));
            run("hdiutil", "attach", "-nobrowse", "-noautoopen", "-mountpoint", mountPoint.toString(),
                    image.toString());
            Path realMount = mountPoint.toRealPath();
            // The mount point must still resolve under root, so guard accepts paths inside the
            // volume.
            if (!realMount.startsWith(root)) {
                throw new IllegalStateException("GUARD: mount outside root: " + realMount);
            }
            Volume vol = new Volume(image, realMount);
            // One hook per volume, run if the JVM exits without a detach; after a normal detach
            // the hook's command finds nothing to detach and its failure is ignored.
            Runtime.getRuntime().addShutdownHook(new Thread(vol::detachQuietly));
            log("attached " + name + " (" + megabytes + " MB) at " + realMount);
            return vol;
        }

        void detach() throws Exception {
            run("hdiutil", "detach", "-force", mount.toString());
            // The image is deleted only after the detach command succeeded.
            Files.deleteIfExists(guard(image));
            log("detached " + mount);
        }

        void detachQuietly() {
            try {
                new ProcessBuilder("hdiutil", "detach", "-force", mount.toString())
                        .start().waitFor(30, TimeUnit.SECONDS);
            } catch (Exception ignore) {
                // shutdown path: best effort
            }
        }

        private static void run(String... cmd) throws Exception {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The output is drained before waiting so a full pipe cannot stall the child; the 120
            // s limit counts only from the end of the output, and the output goes into the
            // exception text on failure.
            String out = new String(p.getInputStream().readAllBytes());
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException(String.join(" ", cmd) + " failed: " + out);
            }
        }
    }
}
