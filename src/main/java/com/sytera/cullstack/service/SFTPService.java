package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.common.SecurityUtils;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.PasswordResponseProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.userauth.password.Resource;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP-based implementation backed by SSHJ. Authenticates with a private key
 * when a key file is configured, otherwise with PASSWORD + KEYBOARD_INTERACTIVE.
 * Host keys are TOFU-verified against ~/.ssh/known_hosts.
 *
 * <p>Small metadata operations ({@link #listFiles}, stat, rename, delete) run on the
 * primary {@link #sftp} channel; downloads, uploads and byte-range reads check a
 * separate SFTP channel out of {@link #transferPool}, so bulk transfers never queue
 * in front of a listing. Downloads read through
 * {@code RemoteFile.ReadAheadRemoteFileInputStream}, which keeps several read
 * requests in flight instead of one at a time.
 */
public final class SFTPService implements Closeable, RemoteAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(SFTPService.class);
    private static final File KNOWN_HOSTS_FILE = new File(
            new File(System.getProperty("user.home"), ".ssh"), "known_hosts");

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final File keyFile;
    private final String keyPassphrase;
    private final HostKeyPrompt hostKeyPrompt;
    private final String profileId;

    private volatile SSHClient ssh;
    private volatile SFTPClient sftp;
    private volatile boolean connected = false;

    volatile boolean closed = false;

    /**
     * Number of SFTP channels reserved for downloads, uploads and byte-range reads.
     * Configurable via {@code -Dcullstack.sftp.channels=N}, clamped to
     * {@code [2, }{@link #MAX_TRANSFER_CHANNELS}{@code ]}. Borrowers beyond it wait on
     * the pool instead of falling back onto the primary channel.
     */
    private static final int TRANSFER_POOL_SIZE = poolSizeFromProperty();

    /** Default for {@code cullstack.sftp.channels}. */
    private static final int DEFAULT_POOL_SIZE = 4;

    /**
     * Both limits are compile-time constants and get inlined, so this method works during static
     * initialization even though MAX_TRANSFER_CHANNELS is declared below the field that calls it.
     * Examples: unset gives 4, a value of 1 gives 2, and 20 gives 8. A value that isn't a number
     * falls back to the default of 4.
     */
    static int poolSizeFromProperty() {
        return Math.max(2, Math.min(MAX_TRANSFER_CHANNELS,
                Integer.getInteger("cullstack.sftp.channels", DEFAULT_POOL_SIZE)));
    }

    /** Upper clamp for the configured transfer pool size. */
    private static final int MAX_TRANSFER_CHANNELS = 8;

    /** Cap on dedicated walk channels a lister from {@link #openLister} opens over this session. */
    static final int WALK_CHANNELS = 4;

    /**
     * Range reads longer than this (256 KiB) go through a read-ahead stream with several
     * requests in flight; shorter ones are a single {@code RemoteFile.read}.
     */
    private static final int PIPELINED_READ = 256 * 1024;

    public static int transferPoolSize() {
        return TRANSFER_POOL_SIZE;
    }

    private final BlockingQueue<SFTPClient> transferPool = new LinkedBlockingQueue<>(TRANSFER_POOL_SIZE);

    public SFTPService(String host, int port, String username, String password,
                       File keyFile, String keyPassphrase,
                       HostKeyPrompt hostKeyPrompt, String profileId) throws IOException {
        this.host = host;
        // A port of zero or less means the default SSH port, 22.
        this.port = port > 0 ? port : 22;
        this.username = username;
        this.password = password;
        this.keyFile = keyFile;
        this.keyPassphrase = keyPassphrase;
        this.hostKeyPrompt = hostKeyPrompt;
        this.profileId = profileId;
        connect();
        connected = true;
    }

    public interface HostKeyPrompt {
        boolean shouldTrust(String host, int port, String algorithm, String fingerprint);
    }

    private void connect() throws IOException {
        boolean usingKey = keyFile != null;
        LOG.info("Connecting to {}:{} as {} (auth={})", host, port, username,
                usingKey ? "publickey(" + keyFile.getName() + ")" : "password");
        // Pre-resolve the host so a name-resolution failure shows up here with the
        // hostname, and log the resolved addresses up front.
        try {
            // Re-throwing UnknownHostException keeps the caller's failure type unchanged while the
            // hostname is still logged.
            java.net.InetAddress[] addrs = java.net.InetAddress.getAllByName(host);
            StringBuilder sb = new StringBuilder();
            for (java.net.InetAddress a : addrs) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(a.getHostAddress());
            }
            LOG.info("DNS resolved {} -> {}", host, sb);
        } catch (java.net.UnknownHostException ue) {
            LOG.error("DNS lookup failed for {}: {}", host, ue.getMessage());
            throw ue;
        }
        net.schmizz.sshj.DefaultConfig cfg = new net.schmizz.sshj.DefaultConfig();
        cfg.setKeepAliveProvider(net.schmizz.keepalive.KeepAliveProvider.KEEP_ALIVE);
        SSHClient client = new SSHClient(cfg);
        // Both timeouts are in milliseconds: 15 s to open the TCP connection and 30 s of read
        // inactivity on the socket.
        client.setConnectTimeout(15_000);
        client.setTimeout(30_000);
        client.addHostKeyVerifier(new TofuVerifier());
        // Enable SSHJ's keep-alive so the server is pinged periodically.
        try {
            // Set interval to 15s; the provider was already chosen via
            // DefaultConfig.setKeepAliveProvider above.
            net.schmizz.keepalive.KeepAlive ka = client.getConnection().getKeepAlive();
            // The keep-alive setup is best-effort, and any failure in it is swallowed so the
            // connection still goes ahead. Pinging every 15 s with a max count of 3 means about 45
            // s of unanswered pings before the runner gives up on the session.
            ka.setKeepAliveInterval(15);
            // KeepAliveRunner has a max-alive-count.
            if (ka instanceof net.schmizz.keepalive.KeepAliveRunner r) {
                r.setMaxAliveCount(3);
            }
        } catch (Exception ignored) {
        }
        try {
            client.connect(host, port);
            LOG.info("TCP/transport connected; server ident={}", client.getTransport().getServerVersion());
        } catch (IOException e) {
            LOG.error("TCP/transport connect failed: {}", e.toString());
            throw e;
        }
        try {
            if (keyFile != null) {
                // Use the passphrase variant only when a passphrase is configured.
                KeyProvider kp = (keyPassphrase != null && !keyPassphrase.isEmpty())
                        ? client.loadKeys(keyFile.getAbsolutePath(), keyPassphrase)
                        : client.loadKeys(keyFile.getAbsolutePath());
                client.authPublickey(username, kp);
            } else {
                // SSHJ gets a copy on each request; the local copy is blanked after auth.
                final char[] pwd = ((password == null) ? "" : password).toCharArray();
                // SSHJ receives a clone on each request, and it may blank that copy itself. The
                // original therefore survives for the keyboard-interactive attempt that follows
                // the password attempt. shouldRetry is false, so there is no re-prompt loop.
                PasswordFinder pf = new PasswordFinder() {
                    @Override public char[] reqPassword(Resource<?> resource) {
                        return pwd.clone();
                    }
                    @Override public boolean shouldRetry(Resource<?> resource) { return false; }
                };
                AuthPassword authPassword      = new AuthPassword(pf);
                AuthKeyboardInteractive kbd    = new AuthKeyboardInteractive(new PasswordResponseProvider(pf));
                client.auth(username, authPassword, kbd);
                // The local copy is blanked only after client.auth returns normally.
                PasswordUtils.blankOut(pwd);
            }
            LOG.info("Authentication succeeded for {}", username);
        } catch (UserAuthException e) {
            // Surface what the server actually accepts, since the exception message
            // alone tells the user little.
            String acceptedHint = "";
            try {
                java.util.Collection<String> methods = client.getUserAuth().getAllowedMethods();
                if (methods != null && !methods.isEmpty()) {
                    acceptedHint = " (server accepts: " + String.join(", ", methods) + ")";
                }
            } catch (Exception ignored) { /* best-effort only */ }
            // UserAuthException is an IOException, so it has to be caught before the general
            // IOException handler below. Both paths disconnect the half-open client so its socket
            // isn't left open.
            LOG.error("Auth failed for {}: {}{}", username, e.getMessage(), acceptedHint);
            try { client.disconnect(); } catch (IOException ignored) {}
            throw new IOException(e.getMessage() + acceptedHint, e);
        } catch (IOException e) {
            LOG.error("Connect failed: {}", e.toString());
            try { client.disconnect(); } catch (IOException ignored) {}
            throw e;
        }
        this.ssh = client;
        this.sftp = client.newSFTPClient();
        LOG.info("SFTP channel opened");
    }

    /**
     * Bumped every time the SSH transport is rebuilt. Callers capture it before their
     * I/O so that concurrent failures of the same transport cause only one rebuild.
     */
    final AtomicLong transportGen = new AtomicLong();

    /**
     * Rebuild only if the caller observed generation {@code gen} before its failing
     * I/O. If the generation has moved, another thread already rebuilt after the
     * failure and the retry simply uses the fresh transport.
     */
    final synchronized void rebuildClient(long gen) throws IOException {
        if (closed) throw new IOException("SFTP service has been closed");
        // A caller that captured an older generation returns here without reconnecting. Its retry
        // then runs on the transport another thread already rebuilt.
        if (transportGen.get() != gen) return;

        SSHClient oldSsh = ssh;
        // A transport that is still connected failed for some other reason. Bumping the generation
        // lets waiting callers retry without tearing down a working session.
        if (oldSsh != null && oldSsh.isConnected()) {
            // Transport is still up: reopen the primary channel if it has closed, then advance the generation.
            SFTPClient oldSftp = sftp;
            if (oldSftp == null || !oldSftp.getSFTPEngine().getSubsystem().isOpen()) {
                sftp = oldSsh.newSFTPClient();
                if (oldSftp != null) try { oldSftp.close(); } catch (IOException ignored) {}
            }
            transportGen.incrementAndGet();
            return;
        }
        // The new transport is connected before the stale client and channel are closed, so
        // callers holding the old references fail with a recoverable error rather than a null. The
        // pool is drained first so no borrower gets a channel from the dead session.
        SSHClient staleSsh   = ssh;
        SFTPClient staleSftp = sftp;
        drainTransferPool();          // channels of the dead transport can't be reused
        connect();
        connected = true;
        transportGen.incrementAndGet();
        if (staleSftp != null) try { staleSftp.close(); } catch (IOException ignored) {}
        if (staleSsh  != null) try { staleSsh.disconnect(); } catch (IOException ignored) {}
        if (closed) { close(); throw new IOException("SFTP service has been closed"); }
    }

    /**
     * Closes every idle transfer channel and gives back its slot in the opened-channel counter so
     * {@link #openChannelIfPoolNotFull} can grow the pool again.
     */
    private void drainTransferPool() {
        SFTPClient c;
        while ((c = transferPool.poll()) != null) {
            try { c.close(); } catch (IOException ignored) {}
            transferOpened.decrementAndGet();
        }
    }

    public boolean transportAlive() {
        SSHClient c = ssh;
        return c != null && c.isConnected();
    }

    /** True if the failure looks like a dropped connection, or the transport is already gone. */
    final boolean recoverable(Exception e) {
        // Any failure counts as recoverable once the transport is down, even one whose message
        // matches no pattern.
        return isRecoverable(e) || !transportAlive();
    }

    private static boolean isRecoverable(Exception e) {
        if (e == null) return false;
        // A null message becomes the text "null", which matches no pattern. Only one level of
        // cause is inspected. SocketException and EOFException count whatever their text says.
        String msg = String.valueOf(e.getMessage()).toLowerCase();
        Throwable cause = e.getCause();
        String causeMsg = cause == null ? "" : String.valueOf(cause.getMessage()).toLowerCase();
        return msg.contains("channel closed") || msg.contains("socket closed") || msg.contains("stream closed")
                || msg.contains("connection reset") || msg.contains("connection closed") || msg.contains("broken pipe")
                || msg.contains("not connected") || msg.contains("pipe closed") || msg.contains("disconnected")
                || causeMsg.contains("socket closed") || causeMsg.contains("stream closed")
                || causeMsg.contains("connection reset") || causeMsg.contains("broken pipe")
                || e instanceof SocketException || e instanceof EOFException;
    }

    /** Serializes operations on the primary channel; fair so callers are served in order. */
    private final ReentrantLock wireLock = new ReentrantLock(true);

    /**
     * Runs {@code op} on the primary channel under the wire lock, rebuilding the
     * transport and retrying once on a recoverable failure.
     */
    private <T> T withRetry(SftpOp<T> op) throws IOException {
        wireLock.lock();
        try {
        long g0 = transportGen.get();
        // Rebuild up front if the transport is already gone.
        if (!closed && !transportAlive()) {
            rebuildClient(g0);                  // no-op if another thread beat us to it
            g0 = transportGen.get();
        }
        // The op reads the sftp field each time it runs. So the retry after rebuildClient uses the
        // new primary channel, not the dead one it captured before.
        try { return op.run(); }
        catch (IOException e) {
            if (!closed && recoverable(e)) {
                rebuildClient(g0);              // no-op if the generation already moved
                return op.run();
            }
            throw e;
        }
        } finally { wireLock.unlock(); }
    }

    @Override public List<FileItem> listFiles(String path) throws IOException {
        // If the primary session died, rebuild the transport once and re-issue the listing.
        return withRetry(() -> listFilesOnce(sftp, path));
    }

    @Override public int listingLanes() {
        return TRANSFER_POOL_SIZE;
    }

    /** Lists on a temp transfer channel instead of the primary, rebuilding and retrying once. */
    @Override public List<FileItem> listFilesConcurrently(String path) throws IOException {
        long g0 = transportGen.get();
        try {
            return transferOnTempChannel(tc -> listFilesOnce(tc, path));
        } catch (IOException e) {
            if (!closed && recoverable(e)) {
                // If the rebuild fails, the original listing error is rethrown so the caller sees
                // the real cause.
                try { rebuildClient(g0); }
                catch (IOException rebuildErr) { throw e; }      // rebuild failed — keep original
                return transferOnTempChannel(tc -> listFilesOnce(tc, path));
            }
            throw e;
        }
    }

    /**
     * A {@link RemoteAdapter.Lister} over the already-authenticated SSH client:
     * walk workers lazily open dedicated SFTP channels (up to {@link #WALK_CHANNELS})
     * and reuse them for the walk. A worker without a channel falls back to
     * {@link #listFilesConcurrently}. Close tears all walk channels down on a
     * daemon thread so the caller doesn't wait for it.
     */
    @Override
    public RemoteAdapter.Lister openLister() {
        // The lister stays bound to this transport. After a rebuild, c reports disconnected, no
        // new walk channels open, and workers fall back to listFilesConcurrently on the current
        // transport.
        SSHClient c = ssh;     // snapshot of the current transport
        java.util.concurrent.LinkedBlockingQueue<SFTPClient> idle =
                new java.util.concurrent.LinkedBlockingQueue<>();
        java.util.List<SFTPClient> opened =
                Collections.synchronizedList(new ArrayList<>());
        // One-way latch: once closed, no new walk channels are opened.
        AtomicBoolean ended = new AtomicBoolean();
        return new RemoteAdapter.Lister() {
            // With the defaults this is 4 walk channels plus 4 pooled temps, so 8.
            @Override public int lanes() {
                // Walk channels plus transient temps: a worker whose channel failed
                // to open lists on a borrowed channel via listFilesConcurrently.
                return WALK_CHANNELS + TRANSFER_POOL_SIZE;
            }

            @Override public List<FileItem> list(String path) throws IOException {
                SFTPClient ch = idle.poll();
                if (ch == null && !ended.get() && opened.size() < WALK_CHANNELS
                        && c != null && c.isConnected()) {
                    // Reserve the slot under the lock: without it N workers pass the
                    // size check before any of them registers and the fan-out
                    // overshoots WALK_CHANNELS.
                    synchronized (opened) {
                        // The size check is repeated under the lock because the check outside it
                        // is racy. A close() that slipped in between is also honoured here.
                        if (!ended.get() && opened.size() < WALK_CHANNELS) {
                            try { ch = c.newSFTPClient(); opened.add(ch); }
                            catch (IOException e) {
                                LOG.debug("[SFTP] walk channel not opened: " + e.getMessage());
                            }
                        }
                    }
                }
                // No dedicated channel (limit reached or open failed): temp-channel
                // listing instead, never the shared primary.
                if (ch == null) return listFilesConcurrently(path);
                // The finally runs after the fallback listing in the catch has returned. A failed
                // walk channel is therefore closed and removed from opened only once the caller
                // already has its result.
                boolean clean = false;
                try {
                    List<FileItem> out = listFilesOnce(ch, path);
                    clean = true;
                    return out;
                } catch (IOException e) {
                    // Don't recycle the failed channel; listFilesConcurrently rebuilds
                    // and retries if the transport itself died.
                    return listFilesConcurrently(path);
                } finally {
                    if (clean) idle.offer(ch); else closeWalkChannel(ch, opened);
                }
            }

            @Override public void close() {
                if (!ended.compareAndSet(false, true)) return;
                List<SFTPClient> all;
                synchronized (opened) { all = new ArrayList<>(opened); opened.clear(); }
                // Once ended is set, channels handed back by workers that are still running may
                // still reach idle. No new ones are opened.
                idle.clear();  // every entry is in `all`; drop refs before the async teardown
                if (all.isEmpty()) return;
                Thread t = new Thread(() -> {
                    for (SFTPClient cc : all) try { cc.close(); } catch (IOException ignored) {}
                }, "sftp-walk-close");
                t.setDaemon(true);
                t.start();
            }
        };
    }

    private static void closeWalkChannel(SFTPClient ch, List<SFTPClient> opened) {
        opened.remove(ch);
        Thread t = new Thread(() -> { try { ch.close(); } catch (IOException ignored) {} },
                "sftp-walk-close");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returned paths use the normalized directory, so a request for "a//b" yields children like
     * "/a/b/x".
     */
    private List<FileItem> listFilesOnce(SFTPClient client, String path) throws IOException {
        String normalized = normalizePath(path);
        long t0 = System.nanoTime();
        List<net.schmizz.sshj.sftp.RemoteResourceInfo> infos = client.ls(normalized);
        long t1 = System.nanoTime();
        List<FileItem> items = new ArrayList<>(infos.size());
        for (net.schmizz.sshj.sftp.RemoteResourceInfo info : infos) {
            String name = info.getName();
            // Servers may list "." and ".."; they are dropped so they never show up as entries.
            if (".".equals(name) || "..".equals(name)) continue;
            net.schmizz.sshj.sftp.FileAttributes attrs = info.getAttributes();
            boolean isDir = attrs.getType() == net.schmizz.sshj.sftp.FileMode.Type.DIRECTORY;
            items.add(FileItem.ofSFTP(
                    name,
                    joinPath(normalized, name),
                    isDir,
                    attrs.getSize(),
                    attrs.getMtime() * 1000L,
                    profileId));
        }
        long t2 = System.nanoTime();
        // Folders first, then case-insensitive natural name order.
        items.sort(Comparator.comparing((FileItem f) -> !f.isDirectory())
                .thenComparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
        long t3 = System.nanoTime();
        // ls, convert and sort times are logged separately so slow listings can be attributed to
        // the server or to local work.
        LOG.debug(String.format("[SFTP-TIMING]   ls  %.3f s  |  convert %.3f s  |  "
                + "sort %.3f s  |  entries=%d  path=%s",
                (t1 - t0) / 1e9, (t2 - t1) / 1e9, (t3 - t2) / 1e9, infos.size(), normalized));
        return items;
    }

    @Override public void downloadFile(String remotePath, File localDestination) throws IOException {
        downloadFile(remotePath, localDestination, () -> false);
    }

    @Override public void downloadFile(String remotePath, File localDestination,
                                       BooleanSupplier cancelled) throws IOException {
        File parent = localDestination.getParentFile();
        if (parent != null) parent.mkdirs();
        // Content download runs on a temp SFTP channel, never the primary sftp, so it
        // doesn't block listings. User cancel propagates; transport death rebuilds and
        // retries once.
        long g0 = transportGen.get();
        try {
            transferOnTempChannel(tc ->
                    { streamDown(tc, remotePath, localDestination, cancelled); return null; });
        } catch (IOException e) {
            // A user cancel is never retried. The retry reopens the local file from byte 0, so a
            // partial first attempt is overwritten, not appended to.
            if (e instanceof Transfers.DownloadCancelled || closed || !recoverable(e)) throw e;
            try { rebuildClient(g0); }          // no-op if the generation already moved
            catch (IOException rebuildErr) { throw e; }      // rebuild failed — keep original
            transferOnTempChannel(tc ->
                    { streamDown(tc, remotePath, localDestination, cancelled); return null; });
        }
    }

    /**
     * Copies the remote file to {@code localDestination} through a read-ahead stream
     * that keeps several read requests in flight, then carries over the remote mtime.
     */
    private void streamDown(SFTPClient client, String remotePath, File localDestination,
                            BooleanSupplier cancelled) throws IOException {
        try (RemoteFile rf = client.open(normalizePath(remotePath))) {
            long mtimeSecs = rf.fetchAttributes().getMtime();
            // 16 is the number of read requests kept in flight at once.
            try (InputStream in = rf.new ReadAheadRemoteFileInputStream(16);
                 FileOutputStream out = new FileOutputStream(localDestination)) {
                Transfers.copy(in, out, cancelled);
            }
            // The mtime is set after the output stream has closed, so no later write moves it. A
            // value of 0 means the server gave none. Seconds become milliseconds, for example
            // 1_700_000_000 becomes 1_700_000_000_000.
            if (mtimeSecs > 0) localDestination.setLastModified(mtimeSecs * 1000L);
        }
    }

    @Override public void uploadFile(String remotePath, File localSource) throws IOException {
        // Upload runs on its own temp channel; retried once after a transport rebuild.
        long g0 = transportGen.get();
        try {
            transferOnTempChannel(tc ->
                    { tc.put(new FileSystemFile(localSource), normalizePath(remotePath)); return null; });
        } catch (IOException e) {
            if (closed || !recoverable(e)) throw e;
            try { rebuildClient(g0); }
            catch (IOException rebuildErr) { throw e; }
            // The retry sends the whole file again from the start.
            transferOnTempChannel(tc ->
                    { tc.put(new FileSystemFile(localSource), normalizePath(remotePath)); return null; });
        }
    }

    /**
     * SSHJ-over-SFTP byte-range reads. The returned reader holds a single open
     * {@link RemoteFile} on a temp transfer channel for its lifetime.
     */
    @Override public RangeReader openRange(String remotePath, long contentLength) throws IOException {
        String normalized = normalizePath(remotePath);
        // The size probe gets the same rebuild-and-retry handling as the reads.
        long total = contentLength >= 0 ? contentLength
                : rangeOp(c -> c.size(normalized));
        return RangeReader.caching(new RangeReader() {
            private SFTPClient channel;   // temp channel held for this file's duration
            private RemoteFile file;
            private int requests;
            @Override public long length() { return total; }
            @Override public int requests() { return requests; }
            @Override public int read(long position, byte[] buf, int off, int len) throws IOException {
                // len <= 0 returns 0 and never touches the channel. A read at or past a known
                // total returns -1.
                if (len <= 0) return 0;
                if (total >= 0 && position >= total) return -1;
                // A recoverable failure drops the channel, rebuilds the transport and
                // re-serves this read.
                long g0 = transportGen.get();
                try {
                    return readOnce(position, buf, off, len);
                } catch (IOException e) {
                    if (closed || !recoverable(e)) throw e;
                    // The held file and channel belong to the failed transport. Discarding them
                    // gives the slot back, and readOnce reopens lazily on the rebuilt transport.
                    discard();
                    try { rebuildClient(g0); }
                    catch (IOException rebuildErr) { throw e; }
                    return readOnce(position, buf, off, len);
                }
            }
            private int readOnce(long position, byte[] buf, int off, int len) throws IOException {
                if (file == null) {
                    // Open lazily on a temp transfer channel and hold it for the
                    // reader's lifetime, so range reads never queue behind listings.
                    SFTPClient tc = borrowTransferChannel();
                    try { file = tc.open(normalized); channel = tc; }
                    catch (IOException e) { releaseTransferChannel(tc, false); throw e; }
                }
                requests++;
                // For example, a 1 MiB read exceeds 262,144 bytes and is pipelined, while a 64 KiB
                // read is a single request. The result can be shorter than len at end of file, and
                // -1 only when nothing was read.
                if (len > PIPELINED_READ) {
                    // Large reads go through a read-ahead stream with several requests
                    // in flight; fill the buffer until it is full or the stream ends.
                    try (InputStream ra = file.new ReadAheadRemoteFileInputStream(16, position, len)) {
                        int done = 0;
                        while (done < len) {
                            int got = ra.read(buf, off + done, len - done);
                            if (got < 0) break;
                            done += got;
                        }
                        return done == 0 ? -1 : done;
                    }
                }
                return file.read(position, buf, off, len);
            }
            private void discard() {
                if (file != null) { try { file.close(); } catch (IOException ignored) {} file = null; }
                if (channel != null) { releaseTransferChannel(channel, false); channel = null; }
            }
            // Unlike discard(), a clean close returns the channel to the pool for reuse.
            @Override public void close() {
                if (file != null) { try { file.close(); } catch (IOException ignored) {} file = null; }
                if (channel != null) { releaseTransferChannel(channel, true); channel = null; }
            }
        }, RangeReader.DEFAULT_HEADER_WINDOW);
    }

    /**
     * Runs one scoped metadata op (e.g. the {@code openRange} size probe) with the same
     * rebuild-and-retry-once handling as {@link #withRetry}, but against a temp
     * transfer channel so it never touches the primary {@code sftp}.
     */
    private <T> T rangeOp(ChannelOp<T> op) throws IOException {
        long g0 = transportGen.get();
        try { return transferOnTempChannel(op); }
        catch (IOException e) {
            if (closed || !recoverable(e)) throw e;
            try { rebuildClient(g0); }
            catch (IOException rebuildErr) { throw e; }
            return transferOnTempChannel(op);
        }
    }

    /**
     * Runs {@code op} on a temp SFTP channel checked out of {@link #transferPool}
     * (grown on demand up to {@link #TRANSFER_POOL_SIZE}), then returns the channel to
     * the pool, or closes it if the op failed.
     */
    private <T> T transferOnTempChannel(ChannelOp<T> op) throws IOException {
        SFTPClient tc = borrowTransferChannel();
        boolean ok = false;
        // The channel is closed rather than pooled when op throws, including a user cancel,
        // because its state is then unknown.
        try { T result = op.run(tc); ok = true; return result; }
        finally { releaseTransferChannel(tc, ok); }
    }

    /**
     * Borrows an idle transfer channel, opening a new one while fewer than
     * {@link #TRANSFER_POOL_SIZE} are open. At the cap the caller waits up to 30 seconds
     * for a channel to be returned; it never falls back to the primary channel.
     */
    final SFTPClient borrowTransferChannel() throws IOException {
        SSHClient c = ssh;
        if (c == null || !c.isConnected()) throw new IOException("SFTP service not connected");
        SFTPClient tc = transferPool.poll();
        if (tc == null) {
            tc = openChannelIfPoolNotFull(c);   // lazy growth (may throw — propagate as-is)
            if (tc == null) {
                // At the cap the caller waits for a returned channel, up to 30 s, rather than
                // using the primary channel. The interrupt flag is restored before the IOException
                // is thrown.
                try { tc = transferPool.poll(30L, TimeUnit.SECONDS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt();
                    throw new IOException("Interrupted waiting for SFTP channel"); }
                if (tc == null) throw new IOException("Timed out waiting for SFTP transfer channel");
            }
        }
        return tc;
    }

    final void releaseTransferChannel(SFTPClient tc, boolean poolable) {
        if (tc == null) return;
        // A channel returned in good order keeps its slot counted while it sits idle. Only a
        // failed channel, or one returned after close(), gives its slot back through the decrement
        // below.
        if (poolable && !closed && transferPool.offer(tc)) return;
        if (poolable && !closed) {
            // Pool already full: close the surplus channel.
            try { tc.close(); } catch (IOException ignored) {}
        } else {
            // Failed channel or service closed: close it and give back its slot.
            try { tc.close(); } catch (IOException ignored) {}
            transferOpened.decrementAndGet();
        }
    }

    /** Transfer channels counted against {@link #TRANSFER_POOL_SIZE}; idle ones are given back by {@link #drainTransferPool}. */
    private final AtomicInteger transferOpened = new AtomicInteger();

    /** Opens another transfer channel while the count is under the cap, else returns null. */
    private SFTPClient openChannelIfPoolNotFull(SSHClient c) throws IOException {
        // Reserve a slot with a CAS, then open outside it — newSFTPClient() is a
        // multi-round-trip handshake.
        for (;;) {
            int n = transferOpened.get();
            if (n >= TRANSFER_POOL_SIZE) return null;
            if (transferOpened.compareAndSet(n, n + 1)) break;
        }
        try {
            return c.newSFTPClient();
        } catch (IOException e) {
            transferOpened.decrementAndGet();   // give the slot back
            throw e;
        }
    }

    @Override public long sizeOf(String remotePath) throws IOException {
        Long size = withRetry(() -> {
            net.schmizz.sshj.sftp.FileAttributes fa = sftp.statExistence(normalizePath(remotePath));
            // Both a missing entry and a directory report -1. Only regular files report a size.
            if (fa == null) return -1L;                                  // no such entry
            if (fa.getType() == net.schmizz.sshj.sftp.FileMode.Type.DIRECTORY) return -1L;
            return fa.getSize();                                          // total bytes for a regular file
        });
        return size;
    }

    @Override public void deleteFile(String remotePath) throws IOException {
        withRetry(() -> {
            // rmdir for directories, rm for everything else
            String p = normalizePath(remotePath);
            net.schmizz.sshj.sftp.FileAttributes fa = sftp.statExistence(p);
            // A missing entry is a no-op, so deleting twice does not fail. A directory is removed
            // with a single rmdir, and its contents are not removed first.
            if (fa == null) return null;
            if (fa.getType() == net.schmizz.sshj.sftp.FileMode.Type.DIRECTORY) sftp.rmdir(p);
            else sftp.rm(p);
            return null; });
    }

    @Override public void moveFile(String fromPath, String toPath) throws IOException {
        withRetry(() -> {
            sftp.rename(normalizePath(fromPath), normalizePath(toPath));
            return null; });
    }

    public void mkdir(String path) throws IOException {
        withRetry(() -> {
            // mkdirs also creates missing parent directories.
            sftp.mkdirs(normalizePath(path));
            return null; });
    }

    @Override public void createFolder(String path) throws IOException {
        mkdir(path);
    }

    /**
     * Copy is implemented as a download-to-temp plus upload round-trip. Folders are
     * not supported.
     */
    @Override public void copyFile(String fromPath, String toPath) throws IOException {
        // The source is checked on the primary channel. The copy itself then goes through the
        // whole file on local disk, and the temp file is deleted even if either leg fails.
        net.schmizz.sshj.sftp.FileAttributes fa = sftp.statExistence(normalizePath(fromPath));
        if (fa == null) throw new IOException("SFTP copyFile: source not found: " + fromPath);
        if (fa.getType() == net.schmizz.sshj.sftp.FileMode.Type.DIRECTORY)
            throw new IOException("SFTP folder copy is not yet supported");
        java.io.File tmp = java.io.File.createTempFile("sftp-copy-", ".bin");
        try {
            downloadFile(fromPath, tmp);
            uploadFile(toPath, tmp);
        } finally {
            tmp.delete();
        }
    }

    @Override public boolean isConnected() { return connected && !closed; }

    /** TCP port of the underlying SSH session. */
    public int getPort() { return port; }

    @Override public String getProfileId() { return profileId; }

    @Override public FileItem.Source source() { return FileItem.Source.SFTP; }

    @Override public String backendName() { return "SFTP"; }

    @Override public String urlScheme() { return "sftp"; }

    @Override public String displayUrl(String profileKey, String path) {
        // 22 is the default port; elide it so the URL only carries non-default ports.
        String portSuffix = port == 22 ? "" : (":" + port);
        return urlScheme() + "://" + host + portSuffix + (path == null ? "/" : path);
    }

    @Override public void close() {
        // The flag is set before draining so any channel returned later by an in-flight transfer
        // is closed instead of going back into the pool.
        closed = true;
        connected = false;
        drainTransferPool();           // close idle + give back their lazy-opened-channel slots
        if (sftp != null) try { sftp.close(); } catch (IOException ignored) {}
        if (ssh  != null) try { ssh.disconnect(); } catch (IOException ignored) {}
    }

    /**
     * Remote-path for SFTP: keep leading slash; collapse duplicate slashes; never
     * pass a null to the SSH channel.
     */
    private static String normalizePath(String p) {
        // Null or blank becomes "/", and a missing leading slash is added. For example "a//b/"
        // becomes "/a/b/". A trailing slash is kept.
        if (p == null || p.isBlank()) return "/";
        if (!p.startsWith("/")) p = "/" + p;
        // Collapse // → /
        p = p.replaceAll("/+", "/");
        return p;
    }

    /**
     * This handles the root, so "/" plus "x" gives "/x", while "/a" plus "x" gives "/a/x".
     */
    private static String joinPath(String dir, String name) {
        if (dir.endsWith("/")) return dir + name;
        return dir + "/" + name;
    }

    @FunctionalInterface
    private interface SftpOp<T> {
        T run() throws IOException;
    }

    @FunctionalInterface
    private interface ChannelOp<T> {
        T run(SFTPClient client) throws IOException;
    }

    /**
     * Trust-on-first-use host key verifier. Unknown host keys are rejected when no
     * prompt handler is set; a changed key for a recorded host is always rejected.
     */
    private final class TofuVerifier implements HostKeyVerifier {
        private OpenSSHKnownHosts knownHosts;

        @Override public List<String> findExistingAlgorithms(String hostname, int p) {
            try {
                // known_hosts is parsed at most once per verifier. While the file is missing, the
                // check is repeated on each call.
                if (knownHosts == null && KNOWN_HOSTS_FILE.exists()) {
                    knownHosts = new OpenSSHKnownHosts(KNOWN_HOSTS_FILE);
                }
            } catch (IOException ignored) {}
            return knownHosts != null ? knownHosts.findExistingAlgorithms(hostname, p)
                                      : Collections.emptyList();
        }

        @Override public boolean verify(String hostname, int p, PublicKey key) {
            try { if (knownHosts == null && KNOWN_HOSTS_FILE.exists()) knownHosts = new OpenSSHKnownHosts(KNOWN_HOSTS_FILE); }
            catch (IOException ignored) {}
            if (knownHosts != null && knownHosts.verify(hostname, p, key)) return true;
            // With no prompt handler an unknown key is rejected, and the connect fails at the
            // transport step.
            if (hostKeyPrompt == null) return false;
            String type = KeyType.fromKey(key).toString();
            // A host already recorded with another key of this type is refused, as OpenSSH does,
            // and not offered for trust like an unknown host.
            if (knownHosts != null && knownHosts.findExistingAlgorithms(hostname, p).contains(type)) return false;
            String fp   = SecurityUtils.getFingerprint(key);
            if (!hostKeyPrompt.shouldTrust(hostname, p, type, fp)) return false;
            // A key the user accepted is trusted for this session even if writing it to
            // known_hosts fails. The prompt will appear again on the next connect.
            try { appendKnownHost(hostname, p, key); }
            catch (IOException e) { LOG.warn("Failed to update known_hosts: " + e.getMessage()); }
            return true;
        }
    }

    private static void appendKnownHost(String hostname, int p, PublicKey key) throws IOException {
        File parent = KNOWN_HOSTS_FILE.getParentFile();
        if (parent != null) parent.mkdirs();
        // Non-default ports use the bracketed "[host]:port" form that OpenSSH's known_hosts
        // matching expects. Port 22 uses the bare host name.
        String hostEntry = (p == 22) ? hostname : "[" + hostname + "]:" + p;
        String algo = KeyType.fromKey(key).toString();
        // The entry holds the key in SSH wire format, Base64-encoded, after the algorithm name,
        // which is the layout OpenSSH reads.
        byte[] blob = new Buffer.PlainBuffer().putPublicKey(key).getCompactData();
        String b64 = Base64.getEncoder().encodeToString(blob);
        String line = hostEntry + " " + algo + " " + b64 + System.lineSeparator();
        // CREATE and APPEND add one line and never rewrite existing entries.
        Files.write(KNOWN_HOSTS_FILE.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
