package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pushing offline edits back to the drive, against {@link FakeRemoteAdapter}.
 *
 * <p>Every test goes through {@link OfflineStore}/{@link OfflineSync} directly; nothing is mocked.
 */
class OfflineSyncTest {

  private Connection c;
  private OfflineStore store;
  private FakeRemoteAdapter drive;
  private OfflineSync sync;

  /** Where the offline copies live. */
  @TempDir File home;

  /** Where the "drive" is on disk. */
  @TempDir File server;

  /**
   * Each test gets a fresh in-memory SQLite database. Rows from one test never reach the next, and
   * the database is gone when the connection closes in close().
   */
  @BeforeEach
  void open() throws Exception {
    c = DriverManager.getConnection("jdbc:sqlite::memory:");
    store = new OfflineStore(c);
    drive = new FakeRemoteAdapter(server);
    // The sync gets the same store and the same home directory that cacheOf() resolves against.
    // The copies the tests write are the ones it reads.
    sync = new OfflineSync(store, home);
  }

  @AfterEach
  void close() throws Exception {
    c.close();
  }

  private String pid() {
    return drive.getProfileId();
  }

  /** The drive's current row for {@code path}, the way the browser would have seen it. */
  private FileItem onDrive(String path) throws Exception {
    // For "/shoot/a.jpg" this gives parent "/shoot" and name "a.jpg". It returns null when nothing
    // under that name is listed.
    String parent = RemoteBackends.parentOf(path);
    String name = path.substring(path.lastIndexOf('/') + 1);
    return drive.listFiles(parent).stream()
        .filter(f -> f.getName().equals(name))
        .findFirst()
        .orElse(null);
  }

  private java.io.File cacheOf(String path) {
    // The offline copy is keyed by home, SFTP source, profile id and drive path. Every helper and
    // assertion here goes through this one lookup, so they all agree on the file.
    return OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), path);
  }

  /**
   * What opening an offline copy and editing it leaves behind: the drive content that was fetched,
   * the fetch recorded, the edit written over it, the edit recorded and queued.
   */
  private FileItem editedOffline(String path, String original, String edited) throws Exception {
    // The file must be on the drive first, so the listed item carries the drive's size and mtime
    // as the fetch baseline.
    drive.put(path, original);
    FileItem item = onDrive(path);

    java.io.File cache = cacheOf(path);
    cache.getParentFile().mkdirs();
    // The original is written before noteFetched, so the recorded fetch matches the drive's
    // content.
    Files.writeString(cache.toPath(), original);
    store.noteFetched(item, cache);
    // The edit overwrites the cache only after the fetch is noted. noteEdited then records the
    // edited length, not the original's.
    Files.writeString(cache.toPath(), edited);
    store.noteEdited(item, cache.length(), 99L);
    store.enqueue(item, OfflineStore.Kind.CONTENT);
    return item;
  }

  // ── the clean case ─────────────────────────────────────────────────────────

  @Test
  void anUnchangedOriginalIsReplacedAndTheBaselineMovesOn() throws Exception {
    String path = "/shoot/a.jpg";
    FileItem item = editedOffline(path, "original-a", "ROTATED-a");
    // Snapshot of the fake's upload counter, so only uploads made by this run are counted.
    int before = drive.uploads;

    // A null listener: this run reports no progress.
    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.sent());
    assertEquals(0, result.conflicts());
    assertEquals(0, result.failed());
    assertTrue(result.clean());

    // The edit is the photo on the drive, under the name it already had.
    assertEquals("ROTATED-a", drive.read(path), "the edit is the photo now");
    assertTrue(drive.uploads > before);

    // The row is gone.
    assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty(), "row gone once the drive has it");

    // Rechecked against the drive now, so the next visit is not greeted with differences.
    OfflineStore.Entry entry = store.entry(item);
    // Listed again after the run, so the baseline is compared with what the drive holds now.
    FileItem fresh = onDrive(path);
    assertEquals(fresh.getSize(), entry.baseSize(), "baseline is the drive's new size");
    assertEquals(fresh.getLastModified(), entry.baseMtime());
    assertEquals(fresh.getSize(), entry.size());

    // One reversible step: the original is in the drive's trash, Put Back there.
    assertTrue(drive.has("/.cullstack-trash") || anyTrashUnder(server),
        "original recoverable with Put Back");
  }

  /** Whether any path under {@code dir} has "trash" in its name. */
  private static boolean anyTrashUnder(java.io.File dir) {
    // try-with-resources closes the directory stream that Files.walk keeps open.
    try (Stream<Path> walk = Files.walk(dir.toPath())) {
      return walk.anyMatch(p -> p.getFileName() != null && p.getFileName().toString().contains("trash"));
    } catch (Exception e) {
      // A walk that throws counts as "no trash found". The assertion then depends only on
      // drive.has().
      return false;
    }
  }

  // ── the changed original ───────────────────────────────────────────────────

  @Test
  void aChangedOriginalIsLeftAloneAndTheEditGoesBesideIt() throws Exception {
    String path = "/shoot/a.jpg";
    FileItem item = editedOffline(path, "original-a", "ROTATED-a");

    // Someone else replaced the original on the drive meanwhile.
    drive.put(path, "a-newer-version-from-someone-else");

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(0, result.sent());
    assertEquals(1, result.conflicts());

    assertEquals("a-newer-version-from-someone-else", drive.read(path), "never overwritten");

    // The edit, under a name that is free, separate and findable.
    assertEquals("ROTATED-a", drive.read("/shoot/a (offline edit).jpg"), "the edit, beside it");
    List<OfflineStore.Change> conflicts = store.conflicts(FileItem.Source.SFTP, pid());
    assertEquals(1, conflicts.size());
    assertEquals(OfflineStore.State.CONFLICT_CHANGED, conflicts.get(0).state());
    assertEquals("a (offline edit).jpg", conflicts.get(0).savedAs());

    // Checked separately from the conflict list: a conflict leaves no pending row behind.
    assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty(),
        "not retried: it would upload a second copy");

    assertFalse(cacheOf(path).exists(),
        "the stale copy goes; the next look fetches the newer original");

    OfflineStore.Entry entry = store.entry(item);
    FileItem now = onDrive(path);
    assertEquals(now.getSize(), entry.baseSize(), "the manifest now describes the drive's version");
  }

  @Test
  void aSecondConflictCopyGetsANumber() throws Exception {
    String path = "/shoot/a.jpg";
    editedOffline(path, "original-a", "ROTATED-a");
    drive.put(path, "a-newer-version-from-someone-else");
    // Last time's conflict copy is still where we left it.
    drive.put("/shoot/a (offline edit).jpg", "an earlier conflict copy");

    sync.run(drive, null);

    assertEquals("an earlier conflict copy", drive.read("/shoot/a (offline edit).jpg"),
        "never overwritten either");
    String savedAs = store.conflicts(FileItem.Source.SFTP, pid()).get(0).savedAs();
    // The name must differ from the occupied one yet keep its stem, like the names conflictName()
    // produces below.
    assertNotEquals("a (offline edit).jpg", savedAs);
    assertTrue(savedAs.startsWith("a (offline edit)"), savedAs);
    assertEquals("ROTATED-a", drive.read("/shoot/" + savedAs));
  }

  // ── the deleted original ───────────────────────────────────────────────────

  @Test
  void aDeletedOriginalIsNotBroughtBack() throws Exception {
    String path = "/shoot/a.jpg";
    editedOffline(path, "original-a", "ROTATED-a");
    // The original is deleted after the edit is queued. The run finds it missing and must not
    // recreate it.
    drive.deleteFile(path);
    int before = drive.uploads;

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.conflicts());
    assertEquals(before, drive.uploads, "nothing uploaded");
    assertFalse(drive.has(path));
    assertFalse(drive.has("/shoot/a (offline edit).jpg"));

    // The edit is on this computer and nowhere else.
    assertEquals("ROTATED-a", Files.readString(cacheOf(path).toPath()), "the edit stays on this computer");
    assertEquals(OfflineStore.State.CONFLICT_DELETED, store.conflicts(FileItem.Source.SFTP, pid()).get(0).state());
    assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty());
  }

  // ── a failure is kept and retried ──────────────────────────────────────────

  @Test
  void aFailedUploadKeepsItsRowAndIsSentNextTime() throws Exception {
    editedOffline("/shoot/a.jpg", "original-a", "ROTATED-a");
    editedOffline("/shoot/b.jpg", "original-b", "ROTATED-b");

    // Every upload on the fake now fails. Its error text is what lastError() reports below.
    drive.uploadAlwaysFails = true;
    OfflineSync.Result first = sync.run(drive, null);

    assertEquals(0, first.sent());
    assertEquals(2, first.failed());
    assertFalse(first.clean());

    // Nothing changed on the drive.
    assertEquals("original-a", drive.read("/shoot/a.jpg"), "a failed upload changes nothing on the drive");
    assertEquals("original-b", drive.read("/shoot/b.jpg"));

    // Both rows survive.
    List<OfflineStore.Change> pending = store.pending(FileItem.Source.SFTP, pid());
    assertEquals(2, pending.size(), "both rows kept");
    // One failed run counts as one attempt on each kept row.
    assertEquals(1, pending.get(0).attempts());
    assertEquals("quota exceeded", pending.get(0).lastError());

    // The next go, with the drive back, finishes both.
    drive.uploadAlwaysFails = false;
    OfflineSync.Result second = sync.run(drive, null);

    assertEquals(2, second.sent());
    assertEquals("ROTATED-a", drive.read("/shoot/a.jpg"));
    assertEquals("ROTATED-b", drive.read("/shoot/b.jpg"));
    assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty());
  }

  // ── ordering, and reporting progress ───────────────────────────────────────

  @Test
  void rowsAreSentInTheOrderTheyWereMadeAndProgressIsReported() throws Exception {
    // b first, then a: the queue is oldest-first, not alphabetical.
    editedOffline("/shoot/b.jpg", "ob", "EB");
    // Queued after b, so it is sent second even though "a" sorts first.
    editedOffline("/shoot/a.jpg", "oa", "EA");

    ArrayList<String> seen = new ArrayList<>();
    OfflineSync.Result result =
        sync.run(drive, (done, total, name) -> seen.add(done + "/" + total + ":" + name));

    assertEquals(2, result.sent());
    // With 2 rows the listener is called before each one with the count done so far and that row's
    // name. A final call follows with done equal to total and a null name: 0/2, 1/2, 2/2.
    assertEquals(List.of("0/2:b.jpg", "1/2:a.jpg", "2/2:null"), seen);
  }

  // ── new files ──────────────────────────────────────────────────────────────

  @Test
  void aNewFileLandsUnderItsOwnNameWhenFreeAndBesideOtherwise() throws Exception {
    String path = "/shoot/photo.jpg";
    java.io.File cache = cacheOf(path);
    cache.getParentFile().mkdirs();
    Files.writeString(cache.toPath(), "JPEG-FROM-HEIC");
    // A new file has no fetch to record. noteNewFile stands in for noteFetched, and the row is
    // queued as NEW_FILE rather than CONTENT.
    store.noteNewFile(FileItem.Source.SFTP, pid(), path, cache.length(), 5L);
    store.enqueue(FileItem.Source.SFTP, pid(), path, OfflineStore.Kind.NEW_FILE);

    // The HEIC it came from is still on the drive: not our file to touch.
    drive.put("/shoot/photo.heic", "heic");

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.sent());
    assertEquals("JPEG-FROM-HEIC", drive.read(path));
    assertTrue(store.entry(FileItem.Source.SFTP, pid(), path).hasBaseline());

    // Now the name is taken. A new file cannot overwrite an original, so: beside it.
    Files.writeString(cache.toPath(), "JPEG-FROM-HEIC-2");
    // Queued again after a successful send. Meanwhile the name is taken by a file this copy never
    // came from.
    store.enqueue(FileItem.Source.SFTP, pid(), path, OfflineStore.Kind.NEW_FILE);
    drive.put(path, "somebody-elses-photo.jpg");

    OfflineSync.Result second = sync.run(drive, null);

    assertEquals(1, second.conflicts());
    assertEquals("somebody-elses-photo.jpg", drive.read(path));
    assertEquals("JPEG-FROM-HEIC-2", drive.read("/shoot/photo (offline edit).jpg"));
  }

  // ── a missing local copy ───────────────────────────────────────────────────

  @Test
  void aMissingLocalCopyIsAFailureNotAnUpload() throws Exception {
    FileItem item = editedOffline("/shoot/a.jpg", "original-a", "ROTATED-a");
    // delete() returns false instead of throwing, hence the assertTrue.
    assertTrue(cacheOf("/shoot/a.jpg").delete());
    int before = drive.uploads;

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.failed());
    assertEquals(before, drive.uploads);
    assertEquals("original-a", drive.read("/shoot/a.jpg"));
    // The row stays.
    assertNotNull(store.entry(item));
  }

  // ── nothing happens when there is nothing to talk to ───────────────────────

  @Test
  void nothingHappensAgainstADisconnectedDrive() throws Exception {
    editedOffline("/shoot/a.jpg", "original-a", "ROTATED-a");
    // A disconnected drive leaves the run with nothing to report and the queue untouched.
    drive.disconnected = true;

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(0, result.total());
    assertEquals(1, store.pending(FileItem.Source.SFTP, pid()).size());
  }

  // ── the move that happened, then the drive stopped answering ────────────────

  @Test
  void aRowIsGoneTheMomentTheDriveHasTheEditEvenIfTheReListingFails() throws Exception {
    // The trap: only the listings *after* the upload fail. The first listing, the one that tells us
    // the original has not changed, must succeed or both files would be copied beside pristine
    // originals before the MOVE is ever attempted.
    editedOffline("/shoot/a.jpg", "original-a", "ROTATED-a");
    // The hook fires once the move has happened. Setting listSucceedsFor to -1 later lets every
    // listing succeed again.
    drive.afterNextMove = () -> drive.listSucceedsFor = drive.listings; // one more listing, then outage

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.sent(), "the drive has it; that is what counts");
    assertEquals("ROTATED-a", drive.read("/shoot/a.jpg"));
    // The whole point: not left behind to be sent a second time.
    assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty(), "not left to be sent again");

    // The baseline is honest about what is now on the drive.
    OfflineStore.Entry entry = store.entry(FileItem.Source.SFTP, pid(), "/shoot/a.jpg");
    // "ROTATED-a" is 9 bytes. The local copy's size is recorded as the entry's size, because the
    // drive could not be listed after the upload.
    assertEquals("ROTATED-a".length(), entry.size(), "local figures stand in for the drive's");

    // A LATER go must not then copy our own edit next to itself: nothing is queued, so nothing runs.
    drive.listSucceedsFor = -1;
    OfflineSync.Result second = sync.run(drive, null);
    // Zero rows handled means the queue was empty, so no conflict copy could have been made.
    assertEquals(0, second.total());
    assertFalse(drive.has("/shoot/a (offline edit).jpg"),
        "no spurious copy of our own edit");
    assertTrue(cacheOf("/shoot/a.jpg").exists());
  }

  // ── a just-synced copy is not mistaken for someone else's new file ──────────

  @Test
  void aJustSyncedCopyIsDatedAfterItsRowSoAListingInTheGapLeavesIt() throws Exception {
    String path = "/shoot/a.jpg";
    FileItem item = editedOffline(path, "original-a", "ROTATED-a");
    java.io.File cache = cacheOf(path);

    // The copy's mtime is earlier than its row. Without stamping it after seeding, a listing
    // between the two instants deletes it.
    assertTrue(cache.setLastModified(store.entry(item).seen() - 60_000L));

    sync.run(drive, null);

    assertTrue(store.entry(item).hasBaseline());
    assertTrue(store.hasOfflineCopy(home, item));

    // And a listing the instant after the seed — the race itself — does not take it.
    store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
    assertTrue(cache.exists());
    assertTrue(store.hasOfflineCopy(home, item));
  }

  // ── when the re-listing fails, no baseline is invented ─────────────────────

  @Test
  void whenTheDriveCannotBeReListedNoBaselineIsInventedAndTheCopyIsRefetchedLater() throws Exception {
    FileItem item = editedOffline("/shoot/a.jpg", "original-a", "ROTATED-a");
    // Kept so the baseline after the failed re-listing can be compared with the one that was there
    // before.
    OfflineStore.Entry beforeSync = store.entry(item);

    // One listing (the upfront check) succeeds; the one after the move does not.
    drive.afterNextMove = () -> drive.listSucceedsFor = drive.listings;

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.sent());
    OfflineStore.Entry after = store.entry(item);
    // The old baseline survives.
    assertEquals(beforeSync.baseSize(), after.baseSize(), "the old baseline, not a made-up one");
    assertEquals(beforeSync.baseMtime(), after.baseMtime());
    java.io.File cache = cacheOf("/shoot/a.jpg");
    assertTrue(cache.exists());

    // Next visit, the drive answers: the copy no longer matches the baseline, so it goes and is
    // re-fetched, which is wasteful but never lossy.
    drive.listSucceedsFor = -1;
    // The listing now succeeds. It shows the drive's new size, which no longer matches the old
    // baseline.
    store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
    assertFalse(cache.exists(), "refetched next time it is looked at: wasteful, never lossy");
    assertFalse(store.entry(item).hasBaseline());
  }

  // ── an original that reappeared mid-swap is not overwritten ────────────────

  @Test
  void anOriginalThatReappearsWhileASwapIsBeingFinishedIsNotOverwritten() throws Exception {
    String path = "/shoot/a.jpg";
    editedOffline(path, "original-a", "ROTATED-a");

    // The cut inside the swap: the original was moved away, the edit is parked, but by the time it
    // is put back someone has restored (or a sync client has re-delivered) a file under its name.
    drive.deleteFile(path);
    drive.put("/shoot/" + ImageEdits.editTempName("a.jpg"), "ROTATED-a");
    // The hook runs after the sync's next listing, so the original comes back after the sync has
    // already seen it missing.
    drive.afterNextList = () -> {
      try {
        drive.put(path, "original-a-put-back");
      } catch (Exception e) {
        // Wrapped because the hook cannot throw the checked exception that put() declares.
        throw new RuntimeException(e);
      }
    };

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(0, result.sent());
    assertEquals(1, result.failed(), "kept and judged again next time");
    assertEquals("original-a-put-back", drive.read(path),
        "a WebDAV-style overwrite would have lost this");
    // The temporary is still parked, not orphaned.
    assertTrue(drive.has("/shoot/" + ImageEdits.editTempName("a.jpg")));
    // And nothing was lost from our side either.
    assertEquals(1, store.pending(FileItem.Source.SFTP, pid()).size());
  }

  // ── each row is judged against the drive as it is now ───────────────────────

  @Test
  void eachRowIsJudgedAgainstTheDriveAsItIsNowNotAsItWasListedEarlier() throws Exception {
    // Two photos changed: while a is being sent, someone else replaces b.
    editedOffline("/shoot/a.jpg", "original-a", "ROTATED-a");     // a < b in the queue
    editedOffline("/shoot/b.jpg", "original-b", "ROTATED-b");
    // b changes only after a listing has been taken. A check that relied on one early listing
    // would miss the change.
    drive.afterNextList = () -> {
      try {
        drive.put("/shoot/b.jpg", "b-replaced-by-someone-else-meanwhile");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.sent());
    assertEquals(1, result.conflicts());
    assertEquals("ROTATED-a", drive.read("/shoot/a.jpg"));
    assertEquals("b-replaced-by-someone-else-meanwhile", drive.read("/shoot/b.jpg"), "never overwritten");
    assertEquals("ROTATED-b", drive.read("/shoot/b (offline edit).jpg"));
  }

  // ── a cut swap is finished, not called a deletion ───────────────────────────

  @Test
  void aSwapCutOffAfterTheTrashMoveIsFinishedNotCalledADeletion() throws Exception {
    String path = "/shoot/a.jpg";
    editedOffline(path, "original-a", "ROTATED-a");
    drive.deleteFile(path); // the original went to the trash...
    // ...and it stopped before the edit was moved into place: the edit is parked under its
    // temporary name, byte-for-byte ours.
    drive.put("/shoot/" + ImageEdits.editTempName("a.jpg"), "ROTATED-a");

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.sent());
    assertEquals(0, result.conflicts());
    assertEquals("ROTATED-a", drive.read(path));
    assertFalse(drive.has("/shoot/" + ImageEdits.editTempName("a.jpg")));
    assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty());
    assertTrue(store.conflicts(FileItem.Source.SFTP, pid()).isEmpty());
    assertTrue(store.entry(FileItem.Source.SFTP, pid(), path).hasBaseline());
  }

  @Test
  void aLeftoverTempOfAnotherSizeIsNotMistakenForOurEdit() throws Exception {
    String path = "/shoot/a.jpg";
    editedOffline(path, "original-a", "ROTATED-a");
    drive.deleteFile(path);
    // Someone's sync client left a big temporary behind. The size check must not resurrect the photo.
    drive.put("/shoot/" + ImageEdits.editTempName("a.jpg"), "something else entirely, longer");

    OfflineSync.Result result = sync.run(drive, null);

    assertEquals(1, result.conflicts());
    assertFalse(drive.has(path), "a deleted photo stays deleted");
    assertEquals(OfflineStore.State.CONFLICT_DELETED,
        store.conflicts(FileItem.Source.SFTP, pid()).get(0).state());
  }

  // ── conflict naming ────────────────────────────────────────────────────────

  @Test
  void conflictNamesAreNumberedAgainstWhatIsThere() {
    // The suffix goes before the extension. A name without an extension simply gets the suffix
    // appended.
    assertEquals("a (offline edit).jpg", OfflineSync.conflictName("a.jpg", List.of("a.jpg")));
    assertEquals("a (offline edit)", OfflineSync.conflictName("a", List.of()));
    // Case never fools us: "A (Offline Edit).JPG" is taken on a drive like any other.
    String bumped = OfflineSync.conflictName(
        "a.jpg", List.of("a.jpg", "A (Offline Edit).JPG"));
    // Only "taken" is asserted here, not which number is chosen.
    assertNotEquals("a (offline edit).jpg", bumped, "case-insensitively taken");
    assertTrue(bumped.endsWith(".jpg"), bumped);
  }
}
