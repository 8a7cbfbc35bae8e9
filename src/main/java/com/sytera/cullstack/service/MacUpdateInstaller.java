package com.sytera.cullstack.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The macOS installer (macOS DMG delivery).
 *
 * <p>Integrity is checked by asking the system who signed the app: the signing
 * requirement below pins the bundle id and the Apple Team ID, and Gatekeeper
 * must accept the app as a notarized Developer ID build.
 *
 * <p>The verified app is staged next to the running one, and the swap is
 * handed to a {@code /bin/sh} helper script, which waits for this process to
 * exit, checks the new app's signature again, swaps the two bundles and
 * reopens the app.
 */
final class MacUpdateInstaller {
	private static final Logger log = LoggerFactory.getLogger(MacUpdateInstaller.class);

	/** What the new app must be signed as, to be swapped in. */
	static final String BUNDLE_ID = "com.sytera.cullstack";
	static final String TEAM_ID = "XXXXXXXXXX";

	/** Apple-anchored, pinned to our bundle id and team. */
	static final String REQUIREMENT = "identifier \"" + BUNDLE_ID + "\""
			+ " and anchor apple generic"
			+ " and certificate 1[field.1.2.840.113635.100.6.2.6] exists"
			+ " and certificate leaf[field.1.2.840.113635.100.6.1.13] exists"
			+ " and certificate leaf[subject.OU] = \"" + TEAM_ID + "\"";

	/**
	 * The bundle's name. {@link #runningApp()} resolves the running bundle
	 * from the launcher path, so this must match the bundle the build makes.
	 */
	static final String APP_NAME = "Cullstack.app";

	/** This build's manifest kind, by chip. */
	static String manifestKind() {
		return isArm() ? "macos-arm64-dmg" : "macos-x64-dmg";
	}

	private MacUpdateInstaller() {}

	static boolean isMac() {
		// os.name reads "Mac OS X" on macOS, which lowercases to "mac os x".
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	/**
	 * The {@code .app} we're running inside, if we are: walks outward from our
	 * own executable ({@link ProcessHandle}) and requires the shape of the
	 * bundle, {@code Cullstack.app/Contents/MacOS/<exe>}.
	 *
	 * <p>{@code null} means we don't act on the bundle.
	 */
	static File runningApp() {
		String command = ProcessHandle.current().info().command().orElse(null);
		if (command == null) {
			return null;
		}
		File macos = new File(command).getAbsoluteFile().getParentFile();
		File contents = macos == null ? null : macos.getParentFile();
		File app = contents == null ? null : contents.getParentFile();
		// A non-null app implies contents and macos are non-null too, so the getName calls never
		// see null. Example: /Applications/Cullstack.app/Contents/MacOS/Cullstack gives
		// /Applications/Cullstack.app.
		if (app == null || !APP_NAME.equals(app.getName()) ||
				!"MacOS".equals(macos.getName()) || !"Contents".equals(contents.getName())) {
			return null;
		}
		return app;
	}

	/** True if we can swap this very copy. */
	static boolean supported() {
		if (!isMac()) {
			return false;
		}
		File app = runningApp();
		return app != null && canReplace(app);
	}

	/**
	 * True if this copy's location lets us replace it: not translocated, not on
	 * a mounted volume, and writable along with the folder it is in.
	 */
	static boolean canReplace(File app) {
		String where = app.getAbsolutePath();
		// A translocated copy, or one under /Volumes, is not where the app stays installed, so it
		// is never swapped.
		if (where.contains("/AppTranslocation/") || where.startsWith("/Volumes/")) {
			return false;
		}
		File parent = app.getParentFile();
		return parent != null && Files.isWritable(parent.toPath()) && Files.isWritable(app.toPath());
	}

	/** The DMG's file name for this version, built for this chip. */
	static String dmgName(String version) {
		return "Cullstack-" + version + (isArm() ? "-macos-arm64.dmg" : "-macos-x64.dmg");
	}

	private static boolean isArm() {
		String arch = System.getProperty("os.arch", "");
		// Any other architecture, including an empty property, is treated as x64.
		return arch.equals("aarch64") || arch.equals("arm64");
	}

	/**
	 * The version as the bundle's plist spells it: calver without its leading
	 * "20", so any check comparing against the plist compares like with like.
	 */
	static String bundleVersion(String version) {
		// A version of the form 20NN.M becomes NN.M. One not starting with "20" is returned as is.
		return version.startsWith("20") ? version.substring(2) : version;
	}

	/**
	 * Verifies {@code dmg} and stages its app next to the running one.
	 * Returns the staged app; the DMG is discarded either way.
	 *
	 * @param cancelled sampled only between steps, so a cancelled run can't leave
	 *                  the DMG mounted.
	 */
	static File verifyAndStage(File dmg, String version, BooleanSupplier cancelled) throws IOException {
		File app = runningApp();
		if (app == null || !canReplace(app)) {
			throw new UpdateInstaller.UpdateFailed("this copy can't be replaced where it is");
		}
		return verifyAndStage(dmg, version, app.getParentFile(), cancelled);
	}

	/** @param dir where the copy is staged: the folder we'll install into. */
	static File verifyAndStage(File dmg, String version, File dir, BooleanSupplier cancelled) throws IOException {
		// The mount point sits beside the DMG and is reused if it already exists.
		File mount = new File(dmg.getParentFile(), "mnt");
		if (!mount.isDirectory() && !mount.mkdirs()) {
			throw new UpdateInstaller.UpdateFailed("no mount point");
		}
		boolean staged = false;
		File staging = null;
		try {
			// -readonly: we only read from it; -noverify: we check the signature
			// ourselves, below, against our own requirement; -nobrowse: hidden
			// from Finder.
			run(120, "/usr/bin/hdiutil", "attach",
					"-nobrowse", "-readonly", "-noautoopen", "-noverify",
					"-mountpoint", mount.getAbsolutePath(), dmg.getAbsolutePath());

			File mounted = new File(mount, APP_NAME);
			if (!mounted.isDirectory()) {
				throw new UpdateInstaller.UpdateFailed("no " + APP_NAME + " in the DMG");
			}

			// Checked while still mounted so a bad image fails before anything is copied. It is
			// checked again after the copy, because the copy is what gets installed.
			checkApp(mounted, version);
			if (cancelled.getAsBoolean()) {
				throw new UpdateInstaller.Cancelled();
			}

			// A private staging dir on the target volume, then ditto, which
			// copies the bundle with its signature intact.
			staging = Files.createTempDirectory(dir.toPath(), ".Cullstack-update-").toFile();
			// Staging inside the install folder keeps the helper's swap to two renames on one
			// volume.
			File app = new File(staging, APP_NAME);
			run(600, "/usr/bin/ditto", mounted.getAbsolutePath(), app.getAbsolutePath());

			if (cancelled.getAsBoolean()) {
				throw new UpdateInstaller.Cancelled();
			}
			checkApp(app, version);
			staged = true;
			return app;
		} finally {
			// Best effort, but log it: a mount left behind is one of the few
			// things here a person could actually notice.
			try {
				// Runs even if attach failed, so a partial mount is not left behind.
				run(60, "/usr/bin/hdiutil", "detach", mount.getAbsolutePath(), "-force");
			} catch (IOException detachProblem) {
				log.warn("[update] could not unmount " + mount + ": " + detachProblem.getMessage());
			}
			UpdateInstaller.discard(dmg);
			// On success the staging folder is kept for the caller, who hands it to launch or
			// discardStaged.
			if (!staged && staging != null) {
				deleteTree(staging);
			}
		}
	}

	/** The signature, Gatekeeper and bundle id/version checks, for an app on disk. */
	static void checkApp(File app, String version) throws IOException {
		try {
			// A non-zero exit from codesign arrives as UpdateFailed and is reported as NotTrusted.
			// A timeout stays a plain IOException.
			run(300, "/usr/bin/codesign", "--verify", "--deep", "--strict",
					"-R=" + REQUIREMENT, app.getAbsolutePath());
		} catch (UpdateInstaller.UpdateFailed signatureProblem) {
			throw new UpdateInstaller.NotTrusted("code signature: " + signatureProblem.getMessage());
		}

		// Gatekeeper's verdict: it must be "accepted" with a Notarized
		// Developer ID source.
		String assessment;
		try {
			assessment = run(120, "/usr/sbin/spctl", "--assess", "--type", "execute", "-vv",
					app.getAbsolutePath());
		} catch (UpdateInstaller.UpdateFailed gatekeeperRejected) {
			throw new UpdateInstaller.NotTrusted("Gatekeeper: " + gatekeeperRejected.getMessage());
		}
		checkGatekeeperVerdict(assessment);

		// Is this the app we meant to build?
		File plist = new File(app, "Contents/Info.plist");
		String id = run(30, "/usr/libexec/PlistBuddy", "-c", "Print :CFBundleIdentifier",
				plist.getAbsolutePath()).strip();
		String shortVersion = run(30, "/usr/libexec/PlistBuddy", "-c", "Print :CFBundleShortVersionString",
				plist.getAbsolutePath()).strip();
		if (!BUNDLE_ID.equals(id)) {
			throw new UpdateInstaller.NotTrusted("bundle " + id);
		}
		// Compares the plist's short version against the plist spelling of the expected version.
		if (!bundleVersion(version).equals(shortVersion)) {
			throw new UpdateInstaller.NotTrusted("version " + shortVersion
					+ ", expected " + bundleVersion(version));
		}
	}

	/**
	 * Accepts only spctl output saying the app was accepted as coming from a
	 * <em>notarized</em> Developer ID.
	 */
	static void checkGatekeeperVerdict(String assessment) throws UpdateInstaller.NotTrusted {
		String verdict = assessment == null ? "" : assessment;
		// Both phrases must appear: an accepted app whose source is not a notarized Developer ID
		// is refused.
		if (!verdict.contains(": accepted") || !verdict.contains("source=Notarized Developer ID")) {
			throw new UpdateInstaller.NotTrusted("Gatekeeper said: " + verdict.strip());
		}
	}

	/**
	 * Hands the swap to a detached helper, which waits for this process to exit.
	 * {@link #HELPER_SCRIPT} is what does it.
	 *
	 * @param failMessage what the helper shows if it has to give up
	 */
	static void launch(File staged, String failMessage) throws IOException {
		File app = runningApp();
		if (app == null) {
			throw new UpdateInstaller.UpdateFailed("not running from " + APP_NAME);
		}
		// The helper refuses to run unless CULLSTACK_NEW is CULLSTACK_WORK/Cullstack.app and the
		// work folder's name starts with ".Cullstack-update-". That is the layout verifyAndStage
		// creates, so renaming either one here must be matched in HELPER_SCRIPT.
		File work = staged.getParentFile();
		File script = new File(work, "install-update.sh");
		// Written as US-ASCII, so HELPER_SCRIPT and APP_NAME must stay ASCII or characters get
		// replaced. Any earlier script in the same folder is overwritten.
		Files.writeString(script.toPath(), HELPER_SCRIPT, StandardCharsets.US_ASCII);

		// The helper trims trailing spaces from its own ps output and compares it with the start
		// time captured below as a string. Both values must come from the same ps format.
		long pid = ProcessHandle.current().pid();
		// Our start time, so the helper can tell if our pid is later reused.
		String started = run(10, "/bin/ps", "-o", "lstart=", "-p", Long.toString(pid)).strip();

		// nohup keeps the helper alive after this process exits. It is started and never waited
		// for.
		ProcessBuilder helper = new ProcessBuilder("/usr/bin/nohup", "/bin/sh", script.getAbsolutePath())
				.directory(work)
				// detached: no input, output to files in the work folder.
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
				.redirectOutput(new File(work, "helper.out"))
				.redirectError(new File(work, "helper.err"));
		Map<String, String> env = helper.environment();
		env.put("CULLSTACK_PID", Long.toString(pid));
		env.put("CULLSTACK_STARTED", started);
		env.put("CULLSTACK_APP", app.getAbsolutePath());
		env.put("CULLSTACK_NEW", staged.getAbsolutePath());
		env.put("CULLSTACK_WORK", work.getAbsolutePath());
		env.put("CULLSTACK_REQUIREMENT", REQUIREMENT);
		env.put("CULLSTACK_PAGE", "https://downloads.example/#download");
		// Passed through the environment and read by osascript with "system attribute", so the
		// message text is never parsed as script.
		env.put("CULLSTACK_FAIL", failMessage == null ? "" : failMessage);
		helper.start();

		log.info("[update] handed " + staged + " to the install helper; closing");
	}

	/**
	 * The helper swaps the app over by hand, so it re-checks what it's given:
	 * by the time it runs, the staged copy could have been changed.
	 *
	 * <p>All of the paths it acts on are handed to it, and it refuses to act
	 * unless they are the shape we meant: a work folder of ours and an app of
	 * ours. The script is asked to move folders around, so it is not asked to
	 * decide where they are.
	 */
	static final String HELPER_SCRIPT = String.join("\n",
			"#!/bin/sh",
			"# Written by Cullstack to finish an update the user asked for.",
			"# Refuse anything but the paths Cullstack gives: this script removes folders.",
			"case \"$CULLSTACK_WORK\" in",
			"  /*/.Cullstack-update-*) ;;",
			"  *) exit 2 ;;",
			"esac",
			"case \"$CULLSTACK_APP\" in",
			"  /*/" + APP_NAME + ") ;;",
			"  *) exit 2 ;;",
			"esac",
			"[ \"$CULLSTACK_NEW\" = \"$CULLSTACK_WORK/" + APP_NAME + "\" ] || exit 2",
			"[ -d \"$CULLSTACK_NEW\" ] && [ -d \"$CULLSTACK_APP\" ] || exit 2",
			"LOG=\"$CULLSTACK_WORK/install.log\"",
			"OLD=\"$CULLSTACK_WORK/Cullstack-old.app\"",
			"EXE=\"$CULLSTACK_APP/Contents/MacOS/Cullstack\"",
			"say() { printf '%s %s\\n' \"$(/bin/date '+%Y-%m-%dT%H:%M:%S')\" \"$1\" >> \"$LOG\" 2>/dev/null; }",
			"# Keep what happened where a support request can find it.",
			"keep_log() {",
			"  d=\"$HOME/Library/Logs/Cullstack\"",
			"  /bin/mkdir -p \"$d\" 2>/dev/null && /bin/cat \"$LOG\" \"$CULLSTACK_WORK/helper.err\" >> \"$d/update.log\" 2>/dev/null",
			"}",
			"fail() {",
			"  say \"update failed: $1\"",
			"  # The old app back where it belongs, if it isn't.",
			"  if [ ! -e \"$CULLSTACK_APP\" ] && [ -d \"$OLD\" ]; then",
			"    /bin/mv \"$OLD\" \"$CULLSTACK_APP\" || say 'could not put the old app back'",
			"  fi",
			"  keep_log",
			"  /usr/bin/osascript -e 'display dialog (system attribute \"CULLSTACK_FAIL\") with title \"Cullstack\" buttons {\"OK\"} default button 1' >/dev/null 2>&1",
			"  if [ -d \"$OLD\" ]; then",
			"    # Still aside (it couldn't go back): run it from there, and never",
			"    # tidy up the folder it is in.",
			"    /usr/bin/open \"$OLD\"",
			"  elif [ -d \"$CULLSTACK_APP\" ]; then",
			"    /usr/bin/open \"$CULLSTACK_APP\"",
			"    /bin/rm -rf \"$CULLSTACK_WORK\"",
			"  else",
			"    /usr/bin/open \"$CULLSTACK_PAGE\"",
			"  fi",
			"  exit 1",
			"}",
			"# Whether Cullstack is still open: the process that started this (a",
			"# different start time means its id was reused), or any other copy of",
			"# this app.",
			"running() {",
			"  if /bin/kill -0 \"$CULLSTACK_PID\" 2>/dev/null; then",
			"    now=$(/bin/ps -o lstart= -p \"$CULLSTACK_PID\" 2>/dev/null | /usr/bin/sed 's/[[:space:]]*$//')",
			"    [ -z \"$now\" ] && return 0",
			"    [ \"$now\" = \"$CULLSTACK_STARTED\" ] && return 0",
			"  fi",
			"  list=$(/bin/ps -axo comm= 2>/dev/null) || return 0",
			"  [ -z \"$list\" ] && return 0",
			"  printf '%s\\n' \"$list\" | /usr/bin/grep -qxF \"$EXE\"",
			"}",
			"# 1. Wait for Cullstack to close: at most ten minutes.",
			"wait_closed() {",
			"  i=0",
			"  while running; do",
			"    i=$((i + 1))",
			"    [ \"$i\" -gt 1200 ] && fail 'Cullstack did not close'",
			"    /bin/sleep 0.5",
			"  done",
			"}",
			"wait_closed",
			"# 2. Check the new app again, right before it goes in.",
			"/usr/bin/codesign --verify --deep --strict -R=\"$CULLSTACK_REQUIREMENT\" \"$CULLSTACK_NEW\" \\",
			"  || fail 'signature'",
			"# The check takes a while; someone may have opened Cullstack meanwhile.",
			"wait_closed",
			"# 3. Swap: two renames on one volume. If the second fails, the old app",
			"#    goes straight back, so a failed update never leaves no Cullstack.",
			"/bin/mv \"$CULLSTACK_APP\" \"$OLD\" || fail 'could not move the old app aside'",
			"# Something recreating the path meanwhile would have the new app moved",
			"# INTO it rather than onto it.",
			"[ -e \"$CULLSTACK_APP\" ] && fail 'the app folder reappeared'",
			"if ! /bin/mv \"$CULLSTACK_NEW\" \"$CULLSTACK_APP\"; then",
			"  fail 'could not put the new app in place'",
			"fi",
			"say 'installed'",
			"# 4. Reopen Cullstack and tidy up.",
			"/usr/bin/open \"$CULLSTACK_APP\"",
			"/bin/rm -rf \"$CULLSTACK_WORK\"",
			"");

	/** Removes a staged app's staging folder. */
	static void discardStaged(File staged) {
		if (staged == null) {
			return;
		}
		File staging = staged.getParentFile();
		// Only folders named like verifyAndStage's staging folders are removed, so a staged path
		// elsewhere never takes its parent with it.
		if (staging != null && staging.getName().startsWith(".Cullstack-update-")) {
			deleteTree(staging);
		}
	}

	/** Removes a folder tree with {@code rm -rf}; failures are only logged. */
	private static void deleteTree(File dir) {
		try {
			run(120, "/bin/rm", "-rf", dir.getAbsolutePath());
		} catch (IOException couldNotClean) {
			log.debug("[update] could not remove " + dir + ": " + couldNotClean.getMessage());
		}
	}

	/** Runs a tool of the system, returning what it said; throws if it says no. */
	static String run(int timeoutSeconds, String... command) throws IOException {
		// Stderr is merged into stdout and read on its own thread, so a chatty tool can't block on
		// a full pipe while waitFor runs. The thread is a daemon, so a stuck reader never keeps
		// the JVM alive.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		Thread drain = new Thread(() -> {
			try (InputStream out = process.getInputStream()) {
				out.transferTo(captured);
			} catch (IOException ignored) {}
		}, "update-tool-reader");
		drain.setDaemon(true);
		drain.start();
		try {
			if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException(command[0] + " timed out");
			}
			// Bounded, so output may be cut short if the reader lags after the tool exits.
			drain.join(5000);
		} catch (InterruptedException interrupted) {
			process.destroyForcibly();
			// Restores the interrupt flag after killing the tool.
			Thread.currentThread().interrupt();
			throw new IOException(command[0] + " interrupted");
		}
		String output = captured.toString(StandardCharsets.UTF_8);
		// Callers rely on a non-zero exit throwing UpdateFailed with the tool's output as the
		// message.
		if (process.exitValue() != 0) {
			throw new UpdateInstaller.UpdateFailed(command[0] + " exited " + process.exitValue()
					+ ": " + output.strip());
		}
		return output;
	}

	/** Removes staging folders older than an hour left in the app's own folder. */
	static void cleanUpStale() {
		File app = runningApp();
		File folder = app == null ? null : app.getParentFile();
		File[] staging = folder == null ? null
				: folder.listFiles(entry -> entry.isDirectory()
						&& entry.getName().startsWith(".Cullstack-update-"));
		if (staging == null) {
			return;
		}
		// 60 * 60 * 1000 = 3,600,000 ms. Younger folders may still belong to an update in
		// progress.
		long cutoff = System.currentTimeMillis() - 60 * 60 * 1000L;
		for (File leftover : staging) {
			if (leftover.lastModified() < cutoff) {
				log.info("[update] removing leftover " + leftover);
				deleteTree(leftover);
			}
		}
	}
}
