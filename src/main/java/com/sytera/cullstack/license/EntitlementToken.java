package com.sytera.cullstack.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verifies the offline entitlement token so the tier can be restored with no
 * network call. The app embeds only the public key and can do no more than
 * verify.
 */
public final class EntitlementToken {
    private EntitlementToken() {}

    private static final Logger LOG = Logger.getLogger(EntitlementToken.class.getName());

    // Embedded Ed25519 public key (X.509 SubjectPublicKeyInfo, base64 =
    // MCowBQYDK2VwAyEA…). Public half only — can verify, never sign.
    private static final String PUBLIC_KEY_B64 =
            "MCowBQYDK2VwAyEAXYO1sC5bO51gEzD9oCAW5QjIiDl9z7e37FABF4K4I1w=";

    /**
     * Null when the embedded key cannot be loaded. verify then always returns null.
     */
    private static final PublicKey PUBLIC_KEY = loadPublicKey();

    private static PublicKey loadPublicKey() {
        try {
            byte[] der = Base64.getDecoder().decode(PUBLIC_KEY_B64);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Embedded entitlement public key is unusable", e);
            return null;
        }
    }

    /**
     * Verifies an {@code <payload>.<signature>} token against the embedded key.
     *
     * @return the token's {@link Tier} if the signature, format, subject and
     *         expiry are all valid; {@code null} otherwise. Never throws.
     */
    public static Tier verify(String token, String expectedSubject) {
        if (token == null || token.isBlank() || PUBLIC_KEY == null) return null;
        try {
            int dot = token.indexOf('.');
            // A dot at position 0 or at the end means an empty payload or an empty signature.
            if (dot <= 0 || dot == token.length() - 1) return null;

            byte[] payload = b64urlDecode(token.substring(0, dot));
            byte[] sig = b64urlDecode(token.substring(dot + 1));

            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(PUBLIC_KEY);
            verifier.update(payload);
            // The signature is checked before the payload is parsed, so unsigned content is never
            // interpreted.
            if (!verifier.verify(sig)) return null;

            // payload = v1|<subject>|<tier>|<expires_epoch>
            String[] parts = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
            // The -1 limit keeps trailing empty fields. "v1|a|PRO|" therefore splits into 4 parts
            // and then fails in parseLong, caught below.
            if (parts.length != 4 || !"v1".equals(parts[0])) return null;
            // Exact, case-sensitive match. A null expected subject always fails here.
            if (!parts[1].equals(expectedSubject)) return null;      // issued for another subject
            long expires = Long.parseLong(parts[3].trim());
            // The expiry is exclusive: a token is rejected from its expiry second onward.
            if (Instant.now().getEpochSecond() >= expires) return null; // expired
            return Tier.safeParse(parts[2]);
        } catch (Exception e) {
            LOG.log(Level.FINE, "entitlement token verify failed", e);
            return null;
        }
    }

    private static byte[] b64urlDecode(String s) {
        // RFC 4648 base64url — the basic decoder would reject '-' and '_'.
        return Base64.getUrlDecoder().decode(s);
    }
}
