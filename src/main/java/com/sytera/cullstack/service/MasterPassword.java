package com.sytera.cullstack.service;

import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master password. Stores ONLY a salted PBKDF2 hash (in an owner-only JSON
 * file, {@code ~/.cullstack/master.json}) — never the password itself — and
 * tracks whether it has been entered this session.
 *
 * <p>{@link #resetForgotten()} drops the hash and wipes the stored secrets
 * ({@link ConnectionStore}).
 */
public final class MasterPassword {
    private static final Logger log = LoggerFactory.getLogger(MasterPassword.class);
    private static final File FILE =
            new File(new File(System.getProperty("user.home"), ".cullstack"), "master.json");
    private static final int ITERATIONS = 210_000;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RNG = new SecureRandom();

    // Process-wide unlocked flag. NOT persisted; set by set(), verify() and
    // resetForgotten(), cleared by remove().
    private static volatile boolean unlocked;

    private MasterPassword() {}

    /**
     * Reads the file on every call. A missing or unreadable file, or one without a quoted "hash"
     * value, counts as not set.
     */
    public static boolean isSet() { return readField("hash") != null; }
    public static boolean isUnlocked() { return unlocked; }

    /** Sets a master password and unlocks (entering = both). */
    public static boolean set(char[] password) {
        // An empty or null password is refused, so it can never become the master password and
        // nothing is written.
        if (password == null || password.length == 0) return false;
        try {
            // A fresh 32-byte salt on every set, so setting the same password twice stores
            // different hashes.
            byte[] salt = new byte[32]; RNG.nextBytes(salt);
            String hash = Base64.getEncoder().encodeToString(hash(password, salt));
            String json = "{\n"
                    + "  \"salt\": \"" + Base64.getEncoder().encodeToString(salt) + "\",\n"
                    + "  \"iterations\": " + ITERATIONS + ",\n"
                    + "  \"hash\": \"" + hash + "\"\n}\n";
            Files.createDirectories(FILE.getParentFile().toPath());
            Files.writeString(FILE.toPath(), json, StandardCharsets.UTF_8);
            SystemFiles.restrictToOwner(FILE); // it's a hash, not the secret, but still private
            unlocked = true; // entering it == having just proven it
            return true;
        } catch (Exception e) { log.error("Could not set the master password: " + e); return false; }
    }

    /** Verifies the password; on success marks the session unlocked. */
    public static boolean verify(char[] password) {
        if (password == null || password.length == 0) return false;
        String saltB64 = readField("salt"), hashB64 = readField("hash");
        if (saltB64 == null || hashB64 == null) return false;
        try {
            byte[] expected = Base64.getDecoder().decode(hashB64);
            // The "iterations" value in the file is never read back. Verification always uses
            // ITERATIONS, so changing that constant makes existing hashes fail to match.
            byte[] actual = hash(password, Base64.getDecoder().decode(saltB64));
            // MessageDigest.isEqual does not stop at the first differing byte, so the comparison
            // time does not reveal how much matched.
            boolean ok = MessageDigest.isEqual(expected, actual);
            if (ok) unlocked = true;
            return ok;
        } catch (Exception e) { return false; }
    }

    /** Disable the master password: deletes the hash file and locks. */
    public static void remove() {
        try { Files.deleteIfExists(FILE.toPath()); } catch (Exception ignored) {}
        unlocked = false;
        log.info("Master password turned off.");
    }

    /**
     * RESET-BY-FORGETTING: drop the hash AND wipe every stored secret.
     * Irreversible for those secrets.
     */
    public static void resetForgotten() {
        try { Files.deleteIfExists(FILE.toPath()); } catch (Exception ignored) {}
        // The hash file is already gone before the secrets are cleared. If clearing throws, no
        // password is set any more.
        ConnectionStore.get().clearAllSecrets();
        // Unlike remove(), this leaves the session unlocked.
        unlocked = true;
        log.info("Master password reset; stored secrets cleared.");
    }

    /**
     * PBKDF2-HMAC-SHA256 with a HASH_BITS output, i.e. 32 bytes.
     */
    private static byte[] hash(char[] password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, ITERATIONS, HASH_BITS)).getEncoded();
    }

    /**
     * Only quoted string values match, so a bare number such as "iterations" always gives null.
     * Any failure also gives null.
     */
    private static String readField(String name) {
        try {
            if (!FILE.isFile()) return null;
            String json = Files.readString(FILE.toPath(), StandardCharsets.UTF_8);
            Matcher m = Pattern
                    .compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            return m.find() ? m.group(1) : null;
        } catch (Exception e) { return null; }
    }
}
