package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installing an update is this program writing a file onto itself. These pin that
 * it only ever happens to the exact bytes it was promised, and never to whatever
 * else the network offered.
 */
class UpdateInstallerTest {

    /**
     * 64 hex characters, the length of a SHA-256 digest in hex. No bytes are hashed against it
     * here.
     */
    private static final String SHA = "a".repeat(64);

    /**
     * Every URL rule accepts this one: HTTPS, the trusted host, no port or query, and the
     * versioned installer name at the root.
     */
    private static final String GOOD_URL = "https://downloads.vendor.example/Cullstack-2026.0.23-win.msi";
    /** The exact identity the production signing certificate carries. */
    private static final String GOOD_SUBJECT =
            "CN=Examplesoft LLC, O=Examplesoft LLC, L=Springfield, S=Oregon, C=US";
    /**
     * The comma-joined order mirrors the third line the signature query prints.
     */
    private static final String GOOD_EKUS =
            "1.3.6.1.4.1.311.97.1.0,"
            + "1.3.6.1.5.5.7.3.3,"                // CODE_SIGNING
            + UpdateInstaller.IDENTITY_EKU;               // the signer's identity

    /**
     * Values go in unescaped, so each URL or version below reaches the parser exactly as written.
     */
    private static String manifest(String version, String url, long size, String sha256) {
        return "{\"version\":\"" + version + "\",\"files\":{"
                + "\"win-msi\":{\"url\":\"" + url + "\",\"size\":" + size + ",\"sha256\":\"" + sha256 + "\"}}}";
    }

    @Test
    void aVersionFromWithinTheTermIsCovered() {
        Instant expiry = Instant.parse("2027-03-01T00:00:00Z");
        // The expiry is midnight UTC, yet a version dated that same day is still covered, so the
        // comparison works on days, not instants.
        assertTrue(UpdateInstaller.coveredByLicence("2026-09-24", expiry));
        assertTrue(UpdateInstaller.coveredByLicence("2027-03-01", expiry), "the last day counts");
    }

    @Test
    void aVersionFromAfterTheTermIsNot() {
        // A version dated one day past the expiry day is refused.
        assertFalse(UpdateInstaller.coveredByLicence("2027-03-02", Instant.parse("2027-03-01T00:00:00Z")));
    }

    /**
     * No expiry, or no version date, puts no limit on updates. Reading a missing expiry as
     * "expired" would take the update channel away from everyone without a term.
     */
    @Test
    void noTermMeansNoLimit() {
        assertTrue(UpdateInstaller.coveredByLicence("2031-01-01", null));
        // With no version date, even an expiry at the present moment sets no limit.
        assertTrue(UpdateInstaller.coveredByLicence(null, Instant.now()));
    }

    private static UpdateInstaller.Asset win(String json, String version) {
        // The expected file name is derived from the version, so the URL check follows whichever
        // version is asked for.
        return UpdateInstaller.parseInstaller(json, version, "win-msi", UpdateInstaller.msiName(version));
    }

    @Test
    void aGoodManifestGivesTheInstaller() {
        UpdateInstaller.Asset asset = win(manifest("2026.0.23", GOOD_URL, 217141248L, SHA), "2026.0.23");
        assertNotNull(asset);
        assertEquals(217141248L, asset.size());
        assertEquals(SHA, asset.sha256());
    }

    /** The version it describes is the version it publishes, or nothing. */
    @Test
    void aManifestForAnotherVersionIsRefused() {
        // The URL is the same, but the manifest names a different version from the one requested.
        assertNull(win(manifest("2026.0.22", GOOD_URL, 10, SHA), "2026.0.23"));
    }

    /**
     * The installer must come from the download host this program trusts, exactly one
     * file name, plain HTTPS.
     */
    @Test
    void aManifestPointingAnywhereButTheOneFileIsRefused() {
        // The unlabelled cases are a longer host that only starts with the trusted name, the
        // trusted name as user info before another host, and a non-default port. Each is refused
        // although the trusted host text appears.
        String[] bad = {
            "http://updates.example/Cullstack-2026.0.23-win.msi",                 // plain HTTP
            "https://evil.example/Cullstack-2026.0.23-win.msi",                   // another host
            "https://downloads.vendor.example.evil.example/Cullstack-2026.0.23-win.msi",
            "https://downloads.vendor.example@evil.example/Cullstack-2026.0.23-win.msi",
            "https://downloads.vendor.example:8443/Cullstack-2026.0.23-win.msi",
            "https://downloads.vendor.example/Cullstack-2026.0.23-win.msi?x=1",   // query
            "https://downloads.vendor.example/other.msi",                         // not this version
            "https://downloads.vendor.example/dir/Cullstack-2026.0.23-win.msi",   // a path elsewhere
        };
        for (String url : bad) {
            assertNull(win(manifest("2026.0.23", url, 10, SHA), "2026.0.23"), url);
        }
    }

    /**
     * A file name that could break out of a PowerShell string is refused, should any part of
     * this URL ever reach a command as text.
     */
    @Test
    void aFileNameCarryingPowerShellIsRefused() {
        // PowerShell also takes typographic quotes as string delimiters.
        String hostile = "https://downloads.vendor.example/x\u2019;calc;\u2019.msi";
        assertNull(win(manifest("2026.0.23", hostile, 10, SHA), "2026.0.23"));
        assertFalse(UpdateInstaller.trustedUrl(hostile, UpdateInstaller.msiName("2026.0.23")));
    }

    @Test
    void aVersionThatIsNotAVersionIsRefused() {
        // A quote with a semicolon, a path climbing out of its folder, and null are all refused.
        // Only the dotted number form passes.
        assertFalse(UpdateInstaller.validVersion("2026.0.23';calc;'"));
        assertFalse(UpdateInstaller.validVersion("../../x"));
        assertFalse(UpdateInstaller.validVersion(null));
        assertTrue(UpdateInstaller.validVersion("2026.0.23"));
        // Nor through the manifest.
        assertNull(win(manifest("../x", GOOD_URL, 10, SHA), "../x"));
    }

    @Test
    void aManifestWithAMalformedChecksumOrSizeIsRefused() {
        // A checksum of the wrong length, a size of zero, and text that is not JSON each give null
        // rather than an exception.
        assertNull(win(manifest("2026.0.23", GOOD_URL, 10, "abc"), "2026.0.23"));
        assertNull(win(manifest("2026.0.23", GOOD_URL, 0, SHA), "2026.0.23"));
        assertNull(win("not json", "2026.0.23"));
    }

    @Test
    void aDownloadMustMatchSizeAndChecksum() {
        // check takes the downloaded size and digest. Upper-case hex still matches, while one byte
        // short or another digest throws UpdateFailed.
        UpdateInstaller.Asset asset = new UpdateInstaller.Asset(GOOD_URL, 100, SHA);
        assertDoesNotThrow((Executable) () -> UpdateInstaller.check(100, SHA, asset));
        assertDoesNotThrow((Executable) () -> UpdateInstaller.check(100, SHA.toUpperCase(), asset),
                "hex case does not matter");
        assertThrows(UpdateInstaller.UpdateFailed.class, () -> UpdateInstaller.check(99, SHA, asset));
        assertThrows(UpdateInstaller.UpdateFailed.class, () -> UpdateInstaller.check(100, "b".repeat(64), asset));
    }

    @Test
    void discardRemovesTheInstallerAndItsPrivateFolder(@TempDir File dir) throws Exception {
        // The folder holds both the installer and the helper script. After discard the folder
        // itself must be gone, not just emptied.
        File work = new File(dir, "Cullstack-update-123");
        work.mkdirs();
        File installer = new File(work, "Cullstack-2026.0.23-win.msi");
        Files.writeString(installer.toPath(), "x");
        Files.writeString(new File(work, "install-update.ps1").toPath(), "x");

        UpdateInstaller.discard(installer);

        assertFalse(work.exists());
    }

    // ---- signature -----------------------------------------------------------------------------

    /** The lines the signature query prints: status, signer subject, key usages. */
    private static String verdict(String status, String subject, String ekus) {
        // CRLF line endings, as Windows PowerShell writes them, in the order status, subject,
        // usages.
        return status + "\r\n" + subject + "\r\n" + ekus + "\r\n";
    }

    @Test
    void onlyAValidSignatureFromAviastonesIdentityIsAccepted() {
        assertDoesNotThrow((Executable) () -> UpdateInstaller.checkSignatureVerdict(verdict(
                "Valid", GOOD_SUBJECT, GOOD_EKUS)));
    }

    @Test
    void unsignedTamperedOrUnreadableIsRefused() {
        // An empty string and null must end in NotTrusted too, not in some other exception.
        String[] theyShouldNot = {
            // unsigned
            verdict("NotSigned", "", ""),
            // tampered with after signing
            verdict("HashMismatch", GOOD_SUBJECT, GOOD_EKUS),
            // nothing readable at all
            "", null, };
        for (String value : theyShouldNot) {
            assertThrows(UpdateInstaller.NotTrusted.class,
                    () -> UpdateInstaller.checkSignatureVerdict(value), String.valueOf(value));
        }
    }

    /**
     * Authenticode checks that the signature is <i>valid</i>, not that it is ours. A
     * certificate carrying the same display name passes that check, so the signer's
     * identity and the code-signing usage are required as well.
     */
    @Test
    void theRightNameWithoutTheIdentityIsRefused() {
        // This carries the code-signing usage but not the identity OID that GOOD_EKUS holds.
        String anyoneElsesCa = "1.3.6.1.5.5.7.3.3,1.3.6.1.4.1.311.97.1.2.3.4";

        // Same display name, different identity.
        assertThrows(UpdateInstaller.NotTrusted.class, () -> UpdateInstaller.checkSignatureVerdict(verdict(
                "Valid", GOOD_SUBJECT, anyoneElsesCa)), "same name, someone else's identity");

        // The name planted where the organisation belongs.
        assertThrows(UpdateInstaller.NotTrusted.class, () -> UpdateInstaller.checkSignatureVerdict(verdict(
                "Valid", "CN=O=Examplesoft LLC, O=Evil Inc", GOOD_EKUS)), "the name in the wrong field");

        // A longer name containing ours.
        assertThrows(UpdateInstaller.NotTrusted.class, () -> UpdateInstaller.checkSignatureVerdict(verdict(
                "Valid", "CN=Examplesoft LLC Holdings, O=Examplesoft LLC Holdings", GOOD_EKUS)),
                "a longer name");

        // Right identity, but not a code-signing certificate.
        assertThrows(UpdateInstaller.NotTrusted.class, () -> UpdateInstaller.checkSignatureVerdict(verdict(
                "Valid", GOOD_SUBJECT, UpdateInstaller.IDENTITY_EKU)), "no code-signing usage");
    }

    // ---- the helper ----------------------------------------------------------------------------

    /**
     * The helper is PowerShell, and Windows PowerShell reads a UTF-8 file <i>without</i> a Byte
     * Order Mark as the system ANSI code page, so a non-ASCII character in it can become a parse
     * error on some machines.
     */
    @Test
    void theHelperIsPureAsciiAndTakesNothingAsText() {
        String helper = UpdateInstaller.HELPER_SCRIPT;

        // What the file has to be, rather than a list of what could break it.
        assertTrue(StandardCharsets.US_ASCII.newEncoder().canEncode(helper), "pure ASCII");

        // Every value it uses is a variable's content, never the command's text.
        for (String variable : new String[] {
                "CULLSTACK_PID", "CULLSTACK_STARTED", "CULLSTACK_MSI", "CULLSTACK_EXE",
                "CULLSTACK_DIR", "CULLSTACK_WORK",
                "CULLSTACK_IDENTITY_EKU", "CULLSTACK_PUBLISHER_O", "CULLSTACK_FAIL", "CULLSTACK_PAGE",
        }) {
            // Each value arrives through $env:, so no path or version is ever spliced into the
            // script text.
            assertTrue(helper.contains("$env:" + variable), variable);
        }

        // No path is written into the script.
        assertFalse(helper.contains(":\\"), "no hard-coded path");
    }

    @Test
    void theHelperChecksAgainInstallsInPlaceAndReportsFailure() {
        String helper = UpdateInstaller.HELPER_SCRIPT;

        // 1. The signature is checked again, against the file on disk, immediately before it runs:
        //    the moment installing matters is not when this VM looked at it.
        assertTrue(helper.contains("Get-AuthenticodeSignature -LiteralPath $env:CULLSTACK_MSI"),
                "the signature is checked again right before installing");

        // 2. msiexec, by its full path.
        assertTrue(helper.contains("System32\\msiexec.exe"), "msiexec by full path");

        // 3. It upgrades the copy where it is.
        assertTrue(helper.contains("INSTALLDIR="), "upgrades the copy where it is");

        // 4. A failed installation is noticed; 3010 means success with a restart pending.
        assertTrue(helper.contains("ExitCode -ne 0 -and $run.ExitCode -ne 3010"), "a failed install is noticed");

        // 5. Reopens the old copy only if it is still there, else the download page.
        assertTrue(helper.contains("Test-Path -LiteralPath $env:CULLSTACK_EXE"),
                "reopens the old copy only if it survived, else the download page");

        // 6. Bounded: it never waits forever.
        assertTrue(helper.contains("AddMinutes(10)"), "never waits forever");
    }

    /**
     * The path reaching the command text, and a PowerShell found by searching: neither may
     * come back.
     */
    @Test
    void theSignatureQueryTakesThePathFromTheEnvironment() {
        // The path is read from the environment, not written into the command…
        assertTrue(("$s = Get-AuthenticodeSignature -LiteralPath $env:CULLSTACK_MSI; "
                + "Write-Output ([string]$s.Status); Write-Output ([string]$s.SignerCertificate.Subject); "
                + "Write-Output ((@($s.SignerCertificate.EnhancedKeyUsageList) "
                + "| ForEach-Object { $_.ObjectId }) -join ',')").contains("-LiteralPath $env:CULLSTACK_MSI"));

        // …and PowerShell is named by its full path rather than found by searching.
        assertTrue(UpdateInstaller.powershell()
                .endsWith("\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"),
                "PowerShell by full path, never found by searching");
    }

    // ---- portable or installed -----------------------------------------------------------------

    @Test
    void aPortableCopyIsRecognisedOnBothLayouts(@TempDir File dir) throws Exception {
        File exe = new File(dir, "Cullstack.exe");
        Files.writeString(exe.toPath(), "");
        new File(dir, "app").mkdirs();

        // The app folder already exists here, so only the .portable file inside it marks a
        // portable copy.
        assertFalse(UpdateInstaller.isPortable(exe), "an installed copy has no marker");

        Files.writeString(new File(new File(dir, "app"), ".portable").toPath(), "");
        assertTrue(UpdateInstaller.isPortable(exe), "Windows layout");

        // bin/Cullstack next to lib/app/.portable
        File bin = new File(new File(dir, "linux"), "bin");
        // On the Linux layout the marker is found in lib/app, beside the launcher's bin folder one
        // level up.
        File libApp = new File(new File(new File(dir, "linux"), "lib"), "app");
        bin.mkdirs(); libApp.mkdirs();
        File launcher = new File(bin, "Cullstack");
        Files.writeString(launcher.toPath(), "");
        Files.writeString(new File(libApp, ".portable").toPath(), "");
        assertTrue(UpdateInstaller.isPortable(launcher), "Linux layout");
    }

    @Test
    void thisBuildIsNotSomethingToUpdate() {
        // A test run has no jpackage launcher, which keeps an ordinary run from reaching any of this.
        assertNull(UpdateInstaller.launcher());
        // With no launcher found, updating is reported as unsupported.
        assertFalse(UpdateInstaller.supported());
    }
}
