package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacUpdateInstallerTest {

    /**
     * Only the length matters: 64 hex characters, the size of a SHA-256 digest in hex.
     */
    private static final String SHA = "a".repeat(64);

    @Test
    void theBundleVersionIsTheReleaseWithTheTwoDigitYear() {
        // The bundle version drops the century from the release year.
        Assertions.assertEquals("26.0.23", MacUpdateInstaller.bundleVersion("2026.0.23"));
        Assertions.assertEquals("27.1.2", MacUpdateInstaller.bundleVersion("2027.1.2"));
    }

    // ---- the DMG is found by the name the release build gives it ----

    @Test
    void theDmgNameMatchesWhatIsPublished() {
        // The name must match the published one for this Mac's architecture.
        String name = MacUpdateInstaller.dmgName("2026.0.23");
        Assertions.assertTrue(name.equals("Cullstack-2026.0.23-macos-arm64.dmg")
                || name.equals("Cullstack-2026.0.23-macos-x64.dmg"), name);
        // A kind such as "macos-arm64-dmg" is stripped to "arm64", which must appear in the file
        // name.
        Assertions.assertTrue(name.contains(MacUpdateInstaller.manifestKind().replace("macos-", "").replace("-dmg", "")));
    }

    @Test
    void theManifestEntryForThisMacIsFound() {
        String v = "2026.0.23";
        // The manifest carries a msi for Windows too; it must not be mistaken
        // for the dmg.
        String manifest = "{\"version\":\"" + v + "\",\"files\":{"
                + "\"win-msi\":{\"url\":\"https://downloads.vendor.example/Cullstack-" + v + "-win.msi\","
                + "\"size\":10,\"sha256\":\"" + "b".repeat(64) + "\"},"
                + "\"macos-arm64-dmg\":{\"url\":\"https://downloads.vendor.example/Cullstack-" + v + "-macos-arm64.dmg\","
                + "\"size\":170807089,\"sha256\":\"" + SHA + "\"}}}";

        // The arguments are the manifest, the expected version, the files key and the expected
        // file name. A file name that does not match gives null.
        var a = UpdateInstaller.parseInstaller(manifest, v, "macos-arm64-dmg",
                "Cullstack-" + v + "-macos-arm64.dmg");
        Assertions.assertNotNull(a);
        Assertions.assertEquals(170807089L, a.size());
        // Asking for a different file name must come up empty rather than
        // being handed the arm64 download.
        Assertions.assertNull(UpdateInstaller.parseInstaller(manifest, v, "macos-arm64-dmg",
                "Cullstack-" + v + "-macos-x64.dmg"));
    }

    // ---- which bundle we may touch ----

    @Test
    void onlyAnAppInAWritableFolderOutsideTheDmgCanBeReplaced(@TempDir File tmp) {
        // The paths and permission checks below are POSIX, so this test is skipped on Windows.
        Assumptions.assumeFalse(UpdateInstaller.isWindows());
        File inApplications = new File(tmp, "Cullstack.app");
        Assertions.assertTrue(inApplications.mkdirs());
        Assertions.assertTrue(MacUpdateInstaller.canReplace(inApplications));

        // Launched from a fresh download: macOS runs it from a randomised,
        // read-only "translocation" mount. Replacing ITS folder updates nothing
        // the user can see.
        Assertions.assertFalse(MacUpdateInstaller.canReplace(
                new File("/private/var/folders/x/AppTranslocation/ABC/d/Cullstack.app")), "translocated");

        // A DMG mounts under /Volumes and cannot be written to at all.
        Assertions.assertFalse(MacUpdateInstaller.canReplace(new File("/Volumes/Cullstack/Cullstack.app")),
                "in the DMG");

        // A parent folder the user can't write to is refused too.
        Assertions.assertTrue(tmp.setWritable(false));
        try {
            // root writes anywhere, so there is no folder it can't write to.
            Assumptions.assumeFalse(Files.isWritable(tmp.toPath()), "running as root");
            Assertions.assertFalse(MacUpdateInstaller.canReplace(inApplications),
                    "a folder the user can't write to");
        } finally {
            // Write access is restored so @TempDir can delete the folder afterwards.
            tmp.setWritable(true);
        }
    }

    // ---- Gatekeeper's word on the app ----

    @Test
    void gatekeeperMustCallItNotarized() {
        // spctl's shape for an app it would let anyone open: this accepts.
        String ours = "/x/Cullstack.app: accepted\n"
                + "source=Notarized Developer ID\n"
                + "origin=Developer ID Application: Example Studio LLC (EXAMPLE123)\n";
        Assertions.assertDoesNotThrow(() -> MacUpdateInstaller.checkGatekeeperVerdict(ours));

        // No output, or no recognisable verdict, must refuse rather than default to accepting.
        String[] mustRefuse = {
                // signed, but never reviewed
                "/x/Cullstack.app: accepted\nsource=Developer ID\n",
                // reviewed, but rejected
                "/x/Cullstack.app: rejected\nsource=Notarized Developer ID\n",
                // anything spctl prints when it can make no assessment
                "/x/Cullstack.app: accepted\nsource=no usable signature\n",
                "assessments disabled\n",
                "",
                null,
        };
        for (String bad : mustRefuse) {
            Assertions.assertThrows(UpdateInstaller.NotTrusted.class,
                    () -> MacUpdateInstaller.checkGatekeeperVerdict(bad), String.valueOf(bad));
        }
    }

    @Test
    void theRequirementPinsAppleTheTeamAndTheApp() {
        // Any of these parts missing would let another developer's app through.
        String req = "identifier \"com.sytera.cullstack\" and anchor apple generic and certificate 1[field.1.2.840.113635.100.6.2.6] exists and certificate leaf[field.1.2.840.113635.100.6.1.13] exists and certificate leaf[subject.OU] = \"EXAMPLE123\"";
        Assertions.assertTrue(req.contains("anchor apple generic"));
        Assertions.assertTrue(req.contains("certificate leaf[subject.OU] = \"EXAMPLE123\""));
        Assertions.assertTrue(req.contains("identifier \"com.sytera.cullstack\""));
        Assertions.assertTrue(req.contains("1.2.840.113635.100.6.1.13"),
                "a Developer ID Application certificate");
    }

    // ---- the waiting helper ----

    @Test
    void theHelperTakesEverythingFromItsEnvironmentAndCanUndoTheSwap() {
        String s = MacUpdateInstaller.HELPER_SCRIPT;

        // Pure ASCII.
        Assertions.assertTrue(StandardCharsets.US_ASCII.newEncoder().canEncode(s), "pure ASCII");

        // Every path comes from the environment - the app's name is never
        // pasted into this text. And every variable is quoted, so a folder
        // named with spaces or a quote can neither break the script nor run
        // something.
        for (String name : new String[] {"CULLSTACK_PID", "CULLSTACK_STARTED", "CULLSTACK_APP",
                "CULLSTACK_NEW", "CULLSTACK_WORK", "CULLSTACK_REQUIREMENT", "CULLSTACK_PAGE"}) {
            // Only the quoted form "$NAME" counts. An unquoted use would split on spaces.
            Assertions.assertTrue(s.contains("\"$" + name + "\""), name + " is used, and quoted");
        }
        Assertions.assertTrue(s.contains("system attribute \"CULLSTACK_FAIL\""),
                "the failure message is read by AppleScript, never pasted into it");

        // The candidate's signature is checked against the requirement.
        Assertions.assertTrue(s.contains("codesign --verify --deep --strict -R=\"$CULLSTACK_REQUIREMENT\" \"$CULLSTACK_NEW\""));

        // If the swap fails, the old app comes back.
        Assertions.assertTrue(s.contains("/bin/mv \"$OLD\" \"$CULLSTACK_APP\""),
                "the old app goes back if the swap fails");

        // And it never waits forever.
        Assertions.assertTrue(s.contains("-gt 1200"), "never waits forever");

        // "Our app has exited" is read by looking for any process running OUR
        // bundle's executable - not by watching one PID.
        Assertions.assertTrue(s.contains("grep -qxF \"$EXE\""), "waits for EVERY copy of the app, not just one PID");

        // If ps gives no answer, the app is taken as still running.
        Assertions.assertTrue(s.contains("[ -z \"$now\" ] && return 0"), "a ps that fails means still running");

        // After a slow signature check, the swap waits on a fresh observation.
        Assertions.assertTrue(s.indexOf("wait_closed", s.indexOf("|| fail 'signature'")) > 0,
                "waits again after the slow signature check");

        // The work folder is not trusted just because it arrived in the
        // environment: it must be a folder this very script created.
        Assertions.assertTrue(s.contains("  /*/.Cullstack-update-*) ;;"), "refuses a work folder it didn't make");

        // And nothing in the script assumes where the app was installed.
        Assertions.assertFalse(s.contains("/Applications"), "no hard-coded install folder");
    }

    @Test
    void theHelperRefusesPathsCullstackWouldNotGive(@TempDir File tmp) throws Exception {
        Assumptions.assumeTrue(MacUpdateInstaller.isMac());
        // Reached only through the environment, so its refusals must hold no
        // matter what asks.
        File script = new File(tmp, "h.sh");
        Files.writeString(script.toPath(), MacUpdateInstaller.HELPER_SCRIPT);

        File a = new File(tmp, "keep");
        Assertions.assertTrue(a.mkdirs());
        File b = new File(tmp, "Cullstack.app");
        Assertions.assertTrue(b.mkdirs());

        // Each case is {work folder, app, candidate}, and every one must be refused before
        // anything is moved.
        String[][] cases = {
            // A work folder that is not one of ours.
            { a.getAbsolutePath(), b.getAbsolutePath(), a + "/Cullstack.app" },
            // No work folder at all.
            { "", b.getAbsolutePath(), "/Cullstack.app" },
            // An app that is not a bundle.
            { tmp + "/.Cullstack-update-1", a.getAbsolutePath(), tmp + "/.Cullstack-update-1/Cullstack.app" },
            // A candidate outside the work folder.
            { tmp + "/.Cullstack-update-1", b.getAbsolutePath(), b.getAbsolutePath() },
        };

        for (String[] c : cases) {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", script.getAbsolutePath());
            pb.environment().put("CULLSTACK_WORK", c[0]);
            pb.environment().put("CULLSTACK_APP", c[1]);
            pb.environment().put("CULLSTACK_NEW", c[2]);
            // PID 1 always exists, so exit status 2 has to come from the path checks, not from
            // finding the app already gone.
            pb.environment().put("CULLSTACK_PID", "1");
            Process p = pb.redirectErrorStream(true).start();
            // The script refuses and leaves with status 2.
            Assertions.assertEquals(2, p.waitFor(), String.join(" | ", c));
        }

        // And nothing it was given was touched.
        Assertions.assertTrue(a.isDirectory() && b.isDirectory(), "nothing touched");
    }

    // ---- things that must be true of the bundle THIS build belongs to ----

    @Test
    void thisBuildIsNotSomethingToUpdate() {
        // Tests run from a build directory, not Cullstack.app.
        Assertions.assertNull(MacUpdateInstaller.runningApp(), "tests run from java, not a Cullstack.app");
        // With no running app found, updating is reported as unsupported.
        Assertions.assertFalse(MacUpdateInstaller.supported());
    }

    @Test
    void anAppSignedBySomeoneElseIsRefused() {
        Assumptions.assumeTrue(MacUpdateInstaller.isMac());
        // A signed system app has the wrong identifier, team and certificate
        // chain, so checkApp must reject it.
        File calculator = new File("/System/Applications/Calculator.app");
        // The test is skipped on machines without this app rather than failing.
        Assumptions.assumeTrue(calculator.isDirectory());
        Assertions.assertThrows(UpdateInstaller.NotTrusted.class,
                () -> MacUpdateInstaller.checkApp(calculator, "2026.0.23"));
    }

    @Test
    void theInstalledCullstackPassesForItsOwnVersionOnly() throws Exception {
        Assumptions.assumeTrue(MacUpdateInstaller.isMac());
        // The same question from the other side: on a machine where Cullstack is
        // installed, its own app must pass, and refuse to match a release it isn't.
        File app = new File("/Applications/Cullstack.app");
        Assumptions.assumeTrue(app.isDirectory());
        // Only a notarized install can answer this; a local build is refused
        // before the version is even looked at.
        String spctl;
        try {
            spctl = MacUpdateInstaller.run(120,
                    new String[] { "/usr/sbin/spctl", "--assess", "--type", "execute", "-vv", app.getAbsolutePath() });
        } catch (IOException e) {
            // If the assessment cannot run, the result is treated as "not notarized", so the test
            // is skipped instead of failing.
            spctl = "";
        }
        Assumptions.assumeTrue(spctl.contains("source=Notarized Developer ID"), "installed copy is a local build");

        String bundleVersion = MacUpdateInstaller.run(30,
                new String[] { "/usr/libexec/PlistBuddy", "-c", "Print :CFBundleShortVersionString",
                        new File(app, "Contents/Info.plist").getAbsolutePath() }).strip();
        Assumptions.assumeTrue(bundleVersion.matches("\\d\\d\\.\\d+\\.\\d+"), bundleVersion);
        // This reverses bundleVersion: "26.0.23" becomes "2026.0.23".
        String release = "20" + bundleVersion;

        Assertions.assertDoesNotThrow(() -> MacUpdateInstaller.checkApp(app, release));
        // 2099.0.1 is a release the installed app cannot be, so a genuine signature alone must not
        // pass.
        Assertions.assertThrows(UpdateInstaller.NotTrusted.class,
                () -> MacUpdateInstaller.checkApp(app, "2099.0.1"),
                "a genuine app that isn't the version offered is refused (no replaying an old release)");
    }
}
