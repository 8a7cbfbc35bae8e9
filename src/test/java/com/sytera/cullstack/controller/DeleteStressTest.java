/*
 * Stress-tests the trash service by building randomized photo libraries inside a sandbox, trashing
 * a seeded selection and comparing every file by size and SHA-256 before and after each restore,
 * purge or empty. The three tests (fixed-seed short passes, a timed random long run and a single
 * replay) all go through runCase. runCase derives a case folder from scenario and seed, calls
 * runCaseIn, deletes the folder only on success and logs one line. runCaseIn builds, snapshots,
 * selects, trashes, verifies, then branches per scenario into restore checks. setUp must run
 * first: it fixes the root that guard() checks against and replaces static database and store
 * fields by reflection.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.TrashService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deletion and trash stress suite. Every scenario builds a fresh library under its own folder
 * of the stress root (or -Dstress.root), snapshots it by size and SHA-256, trashes a selection,
 * and verifies that:
 *
 *  - the selected files left the library and exist, whole, in the matching trash entry;
 *  - the unselected files are still there and unchanged (same size, same SHA-256);
 *  - restoring puts everything back where it was, byte for byte;
 *  - after restoring everything the trash lists no entries and holds no files.
 *
 * It also covers restore clashes, trashing the same path twice, Empty, purges, parallel
 * trashing and a read-only folder.
 *
 * Sandbox rule: every run creates its own subfolder, and every write or delete goes through
 * guard(), which refuses anything that resolves outside the root. The app's databases are
 * swapped for in-memory ones and its stores are reset.
 */
class DeleteStressTest {

    /**
     * Set with -Dstress.long=true; it switches which of shortRun and longRun does work and raises
     * the library scale passed to build from 1 to 3.
     */
    private static final boolean LONG = Boolean.getBoolean("stress.long");
    /**
     * Time budget of the long run in minutes, read only when LONG is set; defaults to 30.
     */
    private static final int MINUTES = Integer.getInteger("stress.minutes", 30);
    /**
     * Read from os.name; it skips the read-only scenario, drops emoji and hidden names from BASES,
     * and caps folder path length in build.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /**
     * JUnit creates this directory; it becomes the sandbox unless stress.root names another
     * folder.
     */
    @TempDir static Path tempRoot;
    /**
     * Held as a real path, so guard's startsWith checks compare resolved paths on both sides.
     */
    private static Path root;      // the sandbox; nothing may ever be touched outside it
    /**
     * The log lives inside the sandbox, so appending to it passes guard like every other write.
     */
    private static Path logFile;

    /**
     * runCaseIn switches on the constant twice: once to size the selection, once to pick the
     * restore branch.
     */
    enum Scenario {
        /** Select some files and folders for deletion, then Undo: original state must return exactly. */
        TRASH_RESTORE_FILES, TRASH_RESTORE_FOLDERS, TRASH_RESTORE_MIXED,
        /** Recreate occupants at some restore targets: Keep Both must save the occupant untouched. */
        RESTORE_CLASH_KEEP_BOTH,
        /** Same, with Keep Both declined: the restore must refuse and keep the trashed file. */
        RESTORE_CLASH_REFUSED,
        /** Remove original parent folders for some entries before restoring: must be recreated. */
        RESTORE_MISSING_PARENT,
        /** Trash the same path again later, then restore both entries. */
        SAME_PATH_TWICE,
        /** Purge some entries and restore the others: the rest of the library stays whole. */
        PURGE_SOME,
        /** Empty the trash: the library keeps exactly the other files. */
        EMPTY_TRASH,
        /** Sidecars picked for deletion belong only to selected photos. */
        COMPANIONS,
        /** Several threads trash into the same trash root at once. */
        PARALLEL_TRASH,
        /** Trash from a read-only folder: must error cleanly, no data loss. */
        FAULT_READ_ONLY_FOLDER
        ;

        /**
         * Only the read-only fault depends on the platform; every other constant returns true.
         */
        boolean available() {
            // permission tricks are unreliable on Windows
            return this != FAULT_READ_ONLY_FOLDER || !WINDOWS;
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // An empty or blank property falls back to the JUnit temp directory.
        String custom = System.getProperty("stress.root");
        Path base = custom == null || custom.isBlank() ? tempRoot : Path.of(custom);
        Files.createDirectories(base);
        // toRealPath resolves any symlink in the base, matching the real paths guard computes for
        // its probes.
        root = base.toRealPath();
        logFile = root.resolve("delete-stress-log.txt");

        // swap the app's databases for in-memory ones and reset its stores so no user data is touched
        Class<?> db = Class.forName("com.sytera.cullstack.service.Database");
        set(db, "metadata", DriverManager.getConnection("jdbc:sqlite::memory:"));
        set(db, "cache", DriverManager.getConnection("jdbc:sqlite::memory:"));
        // Each named class must declare a static field called instance; getDeclaredField throws
        // otherwise, and setUp fails before any scenario runs.
        for (String store : new String[]{"RatingsStore", "CacheStore", "IptcStore", "OfflinePins", "OfflineStore"}) {
            set(Class.forName("com.sytera.cullstack.service." + store), "instance", null);
        }
        // The first log line records the sandbox and mode, e.g. "root /tmp/x LONG 30 min".
        log("root " + root + (LONG ? " LONG " + MINUTES + " min" : " short"));
    }

    /**
     * Works only for static fields, since field.set gets a null target; setAccessible allows
     * private fields to be written.
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Holds the Class object's monitor during the write, the same lock a static synchronized
        // method of that class takes.
        synchronized (cls) {
            field.set(null, value);
        }
    }

    /**
     * Refuses anything outside the sandbox. Resolves the deepest existing ancestor so it also
     * catches ".." and symlink escapes before any delete, restore or write happens.
     */
    static Path guard(Path path) {
        try {
            // normalize removes ".." first, so root/a/../../x becomes a path outside root and
            // fails the lexical check below.
            Path abs = path.toAbsolutePath().normalize();
            Path probe = abs;
            // toRealPath needs an existing path, so this climbs to the deepest existing ancestor;
            // e.g. with only root/case present, root/case/library/new.jpg probes root/case.
            // NOFOLLOW_LINKS makes a dangling link count as existing.
            while (probe != null && !Files.exists(probe, LinkOption.NOFOLLOW_LINKS)) {
                probe = probe.getParent();
            }
            // The real-path check catches a symlink inside the sandbox that points out; the
            // lexical check catches a nonexistent tail. A null probe means no ancestor exists at
            // all.
            if (probe == null || !probe.toRealPath().startsWith(root) || !abs.startsWith(root)) {
                throw new IllegalStateException("GUARD: refusing to touch " + path + " (outside " + root + ")");
            }
            // Returns the argument unchanged so guard can wrap a path inline at the point of use.
            return path;
        } catch (IOException e) {
            // An IOException from toRealPath becomes unchecked, so guard fits inside expressions
            // and lambdas.
            throw new UncheckedIOException(e);
        }
    }

    // --- tests ----------------------------------------------------------------------------

    @Test
    @SuppressWarnings("java:S2699") // scenario checks are the fails()
    void shortRun() {
        // Exactly one of shortRun and longRun does work in a given JVM run.
        if (LONG) return;
        List<String> failures = new ArrayList<>();
        int runs = 0;
        // Seeds count up 1, 2, 3… across all passes, so no two short runs share a seed or a case
        // folder.
        long seed = 1;
        // Three passes over the twelve scenarios give 36 runs, or 33 on Windows where the
        // read-only case is skipped.
        for (int rep = 0; rep < 3; rep++) {
            for (Scenario scenario : Scenario.values()) {
                if (!scenario.available()) continue;
                String failure = runCase(scenario, seed++);
                runs++;
                if (failure != null) failures.add(failure);
            }
        }
        log("short: " + runs + " runs, " + failures.size() + " failures");
        if (!failures.isEmpty()) {
            Assertions.fail(String.join("\n", failures));
        }
        // Guards against the loop silently running nothing; 33 or 36 runs are expected.
        Assertions.assertTrue(runs >= 20);
    }

    @Test
    @SuppressWarnings("java:S2699") // scenario checks are the fails()
    void longRun() {
        if (!LONG) return;
        // nanoTime gives a monotonic deadline that wall-clock changes cannot move.
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(MINUTES);
        Random random = new Random();
        // TreeMap lists the summary in enum declaration order; each int[2] holds runs then
        // failures.
        Map<Scenario, int[]> tally = new TreeMap<>();
        List<String> failures = new ArrayList<>();
        // Stops at the deadline or once ten failures have piled up, whichever comes first.
        while (System.nanoTime() < end && failures.size() < 10) {
            // The driver Random is unseeded, but each case's own seed is logged, so any failure
            // can be replayed.
            Scenario scenario = Scenario.values()[random.nextInt(Scenario.values().length)];
            // An unavailable scenario is drawn but neither run nor counted.
            if (!scenario.available()) continue;
            String failure = runCase(scenario, random.nextLong());
            int[] cell = tally.computeIfAbsent(scenario, s -> new int[2]);
            cell[0]++;
            if (failure != null) {
                cell[1]++;
                failures.add(failure);
            }
        }
        StringBuilder summary = new StringBuilder("long run summary:\n");
        // Pads the scenario name to 24 columns so the counts line up.
        tally.forEach((s, cell) -> summary.append(String.format("  %-24s runs=%5d failures=%d%n", s, cell[0], cell[1])));
        log(summary.toString());
        if (!failures.isEmpty()) {
            Assertions.fail(failures.size() + " failures, see " + logFile + "\n"
                    + String.join("\n", failures));
        }
    }

    /** Replays one failing case: -Ddelete.case=NAME -Ddelete.seed=HEXSEED. */
    @Test
    @SuppressWarnings("java:S2699") // scenario checks are the fails()
    void replayOne() {
        String name = System.getProperty("delete.case");
        if (name == null) return;
        // Parsed as unsigned hex to match runCase's %016x; seed -1 is logged as ffffffffffffffff
        // and parses back to -1.
        long seed = Long.parseUnsignedLong(System.getProperty("delete.seed", "1"), 16);
        // valueOf throws for an unknown name, and available() is not consulted, so an unavailable
        // scenario can still be replayed.
        String failure = runCase(Scenario.valueOf(name), seed);
        if (failure != null) {
            Assertions.fail(failure);
        }
    }

    // --- case runner ----------------------------------------------------------------------

    private String runCase(Scenario scenario, long seed) {
        // Folder named from scenario and hex seed, e.g. PURGE_SOME with seed 10 gives
        // del-purge_some-a; a replay of the same case reuses it.
        Path caseDir = root.resolve("del-" + scenario.name().toLowerCase(Locale.ROOT) + "-" + Long.toHexString(seed));
        long start = System.nanoTime();
        String outcome;
        try {
            // Catching Throwable turns assertion errors and runtime exceptions into a failed
            // outcome instead of ending the whole loop.
            outcome = runCaseIn(scenario, seed, caseDir);
        } catch (Throwable t) {
            outcome = "exception: " + t;
        }
        // Only passing cases are deleted; a cleanup failure turns a pass into a failure.
        if (outcome == null) {
            try {
                deleteTree(caseDir);
            } catch (IOException e) {
                outcome = "cleanup failed: " + e;
            }
        }
        // The duration covers the case and its cleanup, in whole milliseconds.
        String line = String.format("%-24s seed=%016x %6d ms %s", scenario, seed,
                (System.nanoTime() - start) / 1_000_000, outcome == null ? "ok" : "FAIL " + outcome);
        log(line);
        if (outcome != null) {
            // keep failing cases on disk and point at them
            line = line + "  (kept: " + caseDir + ")";
        }
        // null signals a pass; a failure returns the full log line with the kept folder appended.
        return outcome == null ? null : line;
    }

    private String runCaseIn(Scenario scenario, long seed, Path caseDir) throws Exception {
        // One Random drives library, selection and restore choices, so a seed reproduces the case
        // apart from thread timing in PARALLEL_TRASH.
        Random random = new Random(seed);
        Path library = guard(caseDir.resolve("library"));
        Files.createDirectories(library);
        // The trash sits beside the library in the case folder, inside the sandbox but outside
        // every library snapshot.
        Path trashFiles = guard(caseDir.resolve(".cullstack-trash"));
        // Each case builds its own TrashRoot over its own folders, so verification never sees
        // entries from another case.
        TrashService.TrashRoot trash = new TrashService.TrashRoot(FileItem.Source.LOCAL, null,
                caseDir.toString(), trashFiles.toString(), "stress");

        // Scale 3 allows up to ten generated folders and more files per folder.
        build(library, random, LONG ? 3 : 1);
        // The before-snapshot maps every regular file to its digest; every later check compares
        // against it.
        Map<Path, Digest> before = snapshot(library);
        List<String> problems = new ArrayList<>();

        // --- pick the selection --------------------------------------------------------
        List<Path> files = new ArrayList<>(before.keySet());
        // dirs excludes the library itself, so the whole library is never selected.
        List<Path> folders = dirs(library);
        List<Path> selected = new ArrayList<>();
        // Caps per scenario: three folders; eight files plus two folders; or ten files.
        switch (scenario) {
            case TRASH_RESTORE_FOLDERS -> pickSome(folders, random, selected, 3);
            case TRASH_RESTORE_MIXED, EMPTY_TRASH, PURGE_SOME -> {
                pickSome(files, random, selected, 8);
                pickSome(folders, random, selected, 2);
            }
            default -> pickSome(files, random, selected, 10);
        }
        // Drops duplicates and anything under a selected folder, so no path is trashed twice.
        selected = topmost(selected);
        if (selected.isEmpty()) {
            // Happens when the drawn list is empty, e.g. a folder scenario over a library with no
            // subfolders.
            return null; // nothing selected for this seed; nothing to verify
        }

        // companions: only sidecars of selected photos may be picked for deletion
        if (scenario == Scenario.COMPANIONS) {
            // This scenario only checks the companion choice and trashes nothing.
            return checkCompanions(library, selected, before, random);
        }

        // --- deletion (with possible fault injection) -----------------------------------
        List<Path> frozen = new ArrayList<>(); // dirs temporarily made read-only
        if (scenario == Scenario.FAULT_READ_ONLY_FOLDER) {
            Path target = selected.get(0);
            Path parent = target.getParent();
            // Only a subfolder is frozen; the library root stays writable so the other selected
            // paths can move.
            if (!parent.equals(library)) {
                parent.toFile().setWritable(false);
                // Still writable after setWritable(false) means permissions do not bind this
                // process, so the fault would not happen.
                if (Files.isWritable(parent)) {
                    // the process may bypass file permissions (root); skip the injection
                    parent.toFile().setWritable(true);
                } else {
                    frozen.add(parent);
                }
            }
        }

        // Synchronized because pool threads add entries concurrently.
        List<TrashService.Entry> trashed = Collections.synchronizedList(new ArrayList<>());
        List<String> trashErrors = new ArrayList<>();
        if (scenario == Scenario.PARALLEL_TRASH) {
            // Four threads trash into one shared trash root at once.
            ExecutorService pool = Executors.newFixedThreadPool(4);
            List<Future<?>> futures = new ArrayList<>();
            for (Path path : selected) {
                futures.add(pool.submit(() -> {
                    try {
                        trashed.add(TrashService.trash(path.toFile(), trash));
                    } catch (IOException e) {
                        synchronized (trashErrors) {
                            trashErrors.add(path + ": " + e.getMessage());
                        }
                    }
                    return null;
                }));
            }
            try {
                for (Future<?> f : futures) {
                    // A timeout or a failed task throws here and reaches runCase as an exception
                    // outcome; IOExceptions are already collected inside the task.
                    f.get(2, TimeUnit.MINUTES);
                }
            } finally {
                // shutdownNow interrupts any task still running after a timeout or error.
                pool.shutdownNow();
            }
        } else {
            // trashed is passed in to receive entries; the returned exception, if any, is recorded
            // rather than thrown.
            IOException error = TrashService.trashBatch(
                    selected.stream().map(Path::toFile).toList(), trash, trashed);
            if (error != null) {
                trashErrors.add(error.getMessage());
            }
        }

        // unfreeze before any verification
        for (Path parent : frozen) {
            // Write permission returns before any checks and before cleanup, which would otherwise
            // trip on the frozen folder.
            parent.toFile().setWritable(true);
        }

        // A frozen folder must make trashing report an error; without one, any error is
        // unexpected.
        if (!frozen.isEmpty() && trashErrors.isEmpty()) {
            problems.add("trash from a read-only folder raised no error");
        }
        if (frozen.isEmpty() && !trashErrors.isEmpty()) {
            problems.add("unexpected trash failure: " + trashErrors);
        }

        // Gathers every snapshot file covered by some trash entry, expanding folder entries to
        // their contents.
        Set<Path> selectedAll = new HashSet<>();
        for (TrashService.Entry entry : trashed) {
            // whole original tree must now live inside the trash entry; a trashed file must
            // be gone from where it came from
            Path original = Path.of(entry.originalPath());
            Path trashedTree = entry.trashedFile().toPath();
            // Only file entries must be gone from their original path; directory entries are not
            // checked for that.
            if (Files.exists(original) && !entry.directory()) {
                problems.add("trashed but still in the library: " + original);
            }
            if (!Files.exists(trashedTree)) {
                problems.add("entry without its file in the trash: " + original);
                continue;
            }
            // A file under a folder entry maps to the same relative path in the trashed tree, e.g.
            // original lib/a_dir and file lib/a_dir/b/x.JPG give trashedTree/b/x.JPG.
            for (Map.Entry<Path, Digest> e : before.entrySet()) {
                Path file = e.getKey();
                if (file.equals(original) || file.startsWith(original)) {
                    Path copy = file.equals(original) ? trashedTree
                            : trashedTree.resolve(original.relativize(file).toString());
                    if (!Files.exists(copy) || !Digest.of(copy).equals(e.getValue())) {
                        problems.add("not whole in the trash: " + file);
                    }
                    selectedAll.add(file);
                }
            }
        }

        // files NOT selected must still be there, unchanged
        for (Map.Entry<Path, Digest> e : before.entrySet()) {
            // Files covered by an entry were checked above; this loop checks only the rest.
            if (selectedAll.contains(e.getKey())) continue;
            if (!Files.exists(e.getKey()) || !Digest.of(e.getKey()).equals(e.getValue())) {
                problems.add("an unselected file changed or went: " + e.getKey());
            }
        }
        // Stops before restoring when trashing already went wrong, so restore checks don't pile on
        // misleading reports.
        if (!problems.isEmpty()) {
            return report(problems);
        }

        // --- restore, per scenario ------------------------------------------------------
        switch (scenario) {
            case RESTORE_CLASH_KEEP_BOTH, RESTORE_CLASH_REFUSED -> {
                boolean keepBoth = scenario == Scenario.RESTORE_CLASH_KEEP_BOTH;
                Map<Path, Digest> occupants = new HashMap<>();
                for (TrashService.Entry entry : trashed) {
                    // About half the file entries get an occupant: a new random file written at
                    // the original path.
                    if (!entry.directory() && random.nextInt(2) != 0) {
                        Path target = guard(Path.of(entry.originalPath()));
                        Files.createDirectories(target.getParent());
                        // The occupant is 1 to 4096 bytes; its digest is recorded to prove later
                        // it was never overwritten.
                        writeRandom(target, 1 + random.nextInt(4096), random);
                        occupants.put(target, Digest.of(target));
                    }
                }
                for (TrashService.Entry entry : trashed) {
                    Path original = Path.of(entry.originalPath());
                    try {
                        File restored = TrashService.restore(entry, true, keepBoth);
                        if (!entry.directory() && occupants.containsKey(original)) {
                            if (!keepBoth) {
                                problems.add("restored over an occupant without Keep Both: " + original);
                            }
                            // occupant must keep its bytes; restore goes elsewhere
                            Digest occupant = before.get(original);
                            if (restored.toPath().equals(original)) {
                                problems.add("Keep Both restored onto the occupant: " + original);
                            } else if (!Digest.of(restored.toPath()).equals(occupant)) {
                                problems.add("restored copy not whole: " + restored);
                            }
                        }
                    } catch (IOException e) {
                        // A failed restore is accepted only without Keep Both and with an occupant
                        // in the way, and then the trashed file must still exist.
                        if (keepBoth || !occupants.containsKey(original)) {
                            problems.add("restore failed: " + original + ": " + e.getMessage());
                        } else if (!Files.exists(entry.trashedFile().toPath())) {
                            problems.add("a refused restore lost the trashed file: " + original);
                        }
                    }
                }
                // Every occupant must survive both modes byte for byte.
                for (Map.Entry<Path, Digest> e : occupants.entrySet()) {
                    if (!Files.exists(e.getKey()) || !Digest.of(e.getKey()).equals(e.getValue())) {
                        problems.add("the occupant was overwritten: " + e.getKey());
                    }
                }
                return report(problems);
            }
            case RESTORE_MISSING_PARENT -> {
                // remove original parent folders that the trash left empty
                for (TrashService.Entry entry : trashed) {
                    Path parent = Path.of(entry.originalPath()).getParent();
                    // Only empty parents other than the library are removed, so no file goes;
                    // restoreAll must then recreate them, and the full comparison after the switch
                    // confirms it.
                    if (!parent.equals(library) && Files.isDirectory(parent) && isEmptyDir(parent)) {
                        Files.delete(guard(parent));
                    }
                }
                restoreAll(trashed, problems);
            }
            case SAME_PATH_TWICE -> {
                // recreate each trashed file and trash it again, then restore both generations
                List<TrashService.Entry> second = new ArrayList<>();
                Map<Path, Digest> secondDigest = new HashMap<>();
                for (TrashService.Entry entry : new ArrayList<>(trashed)) {
                    // Folder entries are skipped; only file paths get a second generation.
                    if (entry.directory()) continue;
                    Path original = guard(Path.of(entry.originalPath()));
                    // The new content (1 to 8192 bytes) at the same path gives two trash entries
                    // sharing one original path.
                    writeRandom(original, 1 + random.nextInt(8192), random);
                    secondDigest.put(original, Digest.of(original));
                    second.add(TrashService.trash(original.toFile(), trash));
                }
                // The first generation restores to the original path, which the second trashing
                // freed again.
                restoreAll(trashed, problems);
                for (TrashService.Entry entry : second) {
                    // Keep Both is passed because the first generation now occupies the path, so
                    // the second must land under another name; its bytes must match the recorded
                    // second digest.
                    File restored = TrashService.restore(entry, true, true);
                    Digest want = secondDigest.get(Path.of(entry.originalPath()));
                    if (!Digest.of(restored.toPath()).equals(want)) {
                        problems.add("second deletion not whole on restore: " + restored);
                    }
                }
                // Returns early because Keep Both copies now sit in the library, so the exact
                // before/after comparison cannot hold.
                return report(problems);
            }
            case EMPTY_TRASH -> {
                // empty reports its failure as a return value rather than throwing.
                IOException emptyError = TrashService.empty(trash);
                if (emptyError != null) {
                    problems.add("empty reported: " + emptyError.getMessage());
                }
                if (!TrashService.isEmpty(trash)) {
                    problems.add("trash not empty after Empty");
                }
                // Selected files are expected to be gone with the trash; only the others are
                // checked.
                for (Map.Entry<Path, Digest> e : before.entrySet()) {
                    if (selectedAll.contains(e.getKey())) continue;
                    if (!Files.exists(e.getKey()) || !Digest.of(e.getKey()).equals(e.getValue())) {
                        problems.add("Empty touched a file outside the trash: " + e.getKey());
                    }
                }
                return report(problems);
            }
            case PURGE_SOME -> {
                // purge about half the entries, restore the rest
                List<TrashService.Entry> toRestore = new ArrayList<>();
                Set<Path> purged = new HashSet<>();
                for (TrashService.Entry entry : trashed) {
                    // A seeded coin flip purges about half the entries.
                    if (random.nextBoolean()) {
                        TrashService.purge(entry);
                        Path original = Path.of(entry.originalPath());
                        // Expands a purged entry to every snapshot file it covered, including
                        // files under a folder.
                        for (Path file : before.keySet()) {
                            if (file.equals(original) || file.startsWith(original)) {
                                purged.add(file);
                            }
                        }
                    } else {
                        toRestore.add(entry);
                    }
                }
                for (TrashService.Entry entry : toRestore) {
                    // Keep Both is off; a failing restore throws and ends the case through
                    // runCase's catch.
                    TrashService.restore(entry, true, false);
                }
                for (Map.Entry<Path, Digest> e : before.entrySet()) {
                    if (purged.contains(e.getKey())) {
                        if (Files.exists(e.getKey())) {
                            problems.add("a purged file came back: " + e.getKey());
                        }
                    } else if (!Files.exists(e.getKey()) || !Digest.of(e.getKey()).equals(e.getValue())) {
                        problems.add("purging one entry hurt another: " + e.getKey());
                    }
                }
                return report(problems);
            }
            // Reached by the plain restore scenarios, parallel trashing and the read-only fault;
            // all then get the full verification below.
            default -> restoreAll(trashed, problems);
        }

        // --- full verification for the restore-everything scenarios ---------------------
        Map<Path, Digest> after = snapshot(library);
        for (Map.Entry<Path, Digest> e : before.entrySet()) {
            Digest got = after.get(e.getKey());
            if (got == null) {
                problems.add("LOST after restore: " + e.getKey());
            } else if (!got.equals(e.getValue())) {
                problems.add("changed after restore: " + e.getKey());
            }
        }
        // Catches files restored under a new name and any other leftovers.
        for (Path file : after.keySet()) {
            if (!before.containsKey(file)) {
                problems.add("extra file after restore: " + file);
            }
        }
        if (!TrashService.deletionRoots(trash).isEmpty()) {
            problems.add("trash still lists entries after restoring everything: "
                    + TrashService.deletionRoots(trash).size());
        }
        // no file may be left behind anywhere in the trash
        try (Stream<Path> walk = Files.walk(trash.filesDir().toPath())) {
            walk.filter(Files::isRegularFile).forEach(p -> problems.add("a file was left in the trash: " + p));
        } catch (NoSuchFileException ignored) {
            // files dir absent is acceptable
        }
        return report(problems);
    }

    private static void restoreAll(List<TrashService.Entry> entries, List<String> problems) {
        // newest deletion first
        List<TrashService.Entry> order = new ArrayList<>(entries);
        order.sort(Comparator.<TrashService.Entry>comparingLong(TrashService.Entry::deletedAt).reversed());
        for (TrashService.Entry entry : order) {
            try {
                // A failure is recorded and the loop goes on with the remaining entries.
                TrashService.restore(entry, true, false);
            } catch (IOException e) {
                problems.add("restore failed: " + entry.originalPath() + ": " + e.getMessage());
            }
        }
    }

    /**
     * rule: only .xmp/.csv sidecars sharing a selected photo's name and folder may be picked
     * for deletion, and never one that a remaining, unselected partner still needs.
     */
    private String checkCompanions(Path library, List<Path> selected, Map<Path, Digest> before, Random random) {
        List<String> problems = new ArrayList<>();
        // Photos are the selected regular paths that are not .xmp or .csv sidecars.
        List<Path> photos = selected.stream().filter(p -> !Files.isDirectory(p) && !isCompanionExt(p)).toList();
        if (photos.isEmpty()) {
            // A selection of only folders or sidecars has nothing to check and passes.
            return null;
        }
        List<FileItem> items = photos.stream().map(p -> FileItem.ofLocal(p.toFile())).toList();
        // companionsToDelete gets the selected photos as items and returns what it would delete
        // with them; each result is tested against the three rules below.
        List<FileItem> companions = new FileActions(null).companionsToDelete(items);
        Set<Path> chosen = new HashSet<>(photos);
        for (FileItem companion : companions) {
            Path p = companion.getLocalFile().toPath();
            String stem = stemOf(p.getFileName().toString());
            // stemOf cuts at the last dot, e.g. IMG_0001.xmp gives IMG_0001.
            if (!isCompanionExt(p)) {

                problems.add("a non-companion would be deleted: " + p);
            }
            // no companion of an unselected photo
            boolean ownerSelected = photos.stream().anyMatch(file ->
                    file.getParent().equals(p.getParent())
                            && stemOf(file.getFileName().toString()).equalsIgnoreCase(stem));
            if (!ownerSelected) {

                problems.add("a companion of an unselected photo would be deleted: " + p);
            }
            // a survivor whose partner is not being deleted must keep its sidecar
            boolean neededBySurvivor = before.keySet().stream().anyMatch(file ->
                    file.getParent().equals(p.getParent()) && !chosen.contains(file)
                            && !isCompanionExt(file)
                            && stemOf(file.getFileName().toString()).equalsIgnoreCase(stem));
            if (neededBySurvivor) {

                problems.add("a sidecar a remaining partner needs would be deleted: " + p);
            }
        }
        return report(problems);
    }

    // --- library model --------------------------------------------------------------------

    /** Unicode, spaced and bracketed names; the emoji and hidden names are left out on Windows. */
    private static final String[] BASES = WINDOWS
            ? new String[]{"IMG_%04d", "DSC_%04d", "photo %d", "café %d", "日本_%d", "wedding (final) %d"}
            : new String[]{"IMG_%04d", "DSC_%04d", "photo %d", "café %d", "日本_%d", "wedding (final) %d", "📸 %d", ".hidden_%d"};
    /**
     * Upper-case extensions, so the .JPG case competitor in build can clash with a drawn JPG.
     */
    private static final String[] EXT = {"HEIC", "JPG", "NEF", "MOV", "DNG"};

    private static void build(Path root, Random random, int scale) throws IOException {
        int counter = 1;
        // dirCount is 2 to 1 + 3*scale: 2 to 4 normally, 2 to 10 at scale 3.
        int dirCount = 2 + random.nextInt(3 * scale);
        List<Path> allDirs = new ArrayList<>(List.of(root));
        for (int i = 0; i < dirCount; i++) {
            // The parent is drawn from folders made so far, so nesting depth varies.
            Path parent = allDirs.get(random.nextInt(allDirs.size()));
            // folder names carry no dots
            String name = String.format(BASES[random.nextInt(BASES.length)], counter++).replace('.', '_') + "_dir";
            Path folder = parent.resolve(name);
            // Existing folders and, on Windows, paths over 150 characters are skipped, so dirCount
            // is only an upper bound.
            if (Files.exists(folder) || (WINDOWS && folder.toString().length() > 150)) continue;
            Files.createDirectories(guard(folder));
            allDirs.add(folder);
        }
        for (Path folder : allDirs) {
            // Each folder gets 2 to 1 + 6*scale files.
            int fileCount = 2 + random.nextInt(6 * scale);
            for (int i = 0; i < fileCount; i++) {
                String base = String.format(BASES[random.nextInt(BASES.length)], counter++);
                String ext = EXT[random.nextInt(EXT.length)];
                Path file = folder.resolve(base + "." + ext);
                if (Files.exists(file)) continue;
                // One file in ten is empty; the rest are 1 byte to 512 KiB.
                writeRandom(file, random.nextInt(10) == 0 ? 0 : 1 + random.nextInt(512 * 1024), random);
                // companions: xmp and csv sidecars, plus files competing for the same name
                if (random.nextInt(3) == 0) {
                    writeIfFree(folder.resolve(base + ".xmp"), random);
                }
                if (random.nextInt(5) == 0) {
                    writeIfFree(folder.resolve(base + ".csv"), random);
                }
                if (random.nextInt(4) == 0) {
                    // Skipped by writeIfFree when the main file was itself drawn as JPG.
                    writeIfFree(folder.resolve(base + ".JPG"), random); // case competitor
                }
                if (random.nextInt(4) == 0) {
                    // Appending 0 gives a different stem that shares a prefix, e.g. IMG_0007 gives
                    // IMG_00070.NEF.
                    writeIfFree(folder.resolve(base + "0." + EXT[random.nextInt(EXT.length)]), random); // name competitor
                }
                if (random.nextInt(6) == 0) {
                    writeIfFree(folder.resolve(base + "0.xmp"), random); // sidecar of the name competitor
                }
            }
            // Empty folders show up in dirs(), so one may be selected while carrying no files.
            if (random.nextInt(3) == 0) {
                Files.createDirectories(guard(folder.resolve("empty_" + counter++)));
            }
        }
    }

    private static void writeIfFree(Path file, Random random) throws IOException {
        // Never overwrites, so a sidecar or competitor cannot replace an existing file.
        if (!Files.exists(file)) {
            writeRandom(file, 1 + random.nextInt(64 * 1024), random);
        }
    }

    static void writeRandom(Path file, long bytes, Random random) throws IOException {
        // The buffer holds at least 1 byte and at most 1 MiB; zero bytes still creates an empty
        // file because the loop never runs.
        byte[] chunk = new byte[(int) Math.min(Math.max(bytes, 1), 1024 * 1024)];
        try (OutputStream out = Files.newOutputStream(guard(file),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            long left = bytes;
            while (left > 0) {
                random.nextBytes(chunk);
                // The last pass writes only the remainder, e.g. 1.5 MiB is written as 1 MiB plus
                // 512 KiB.
                int n = (int) Math.min(chunk.length, left);
                out.write(chunk, 0, n);
                left -= n;
            }
        }
    }

    /**
     * Shuffles a copy, then takes the first item for sure and each later one up to howMany by coin
     * flip; an empty list adds nothing.
     */
    private static void pickSome(List<Path> all, Random random, List<Path> picked, int howMany) {
        List<Path> shuffled = new ArrayList<>(all);
        Collections.shuffle(shuffled, random);
        for (int i = 0; i < Math.min(howMany, shuffled.size()); i++) {
            if (random.nextBoolean() || i == 0) {
                picked.add(shuffled.get(i));
            }
        }
    }

    /** A deleted folder already carries everything under it; keep selections to the topmost ones. */
    private static List<Path> topmost(List<Path> selected) {
        List<Path> out = new ArrayList<>();
        for (Path p : selected) {
            // Only a directory can cover another path; Path.startsWith compares whole components,
            // so a_dir does not cover a_dir2.
            boolean covered = selected.stream().anyMatch(other -> !other.equals(p)
                    && Files.isDirectory(other) && p.startsWith(other));
            // The out.contains check also drops exact duplicates from the selection.
            if (!covered && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    private static boolean isCompanionExt(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        // Lower-casing first makes .XMP and .CSV count as sidecars too.
        return n.endsWith(".xmp") || n.endsWith(".csv");
    }

    private static String stemOf(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so .hidden_3.JPG gives .hidden_3 and a bare .hidden stays
        // whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean isEmptyDir(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Only lists one level, so a folder holding only an empty subfolder is not empty.
            return s.findAny().isEmpty();
        }
    }

    // --- snapshots ------------------------------------------------------------------------

    record Digest(long size, String sha) {
        /**
         * Streams the file in 1 MiB reads, summing size while hashing.
         */
        static Digest of(Path file) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long size = 0;
                byte[] buf = new byte[1024 * 1024];
                try (InputStream in = Files.newInputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; size += n) {
                        md.update(buf, 0, n);
                    }
                }
                // Keeps the first 16 hex characters, i.e. 64 bits of the SHA-256, together with
                // the byte count.
                return new Digest(size, HexFormat.of().formatHex(md.digest()).substring(0, 16));
            } catch (Exception e) {
                // A missing or unreadable file yields size -1, which never equals the digest of a
                // real file.
                return new Digest(-1, "unreadable");
            }
        }
    }

    /**
     * Keys are the paths as walked under root; only regular files are kept, so empty folders are
     * not compared.
     */
    static Map<Path, Digest> snapshot(Path root) throws IOException {
        Map<Path, Digest> out = new HashMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk::iterator) {
                if (Files.isRegularFile(file)) {
                    out.put(file, Digest.of(file));
                }
            }
        }
        return out;
    }

    static List<Path> dirs(Path root) throws IOException {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // Includes empty folders and nested ones at every depth.
            walk.filter(Files::isDirectory).filter(p -> !p.equals(root)).forEach(out::add);
        }
        return out;
    }

    private static String report(List<String> problems) {
        // Reports the total count but only the first five problems, joined with " | ".
        return problems.isEmpty() ? null
                : problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size())));
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing folder is not an error, so cleanup after a case that removed its own folder
        // still passes.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        guard(dir);
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse lexical order puts children before their parents, so each folder is empty
            // when deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                guard(p);
                // Makes a leftover read-only folder writable again so its contents can go.
                p.toFile().setWritable(true);
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * static synchronized so concurrent callers append whole lines.
     */
    static synchronized void log(String line) {
        System.out.println("[delete-stress] " + line);
        try {
            Files.writeString(guard(logFile), line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // log is best effort; the case outcome decides pass/fail
        }
    }
}
