package com.sytera.cullstack.license;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;

/**
 * Public API for the app side of the licensing flow.
 *
 * Storage model
 *   - The license key, customer name/email, last validate timestamp,
 *     cached tier, cached valid-until / term-end dates, entitlement token
 *     and trial state all live in java.util.prefs (user-scoped). They are
 *     process-readable; a paid tier claimed there is only honored when the
 *     stored entitlement token verifies for this machine.
 *
 * Term-end
 *   - When the server reports a term end for the license it is cached so
 *     the UI can show until when the current term runs.
 *
 * Trial uses the license server under the "cullstack" product slug:
 *   1. {@link #startTrial(String) startTrial(contact)} sends this machine's
 *      fingerprint plus an optional contact to the server.
 *   2. {@link #refreshInBackground()} calls {@link #refreshTrial()} when no
 *      key is present, updating the cached trial status and expiry.
 *   3. Activating a license via {@link #activate(String, String)} leaves the
 *      trial cache in place.
 */
public final class LicenseService {

    /**
     * Warnings and fine-level details from refresh, validation and override paths go here; network
     * failures are logged, never rethrown, except from activate and startTrial.
     */
    private static final Logger LOG = Logger.getLogger(LicenseService.class.getName());

    /**
     * User-scoped node keyed by this package, so every LicenseService instance, including test
     * instances, shares the same stored state.
     */
    private static final Preferences PREFS =
            Preferences.userNodeForPackage(LicenseService.class);

    /** Product slug identifying this app on the license server. */
    public static final String PRODUCT_SLUG = "cullstack";

    private static final String KEY_LICENSE_KEY            = "license.key";
    private static final String KEY_CACHED_TIER            = "license.cachedTier";
    private static final String KEY_CACHED_VALID_UNTIL     = "license.cachedValidUntilEpochSec";
    private static final String KEY_CACHED_TERM_END        = "license.cachedTermEndEpochSec";
    private static final String KEY_LAST_VALIDATE_AT       = "license.lastValidateAtEpochSec";
    private static final String KEY_ENTITLEMENT_TOKEN      = "license.entitlementToken";
    private static final String KEY_CUSTOMER_EMAIL         = "license.customerEmail";
    private static final String KEY_CUSTOMER_NAME          = "license.customerName";
    private static final String KEY_TRIAL_STATUS           = "license.trialStatus";          // PENDING | ACTIVE | EXPIRED | CONVERTED | REVOKED | NONE
    private static final String KEY_TRIAL_EXPIRES_AT       = "license.trialExpiresEpochSec";
    private static final String KEY_TRIAL_CHECKED_AT       = "license.trialCheckedEpochSec";  // last successful refresh
    // Legacy client-only trial (pre-server-trial). Read for migration.
    private static final String LEGACY_KEY_TRIAL_START     = "license.trialStartEpochSec";
    private static final String KEY_TRIAL_DECLINED         = "license.trialDeclined";
    private static final String KEY_TRIAL_DECLINED_AT      = "license.trialDeclinedAt";

    /**
     * 7 days in milliseconds (604,800,000). Compared against KEY_TRIAL_DECLINED_AT, which holds
     * System.currentTimeMillis(), not epoch seconds.
     */
    private static final long TRIAL_REOFFER_INTERVAL_MS = 60L * 60L * 24L * 7L * 1_000L;

    /** Refresh the validate cache every 7 days plus up to 2 days jitter. */
    private static final Duration VALIDATE_INTERVAL = Duration.ofDays(7);
    private static final Duration VALIDATE_JITTER   = Duration.ofDays(2);

    /** How long an ACTIVE trial stays honored without a successful trial
     *  refresh (added to {@link #VALIDATE_INTERVAL}). */
    private static final Duration TRIAL_OFFLINE_GRACE = Duration.ofDays(30);

    /** Legacy linear trial constant, kept for migrating old app versions
     *  that stored only a start timestamp. New trials come from the server. */
    private static final Duration LEGACY_TRIAL_LENGTH = Duration.ofDays(30);

    /** Process-wide singleton. {@code volatile} so the lazy init is safe
     *  across threads without synchronization on the hot read path. */
    private static volatile LicenseService instance;

    /**
     * Double-checked lazy init: the unlocked read of the volatile field serves later calls, and
     * the locked re-read keeps two threads from both building a client.
     */
    public static LicenseService get() {
        LicenseService inst = instance;
        if (inst == null) {
            synchronized (LicenseService.class) {
                inst = instance;
                if (inst == null) {
                    inst = new LicenseService(new LicenseClient());
                    instance = inst;
                }
            }
        }
        return inst;
    }

    /** Override hook, e.g. for tests: install a LicenseService built against
     *  a different LicenseClient. */
    public static void setInstance(LicenseService custom) {
        synchronized (LicenseService.class) {
            instance = custom;
        }
    }

    private final LicenseClient client;
    /**
     * Authoritative tier for worker threads; updated synchronously, while tierProperty may lag
     * until the FX thread runs.
     */
    private final AtomicReference<Tier> effectiveTier = new AtomicReference<>(Tier.FREE);

    /** FX-friendly observable projection of {@link #effectiveTier}. Writes
     *  are marshalled onto the FX thread in {@link #setEffective} so callers
     *  binding UI to this property don't have to worry about thread safety. */
    private final ObjectProperty<Tier> tierProperty = new SimpleObjectProperty<>(Tier.FREE);


    /** Package-private constructor so tests can inject a LicenseClient.
     *  Production code goes through {@link #get()}. */
    LicenseService(LicenseClient client) {
        this.client = client;
        // Compute initial tier from cached prefs (no network).
        Tier initial = computeEffectiveTier();
        // Runs once at construction from cached prefs only, so the first currentTier() call never
        // waits on the network.
        setEffective(initial);
    }

    public Tier currentTier() {
        return effectiveTier.get();
    }

    /** When the current term ends, as last reported by the server.
     *  {@code null} when no term end is known. */
    public java.time.Instant termEnd() {
        // 0 is the "not known" sentinel; refreshLicense removes the key when the server sends no
        // term end.
        long t = PREFS.getLong(KEY_CACHED_TERM_END, 0L);
        return t > 0L ? java.time.Instant.ofEpochSecond(t) : null;
    }

    /** Expose the effective tier as an observable property so UI can bind
     *  {@code disableProperty} to premium-only controls. Value changes when
     *  activate/deactivate/validate cycles run via {@link #setEffective}.
     *  Property writes are marshalled to the FX thread; {@link #currentTier()}
     *  stays available from worker threads for non-UI callers. */
    public ObservableObjectValue<Tier> tierProperty() {
        return tierProperty;
    }

    /**
     * Off the FX thread the property write is queued with runLater. A reader of tierProperty may
     * briefly see the old value after currentTier() has changed.
     */
    private void setEffective(Tier t) {
        effectiveTier.set(t);
        if (Platform.isFxApplicationThread()) {
            tierProperty.set(t);
        } else {
            Platform.runLater(() -> tierProperty.set(t));
        }
    }

    /** True if a license key has been pasted and saved. Does NOT assert it
     *  is still valid — caller should check {@link #currentTier()} instead. */
    public boolean hasLicense() {
        return !storedKey().isBlank();
    }

    /** Raw stored key text, empty string if none. */
    public String storedKey() {
        return PREFS.get(KEY_LICENSE_KEY, "");
    }

    /** Reason code of the last failed trial call to the server, or null if
     *  the most recent call succeeded. */
    private volatile String lastTrialNetworkError;

    /**
     * Set by startTrial and refreshTrial, cleared on their next success, so it reflects only the
     * most recent trial call.
     */
    public String lastTrialNetworkError() { return lastTrialNetworkError; }

    public record TrialState(boolean started, boolean active, int daysRemaining,
                             boolean pending) {}

    /** Inspect the current trial state from the cached trial prefs — see
     *  {@link #refreshTrial()} for how they get populated. */
    public TrialState trialState() {
        // The value read here is compared case-insensitively. candidateTier compares exact case;
        // applyTrialResult always writes upper case.
        String status = PREFS.get(KEY_TRIAL_STATUS, "");
        long expiresEpochSec = PREFS.getLong(KEY_TRIAL_EXPIRES_AT, 0L);
        long legacyStart = PREFS.getLong(LEGACY_KEY_TRIAL_START, 0L);

        // Nothing trial-related is stored, so no trial was ever started.
        if (status.isEmpty() && expiresEpochSec == 0L && legacyStart == 0L) {
            return new TrialState(false, false, 0, false);
        }
        // Pending: the trial is reserved but not confirmed yet.
        // Not active, no days to show.
        if ("PENDING".equalsIgnoreCase(status)) {
            return new TrialState(false, false, 0, true);
        }
        // If we have an expires date from the server, trust that.
        Instant expiresAt;
        if (expiresEpochSec > 0L) {
            expiresAt = Instant.ofEpochSecond(expiresEpochSec);
        } else {
            // Migration: old code only stored a start date. Compute expiry
            // from start + LEGACY_TRIAL_LENGTH.
            Instant start = Instant.ofEpochSecond(legacyStart);
            // Example: a legacy start 10 days ago gives an expiry 20 days from now.
            expiresAt = start.plus(LEGACY_TRIAL_LENGTH);
        }
        // toDays truncates, so 36 hours left reports 1 day; past expiry clamps to 0.
        long daysLeft = Math.max(0L, Duration.between(Instant.now(), expiresAt).toDays());
        // A status other than ACTIVE or empty (EXPIRED, NONE, REVOKED, ...) is never active, even
        // with a future expiry. Such a status still reports started = true.
        boolean active = "ACTIVE".equalsIgnoreCase(status)
                ? Instant.now().isBefore(expiresAt)
                : (status.isEmpty() && Instant.now().isBefore(expiresAt));
        return new TrialState(true, active, (int) daysLeft, false);
    }

    /** Activate with the given license key. Persists the key, the
     *  server-reported tier, token and holder, and seeds the valid-until and
     *  last-validate timestamps. Throws on any client error so the caller can
     *  report the failing reason.
     *
     *  @param key the license key
     *  @param machineLabel a human-friendly machine name; {@code null} uses
     *                      the local host name
     *  @return the tier granted
     *  @throws LicenseException for anything the server rejects or for
     *                           a network failure */
    public Tier activate(String key, String machineLabel) throws LicenseException {
        return activate(key, machineLabel, null);
    }

    /** Activate with the license key, an optional machine label and an
     *  optional customer value forwarded to the server. */
    public Tier activate(String key, String machineLabel, String customerEmail)
                throws LicenseException {
        // Prefs are written only after this call returns. A thrown LicenseException leaves the
        // previous key, tier and token untouched.
        LicenseClient.ActivateResult r = client.activate(
                key.trim(),
                MachineFingerprint.get(),
                machineLabel != null ? machineLabel : defaultMachineLabel(),
                osTag(),
                appVersion(),
                customerEmail);
        // Stored trimmed, like the key sent to the server, so later validate and deactivate calls
        // send the same text.
        PREFS.put(KEY_LICENSE_KEY, key.trim());
        PREFS.put(KEY_CACHED_TIER, r.tier().name());
        storeToken(r.token());
        storeHolder(r.email(), r.name());
        // First successful activation is also a successful validate, so seed the
        // offline-grace window and the last-validate timestamp.
        PREFS.putLong(KEY_CACHED_VALID_UNTIL,
                Instant.now().plus(Duration.ofDays(14)).getEpochSecond());
        PREFS.putLong(KEY_LAST_VALIDATE_AT, Instant.now().getEpochSecond());
        // Uses the server tier directly, not computeEffectiveTier. The UI reflects activation at
        // once, even before token verification.
        setEffective(r.tier());
        return r.tier();
    }

    /** Ask the server to deactivate this machine (failures are only logged),
     *  then clear the stored key and all cached license state. */
    public void deactivate() {
        String k = storedKey();
        // With no key there is nothing to release server-side; local clearing still runs.
        if (!k.isBlank()) {
            try {
                client.deactivate(k, MachineFingerprint.get());
            } catch (LicenseException e) {
                LOG.log(Level.WARNING, "Server deactivate failed (clearing locally anyway): "
                        + e.reasonCode(), e);
            }
        }
        // Trial prefs are kept. The token is removed, so any cached trial claim resolves to FREE
        // until a trial refresh stores a new token.
        PREFS.remove(KEY_LICENSE_KEY);
        PREFS.remove(KEY_CACHED_TIER);
        PREFS.remove(KEY_CACHED_VALID_UNTIL);
        PREFS.remove(KEY_CACHED_TERM_END);
        PREFS.remove(KEY_LAST_VALIDATE_AT);
        PREFS.remove(KEY_ENTITLEMENT_TOKEN);
        storeHolder(null, null);
        setEffective(computeEffectiveTier());
    }

    /** Persist the server's holder name + email (null-safe: clears the key when
     *  absent). Populated from activate/validate responses. */
    private void storeHolder(String email, String name) {
        // Each field is stored or removed independently, so a response carrying only an email
        // clears a previously stored name.
        String e = normalizeHolder(email);
        String n = normalizeHolder(name);
        if (e != null) PREFS.put(KEY_CUSTOMER_EMAIL, e);
        else PREFS.remove(KEY_CUSTOMER_EMAIL);
        if (n != null) PREFS.put(KEY_CUSTOMER_NAME, n);
        else PREFS.remove(KEY_CUSTOMER_NAME);
    }

    /** Registration values must be real text: blank and the literal "null"
     *  are treated as absent. */
    private static String normalizeHolder(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Example: "  NULL " and "   " both normalize to null.
        return trimmed.isEmpty() || trimmed.equalsIgnoreCase("null") ? null : trimmed;
    }

    /** Customer name as registered with the license server (from the last
     *  activate/validate), or {@code null} if none. */
    public String registeredName() {
        return normalizeHolder(PREFS.get(KEY_CUSTOMER_NAME, ""));
    }

    /** Customer email as registered with the license server, or {@code null}
     *  if none. */
    public String registeredEmail() {
        return normalizeHolder(PREFS.get(KEY_CUSTOMER_EMAIL, ""));
    }

    /** Refresh license or trial state in the background. Safe to call on every
     *  app launch; license errors are logged and swallowed. */
    public CompletableFuture<Void> refreshInBackground() {
        // Runs on the common ForkJoin pool. Only LicenseException is caught here; other runtime
        // exceptions complete the future exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                if (hasLicense()) {
                    // Re-validate on the ~7-day cadence, OR immediately if we
                    // have no valid stored entitlement token — without a token
                    // the cached tier is never honored.
                    if (shouldRevalidate() || verifiedTokenTier() == null) {
                        // A missing or unverifiable token forces validation even within the 7–9
                        // day window, since without one the cached tier yields FREE.
                        refreshLicense();
                    }
                } else {
                    // No license: refresh a stored trial instead.
                    refreshTrial();
                    // Follows refreshTrial so a status that just became PENDING starts the poller.
                    watchPendingTrial();
                }
            } catch (LicenseException e) {
                LOG.log(Level.FINE, "background refresh: " + e.reasonCode(), e);
            }
        });
    }

    private void refreshLicense() {
        LicenseClient.ValidateResult result;
        try {
            result = client.validate(storedKey(), MachineFingerprint.get());
        } catch (LicenseException e) {
            // Transient (network, 5xx) — keep existing cached tier.
            LOG.log(Level.FINE, "validate threw: " + e.reasonCode(), e);
            return;
        }
        if (result.valid()) {
            PREFS.put(KEY_CACHED_TIER, result.tier().name());
            storeToken(result.token());
            storeHolder(result.email(), result.name());
            // A missing validUntil keeps the previously cached value; a missing termEnd, by
            // contrast, clears it below.
            if (result.validUntil() != null) {
                PREFS.putLong(KEY_CACHED_VALID_UNTIL, result.validUntil().getEpochSecond());
            }
            if (result.termEnd() != null) {
                PREFS.putLong(KEY_CACHED_TERM_END, result.termEnd().getEpochSecond());
            } else {
                PREFS.remove(KEY_CACHED_TERM_END);
            }
            PREFS.putLong(KEY_LAST_VALIDATE_AT, Instant.now().getEpochSecond());
            // Like activate, this sets the server tier directly rather than recomputing from the
            // stored token.
            setEffective(result.tier());
            return;
        }
        // Server said invalid. For LICENSE_REVOKED / _REFUNDED / _NOT_FOUND
        // and MACHINE_NOT_ACTIVATED clear the local cache so we drop to FREE
        // immediately; any other reason leaves the cached state untouched.
        if (isTerminalFailure(result.failureReason())) {
            LOG.warning("License revoked/refunded server-side ("
                    + result.failureReason() + "); reverting to FREE.");
            PREFS.remove(KEY_LICENSE_KEY);
            PREFS.remove(KEY_CACHED_TIER);
            PREFS.remove(KEY_CACHED_VALID_UNTIL);
            PREFS.remove(KEY_CACHED_TERM_END);
            PREFS.remove(KEY_ENTITLEMENT_TOKEN);
            storeHolder(null, null);
            // Trial prefs survive here. With the token removed, the recomputed tier is FREE.
            setEffective(computeEffectiveTier());
        }
    }

    // ─── Trial (server-backed) ───────────────────────────────────────────

    /** True if a trial has already been started on this install (so the
     *  prompt should no longer be offered). */
    public boolean hasStartedTrial() {
        // Any non-empty status counts, including NONE, so a "no trial available" answer also ends
        // the offer.
        return !PREFS.get(KEY_TRIAL_STATUS, "").isEmpty();
    }

    /** True if the user has declined the trial offer at least once. */
    public boolean userDeclinedTrial() {
        return PREFS.getBoolean(KEY_TRIAL_DECLINED, false);
    }

    /** Remember that the user said no to the offer. */
    public void markTrialDeclined() {
        PREFS.putBoolean(KEY_TRIAL_DECLINED, true);
        PREFS.putLong(KEY_TRIAL_DECLINED_AT, System.currentTimeMillis());
    }

    /** Whether the trial can still be started: no license and no
     *  already-started trial. See {@link #shouldAutoOfferTrial()}. */
    public boolean canStartTrial() {
        // Trial stays unavailable once any trial status is stored, even after deactivating a
        // license.
        return !hasLicense() && !hasStartedTrial();
    }

    /** Whether to auto-prompt this session: trial still startable AND the user
     *  isn't within a week of declining the offer. */
    public boolean shouldAutoOfferTrial() {
        if (!canStartTrial()) return false;
        long declinedAt = PREFS.getLong(KEY_TRIAL_DECLINED_AT, 0L);
        // Never declined: offer immediately.
        if (declinedAt == 0L) return true;
        return System.currentTimeMillis() - declinedAt >= TRIAL_REOFFER_INTERVAL_MS;
    }

    /** Start a trial on the server. Sends this machine's fingerprint so
     *  re-installs on the same box resume the same trial.
     *  @throws LicenseException on transport-level failures. */
    public LicenseClient.TrialOutcome startTrial(String customerEmail) {
        LicenseClient.TrialResult result;
        try {
            // A thrown LicenseException records its reason and propagates; nothing is applied to
            // prefs.
            result = client.startTrial(PRODUCT_SLUG, MachineFingerprint.get(), customerEmail);
            lastTrialNetworkError = null;
        } catch (LicenseException e) {
            lastTrialNetworkError = e.reasonCode();
            throw e;
        }
        applyTrialResult(result);
        watchPendingTrial();
        return result.outcome();
    }

    // ── Pending-account confirmation ────────────────────────────────────────
    /** True when a trial is reserved but not confirmed yet. While pending, no
     *  entitlement is granted. */
    public boolean isTrialPending() {
        return "PENDING".equalsIgnoreCase(PREFS.get(KEY_TRIAL_STATUS, ""));
    }

    /**
     * Guards the single pending-trial poller; reset in the poller's finally so a later call can
     * start a new one.
     */
    private final AtomicBoolean pendingWatch = new AtomicBoolean();

    /** Start (at most one) background poller that re-checks the trial with the
     *  server until it is no longer pending. Polls every 30s for the first
     *  30 min, then every 5 min. */
    public void watchPendingTrial() {
        // No-op unless the trial is PENDING or a poller is already running.
        if (!isTrialPending() || !pendingWatch.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            try {
                while (isTrialPending()) {
                    long elapsed = System.currentTimeMillis() - start;
                    // 30 s for the first 30 minutes (about 60 polls), then every 5 minutes until
                    // the status leaves PENDING.
                    long iv = elapsed < 30L * 60_000 ? 30_000 : 5L * 60_000;
                    // Sleeps before each check, so the first refresh happens 30 s after start.
                    Thread.sleep(iv);
                    refreshTrial();
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } finally {
                pendingWatch.set(false);
            }
        }, "trial-pending-watch");
        // Daemon so the poller never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Re-check the trial immediately unless a license is stored. Safe to call
     *  repeatedly. */
    public CompletableFuture<Void> checkTrialNow() {
        return CompletableFuture.runAsync(() -> { if (!hasLicense()) refreshTrial(); });
    }

    /** Re-fetch the trial state from the server (no-op if no trial has been
     *  started locally). */
    private void refreshTrial() {
        // Only a trial with a stored status is re-fetched. A legacy start-only trial never reaches
        // the server from here.
        if (PREFS.get(KEY_TRIAL_STATUS, "").isEmpty()) return;
        LicenseClient.TrialResult result;
        try {
            result = client.validateTrial(PRODUCT_SLUG, MachineFingerprint.get());
            lastTrialNetworkError = null;           // server reachable
        } catch (LicenseException e) {
            // Transient (network, 5xx): keep the cached trial state.
            LOG.log(Level.FINE, "trial refresh failed: " + e.reasonCode(), e);
            lastTrialNetworkError = e.reasonCode();
            return;
        }
        applyTrialResult(result);
    }

    private void applyTrialResult(LicenseClient.TrialResult result) {
        if (result == null) return;
        switch (result.outcome()) {
            case PENDING_CONFIRMATION -> {
                // Reserved but NOT confirmed → grant nothing.
                PREFS.put(KEY_TRIAL_STATUS, "PENDING");
                PREFS.putLong(KEY_TRIAL_CHECKED_AT, Instant.now().getEpochSecond());
                PREFS.remove(KEY_ENTITLEMENT_TOKEN);   // nothing to verify while pending
            }
            case ALREADY_ACTIVE -> {
                PREFS.put(KEY_TRIAL_STATUS, "ACTIVE");
                // A response without expiry keeps the previously cached expiry.
                if (result.expiresAt() != null) {
                    PREFS.putLong(KEY_TRIAL_EXPIRES_AT, result.expiresAt().getEpochSecond());
                }
                PREFS.putLong(KEY_TRIAL_CHECKED_AT, Instant.now().getEpochSecond());
                storeToken(result.token());
                // We have a server-backed trial now; drop the legacy field.
                PREFS.remove(LEGACY_KEY_TRIAL_START);
            }
            case EXPIRED -> {
                PREFS.put(KEY_TRIAL_STATUS, "EXPIRED");
                PREFS.putLong(KEY_TRIAL_CHECKED_AT, Instant.now().getEpochSecond());
                PREFS.remove(KEY_ENTITLEMENT_TOKEN);
            }
            case CONVERTED, REVOKED -> {
                PREFS.put(KEY_TRIAL_STATUS, result.outcome().name());
                PREFS.putLong(KEY_TRIAL_CHECKED_AT, Instant.now().getEpochSecond());
                PREFS.remove(KEY_ENTITLEMENT_TOKEN);
            }
            case PRODUCT_NOT_FOUND, PRODUCT_NO_TRIAL, NO_TRIAL, UNKNOWN -> {
                // Trial not available / no trial row — don't show a trial.
                PREFS.put(KEY_TRIAL_STATUS, "NONE");
                PREFS.putLong(KEY_TRIAL_CHECKED_AT, Instant.now().getEpochSecond());
                PREFS.remove(KEY_ENTITLEMENT_TOKEN);
            }
            // Any other outcome leaves prefs as they were; the tier is still recomputed below.
            default -> { }
        }
        setEffective(computeEffectiveTier());
    }

    // ─── Tier resolution ─────────────────────────────────────────────────

    /** Effective tier from local state. A non-FREE claim from
     *  {@link #candidateTier()} is only honored when the stored entitlement
     *  token verifies; the token's tier is then used. A developer override
     *  ({@code -Dcullstack.tier.override=FREE|STANDARD|PRO}, logged at WARNING)
     *  applies only on a dev runtime with {@code -Dcullstack.dev=true}. */
    private Tier computeEffectiveTier() {
        // Developer override, locked to the development runtime and only
        // honored when cullstack.dev=true is also set, so an installed build
        // ignores it.
        if (isDevRuntime() && "true".equalsIgnoreCase(System.getProperty("cullstack.dev"))) {
            String ov = System.getProperty("cullstack.tier.override");
            if (ov != null && !ov.isBlank()) {
                try {
                    Tier forced = Tier.valueOf(ov.trim().toUpperCase());
                    LOG.warning("Tier OVERRIDE active for testing: " + forced
                            + " (-Dcullstack.tier.override, dev runtime only).");
                    return forced;
                } catch (IllegalArgumentException bad) {
                    LOG.warning("Ignoring invalid -Dcullstack.tier.override="
                            + ov + " (must be FREE / STANDARD / PRO)");
                }
            }
        }
        Tier claimed = candidateTier();
        if (claimed == Tier.FREE) {
            return Tier.FREE;
        }
        // Tamper-resistance: a PRO/STANDARD claim stored in plain user prefs is
        // only honored if it carries a valid, unexpired entitlement token.
        Tier verified = verifiedTokenTier();
        // The token's tier wins over the claimed one, so a cached PRO claim with a STANDARD token
        // yields STANDARD.
        if (verified == null) {
            LOG.fine("Entitlement token missing/invalid/expired; holding at FREE "
                    + "despite local claim of " + claimed);
            return Tier.FREE;
        }
        return verified;
    }

    /** The tier the local state claims before token verification: the cached
     *  license tier, or PRO for an active (or legacy) trial. */
    private Tier candidateTier() {
        if (hasLicense()) {
            // A missing cached tier parses as FREE.
            String tierName = PREFS.get(KEY_CACHED_TIER, Tier.FREE.name());
            return Tier.safeParse(tierName);
        }
        // No license. Trial?
        String trialStatus = PREFS.get(KEY_TRIAL_STATUS, "");
        long trialExpiresEpochSec = PREFS.getLong(KEY_TRIAL_EXPIRES_AT, 0L);
        long trialCheckedEpochSec = PREFS.getLong(KEY_TRIAL_CHECKED_AT, 0L);
        long legacyStartEpochSec = PREFS.getLong(LEGACY_KEY_TRIAL_START, 0L);
        long nowEpochSec = Instant.now().getEpochSecond();

        // Server said active + expiry in the future → PRO, as long as the
        // last successful trial check isn't too old.
        if ("ACTIVE".equals(trialStatus) && trialExpiresEpochSec > nowEpochSec) {
            long cacheAge = nowEpochSec - trialCheckedEpochSec;
            // 30 + 7 days = 37 days (3,196,800 s) without a successful trial check before an
            // unexpired trial drops to FREE.
            long maxAge = TRIAL_OFFLINE_GRACE.toSeconds() + VALIDATE_INTERVAL.toSeconds();
            // A never-checked trial (checked-at 0) has an age of the whole epoch span and resolves
            // to FREE.
            return cacheAge < maxAge ? Tier.PRO : Tier.FREE;
        }
        // Legacy fallback: trialStatus empty but a start timestamp exists.
        // Treat as active until LEGACY_TRIAL_LENGTH past the start.
        if (trialStatus.isEmpty() && legacyStartEpochSec > 0L) {
            Instant expiresAt = Instant.ofEpochSecond(legacyStartEpochSec)
                    .plus(LEGACY_TRIAL_LENGTH);
            if (Instant.now().isBefore(expiresAt)) {
                return Tier.PRO;
            }
        }
        return Tier.FREE;
    }

    /** Persist a signed entitlement token, overwriting any previous one. Null /
     *  blank clears it (so {@link #computeEffectiveTier()} stays at FREE). */
    private void storeToken(String token) {
        if (token == null || token.isBlank()) {
            PREFS.remove(KEY_ENTITLEMENT_TOKEN);
        } else {
            PREFS.put(KEY_ENTITLEMENT_TOKEN, token);
        }
    }

    /** Tier proven by the stored entitlement token for this machine, or null
     *  if it doesn't verify. Null ⇒ treated as FREE. */
    private Tier verifiedTokenTier() {
        String token = PREFS.get(KEY_ENTITLEMENT_TOKEN, "");
        // Bound to this machine's fingerprint, so a token copied from another machine returns
        // null.
        return EntitlementToken.verify(token, MachineFingerprint.get());
    }

    /** True only when the classes are loaded from a directory (the IDE /
     *  build output) rather than a packaged jar. */
    private static boolean isDevRuntime() {
        try {
            CodeSource cs =
                    LicenseService.class.getProtectionDomain().getCodeSource();
            // No code source means no location to test; treated as a packaged build.
            if (cs == null || cs.getLocation() == null) return false;
            java.net.URI uri = cs.getLocation().toURI();
            return Files.isDirectory(Path.of(uri));
        } catch (Exception e) {
            // Any failure, e.g. a non-file URI that Path.of rejects, counts as not a dev runtime.
            return false;
        }
    }

    private boolean shouldRevalidate() {
        long lastEpochSec = PREFS.getLong(KEY_LAST_VALIDATE_AT, 0L);
        // 7 days plus 0–2 days inclusive (nextLong bound 172,801 s), drawn fresh on each call, so
        // the threshold falls between 604,800 and 777,600 s.
        long baseSec = VALIDATE_INTERVAL.toSeconds()
                + ThreadLocalRandom.current().nextLong(VALIDATE_JITTER.toSeconds() + 1L);
        long nowEpochSec = Instant.now().getEpochSecond();
        // A missing timestamp (0) always exceeds the threshold, so revalidation runs.
        return (nowEpochSec - lastEpochSec) > baseSec;
    }

    private boolean isTerminalFailure(String reason) {
        return "LICENSE_REVOKED".equals(reason)
            || "LICENSE_REFUNDED".equals(reason)
            || "LICENSE_NOT_FOUND".equals(reason)
            || "MACHINE_NOT_ACTIVATED".equals(reason);
    }

    // ─── Helpers ────────────────────────────────────────────────────────

    private static String osTag() {
        String os = System.getProperty("os.name", "?").toLowerCase();
        if (os.contains("mac")) return "macos";
        if (os.contains("win")) return "windows";
        // Any OS name containing neither "mac" nor "win", including the "?" default, reports
        // "linux".
        return "linux";
    }

    private static String appVersion() {
        String v = LicenseService.class.getPackage().getImplementationVersion();
        // Without a jar manifest Implementation-Version, e.g. when running from build output,
        // reports "dev".
        return v != null ? v : "dev";
    }

    private static String defaultMachineLabel() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Any lookup failure falls back to this fixed label rather than failing activation.
            return "Unknown machine";
        }
    }
}
