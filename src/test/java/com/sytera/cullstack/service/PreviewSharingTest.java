package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Preview sharing: concurrent requests for the same item must fold into one
 * fetch, and a fetch that dies must not leave an in-flight entry behind that
 * later callers block on.
 */
class PreviewSharingTest {

    /**
     * adapterOverride is static, so clearing it stops one test's fake adapter from leaking into
     * the next.
     */
    @AfterEach void clearSeam() {
        FileResolver.adapterOverride = null;
    }

    /** A WebDAV item with a unique path, so nothing has fetched it yet. */
    private static FileItem rawItem() {
        // A fresh nanoTime in the path gives each call its own key, so no earlier fetch or cached
        // entry matches it.
        long salt = System.nanoTime();
        return FileItem.ofWebDAV("shot.dng", "/t/" + salt + "/shot.dng", false,
                4242L, 1700000000000L, "test-" + UUID.randomUUID());
    }

    @SuppressWarnings("unchecked")
    private static ConcurrentMap<String, ?> inflight() throws Exception {
        // Reaches the private map through reflection, so renaming or retyping that field breaks
        // these tests.
        Field f = FileResolver.class.getDeclaredField("INFLIGHT_PREVIEWS");
        f.setAccessible(true);
        return (ConcurrentMap<String, ?>) f.get(null);
    }

    @Test
    void twoCallersForOnePhotoFetchOnce() throws Exception {
        FileItem item = rawItem();
        AtomicInteger opens = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // Every adapter the override hands out shares one counter, so a second fetch through any
        // of them is counted.
        FileResolver.adapterOverride = p -> new FakeAdapter(() -> {
            opens.incrementAndGet();
            // Hold the transfer open so the second caller arrives while it is in flight.
            try {
                // The wait is bounded, so a caller that never arrives stalls the test for at most
                // 5 seconds.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {}
            return null; // nothing servable — but the fetch itself is what counts
        });

        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<File> a = pool.submit(() -> FileResolver.resolveForDisplay(item));
            Future<File> b = pool.submit(() -> FileResolver.resolveForDisplay(item));
            Thread.sleep(150); // both reach the latch
            release.countDown();

            File fa = a.get(20, TimeUnit.SECONDS);
            File fb = b.get(20, TimeUnit.SECONDS);
            Assertions.assertEquals(fa, fb, "both callers must see the same answer");
            Assertions.assertEquals(1, opens.get(),
                    "the photo must be fetched once however many callers want it");
        } finally {
            // Interrupts any worker still waiting on the latch.
            pool.shutdownNow();
        }
        Assertions.assertTrue(inflight().isEmpty(), "the in-flight entry must be cleared");
    }

    @Test
    void anErrorDoesNotPoisonThePhotoForever() throws Exception {
        FileItem item = rawItem();

        FileResolver.adapterOverride = p -> new FakeAdapter(() -> {
            // An Error rather than an Exception, so cleanup that only catches Exception would
            // leave the entry behind.
            throw new OutOfMemoryError("simulated");
        });
        Assertions.assertThrows(OutOfMemoryError.class, () -> FileResolver.resolveForDisplay(item));

        // The failed entry must be gone from INFLIGHT_PREVIEWS, for Errors
        // as well as Exceptions.
        Assertions.assertTrue(inflight().isEmpty(),
                "an Error must still clear the entry — otherwise every later "
                        + "caller for this photo waits out the timeout, for the "
                        + "life of the process");

        // And a retry with a healthy adapter must go through cleanly, not stall
        // the full wait on a stale entry.
        FileResolver.adapterOverride = p -> new FakeAdapter(() -> null);
        // A stale entry would make this call wait. Staying under 5 seconds shows it did not.
        long t0 = System.nanoTime();
        FileResolver.resolveForDisplay(item);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        Assertions.assertTrue(ms < 5_000,
                "a photo that failed once must not be stuck behind a stale wait");
    }

    /** Hands out a scripted reader — only openRange matters for this test. */
    private static final class FakeAdapter implements RemoteAdapter {
        private final Callable<RangeReader> onOpen;
        FakeAdapter(Callable<RangeReader> o) { onOpen = o; }
        @Override public RangeReader openRange(String p, long off) throws IOException {
            // IOException, RuntimeException and Error pass through unchanged, so the simulated
            // OutOfMemoryError reaches resolveForDisplay as itself. Only other checked exceptions
            // are wrapped.
            try { return onOpen.call(); } catch (IOException e) { throw e; }
            catch (RuntimeException | Error e) { throw e; }
            catch (Exception e) { throw new IOException(e); }
        }
        @Override public boolean isConnected() { return true; }
        @Override public String getProfileId() { return "test"; }
        @Override public FileItem.Source source() { return FileItem.Source.WEBDAV; }
        @Override public String backendName() { return "Fake"; }
        @Override public String urlScheme() { return "fake"; }
        @Override public String displayUrl(String host, String path) { return "fake://" + host; }

        /**
         * Only openRange is used. Every other operation throws, so unexpected calls fail the test.
         */
        @Override public List<FileItem> listFiles(String p) { throw new UnsupportedOperationException(); }
        @Override public void downloadFile(String rp, File lp) { throw new UnsupportedOperationException(); }
        @Override public void uploadFile(String rp, File lp) { throw new UnsupportedOperationException(); }
        @Override public void deleteFile(String rp) { throw new UnsupportedOperationException(); }
        @Override public void moveFile(String f, String t) { throw new UnsupportedOperationException(); }
        @Override public void createFolder(String p) { throw new UnsupportedOperationException(); }
        @Override public void copyFile(String p, String d) { throw new UnsupportedOperationException(); }
    }
}
