package com.sytera.cullstack.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Symmetric encryption for secrets held at rest, keyed to this machine and the current user.
 *
 * <p>The key is PBKDF2 of a salt file ({@code ~/.cullstack/secret.salt}) plus a machine
 * identifier and the OS user. AES-GCM gives confidentiality and tamper detection; a value that
 * cannot be decrypted here reads as an empty string, so the credential is entered once more.</p>
 */
public final class SecretCipher {

    private static final Logger log = LoggerFactory.getLogger(SecretCipher.class);

    /** Prefix marking an encrypted stored value. */
    public static final String PREFIX = "enc1:";

    /** The legacy Base64 obfuscation prefix, still decoded on read. */
    private static final String LEGACY_PREFIX = "b64:";

    private static final int IV_BYTES = 12;     // 96-bit GCM nonce
    private static final int TAG_BITS = 128;    // GCM auth tag, so tampering is detected, not silent
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 200_000;

    private static final File SALT_FILE = new File(new File(System.getProperty("user.home"), ".cullstack"), "secret.salt");

    private static final SecureRandom RNG = new SecureRandom();

    private static volatile SecretKey key;

    private SecretCipher() {}

    /** True when {@code stored} is an encrypted blob to decrypt on read. */
    public static boolean isEncrypted(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    /** Encrypt {@code plain} for storage; empty input stays empty. A failure stores nothing, never the plaintext. */
    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] iv = new byte[IV_BYTES];
            RNG.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            log.error("Could not encrypt a stored secret: {}", e.toString());
            return "";   // an unencrypted secret must never be written back in place of the real value
        }
    }

    /**
     * Read a stored value that is either encrypted or the legacy obfuscation. Returns empty when
     * it cannot be used here, so the app degrades to re-prompting rather than throwing.
     */
    public static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        if (stored.startsWith(LEGACY_PREFIX)) {
            try {
                return new String(Base64.getDecoder().decode(stored.substring(LEGACY_PREFIX.length())),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
        if (!stored.startsWith(PREFIX)) return stored;
        try {
            byte[] blob = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            if (blob.length <= IV_BYTES) return "";
            byte[] iv = java.util.Arrays.copyOfRange(blob, 0, IV_BYTES);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            return new String(c.doFinal(blob, IV_BYTES, blob.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Wrong machine, wrong user, or tampering — fail closed and let the credential be re-entered.
            log.warn("A stored secret could not be decrypted on this machine; it will be asked for again.");
            return "";
        }
    }

    /** The machine- and user-bound key, derived once on first use. */
    private static SecretKey key() throws Exception {
        SecretKey k = key;
        if (k != null) return k;
        synchronized (SecretCipher.class) {
            if (key == null) {
                byte[] salt = salt();
                char[] input = (machineId() + "\u0000" + System.getProperty("user.name", "?")).toCharArray();
                SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                byte[] keyBytes = f.generateSecret(new PBEKeySpec(input, salt, ITERATIONS, KEY_BITS)).getEncoded();
                key = new SecretKeySpec(keyBytes, "AES");
            }
            return key;
        }
    }

    /** This machine's salt, created and persisted once. */
    private static synchronized byte[] salt() throws Exception {
        Path p = SALT_FILE.toPath();
        if (Files.isRegularFile(p)) {
            byte[] existing = Files.readAllBytes(p);
            if (existing.length >= 16) return existing;
        }
        byte[] fresh = new byte[32];
        RNG.nextBytes(fresh);
        Files.createDirectories(p.getParent());
        Files.write(p, fresh);
        com.sytera.cullstack.util.SystemFiles.restrictToOwner(SALT_FILE);
        return fresh;
    }

    /** An OS-provided machine identifier, or "no-machine-id" when none can be read. */
    private static String machineId() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            if (os.contains("linux")) {
                for (String candidate : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                    Path f = Path.of(candidate);
                    if (Files.isReadable(f)) {
                        String id = Files.readString(f).trim();
                        if (!id.isEmpty()) return id;
                    }
                }
            } else if (os.contains("mac")) {
                String out = run("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
                var m = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"").matcher(out);
                if (m.find()) return m.group(1);
            } else if (os.contains("win")) {
                String out = run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
                var m = Pattern.compile("MachineGuid\\s+REG_SZ\\s+(\\S+)").matcher(out);
                if (m.find()) return m.group(1);
            }
        } catch (Exception e) {
            log.debug("No machine identifier available: {}", e.toString());
        }
        return "no-machine-id";
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out;
        try (var in = p.getInputStream()) { out = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
        p.destroy();
        return out;
    }
}
