/*
 * Keeps the app's connection profiles in one process-wide list, loaded from a JSON file on first
 * use and rewritten whole after every change. get() builds the single instance, whose constructor
 * runs load(); the public methods synchronize on that instance, and each change calls persist() to
 * write the full list. toMap and fromMap mirror each other: a profile becomes a flat map of
 * string, boolean and int values, with secret fields passed through SecretCipher on the way out
 * and back. Callers receive the stored profile objects themselves, so edits to them reach disk
 * only through a later save() or persist.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Json;
import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists cloud {@link ConnectionProfile}s to a JSON file in the user's home
 * ({@code ~/.cullstack/connections.json}). Secrets are encrypted at rest by
 * {@link SecretCipher}.
 */
public final class ConnectionStore {

    private static final Logger log = LoggerFactory.getLogger(ConnectionStore.class);
    /**
     * Both paths are fixed from the user.home property when the class loads.
     */
    private static final File STORE_FILE =
        new File(new File(System.getProperty("user.home"), ".cullstack"), "connections.json");
    /** Older FileManagerFX location; its connections are copied once if ours are absent. */
    private static final File LEGACY_STORE_FILE =
        new File(new File(System.getProperty("user.home"), ".filemanagerfx"), "connections.json");

    /**
     * Volatile so the double-checked read in get() sees a fully constructed store.
     */
    private static volatile ConnectionStore instance;

    /**
     * Double-checked locking: the unlocked read serves every call after the first, and the locked
     * re-check stops two racing first callers from each building a store and loading the file
     * twice.
     */
    public static ConnectionStore get() {
        ConnectionStore r = instance;
        if (r == null) {
            synchronized (ConnectionStore.class) {
                r = instance;
                if (r == null) { instance = r = new ConnectionStore(); }
            }
        }
        return r;
    }

    /**
     * Kept in insertion order and guarded by the instance monitor; save() moves a replaced profile
     * to the end, which shows only in autoConnectProfiles() because all() re-sorts.
     */
    private final List<ConnectionProfile> profiles = new ArrayList<>();

    private ConnectionStore() { load(); }

    /**
     * Sorts a copy by enum name, then by lowercased label, so a DROPBOX profile labelled "zed"
     * comes before an SFTP one labelled "alpha"; a null type keys as "" and sorts first.
     */
    public synchronized List<ConnectionProfile> all() {
        List<ConnectionProfile> out = new ArrayList<>(profiles);
        out.sort(Comparator
            .comparing((ConnectionProfile p) -> p.type == null ? "" : p.type.name())
            .thenComparing(p -> p.displayLabel().toLowerCase()));
        return out;
    }

    public synchronized ConnectionProfile byId(String id) {
        if (id == null) return null;
        // Linear scan by exact id; the object returned is the stored one, not a copy.
        for (ConnectionProfile p : profiles) if (id.equals(p.id)) return p;
        return null;
    }

    /** Add or update (by id) and persist. */
    public synchronized void save(ConnectionProfile profile) {
        if (profile == null) return;
        // Matching by id rather than by object lets a caller save a freshly built instance that
        // carries an existing id.
        ConnectionProfile existing = byId(profile.id);
        if (existing != null) profiles.remove(existing);
        profiles.add(profile);
        persist();
        // Drop the cached trash session for this profile.
        TrashService.forgetSession(profile.id);
    }

    public synchronized void delete(String id) {
        ConnectionProfile p = byId(id);
        // An unknown or null id leaves both the list and the file untouched.
        if (p == null) return;
        profiles.remove(p);
        persist();
    }

    /** Profiles flagged to reconnect automatically at startup. */
    public synchronized List<ConnectionProfile> autoConnectProfiles() {
        List<ConnectionProfile> out = new ArrayList<>();
        // Returned in list order, not sorted like all().
        for (ConnectionProfile p : profiles) if (p.autoConnect) out.add(p);
        return out;
    }

    /**
     * Runs only from the constructor, inside get()'s class lock and before the instance is
     * visible, so it fills profiles without the instance monitor.
     */
    private void load() {
        // One-time migration of connections written under the FileManagerFX name.
        if (!STORE_FILE.isFile() && LEGACY_STORE_FILE.isFile()) {
            try {
                File dir = STORE_FILE.getParentFile();
                if (dir != null) dir.mkdirs();
                // The copy runs only when the new file is absent, so it never overwrites; if it
                // fails, the warning is logged and the check below finds no file and leaves the
                // list empty.
                Files.copy(LEGACY_STORE_FILE.toPath(), STORE_FILE.toPath());
            } catch (IOException e) { log.warn("ConnectionStore legacy migration failed: " + e.getMessage()); }
        }
        // A missing file simply means no saved profiles.
        if (!STORE_FILE.isFile()) return;
        try {
            String json = Files.readString(STORE_FILE.toPath(), StandardCharsets.UTF_8);
            List<Object> raw = Json.parseArray(json);
            // Values with a "b64:" prefix are in an older form; they are
            // re-persisted through SecretCipher below.
            boolean hadSecrets = json.contains("\"b64:");
            for (Object o : raw) {
                @SuppressWarnings("unchecked")
                ConnectionProfile p = fromMap((Map<String, Object>) o);
                // fromMap returns null for entries whose type is empty or not an enum constant;
                // they are skipped here and, since persist() writes only the list, are left out of
                // the next write.
                if (p != null) profiles.add(p);
            }
            // The "b64:" test is a plain substring search over the whole text, and the rewrite is
            // skipped when nothing loaded.
            if (hadSecrets && !profiles.isEmpty()) {
                log.info("Re-saving connections with encrypted secrets.");
                persist();
            }
        } catch (IOException e) { log.warn("ConnectionStore load failed: " + e.getMessage()); }
    }

    /**
     * Writes the whole list to a sibling ".tmp" file and moves it over the store, so a failed
     * write leaves the previous file in place. Any IOException, including a filesystem refusing
     * ATOMIC_MOVE, is only logged; the in-memory list keeps the change.
     */
    private void persist() {
        try {
            File parent = STORE_FILE.getParentFile();
            if (parent != null) parent.mkdirs();
            List<Object> raw = new ArrayList<>();
            for (ConnectionProfile p : profiles) raw.add(toMap(p));
            // The temporary file sits in the store's own directory, so the move stays on one
            // filesystem.
            File tmp = new File(STORE_FILE.getParentFile(), STORE_FILE.getName() + ".tmp");
            Path tmpPath = tmp.toPath();
            Files.writeString(tmpPath, Json.array(raw), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // Owner-only before it replaces the store.
            SystemFiles.restrictToOwner(tmp);
            SystemFiles.restrictDirToOwner(parent);
            Files.move(tmpPath, STORE_FILE.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Applied again on the final path after the move.
            SystemFiles.restrictToOwner(STORE_FILE);
        } catch (IOException e) { log.error("ConnectionStore save failed: " + e.getMessage()); }
    }

    /**
     * Null strings are written as "" and str() reads them back as "", so a null field returns as
     * an empty string after a round trip; every key here must match the one read in fromMap.
     */
    private static Map<String, Object> toMap(ConnectionProfile p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("name", p.name == null ? "" : p.name);
        m.put("type", p.type == null ? "" : p.type.name());
        m.put("autoConnect", p.autoConnect);
        m.put("username", p.username == null ? "" : p.username);
        m.put("password", SecretCipher.encrypt(p.password));
        m.put("webdavUrl", p.webdavUrl == null ? "" : p.webdavUrl);
        m.put("webdavBypassSsl", p.webdavBypassSsl);
        m.put("sftpHost", p.sftpHost == null ? "" : p.sftpHost);
        m.put("sftpPort", p.sftpPort);
        m.put("sftpKeyFile", p.sftpKeyFile == null ? "" : p.sftpKeyFile);
        m.put("sftpKeyPassphrase", SecretCipher.encrypt(p.sftpKeyPassphrase));
        // A null auth mode is stored as "password", the same default fromMap gives an empty value.
        m.put("sftpAuthMode", p.sftpAuthMode == null ? "password" : p.sftpAuthMode);
        m.put("trashFolder", p.trashFolder == null ? "" : p.trashFolder);
        m.put("dropboxAccessToken", SecretCipher.encrypt(p.dropboxAccessToken));
        m.put("dropboxRefreshToken", SecretCipher.encrypt(p.dropboxRefreshToken));
        m.put("dropboxAccountName", p.dropboxAccountName == null ? "" : p.dropboxAccountName);
        m.put("oneDriveAccessToken", SecretCipher.encrypt(p.oneDriveAccessToken));
        m.put("oneDriveRefreshToken", SecretCipher.encrypt(p.oneDriveRefreshToken));
        m.put("oneDriveAccountName", p.oneDriveAccountName == null ? "" : p.oneDriveAccountName);
        m.put("googlePhotosAccessToken", SecretCipher.encrypt(p.googlePhotosAccessToken));
        m.put("googlePhotosRefreshToken", SecretCipher.encrypt(p.googlePhotosRefreshToken));
        m.put("googlePhotosAccountName", p.googlePhotosAccountName == null ? "" : p.googlePhotosAccountName);
        return m;
    }

    private static ConnectionProfile fromMap(Map<String, Object> m) {
        String id = str(m.get("id"));
        // A missing or blank id makes the constructor mint a new UUID, so such an entry gets a
        // different id on each load until the file is rewritten.
        ConnectionProfile p = new ConnectionProfile(id);
        p.name = str(m.get("name"));
        String type = str(m.get("type"));
        // valueOf is case-sensitive, so "sftp" or "" throws and the entry is dropped.
        try { p.type = ConnectionProfile.Type.valueOf(type); } catch (IllegalArgumentException e) { return null; }
        p.autoConnect = bool(m.get("autoConnect"));
        p.username = str(m.get("username"));
        p.password = SecretCipher.decrypt(str(m.get("password")));
        p.webdavUrl = str(m.get("webdavUrl"));
        p.webdavBypassSsl = bool(m.get("webdavBypassSsl"));
        p.sftpHost = str(m.get("sftpHost"));
        // Falls back to 22 when the port is missing or not numeric.
        p.sftpPort = intv(m.get("sftpPort"), 22);
        p.sftpKeyFile = str(m.get("sftpKeyFile"));
        p.sftpKeyPassphrase = SecretCipher.decrypt(str(m.get("sftpKeyPassphrase")));
        p.trashFolder = str(m.get("trashFolder"));
        String sftpAuth = str(m.get("sftpAuthMode"));
        p.sftpAuthMode = sftpAuth == null || sftpAuth.isEmpty() ? "password" : sftpAuth;
        p.dropboxAccessToken = SecretCipher.decrypt(str(m.get("dropboxAccessToken")));
        p.dropboxRefreshToken = SecretCipher.decrypt(str(m.get("dropboxRefreshToken")));
        p.dropboxAccountName = str(m.get("dropboxAccountName"));
        p.oneDriveAccessToken = SecretCipher.decrypt(str(m.get("oneDriveAccessToken")));
        p.oneDriveRefreshToken = SecretCipher.decrypt(str(m.get("oneDriveRefreshToken")));
        p.oneDriveAccountName = str(m.get("oneDriveAccountName"));
        p.googlePhotosAccessToken = SecretCipher.decrypt(str(m.get("googlePhotosAccessToken")));
        p.googlePhotosRefreshToken = SecretCipher.decrypt(str(m.get("googlePhotosRefreshToken")));
        p.googlePhotosAccountName = str(m.get("googlePhotosAccountName"));
        return p;
    }

    /** Delete every stored secret (password / SFTP passphrase / all OAuth tokens)
     *  and persist, leaving profiles in place but logged out. */
    public synchronized void clearAllSecrets() {
        for (ConnectionProfile p : profiles) {
            p.password = "";
            p.sftpKeyPassphrase = "";
            p.dropboxAccessToken = "";
            p.dropboxRefreshToken = "";
            p.oneDriveAccessToken = "";
            p.oneDriveRefreshToken = "";
            p.googlePhotosAccessToken = "";
            p.googlePhotosRefreshToken = "";
        }
        persist();
    }

    /**
     * Missing keys read as "" rather than null.
     */
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    private static boolean bool(Object o) {
        if (o instanceof Boolean b) return b;
        // Accepts a JSON boolean or any casing of the string "true"; everything else, null
        // included, is false.
        return "true".equalsIgnoreCase(str(o));
    }
    private static int intv(Object o, int def) {
        if (o instanceof Number n) return n.intValue();
        // A Number is truncated by intValue (22.9 gives 22); text is trimmed first, so " 2222 "
        // gives 2222, while "abc" or "" falls back to def.
        try { return Integer.parseInt(str(o).trim()); } catch (NumberFormatException e) { return def; }
    }
}
