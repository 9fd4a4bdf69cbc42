/*
 * Keeps secrets in private SharedPreferences under a "v." key prefix. Each value is sealed by
 * KeyVault with the key name as associated data, then stored as Base64. The session token is also
 * held in a volatile memory cache, and listeners are notified when set() changes it. The same file
 * holds a wifi-only flag and the list of https API hosts, which decides whether a URL may receive
 * the token. init() must run before any other method, or the preferences lookup throws.
 */
package com.telriro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Tokens, hôtes API et réglage réseau
 * (SharedPreferences privées + chiffrement via KeyVault).
 */
public final class SecureStore {

    public static final SecureStore INSTANCE = new SecureStore();

    private static final String FILE = "telriro_secure";

    // Écouteurs notifiés à chaque changement du token de session.
    private static final CopyOnWriteArraySet<Function1<String, Unit>> tokenListeners =
            new CopyOnWriteArraySet<>();

    /**
     * Returns the live set itself, so callers register or unregister listeners directly.
     * Copy-on-write lets set() iterate it while another thread modifies it.
     */
    public CopyOnWriteArraySet<Function1<String, Unit>> getTokenListeners() {
        return tokenListeners;
    }

    // Initialisé une fois par TelriroApplication.
    private static Context context;

    /**
     * Keeps the application context rather than the one passed in, so the static field never pins
     * an Activity.
     */
    public void init(Context context) {
        SecureStore.context = context.getApplicationContext();
    }

    /**
     * Filled by get() and set(), and cleared by remove("session"). It is volatile so a token
     * written on one thread is seen by request threads.
     */
    private static volatile String cachedToken;

    private SecureStore() {
    }

    /**
     * Looks the file up on every call. When init() has not run, this throws instead of returning
     * null.
     */
    private SharedPreferences prefs() {
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ── Token (chiffrement + AAD de clé)

    public void remove(String key) {
        // Removing "session" deletes "v.session" and drops the cache, so the next get() reads
        // preferences and returns null.
        prefs().edit().remove("v." + key).apply();
        if ("session".equals(key)) {
            cachedToken = null;
        }
    }

    /**
     * Token rotatif renvoyé par l’API (header x-telriro-token) : persisté
     * pour que le prochain lancement l’envoie.
     */
    public void rotated(String newToken) {
        // Null means the response carried no token header, so nothing changes.
        if (newToken == null) return;
        /* Garde de forme : n'accepter que le format attendu (base64url,
           20 à 100 caractères). */
        if (!Pattern.matches("^[A-Za-z0-9_-]{20,100}$", newToken)) {
            return;
        }
        // Skips re-sealing and re-notifying when the server echoes the token already held.
        if (Intrinsics.areEqual(newToken, cachedToken)) return;
        // A sealing failure is swallowed, so the request carrying the header still succeeds and
        // the previously stored token stays in place.
        try {
            set("session", newToken);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hôtes API par défaut, utilisés tant qu'aucune liste n'est enregistrée.
     */
    private static final String LEGACY_BASES =
            "https://api-one.example,https://api-two.example";

    /**
     * For "session" the cache answers first. Otherwise the stored text is Base64-decoded and
     * opened with the same label and associated data that set() used.
     */
    public String get(String key) {
        if ("session".equals(key)) {
            String token = cachedToken;
            if (token != null) {
                return token;
            }
        }
        String raw = prefs().getString("v." + key, null);
        if (raw == null) return null;
        try {
            String where = "telriro.secrets.v1";
            byte[] sealed = Base64.decode(raw, Base64.NO_WRAP);
            byte[] aad = key.getBytes(StandardCharsets.UTF_8);
            // The key's UTF-8 bytes are the associated data, so a value sealed under "session"
            // fails to open if read under any other key.
            byte[] pt = KeyVault.INSTANCE.open(where, sealed, aad);
            String value = new String(pt, StandardCharsets.UTF_8);
            if ("session".equals(key)) {
                cachedToken = value;
            }
            return value;
        } catch (Exception e) {
            // Any decode or open failure deletes the entry and returns null. A damaged value then
            // reads as absent instead of failing on every call.
            prefs().edit().remove("v." + key).apply();
            return null;
        }
    }

    public String getToken() {
        return get("session");
    }

    /**
     * KeyVault errors propagate before anything is written, so a failed set leaves the old value
     * and the cache untouched.
     */
    public void set(String key, String value) throws KeyVault.VaultException {
        String where = "telriro.secrets.v1";
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] aad = key.getBytes(StandardCharsets.UTF_8);
        byte[] ct = KeyVault.INSTANCE.seal(where, data, aad);
        prefs().edit().putString("v." + key, Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
        // Listeners run only on an actual change of the session token, on the caller's thread,
        // after the edit has been queued.
        if ("session".equals(key) && !Intrinsics.areEqual(cachedToken, value)) {
            cachedToken = value;
            // Notifie les écouteurs du nouveau token.
            for (Function1<String, Unit> l : SecureStore.tokenListeners) {
                l.invoke(value);
            }
        }
    }

    // ── Réseau

    public boolean getWifiOnly() {
        return prefs().getBoolean("wifiOnly", false);
    }

    public void setWifiOnly(boolean value) {
        prefs().edit().putBoolean("wifiOnly", value).apply();
    }

    // ── Hôtes autorisés

    public List<String> getBases() {
        String stored = prefs().getString("bases", null);
        if (stored != null) {
            List<String> parts = Arrays.asList(stored.split("\n", -1));
            List<String> kept = new ArrayList<>();
            for (String part : parts) {
                if (part.startsWith("https://")) {
                    kept.add(part);
                }
            }
            return kept;
        }
        // The defaults are comma-separated and apply only while no "bases" entry exists.
        return Arrays.asList(LEGACY_BASES.split(",", -1));
    }

    /**
     * Compare le nom d'hôte exact (pas un préfixe) avec ceux des bases
     * autorisées.
     */
    public boolean isApiHost(String urlStr) {
        String host = null;
        try {
            String h = new URI(urlStr).getHost();
            host = h != null ? h.toLowerCase(Locale.ROOT) : null;
        } catch (Exception ignored) {
        }
        if (host == null) return false;
        for (String b : getBases()) {
            try {
                // A malformed base is skipped without ending the search.
                String h = new URI(b).getHost();
                String bh = h != null ? h.toLowerCase(Locale.ROOT) : null;
                if (Intrinsics.areEqual(bh, host)) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public void setBases(List<String> value) {
        List<String> https = new ArrayList<>();
        for (String b : value) {
            if (b.startsWith("https://")) https.add(b);
        }
        if (https.isEmpty()) return; // on ne détruit jamais le jeu de base
        // Joined with newlines to match the split in getBases().
        prefs().edit().putString("bases", String.join("\n", https)).apply();
    }
}
