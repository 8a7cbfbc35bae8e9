package com.sytera.cullstack.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs an update in one click.
 *
 * <ul>
 *   <li><b>Windows</b> gets the <b>MSI</b>. Its Authenticode signature is checked here and again
 *       by a helper script that waits for this process to exit and then runs
 *       {@code msiexec /passive}.
 *   <li><b>macOS</b> is handed to {@link MacUpdateInstaller}.
 * </ul>
 *
 * <p>The manifest for a version names the installer's URL, size and SHA-256; the download is
 * checked against all three before the signature is looked at.
 */
public final class UpdateInstaller {
    private static final Logger log = LoggerFactory.getLogger(UpdateInstaller.class);

    /**
     * Where the manifests and the installers are published.
     */
    static final String DOWNLOAD_HOST = "downloads.vendor.example";

    /**
     * The organisation name on the publisher's code signing certificate. Compared exactly.
     */
    static final String PUBLISHER_O = "Examplesoft LLC";

    /**
     * The extended key usage identifying the publisher's signing identity, required next to
     * the subject.
     */
    static final String IDENTITY_EKU = "IDENTITY_EKU_OID_PLACEHOLDER";

    /**
     * Code signing. Required next to {@link #IDENTITY_EKU}.
     */
    static final String CODE_SIGNING_EKU = "1.3.6.1.5.5.7.3.3";

    /**
     * Only the manifest location can be overridden. The installer URL inside must still be on
     * DOWNLOAD_HOST. The base needs a trailing slash, because the file name is appended directly.
     */
    private static final String MANIFEST_BASE = System.getProperty("cullstack.update.manifestBase",
            "https://" + DOWNLOAD_HOST + "/");

    /**
     * What the user is sent to install by hand when this cannot.
     */
    static final String DOWNLOAD_PAGE = "https://www.vendor.example/#download";

    /**
     * The marker file in the {@code app} folder of a portable build.
     */
    static final String PORTABLE_MARKER = ".portable";

    /**
     * Prints the signature's status, the signer's subject and its EKU OIDs, one per line.
     */
    static final String SIGNATURE_QUERY =
            "$s = Get-AuthenticodeSignature -LiteralPath $env:CULLSTACK_MSI; "
                    + "Write-Output ([string]$s.Status); "
                    + "Write-Output ([string]$s.SignerCertificate.Subject); "
                    + "Write-Output ((@($s.SignerCertificate.EnhancedKeyUsageList) | "
                    + "ForEach-Object { $_.ObjectId }) -join ',')";

    private UpdateInstaller() {
    }

    /**
     * True when an update can be installed here: on Windows, when started from
     * {@code Cullstack.exe} and not a portable build; on macOS, whatever
     * {@link MacUpdateInstaller#supported()} says.
     */
    public static boolean supported() {
        // macOS is checked first and decides on its own rules.
        if (MacUpdateInstaller.isMac()) {
            return MacUpdateInstaller.supported();
        }
        if (!isWindows()) {
            return false;
        }
        File launcher = launcher();
        return launcher != null && !isPortable(launcher);
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * The {@code Cullstack.exe} that started this JVM, or null when we were not started by it.
     */
    static File launcher() {
        // Empty when the OS will not tell, for example for some processes started by another user.
        String path = ProcessHandle.current().info().command().orElse(null);
        if (path == null) {
            return null;
        }
        File exe = new File(path);
        // The name is matched without case, as Windows file names are.
        return exe.getName().equalsIgnoreCase("Cullstack.exe") && exe.isFile() ? exe : null;
    }

    /**
     * Whether the launcher belongs to a portable build, told by the {@link #PORTABLE_MARKER}
     * file in either of the two places it may be.
     */
    static boolean isPortable(File launcher) {
        // Made absolute so a relative command path still has a parent folder.
        File dir = launcher.getAbsoluteFile().getParentFile();
        if (dir == null) {
            return false;
        }
        // app/.portable beside the launcher
        if (new File(new File(dir, "app"), PORTABLE_MARKER).exists()) {
            return true;
        }
        // lib/app/.portable one folder up
        File parent = dir.getParentFile();
        return parent != null
                && new File(new File(new File(parent, "lib"), "app"), PORTABLE_MARKER).exists();
    }

    /**
     * True unless the release date is known to be after the end of the licence's coverage.
     * Dates are compared in UTC.
     */
    public static boolean coveredByLicence(String released, Instant coveredUntil) {
        if (coveredUntil == null || released == null || released.isBlank()) {
            return true; // nothing to compare against
        }
        try {
            // Expects the ISO year-month-day form. Anything else throws and is treated as covered.
            LocalDate release = LocalDate.parse(released.trim());
            // A release on the last covered day still counts as covered, because isAfter is
            // strict.
            LocalDate end = coveredUntil.atZone(ZoneOffset.UTC).toLocalDate();
            return !release.isAfter(end);
        } catch (Exception e) {
            return true; // an unreadable date does not block the update
        }
    }

    static String msiName(String version) {
        return "Cullstack-" + version + "-win.msi";
    }

    /**
     * The file this OS installs from.
     */
    static String installerName(String version) {
        return MacUpdateInstaller.isMac() ? MacUpdateInstaller.dmgName(version) : msiName(version);
    }

    /**
     * The key under {@code files} in the manifest for this OS.
     */
    static String manifestKind() {
        return MacUpdateInstaller.isMac() ? MacUpdateInstaller.manifestKind() : "win-msi";
    }

    /**
     * Whether this is a version we are willing to put in a URL.
     */
    static boolean validVersion(String version) {
        return version != null && version.matches("[0-9]+(\\.[0-9]+){1,3}");
    }

    /**
     * What the manifest says to download, and how to tell afterwards that it is that file.
     *
     * @param url    where it is
     * @param size   how many bytes; checked <em>while</em> streaming
     * @param sha256 SHA-256, lowercase hex
     */
    public record Asset(String url, long size, String sha256) {
    }

    /**
     * Reads {@code Cullstack-{version}-manifest.json} and returns the installer for this OS.
     *
     * <p>{@code null} when anything is off - because it did not download, because the file we
     * are told to fetch is not on our domain, or because it is not for the version asked about.
     */
    public static Asset installerFor(String version) {
        if (!validVersion(version)) {
            return null;
        }
        String url = MANIFEST_BASE + "Cullstack-" + version + "-manifest.json";
        try (CloseableHttpClient http = client();
             CloseableHttpResponse res = http.execute(new HttpGet(url))) {
            // Any non-2xx fails, 3xx included, because redirects are not followed.
            if (res.getStatusLine().getStatusCode() / 100 != 2) {
                return null;
            }
            // Both the manifest key and the expected file name depend on the OS, so a macOS client
            // never accepts the MSI entry.
            return parseInstaller(EntityUtils.toString(res.getEntity(), StandardCharsets.UTF_8),
                    version, manifestKind(), installerName(version));
        } catch (Exception e) {
            // Logged at debug because a missing manifest just means no update is offered.
            log.debug("[update] no manifest for " + version + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The URL inside is itself untrusted: a signature check proves who made the package, not
     * which package we asked for, so the manifest has to be for this version and point at
     * exactly the expected file.
     */
    static Asset parseInstaller(String json, String version, String fileKey, String fileName) {
        // Checked again because the version goes into the comparison below.
        if (!validVersion(version)) {
            return null;
        }
        try {
            Map<?, ?> doc = DropboxService.parseJsonObject(json);
            // A missing version becomes the string "null", which never passes validVersion, so it
            // cannot match.
            if (!version.equals(String.valueOf(doc.get("version")))) {
                return null;
            }
            Object pkgs = doc.get("files");
            if (!(pkgs instanceof Map)) {
                return null;
            }
            if (!(((Map<?, ?>) pkgs).get(fileKey) instanceof Map)) {
                return null;
            }
            Map<?, ?> pkg = (Map<?, ?>) ((Map<?, ?>) pkgs).get(fileKey);
            // A missing url or sha256 becomes "null", which trustedUrl or the hex pattern then
            // rejects.
            String url = String.valueOf(pkg.get("url"));
            String sha256 = String.valueOf(pkg.get("sha256")).toLowerCase(Locale.ROOT);
            // size must be a JSON number. Anything else becomes -1 and is refused below.
            long size = pkg.get("size") instanceof Number n ? n.longValue() : -1;
            if (!trustedUrl(url, fileName)) {
                return null; // a URL we did not construct is a URL somebody else chose
            }
            // The hash must be exactly 64 lowercase hex characters, which is SHA-256 in the form
            // download compares against.
            if (size <= 0 || !sha256.matches("[0-9a-f]{64}")) {
                return null;
            }
            return new Asset(url, size, sha256);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The named installer over https on {@link #DOWNLOAD_HOST}, on the default port, with no
     * user info, query or fragment.
     */
    static boolean trustedUrl(String url, String fileName) {
        try {
            // URI.create throws on malformed input, which lands in the catch as false.
            URI u = URI.create(url);
            // getPort() is -1 only when no port is written, so even an explicit :443 is refused.
            // The raw path is compared, so percent-encoded spellings of the name do not match.
            return "https".equals(u.getScheme())
                    && DOWNLOAD_HOST.equalsIgnoreCase(u.getHost())
                    && u.getRawUserInfo() == null
                    && u.getPort() == -1
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null
                    && ("/" + fileName).equals(u.getRawPath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The download or one of its checks failed.
     */
    public static final class UpdateFailed extends IOException {
        UpdateFailed(String message) {
            super(message);
        }
    }

    /**
     * The signature is missing or belongs to somebody else.
     */
    public static final class NotTrusted extends IOException {
        NotTrusted(String message) {
            super(message);
        }
    }

    /**
     * {@link #download} stops between chunks when asked.
     */
    public static final class Cancelled extends IOException {
        public Cancelled() {
            super("cancelled");
        }
    }

    /**
     * Streams the installer into a fresh temp directory, counting and hashing as it goes.
     * On any failure the file is discarded.
     *
     * @throws Cancelled      if asked to stop between chunks
     * @throws UpdateFailed   if the URL is not trusted, the response is not a 2xx, or the file
     *                        does not match the published size or checksum
     */
    public static File download(Asset asset, String version, LongConsumer onBytes,
                                BooleanSupplier cancelled)
            throws IOException {
        // Said again at the point of use: "trusted" is about to be spent on a connection.
        if (!validVersion(version) || !trustedUrl(asset.url(), installerName(version))) {
            throw new UpdateFailed("untrusted URL " + asset.url());
        }
        // The "Cullstack-update-" prefix is what discard looks for before it removes the whole
        // folder, so the two must stay in step.
        File dir = Files.createTempDirectory("Cullstack-update-").toFile();
        File msi = new File(dir, installerName(version));
        boolean done = false;
        try (CloseableHttpClient http = client();
             CloseableHttpResponse res = http.execute(new HttpGet(asset.url()))) {
            int status = res.getStatusLine().getStatusCode();
            if (status / 100 != 2) {
                throw new UpdateFailed("HTTP " + status);
            }
            MessageDigest sha = sha256();
            long total = 0;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = res.getEntity().getContent();
                 OutputStream out = Files.newOutputStream(msi.toPath())) {
                // read() returns -1 at the end of the stream; with a 64 KiB buffer it never
                // returns 0, so "> 0" stops only at the end.
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Checked after each read and before anything is written, so a cancelled chunk
                    // is never counted, hashed or reported.
                    if (cancelled.getAsBoolean()) {
                        throw new Cancelled();
                    }
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    total += n;
                    // Checked per chunk so an oversized body is stopped early. For example, with a
                    // published size of 100,000 bytes, a second full chunk brings the total to
                    // 131,072 and the download stops there.
                    if (total > asset.size()) {
                        // The manifest described this file; anything longer than what
                        // it described is not it.
                        throw new UpdateFailed("larger than published");
                    }
                    // Reported only after the size check, so progress never goes past the
                    // published size.
                    onBytes.accept(total);
                }
            }
            // HexFormat.of() gives lowercase hex, the same form parseInstaller requires of the
            // manifest.
            check(total, HexFormat.of().formatHex(sha.digest()), asset);
            // Set only once every check has passed. Any throw before this, including Cancelled and
            // runtime exceptions, makes the finally block delete the file.
            done = true;
            return msi;
        } finally {
            if (!done) {
                discard(msi);
            }
        }
    }

    /**
     * Deletes what {@link #download} left, or a staged macOS app, for when we are not about to
     * install it after all.
     */
    public static void discard(File msi) {
        if (msi == null) {
            return;
        }
        // A staged macOS app is a bundle, not a single file, so it goes to the macOS cleanup.
        if ("Cullstack.app".equals(msi.getName())) {
            MacUpdateInstaller.discardStaged(msi);
            return;
        }
        msi.delete();
        File dir = msi.getParentFile();
        // Only a folder with the download prefix is emptied and removed. A file anywhere else is
        // deleted on its own. Only files one level deep are deleted, so dir.delete() quietly fails
        // if a subfolder is left.
        if (dir != null && dir.getName().startsWith("Cullstack-update-")) {
            File[] tail = dir.listFiles();
            if (tail != null) {
                for (File f : tail) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

    static void check(long bytes, String sha256, Asset asset) throws UpdateFailed {
        // Anything longer was already stopped in the loop, so here this catches a body that ended
        // early.
        if (bytes != asset.size()) {
            // Stopped too soon or carrying on too long are both somebody else's file.
            throw new UpdateFailed("size " + bytes + ", published " + asset.size());
        }
        if (!sha256.equalsIgnoreCase(asset.sha256())) {
            throw new UpdateFailed("checksum does not match the published one");
        }
    }

    /**
     * Removes leftovers of an earlier update on macOS; nothing to do elsewhere.
     */
    public static void cleanUpStale() {
        if (MacUpdateInstaller.isMac()) {
            MacUpdateInstaller.cleanUpStale();
        }
    }

    /**
     * Vets the downloaded installer and returns the file {@link #launch} should run. On macOS
     * that is what {@link MacUpdateInstaller#verifyAndStage} returns; on Windows it is the
     * installer as downloaded, once its signature has been checked.
     */
    public static File prepare(File installer, String version, BooleanSupplier cancelled)
            throws IOException {
        if (MacUpdateInstaller.isMac()) {
            return MacUpdateInstaller.verifyAndStage(installer, version, cancelled);
        }
        // On Windows the downloaded file itself is what gets run, so the signature is checked in
        // place.
        verifySignature(installer);
        return installer;
    }

    /**
     * Checks that the downloaded MSI is signed by the publisher.
     *
     * <p>The helper script checks again right before it installs.
     *
     * @throws NotTrusted if it is not ours, or the check timed out or was interrupted
     */
    public static void verifySignature(File msi) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(powershell(), "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", SIGNATURE_QUERY)
                .directory(msi.getParentFile())
                .redirectErrorStream(true);
        // The path is passed through the environment and read with -LiteralPath. This way quotes,
        // $ or wildcard characters in it are never parsed as script.
        pb.environment().put("CULLSTACK_MSI", msi.getAbsolutePath());
        Process child = pb.start();
        // Read before waiting, or a child that prints a lot can fill the pipe and then
        // never end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = child.getInputStream()) {
                in.transferTo(out);
            } catch (IOException ignored) {
                // The verdict is judged from whatever was read.
            }
        }, "update-signature-reader");
        // A daemon, so a reader stuck on an orphaned pipe cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // If it runs past 90 seconds, the child is killed and the check counts as failed
            // rather than passed.
            if (!child.waitFor(90, TimeUnit.SECONDS)) {
                child.destroyForcibly();
                throw new NotTrusted("signature check timed out");
            }
            // Lets the reader drain what is left after the child exits. Whatever has arrived after
            // 5 s is what gets judged.
            reader.join(5000);
        } catch (InterruptedException e) {
            child.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new NotTrusted("signature check interrupted");
        }
        checkSignatureVerdict(out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Status, subject, then comma-separated EKU OIDs, exactly as {@link #SIGNATURE_QUERY}
     * prints them. The subject is exact: a substring would let through any vendor that can type
     * somebody else's corporation name into theirs, and their certificate is real too.
     */
    static void checkSignatureVerdict(String output) throws NotTrusted {
        // \R also matches the CRLF that PowerShell prints. A missing line becomes "", and that
        // fails the status check.
        String[] lines = output == null ? new String[0] : output.strip().split("\\R");
        String status = lines.length > 0 ? lines[0].strip() : "";
        String subject = lines.length > 1 ? lines[1].strip() : "";
        String ekus = lines.length > 2 ? lines[2].strip() : "";
        if (!"Valid".equals(status)) {
            throw new NotTrusted("signature status " + status);
        }
        List<String> orgs = new ArrayList<>();
        // A subject with no O= component, or with more than one, is rejected even if one of them
        // matches.
        for (String part : subject.split(",")) {
            String component = part.strip();
            if (component.startsWith("O=")) {
                orgs.add(component.substring(2).strip());
            }
        }
        // The comparison is case-sensitive. The helper script uses -cne for the same reason, so
        // both checks accept the same signers.
        if (orgs.size() != 1 || !PUBLISHER_O.equals(orgs.get(0))) {
            throw new NotTrusted("signed by " + subject);
        }
        // An empty EKU line gives [""], which contains neither OID, so it is rejected.
        List<String> usages = List.of(ekus.split(","));
        if (!usages.contains(CODE_SIGNING_EKU) || !usages.contains(IDENTITY_EKU)) {
            throw new NotTrusted("not Examplesoft's signing identity: " + ekus);
        }
    }

    /**
     * Starts what finishes the update after we are gone; {@code fallback} is the message shown
     * if it fails.
     *
     * @throws IOException if the helper could not be written or started
     */
    public static void launch(File msi, String fallback) throws IOException {
        if (MacUpdateInstaller.isMac()) {
            MacUpdateInstaller.launch(msi, fallback);
            return;
        }
        launchWindows(msi, fallback);
    }

    private static void launchWindows(File msi, String fallback) throws IOException {
        File launcher = launcher();
        // Without the launcher there is no INSTALLDIR and nothing to restart.
        if (launcher == null) {
            // Nothing to install over or to reopen afterwards.
            throw new UpdateFailed("not started from Cullstack.exe");
        }
        // The temp folder from download. On success the script deletes it recursively, including
        // this script and its logs.
        File work = msi.getParentFile();
        File ps1 = new File(work, "install-update.ps1");
        // The script is plain ASCII, so it reads the same whatever code page PowerShell assumes
        // for a file without a BOM.
        Files.writeString(ps1.toPath(), HELPER_SCRIPT, StandardCharsets.US_ASCII);
        ProcessHandle self = ProcessHandle.current();
        // 0 when the start time is unknown. The script then skips its start-time comparison and
        // waits on the PID alone.
        long started = self.info().startInstant().map(Instant::toEpochMilli).orElse(0L);
        ProcessBuilder pb = new ProcessBuilder(powershell(), "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                "-File", ps1.getAbsolutePath())
                .directory(work)
                // Output goes to files in the work folder; nothing here waits on the helper.
                .redirectOutput(new File(work, "helper.out"))
                .redirectError(new File(work, "helper.err"));
        Map<String, String> env = pb.environment();
        env.put("CULLSTACK_PID", Long.toString(self.pid()));
        // The script treats a process with this PID whose start time differs by more than 2,000 ms
        // as a different process, meaning this one has exited.
        env.put("CULLSTACK_STARTED", Long.toString(started));
        env.put("CULLSTACK_MSI", msi.getAbsolutePath());
        env.put("CULLSTACK_EXE", launcher.getAbsolutePath());
        // Passed as INSTALLDIR, so msiexec installs into the folder the running launcher is in.
        env.put("CULLSTACK_DIR", launcher.getAbsoluteFile().getParent());
        env.put("CULLSTACK_WORK", work.getAbsolutePath());
        // Passed in so the script checks against the same publisher and identity values as
        // checkSignatureVerdict.
        env.put("CULLSTACK_PUBLISHER_O", PUBLISHER_O);
        env.put("CULLSTACK_IDENTITY_EKU", IDENTITY_EKU);
        env.put("CULLSTACK_PAGE", DOWNLOAD_PAGE);
        // ProcessBuilder's environment map rejects null values.
        env.put("CULLSTACK_FAIL", fallback == null ? "" : fallback);
        // The Process is not kept or waited on. Its output goes to helper.out and helper.err in
        // the work folder.
        pb.start();
        log.info("[update] handed " + msi.getName() + " to the install helper; closing");
    }

    /**
     * The helper script run by Windows PowerShell: waits for this process to exit, checks the
     * signature again, runs msiexec and reopens Cullstack. CRLF line endings.
     */
    static final String HELPER_SCRIPT = String.join("\r\n",
            "# Written by Cullstack to finish an update the user asked for.",
            "$ErrorActionPreference = 'Stop'",
            "$work = $env:CULLSTACK_WORK",
            "$log = Join-Path $work 'install.log'",
            "function Say([string]$line) {",
            "  try { Add-Content -LiteralPath $log -Value ((Get-Date -Format s) + ' ' + $line) } catch {}",
            "}",
            "function Fail([string]$why) {",
            "  Say ('update failed: ' + $why)",
            "  try { Remove-Item -LiteralPath $env:CULLSTACK_MSI -Force -ErrorAction SilentlyContinue } catch {}",
            "  try {",
            "    Add-Type -AssemblyName System.Windows.Forms",
            "    [void][System.Windows.Forms.MessageBox]::Show($env:CULLSTACK_FAIL, 'Cullstack')",
            "  } catch {}",
            "  # The old copy if it survived (msiexec may have removed it first),",
            "  # otherwise the page to install from by hand.",
            "  if (Test-Path -LiteralPath $env:CULLSTACK_EXE) {",
            "    Start-Process -FilePath $env:CULLSTACK_EXE",
            "  } else {",
            "    Start-Process -FilePath $env:CULLSTACK_PAGE",
            "  }",
            "  exit 1",
            "}",
            "try {",
            "  # 1. Wait for Cullstack to close: at most ten minutes, and only for",
            "  #    the process that started this - Windows reuses PIDs.",
            "  $id = [int]$env:CULLSTACK_PID",
            "  $born = [int64]$env:CULLSTACK_STARTED",
            "  $deadline = (Get-Date).AddMinutes(10)",
            "  while ($true) {",
            "    $p = Get-Process -Id $id -ErrorAction SilentlyContinue",
            "    if (-not $p) { break }",
            "    if ($born -gt 0) {",
            "      $ms = ([DateTimeOffset]$p.StartTime).ToUnixTimeMilliseconds()",
            "      if ([math]::Abs($ms - $born) -gt 2000) { break }",
            "    }",
            "    if ((Get-Date) -gt $deadline) { Fail 'Cullstack did not close' }",
            "    Start-Sleep -Milliseconds 500",
            "  }",
            "  # 2. Check the signature again, right before it runs.",
            "  $s = Get-AuthenticodeSignature -LiteralPath $env:CULLSTACK_MSI",
            "  $orgs = @(([string]$s.SignerCertificate.Subject) -split ',' | ForEach-Object { $_.Trim() } |",
            "           Where-Object { $_ -like 'O=*' } | ForEach-Object { $_.Substring(2).Trim() })",
            "  $ekus = @(@($s.SignerCertificate.EnhancedKeyUsageList) | ForEach-Object { $_.ObjectId })",
            "  if ([string]$s.Status -ne 'Valid') { Fail ('signature ' + $s.Status) }",
            "  if ($orgs.Count -ne 1 -or $orgs[0] -cne $env:CULLSTACK_PUBLISHER_O) { Fail ('signer ' + $s.SignerCertificate.Subject) }",
            "  if ($ekus -notcontains '1.3.6.1.5.5.7.3.3' -or $ekus -notcontains $env:CULLSTACK_IDENTITY_EKU) { Fail 'signing identity' }",
            "  # 3. Install, into the folder it is in now. Full path: nothing found",
            "  #    by searching.",
            "  $msiexec = Join-Path $env:SystemRoot 'System32\\msiexec.exe'",
            "  $argv = @('/i', ('\"' + $env:CULLSTACK_MSI + '\"'), '/passive', '/norestart',",
            "            ('INSTALLDIR=\"' + $env:CULLSTACK_DIR + '\"'), '/l*v', ('\"' + $log + '\"'))",
            "  Say 'installing'",
            "  $run = Start-Process -FilePath $msiexec -ArgumentList $argv -Wait -PassThru",
            "  # 0 is done, 3010 is done and wants a restart some time.",
            "  if ($run.ExitCode -ne 0 -and $run.ExitCode -ne 3010) { Fail ('msiexec exit ' + $run.ExitCode) }",
            "  # 4. Reopen Cullstack and tidy up.",
            "  Say 'installed'",
            "  Start-Process -FilePath $env:CULLSTACK_EXE",
            "  Remove-Item -LiteralPath $work -Recurse -Force -ErrorAction SilentlyContinue",
            "} catch {",
            "  Fail ([string]$_)",
            "}",
            ""); // trailing CRLF

    /**
     * By full path, because an updater that hands its own security to whatever it finds on the
     * PATH is not much of an updater.
     */
    static String powershell() {
        // Falls back to the usual Windows folder when SystemRoot is not set.
        String root = System.getenv("SystemRoot");
        if (root == null || root.isBlank()) {
            root = "C:\\Windows";
        }
        return root + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
    }

    private static CloseableHttpClient client() {
        RequestConfig cfg = RequestConfig.custom()
                .setConnectTimeout(5000).setSocketTimeout(30000)
                .setConnectionRequestTimeout(5000)
                // We choose where to go; a redirect is not something we chose.
                .setRedirectsEnabled(false)
                .build();
        // useSystemProperties applies the JVM's proxy and TLS properties. Redirects are disabled
        // here as well as in the request config.
        return HttpClients.custom().setDefaultRequestConfig(cfg).disableRedirectHandling()
                .useSystemProperties().build();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
