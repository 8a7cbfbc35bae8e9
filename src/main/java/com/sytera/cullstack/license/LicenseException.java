package com.sytera.cullstack.license;

import java.util.Map;

/**
 * License flow failure: a structured reason from the server or a transport
 * problem. {@link #reasonCode()} is the server's reason code (or
 * {@code HTTP_NNN} / {@code NETWORK_ERROR} when the server didn't supply one)
 * so callers can map it to specific UI copy.
 */
public class LicenseException extends RuntimeException {

    /* ── Activate / general reason codes ────────────────────────────── */
    public static final String REASON_LICENSE_NOT_FOUND     = "LICENSE_NOT_FOUND";
    public static final String REASON_LICENSE_REVOKED       = "LICENSE_REVOKED";
    public static final String REASON_LICENSE_REFUNDED      = "LICENSE_REFUNDED";
    public static final String REASON_LICENSE_SUSPENDED     = "LICENSE_SUSPENDED";
    public static final String REASON_MACHINE_NOT_ACTIVATED= "MACHINE_NOT_ACTIVATED";
    public static final String REASON_SLOT_LIMIT_REACHED    = "SLOT_LIMIT_REACHED";
    public static final String REASON_NETWORK_ERROR         = "NETWORK_ERROR";
    public static final String REASON_RATE_LIMITED          = "RATE_LIMITED";

    /* ── Team-license reason codes (see isTeamLicenseIssue()) ───────── */
    public static final String REASON_NEED_EMAIL            = "NEED_EMAIL";
    public static final String REASON_NOT_A_MEMBER          = "NOT_A_MEMBER";
    public static final String REASON_NO_SEAT               = "NO_SEAT";
    public static final String REASON_WRONG_MEMBER          = "WRONG_MEMBER";
    public static final String REASON_MEMBER_ALREADY_ACTIVE = "MEMBER_ALREADY_ACTIVE";

    private final String reasonCode;

    /**
     * The reason code is kept as given. Callers compare it against the REASON_ constants.
     */
    public LicenseException(String reasonCode, String message) {
        super(message);
        this.reasonCode = reasonCode;
    }

    public LicenseException(String reasonCode, String message, Throwable cause) {
        super(message, cause);
        this.reasonCode = reasonCode;
    }

    public String reasonCode() { return reasonCode; }

    /** Builds an exception from a non-200 JSON body. */
    static LicenseException fromJson(int httpStatus, Map<String, String> obj) {
        // The server's reason is preferred, otherwise "HTTP_<status>", e.g. "HTTP_502" for a bare
        // 502.
        String reason = obj.getOrDefault("reason", "HTTP_" + httpStatus);
        // A server message is shown as-is. Otherwise a fixed text is chosen by status.
        String message = obj.getOrDefault("message", defaultMessage(httpStatus));
        return new LicenseException(reason, message);
    }

    private static String defaultMessage(int status) {
        // Only 401, 403, 409 and 429 have specific texts. Any other status names the number, e.g.
        // "License server returned HTTP 500."
        return switch (status) {
            case 401 -> "License key not recognised.";
            case 403 -> "License is not currently active.";
            case 409 -> "License is already in use on the maximum number of machines.";
            case 429 -> "Too many requests — please try again in a moment.";
            default -> "License server returned HTTP " + status + ".";
        };
    }

    /** True for the team-license reason codes. */
    public boolean isTeamLicenseIssue() {
        // The constants are the receivers, so a null reason code yields false instead of throwing.
        return REASON_NEED_EMAIL.equals(reasonCode)
                || REASON_NOT_A_MEMBER.equals(reasonCode)
                || REASON_NO_SEAT.equals(reasonCode)
                || REASON_WRONG_MEMBER.equals(reasonCode)
                || REASON_MEMBER_ALREADY_ACTIVE.equals(reasonCode);
    }
}
