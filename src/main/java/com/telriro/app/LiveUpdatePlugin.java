/*
 * Keeps a downloaded copy of the app's web layer under the app's private files directory and
 * decides, at each process start, which copy the Capacitor bridge serves: the embedded one or a
 * numbered downloaded layer. All state lives in one private preference file as integer ids
 * (current, previous, trial, and staged, where -1 means go back to the embedded layer), along with
 * a list of bad ids, a report queue and check timestamps; sequences that read and then write these
 * ids hold `lock` and use synchronous commits. A single worker thread asks each configured server
 * for the update description, applies revocations, verifies a signed manifest, downloads and
 * unpacks the archive with per-file hashes, then renames it into place as the staged layer. The
 * next start, or apply, turns staged into trial; the page must call ready to make it current, and
 * failed, a second start or the watchdog abandons it instead. Each outcome is queued as a report
 * and posted to the server later.
 */
package com.telriro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.ComponentActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

/**
 * Mise à jour live de la couche web, sans App Store.
 *
 * Une nouvelle couche web est téléchargée et posée à côté de la couche servie, puis servie
 * au prochain lancement, ou tout de suite sur demande (apply).
 *
 * Après un lancement sur cette couche, elle est en « essai » jusqu'à ce que la page la confirme
 * saine (ready) ; si elle plante, ou si personne ne confirme, on revient à la couche courante.
 *
 * Le manifeste envoyé par le serveur est signé (ECDSA) ; les fichiers sont vérifiés un à un
 * par empreinte avant d'être acceptés.
 */
@CapacitorPlugin(name = "TelriroLive")
public final class LiveUpdatePlugin extends Plugin {

    /**
     * Private preference file that holds every id, the bad list, the report queue, the interval,
     * lastCheck, lastError, the device identifier and the binary marker.
     */
    private static final String PREFS = "telriro_ota";
    /**
     * Preference file and key that persistPath writes the served directory into; Capacitor reads
     * serverBasePath at start-up, and an empty value makes it serve the embedded layer.
     */
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_PATH = "serverBasePath";

    /**
     * Accepts only relative names of 1 to 200 characters drawn from letters, digits, dot,
     * underscore, hyphen and slash, with no leading slash, no empty segment and no "." or ".."
     * segment; "js/app.js" passes, while "../x", "/x" and "a//b" fail.
     */
    private static final Pattern SAFE_PATH =
        Pattern.compile("^(?!/)(?!.*//)(?!.*(?:^|/)\\.\\.?(?:/|$))[A-Za-z0-9._\\-/]{1,200}$");

    /**
     * 40 MiB (41,943,040 bytes) caps both the size the manifest announces and the bytes the
     * download accepts; 60 MiB caps the total bytes written while unpacking, counted as they are
     * read.
     */
    private static final long MAX_BUNDLE = 40L * 1024 * 1024;
    private static final long MAX_UNPACKED = 60L * 1024 * 1024;
    /**
     * Delay after which a trial that ready has not confirmed is abandoned, provided the activity
     * is in the foreground at that moment.
     */
    private static final long WATCHDOG_MS = 30_000;

    // ── État ──────────────────────────────────────────────────────────────────

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Watchdog runs and web view reloads are posted through this handler to the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards read-modify-write sequences on the preference ids, which run on the main thread, on
     * the worker and inside plugin calls.
     */
    private final Object lock = new Object();
    private volatile boolean syncing = false;
    /**
     * At most one pending timeout; startWatchdog cancels the previous runnable before it posts a
     * new one.
     */
    private Runnable watchdog;
    /**
     * Static, so it survives a second plugin load within the same process; startOfProcess then
     * runs only once per process.
     */
    private static volatile boolean bootCounted = false;

    // ── Cycle de vie ──────────────────────────────────────────────────────────

    @Override
    public void load() {
        // Creates the random device identifier up front, so every later request and report carries
        // the same value.
        device();
        synchronized (lock) {
            String binary = binary();
            // Changement de binaire : les couches téléchargées ne sont plus valables.
            if (!Objects.equals(prefs().getString("binary", null), binary)) {
                // A different version code or version name resets every id and drops the bad list,
                // so the new binary starts on its embedded layer; the values are committed before
                // the directories are cleared.
                prefs().edit()
                    .putString("binary", binary)
                    .putInt("current", 0).putInt("previous", 0)
                    .putInt("trial", 0).putInt("trialBoots", 0).putInt("staged", 0)
                    .remove("bad").commit();
                FilesKt.deleteRecursively(bundlesDir());
                FilesKt.deleteRecursively(tmpDir());
                // An empty path makes the bridge serve the embedded layer on this start.
                persistPath("");
            } else if (!bootCounted) {
                // First load in this process: the served layer is chosen here.
                startOfProcess();
            } else if (prefs().getInt("trial", 0) > 0) {
                // A later load in the same process does not count a new start; it only re-arms the
                // watchdog, because this plugin instance has no pending runnable.
                startWatchdog();
            }
            bootCounted = true;
        }
        // Première vérification peu après le lancement, sans gêner le démarrage.
        main.postDelayed(() -> sync(false, null), 6_000);
    }

    /**
     * Decides the served layer in priority order: a running trial, a pending return to the
     * embedded layer (-1), a valid staged layer, and otherwise the current layer.
     */
    private void startOfProcess() {
        int trial = prefs().getInt("trial", 0);
        int staged = prefs().getInt("staged", 0);

        if (trial > 0) {
            // Promotion sets trialBoots to 1, so the next process start computes 2 and abandons
            // the trial; for example, staged 7 is promoted, the app is killed before ready, and
            // the next start reports "not_confirmed".
            int boots = prefs().getInt("trialBoots", 0) + 1;
            if (boots > 1 || !valid(trial)) {
                // Passes false for reload, so only the persisted path changes and nothing is
                // reloaded.
                abandonTrial("not_confirmed", false);
                return;
            }
            prefs().edit().putInt("trialBoots", boots).commit();
            startWatchdog();
            return;
        }

        // Applies the return to the embedded layer by zeroing current; previous is left unchanged.
        if (staged == -1) {
            prefs().edit().putInt("current", 0).putInt("staged", 0).commit();
            persistPath("");
            return;
        }

        // The staged layer becomes the trial with one start counted, and the watchdog then waits
        // for ready.
        if (staged > 0 && valid(staged)) {
            prefs().edit()
                .putInt("trial", staged).putInt("trialBoots", 1).putInt("staged", 0)
                .commit();
            persistPath(dirOf(staged).getAbsolutePath());
            startWatchdog();
            return;
        }

        // Rien de nouveau : on sert la couche courante (ou la couche embarquée).
        int current = prefs().getInt("current", 0);
        // A current layer whose files are gone falls back to the embedded layer rather than
        // pointing the bridge at a missing directory.
        if (current > 0 && !valid(current)) {
            prefs().edit().putInt("current", 0).commit();
            current = 0;
        }
        // Also clears a staged id that failed validation.
        prefs().edit().putInt("staged", 0).commit();
        persistPath(current > 0 ? dirOf(current).getAbsolutePath() : "");
    }

    /**
     * Each run does nothing once no trial remains; if the activity's lifecycle state is at least
     * RESUMED it abandons the trial, and otherwise it checks again 30 s later, so time spent in
     * the background does not use up the delay.
     */
    private void startWatchdog() {
        if (watchdog != null) main.removeCallbacks(watchdog);
        watchdog = new Runnable() {
            @Override public void run() {
                if (prefs().getInt("trial", 0) == 0) return;
                ComponentActivity activity = getActivity();
                boolean up = activity != null
                    && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                if (up) {
                    // Taken here because this runs on the main thread outside load and ready, and
                    // abandonTrial reads and writes several ids.
                    synchronized (lock) { abandonTrial("timeout", true); }
                } else {
                    main.postDelayed(this, WATCHDOG_MS);
                }
            }
        };
        main.postDelayed(watchdog, WATCHDOG_MS);
    }

    // Abandonne l'essai en cours : la couche est marquée mauvaise, effacée, et la couche
    // courante (ou embarquée) est de nouveau servie.
    private void abandonTrial(String reason, boolean reload) {
        // Callers hold `lock`; the function does nothing when no trial is running, so a late
        // failed call or watchdog run after ready has no effect.
        int trial = prefs().getInt("trial", 0);
        if (trial == 0) return;
        if (watchdog != null) main.removeCallbacks(watchdog);
        // Recording the id as bad keeps check from staging this layer again.
        markBad(trial);
        int current = prefs().getInt("current", 0);
        // Current is checked again, so a missing directory falls back to the embedded layer (0).
        if (current <= 0 || !valid(current)) current = 0;
        prefs().edit()
            .putInt("trial", 0).putInt("trialBoots", 0).putInt("current", current)
            .commit();
        FilesKt.deleteRecursively(dirOf(trial));
        // Without its metadata file the id no longer passes valid.
        metaOf(trial).delete();
        queueReport(trial, "failed", reason);
        // Persists the fallback path; when reload is true it also reloads the web view now.
        serve(current, reload);
    }

    // ── Contrat avec la page ──────────────────────────────────────────────────

    @PluginMethod
    public void info(PluginCall call) {
        // Returns the same snapshot that sync and ready return.
        call.resolve(state());
    }

    @PluginMethod
    public void sync(PluginCall call) {
        boolean force = Objects.equals(call.getBoolean("force", Boolean.FALSE), Boolean.TRUE);
        // force bypasses only the interval throttle inside the worker task.
        sync(force, call);
    }

    @PluginMethod
    public void ready(PluginCall call) {
        // Confirms the running trial; with no trial it only returns the state, so repeated calls
        // are harmless.
        synchronized (lock) {
            int trial = prefs().getInt("trial", 0);
            if (trial > 0) {
                if (watchdog != null) main.removeCallbacks(watchdog);
                // The old current becomes previous, which gives a revocation of the new layer
                // something to fall back to.
                int current = prefs().getInt("current", 0);
                // La précédente (pas la couche embarquée) pour un retour arrière.
                prefs().edit()
                    .putInt("previous", current).putInt("current", trial)
                    .putInt("trial", 0).putInt("trialBoots", 0)
                    .commit();
                persistPath(dirOf(trial).getAbsolutePath());
                // Queued only on confirmation, so the server hears "installed" once per trial.
                queueReport(trial, "installed", "");
                // Runs after the ids are updated, so the directories kept are exactly the new
                // current, previous and staged layers.
                cleanup();
            }
        }
        call.resolve(state());
    }

    @PluginMethod
    public void failed(PluginCall call) {
        String reason = call.getString("reason", null);
        // With no reason given, "boot" is used.
        String safe = StringsKt.take(reason == null ? "boot" : reason, 120);
        synchronized (lock) {
            // reload is true, so the failing page is replaced at once by the current or embedded
            // layer.
            abandonTrial("boot_error: " + safe, true);
        }
        call.resolve(state());
    }

    @PluginMethod
    public void apply(PluginCall call) {
        // Switches at once instead of waiting for the next start; it uses the same rules as
        // startOfProcess.
        synchronized (lock) {
            int staged = prefs().getInt("staged", 0);
            // The reply is sent before the reload is posted, because the reload replaces the page
            // that made the call.
            if (staged == -1) {
                prefs().edit().putInt("current", 0).putInt("staged", 0).commit();
                JSObject r = new JSObject();
                r.put("applied", true);
                call.resolve(r);
                serve(0, true);
                return;
            }
            // The page that serve loads must call ready within the watchdog delay, or it is rolled
            // back like a trial started at launch.
            if (staged > 0 && valid(staged)) {
                prefs().edit()
                    .putInt("trial", staged).putInt("trialBoots", 1).putInt("staged", 0)
                    .commit();
                JSObject r = new JSObject();
                r.put("applied", true);
                call.resolve(r);
                startWatchdog();
                serve(staged, true);
                return;
            }
            // Nothing staged, or the staged files are missing: the reply is applied false and the
            // state is unchanged.
            JSObject r = new JSObject();
            r.put("applied", false);
            call.resolve(r);
        }
    }

    // ── Vérification ──────────────────────────────────────────────────────────

    private void sync(boolean force, PluginCall call) {
        // When disabled, no work is queued; only an explicit call gets a reply.
        if (!enabled()) {
            if (call != null) {
                JSObject r = new JSObject();
                r.put("status", "disabled");
                call.resolve(r);
            }
            return;
        }
        if (syncing) {
            if (call != null) {
                JSObject r = new JSObject();
                r.put("status", "busy");
                call.resolve(r);
            }
            return;
        }
        syncing = true;
        // Every network and disk step runs on this single-thread executor, so checks, installs and
        // report flushes never overlap.
        worker.execute(() -> {
            try {
                // Pending reports are sent first, even when the check itself is then skipped.
                flushReports();
                // The default is 6 hours (21,600,000 ms) with a floor of 15 minutes (900,000 ms);
                // a server value of 60,000 is stored but still acts as 900,000.
                long interval = Math.max(prefs().getLong("interval", 6 * 3_600_000L), 15 * 60_000L);
                long last = prefs().getLong("lastCheck", 0);
                if (!force && System.currentTimeMillis() - last < interval) {
                    if (call != null) {
                        JSObject r = new JSObject();
                        r.put("status", "skipped");
                        r.put("state", state());
                        call.resolve(r);
                    }
                    return;
                }
                String status = check();
                // lastCheck moves only after check returns normally, so a failed check is retried
                // on the next sync whatever the interval; apply writes the values asynchronously.
                prefs().edit().putLong("lastCheck", System.currentTimeMillis()).putString("lastError", "").apply();
                if (call != null) {
                    JSObject r = new JSObject();
                    r.put("status", status);
                    r.put("state", state());
                    call.resolve(r);
                }
            } catch (Exception error) {
                // The error text is kept for state(), so the page can show why the last check
                // failed.
                prefs().edit().putString("lastError", StringsKt.take(error.getMessage() != null ? error.getMessage() : "erreur", 200)).apply();
                if (call != null) {
                    String message = error.getMessage();
                    // Only an explicit call is rejected; the automatic check after launch fails
                    // silently.
                    call.reject(message != null ? message : "La vérification des mises à jour a échoué.");
                }
            } finally {
                syncing = false;
            }
        });
    }

    /**
     * Returns "none", "revoked", "staged" or "current"; network or parsing failures propagate to
     * sync as exceptions.
     */
    private String check() throws Exception {
        Pair<String, JSONObject> fetched = fetchUpdate();
        // Holds the server base that answered and the parsed body that fetchUpdate returned.
        String base = fetched.getFirst();
        JSONObject update = fetched.getSecond();

        // The server can change the polling interval; a value of 0 or an absent one keeps the
        // stored interval.
        long interval = update.optLong("checkIntervalMs", 0);
        if (interval > 0) prefs().edit().putLong("interval", interval).apply();

        JSONObject web = update.optJSONObject("web");
        // A response with no web section changes nothing.
        if (web == null) return "none";

        // 1. Révocations : la couche en attente révoquée est effacée, la couche servie
        //    révoquée est remplacée par la précédente ou par la couche embarquée.
        JSONArray revokedIds = web.optJSONArray("revoked");
        Set<Integer> revoked;
        if (revokedIds != null) {
            Set<Integer> ids = new LinkedHashSet<>();
            // optInt turns a non-numeric entry into 0, which never matches a stored positive id.
            for (int i = 0; i < revokedIds.length(); i++) ids.add(revokedIds.optInt(i));
            revoked = ids;
        } else {
            revoked = Collections.emptySet();
        }

        synchronized (lock) {
            int staged = prefs().getInt("staged", 0);
            // A revoked staged layer is dropped before it is ever served.
            if (staged > 0 && revoked.contains(staged)) {
                prefs().edit().putInt("staged", 0).commit();
                FilesKt.deleteRecursively(dirOf(staged));
                metaOf(staged).delete();
            }
            int current = prefs().getInt("current", 0);
            // Skipped while a trial runs; the fallback is staged, not served, and takes effect on
            // the next start or apply: with current 12 revoked and previous 9 valid, 9 is staged;
            // with no usable previous, -1 is staged.
            if (current > 0 && revoked.contains(current) && prefs().getInt("trial", 0) == 0) {
                markBad(current);
                queueReport(current, "revoked", "");
                int previous = prefs().getInt("previous", 0);
                int fallback = (previous > 0 && !revoked.contains(previous) && valid(previous)) ? previous : 0;
                prefs().edit().putInt("staged", fallback > 0 ? fallback : -1).commit();
                notifyStaged();
                // Returns before the target is looked at, so a new target in the same response
                // waits for the next check.
                return "revoked";
            }
        }

        // 2. Mode.
        String mode = web.optString("mode");
        JSONObject target = web.optJSONObject("target");

        if (target == null) {
            if (Objects.equals(mode, "builtin")) {
                // Retour à la couche embarquée.
                synchronized (lock) {
                    // Stages the return to the embedded layer only when a downloaded layer is
                    // current and that return is not already staged; otherwise the result is
                    // "none".
                    if (prefs().getInt("current", 0) > 0 && prefs().getInt("staged", 0) != -1) {
                        prefs().edit().putInt("staged", -1).commit();
                        notifyStaged();
                        return "staged";
                    }
                }
            }
            // Sinon on ne touche à rien.
            return "none";
        }

        // 3. La cible n'est prise que si elle diffère de la couche servie (l'essai compte
        //    comme servi) et de celle en attente, et qu'elle n'est pas marquée mauvaise.
        int id = target.optInt("id");
        synchronized (lock) {
            int served = prefs().getInt("trial", 0);
            if (served <= 0) served = prefs().getInt("current", 0);
            // A running trial counts as the served layer; for example, with current 12 and no
            // trial, target 12 gives "current", and so does any id on the bad list.
            if (id <= 0 || id == served || id == prefs().getInt("staged", 0) || bad().contains(id)) {
                return "current";
            }
            // A layer already on disk, such as a previous one, is staged without a new download.
            if (valid(id)) {
                prefs().edit().putInt("staged", id).commit();
                notifyStaged();
                return "staged";
            }
        }
        // Runs outside the lock because the download can be long; install takes the lock only for
        // the final swap. A layer older than the embedded one is only marked bad, as for "current".
        install(base, target);
        return bad().contains(id) ? "current" : "staged";
    }

    /**
     * Each refusal leaves every id unchanged: a failed check throws an IllegalStateException with
     * its message, and I/O failures propagate too, so sync records either in lastError; only a
     * layer older than the embedded one returns quietly, after marking it bad.
     */
    private void install(String base, JSONObject target)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String manifestJson = target.optString("manifest");
        String signature = target.optString("signature");
        // The exact string that was received is verified, then parsed, so the checked bytes are
        // the ones used.
        if (manifestJson.length() == 0 || !verifySignature(manifestJson, signature)) {
            throw new IllegalStateException("Signature du paquet invalide : installation refusée.");
        }
        JSONObject manifest = new JSONObject(manifestJson);
        int id = manifest.optInt("id");
        long size = manifest.optLong("size");
        String sha256 = manifest.optString("sha256").toLowerCase(Locale.ROOT);
        JSONObject files = manifest.optJSONObject("files");
        if (files == null) {
            throw new IllegalStateException("Manifeste incomplet.");
        }

        // Requires the format "telriro-web/1", a positive id, and the same id inside the signed
        // manifest as in the unsigned target.
        if (!Objects.equals(manifest.optString("format"), "telriro-web/1")
                || id != target.optInt("id") || id <= 0) {
            throw new IllegalStateException("Manifeste inattendu.");
        }
        // An absent minNative counts as this binary's NATIVE_LEVEL, the native value it sends;
        // anything higher waits for a newer binary.
        if (manifest.optInt("minNative", BuildConfig.NATIVE_LEVEL) > BuildConfig.NATIVE_LEVEL) {
            throw new IllegalStateException("Cette version demande une mise à jour de l'application.");
        }
        // The size must lie in (0, 40 MiB], and the hash must be exactly 64 hex digits after the
        // lowercasing above, so uppercase hex in the manifest is accepted.
        if (size <= 0 || size > MAX_BUNDLE || !Pattern.compile("^[0-9a-f]{64}$").matcher(sha256).matches()) {
            throw new IllegalStateException("Taille ou empreinte du paquet invalide.");
        }

        // Jamais reculer par rapport à la couche embarquée : la signature du manifeste
        // prouve qu'il vient du serveur, pas qu'il est récent.
        String builtAt = manifest.optString("builtAt");
        String embeddedBuiltAt = embedded().optString("builtAt");
        // compareTo works on strings, so builtAt values must sort in time order as text; an empty
        // embedded value disables the check, and an older layer is marked bad so it is never
        // fetched again.
        if (embeddedBuiltAt.length() > 0 && builtAt.compareTo(embeddedBuiltAt) < 0) {
            synchronized (lock) { markBad(id); }
            return;
        }

        // Named by id, so an interrupted download of the same layer resumes on a later check.
        File part = new File(tmpDir(), id + ".part");
        download(base + "/api/app/web/" + id + ".zip", part, size);
        if (!Objects.equals(sha256(part), sha256)) {
            // A file whose hash differs is deleted, so the next attempt downloads it from the
            // start.
            part.delete();
            throw new IllegalStateException("Paquet altéré (empreinte différente).");
        }

        // Décompression : chemins validés, taille totale bornée à l'écriture (sans se fier à
        // ce que l'archive annonce), empreinte vérifiée fichier par fichier.
        File stage = new File(tmpDir(), "stage-" + id);
        // Cleared and recreated, so leftovers from an earlier failed attempt cannot mix into this
        // one.
        FilesKt.deleteRecursively(stage);
        stage.mkdirs();
        // The trailing separator stops a sibling such as "stage-70" from passing the check meant
        // for "stage-7".
        String prefix = stage.getCanonicalPath() + File.separator;
        try {
            Set<String> seenPaths = new HashSet<>();
            long unpacked = 0;

            try (ZipFile zip = new ZipFile(part)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Directory entries are skipped; the parent directories come from the file
                    // paths.
                    if (entry.isDirectory()) continue;
                    String name = entry.getName();
                    // A repeated name is refused; otherwise it could overwrite a file that has
                    // already been verified.
                    if (!SAFE_PATH.matcher(name).matches() || !seenPaths.add(name)) {
                        throw new IOException("Chemin refusé dans le paquet.");
                    }
                    // Every file in the archive must be listed in the manifest with a non-empty
                    // hash.
                    String expected = files.optString(name, "");
                    if (expected.length() == 0) throw new IOException("Fichier inattendu dans le paquet : " + name);

                    File out = new File(stage, name);
                    // The canonical path resolves the name on disk and must still lie inside the
                    // stage directory.
                    if (!out.getCanonicalPath().startsWith(prefix)) throw new IOException("Chemin refusé dans le paquet.");
                    File parent = out.getParentFile();
                    if (parent != null) parent.mkdirs();

                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) >= 0) {
                            // Counts the bytes actually read across all entries, not the sizes the
                            // archive declares; an archive holding 61 MiB fails on the read that
                            // passes 62,914,560 bytes.
                            unpacked += read;
                            if (unpacked > MAX_UNPACKED) throw new IOException("Paquet trop volumineux une fois décompressé.");
                            digest.update(buffer, 0, read);
                            fos.write(buffer, 0, read);
                        }
                        // Flushed to disk before the rename, so a staged layer never holds files
                        // only partly written.
                        fos.getFD().sync();
                    }
                    String actual = sha256(digest.digest());
                    // actual is lowercase hex, so each hash in the files map must also be
                    // lowercase to match.
                    if (!actual.equals(expected)) throw new IOException("Fichier altéré : " + name);
                }
                // With every entry listed and no duplicates, an equal count means every listed
                // file appeared exactly once.
                if (seenPaths.size() != files.length()) throw new IOException("Paquet incomplet.");
                // index.html is the same file valid() later requires.
                if (!new File(stage, "index.html").isFile()) throw new IOException("Paquet sans index.html.");
            }

            synchronized (lock) {
                File layer = dirOf(id);
                FilesKt.deleteRecursively(layer);
                metaOf(id).delete();
                // The stage and bundles directories both sit under the same ota root; if the
                // rename fails, the catch below removes the stage.
                if (!stage.renameTo(layer)) throw new IOException("Installation impossible (espace disque ?).");
                File metaFile = metaOf(id);
                JSONObject meta = new JSONObject();
                meta.put("id", id);
                meta.put("version", manifest.optString("version"));
                meta.put("builtAt", builtAt);
                String notes = target.optString("notes");
                meta.put("notes", StringsKt.take(notes, 4000));
                meta.put("sha256", sha256);
                // The metadata is written after the directory is in place, and valid() needs both,
                // so the layer only counts as valid once it is complete.
                FilesKt.writeText(metaFile, meta.toString(), StandardCharsets.UTF_8);
                // Set last, under the lock, so no reader sees a staged id whose files are missing.
                prefs().edit().putInt("staged", id).commit();
            }
        } catch (Exception error) {
            // On failure the stage is removed but the .part file is kept, so a retry finds its
            // full length and only rehashes it.
            FilesKt.deleteRecursively(stage);
            throw error;
        }
        // The archive is deleted only after a successful install.
        part.delete();
        notifyStaged();
    }

    // ── La couche embarquée ───────────────────────────────────────────────────

    private JSONObject embedded() {
        // Reads public/web.json from the assets; any failure gives an empty object, so version and
        // builtAt then read as empty strings.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getContext().getAssets().open("public/web.json"), StandardCharsets.UTF_8), 8192)) {
            String text = TextStreamsKt.readText(reader);
            return new JSONObject(text);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    // ── API ───────────────────────────────────────────────────────────────────

    private Pair<String, JSONObject> fetchUpdate() throws Exception {
        int web;
        synchronized (lock) {
            // The layer reported to the server is the trial if one is running, otherwise current;
            // 0 means the embedded layer.
            web = prefs().getInt("trial", 0);
            if (web <= 0) web = prefs().getInt("current", 0);
        }
        // The version name is URL-encoded; the device identifier is URL-safe base64 without
        // padding and needs no encoding.
        String query =
            "platform=android" +
            "&build=" + versionCode() +
            "&version=" + URLEncoder.encode(versionName(), "UTF-8") +
            "&web=" + web +
            "&native=" + BuildConfig.NATIVE_LEVEL +
            "&device=" + device();

        Exception lastError = null;
        // Bases are tried in order, and the first 200 response wins; the last failure is kept so
        // it can be rethrown.
        for (String base : SecureStore.INSTANCE.getBases()) {
            try {
                String root = StringsKt.trimEnd(base, '/');
                HttpURLConnection connection = open(root + "/api/app/update?" + query);
                try {
                    // Redirects are not followed (see open), so a 3xx response also counts as a
                    // failure here.
                    if (connection.getResponseCode() != 200) throw new IOException("Serveur indisponible (" + connection.getResponseCode() + ").");
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192)) {
                        String text = TextStreamsKt.readText(reader);
                        return new Pair<>(root, new JSONObject(text));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                lastError = error;
            }
        }
        // With no base configured at all, an IOException explains why.
        throw lastError != null ? lastError : new IOException("Aucune adresse de l'API n'est configurée.");
    }

    private void download(String url, File destination, long expected) throws IOException {
        // An existing partial file longer than expected is discarded; one of exactly the expected
        // length is returned as is, and the caller checks its hash.
        long from = destination.exists() ? destination.length() : 0;
        if (from > expected) {
            destination.delete();
            from = 0;
        }
        if (from == expected) return;

        HttpURLConnection connection = open(url);
        // Asks the server to resume from the first missing byte.
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        try {
            int status = connection.getResponseCode();
            // A resume is accepted only for a 206 whose Content-Range starts with "bytes <from>-";
            // for example, from 1048576 requires "bytes 1048576-"; otherwise a 200 rewrites the
            // file from the start.
            boolean resumed = status == 206 && from > 0
                && (connection.getHeaderField("Content-Range") != null ? connection.getHeaderField("Content-Range") : "").startsWith("bytes " + from + "-");
            if (!resumed && status != 200) throw new IOException("Téléchargement refusé (" + status + ").");
            if (!resumed) from = 0;

            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(destination, resumed)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                long received = from;
                long lastProgress = 0;
                while ((read = in.read(buffer)) >= 0) {
                    received += read;
                    // received includes the bytes already on disk; passing the expected size
                    // aborts, and the partial file stays.
                    if (received > expected) throw new IOException("Paquet plus volumineux qu'annoncé.");
                    out.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // At most one progress event about every 300 ms; the first comes at once,
                    // because lastProgress starts at 0.
                    if (now - lastProgress > 300) {
                        JSObject event = new JSObject();
                        event.put("received", received);
                        event.put("total", expected);
                        notifyListeners("progress", event);
                        lastProgress = now;
                    }
                }
                out.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
        if (destination.length() != expected) {
            // Coupure : le .part reste, la prochaine vérification reprendra.
            throw new IllegalStateException("Téléchargement interrompu : il reprendra à la prochaine vérification.");
        }
    }

    private void queueReport(int id, String event, String reason) {
        JSONArray reports;
        // An unreadable stored list is treated as empty.
        try { reports = new JSONArray(prefs().getString("reports", "[]")); } catch (Exception e) { reports = new JSONArray(); }
        try {
            reports.put(new JSONObject()
                .put("id", id)
                .put("event", event)
                .put("reason", StringsKt.take(reason, 120)));
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked, without wrapping it.
            throw sneakyThrow(e);
        }
        while (reports.length() > 20) reports.remove(0);
        // Committed synchronously, so the report survives if the process is killed right after.
        prefs().edit().putString("reports", reports.toString()).commit();
        // Sent 3 s later on the worker, off the main thread and in turn with any sync.
        main.postDelayed(() -> worker.execute(this::flushReports), 3_000);
    }

    private void flushReports() {
        JSONArray reports;
        try { reports = new JSONArray(prefs().getString("reports", "[]")); } catch (Exception e) { reports = new JSONArray(); }
        if (reports.length() == 0) return;
        JSONArray left = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report == null) continue;
            // The device identifier is added at send time, not when the report is queued.
            try { report.put("device", device()); } catch (JSONException e) { throw sneakyThrow(e); }
            // Only reports that no server accepted stay in the queue; entries that are not objects
            // are dropped.
            if (!send(report)) left.put(report);
        }
        synchronized (lock) {
            // Reports queued (under the lock) while these were sent follow the ones read above.
            JSONArray now;
            try { now = new JSONArray(prefs().getString("reports", "[]")); } catch (Exception e) { now = new JSONArray(); }
            for (int i = reports.length(); i < now.length(); i++) left.put(now.opt(i));
            prefs().edit().putString("reports", left.toString()).apply();
        }
    }

    private boolean send(JSONObject report) {
        for (String base : SecureStore.INSTANCE.getBases()) {
            HttpURLConnection connection = null;
            try {
                connection = open(StringsKt.trimEnd(base, '/') + "/api/app/web/report");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("content-type", "application/json");
                connection.setRequestProperty("x-telriro", "1");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // 2xx, 400 and 404 all count as delivered, so a report the server rejects is not
                // resent forever; any other status moves on to the next base.
                if ((status >= 200 && status < 300) || status == 400 || status == 404) return true;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return false;
    }

    // ── Signature & empreintes ────────────────────────────────────────────────

    private boolean verifySignature(String manifest, String signature) {
        try {
            // The public key is fixed in the code; any decoding, key or verification failure
            // returns false, so install refuses the layer.
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEt9G5yoVfUstrxMN8vfUXy6Hrnn4vVsXGGAAdjhC0bCD9GG9IFcYUzgm9ehFsm7OqBwGNb3rRtn+6sL0J0fMhXQ==", Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            // The signature covers the manifest text exactly as received, encoded as UTF-8.
            verifier.update(manifest.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Streams the file in 64 KiB blocks, so large archives are never held in memory whole.
     */
    private String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        return sha256(digest.digest());
    }

    private static String sha256(byte[] data) {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so a SHA-256 gives 64
        // characters, the form the manifest hashes are compared against.
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ── Couches ───────────────────────────────────────────────────────────────

    private void serve(int id, boolean reload) {
        // An id of 0 or below yields an empty path, which means the embedded layer.
        String path = id > 0 ? dirOf(id).getAbsolutePath() : "";
        persistPath(path);
        if (!reload) return;
        // The reload runs on the main thread; its exceptions are swallowed, and the persisted path
        // still applies at the next start.
        main.post(() -> {
            try {
                if (id > 0) bridge.setServerBasePath(path);
                else bridge.setServerAssetPath("public");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Committed synchronously, so the choice survives a kill right after.
     */
    private void persistPath(String path) {
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
            .edit().putString(CAP_PATH, path).commit();
    }

    // Ajoute l'identifiant et ne garde que les 100 plus élevés.
    private void markBad(int id) {
        // The ids are sorted by number and only the 100 highest are kept; adding 101 to the set 1
        // to 100 drops 1.
        Set<Integer> bad = bad();
        bad.add(id);
        Integer[] ids = bad.toArray(new Integer[0]);
        Arrays.sort(ids);
        List<Integer> sorted = Arrays.asList(ids);
        List<Integer> tail = sorted.subList(Math.max(0, sorted.size() - 100), sorted.size());
        prefs().edit().putString("bad", tail.stream().map(String::valueOf).collect(Collectors.joining(","))).commit();
    }

    private Set<Integer> bad() {
        String raw = prefs().getString("bad", "");
        List<Integer> out = new ArrayList<>();
        // Parts that are not numbers are skipped; the linked set removes duplicates and keeps the
        // stored order.
        for (String part : raw.split(",", -1)) {
            Integer n;
            try {
                n = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                n = null;
            }
            if (n != null) out.add(n);
        }
        return new LinkedHashSet<>(out);
    }

    /** Supprime les couches qui ne sont plus référencées et les dossiers de décompression. */
    private void cleanup() {
        // The kept names are the positive ids among current, previous, trial and staged; only
        // ready calls this, under the lock.
        List<Integer> keep = new ArrayList<>();
        if (prefs().getInt("current", 0) > 0) keep.add(prefs().getInt("current", 0));
        if (prefs().getInt("previous", 0) > 0) keep.add(prefs().getInt("previous", 0));
        if (prefs().getInt("trial", 0) > 0) keep.add(prefs().getInt("trial", 0));
        if (prefs().getInt("staged", 0) > 0) keep.add(prefs().getInt("staged", 0));
        Set<String> kept = new LinkedHashSet<>();
        for (Integer id : keep) kept.add(String.valueOf(id));
        File[] files = bundlesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                // The ".json" suffix is stripped, so id 12 keeps both the directory "12" and the
                // file "12.json".
                if (name.endsWith(".json")) name = name.substring(0, name.length() - 5);
                if (!kept.contains(name)) FilesKt.deleteRecursively(f);
            }
        }
        // Une décompression interrompue laisse un dossier « stage- » : nul ne le reprend.
        File[] tmp = tmpDir().listFiles();
        if (tmp != null) for (File t : tmp) {
            // .part files in tmp are not removed here, so an unfinished download can still resume,
            // nor are stages while a sync runs, since its install may be unpacking into one.
            if (t.getName().startsWith("stage-") && !syncing) FilesKt.deleteRecursively(t);
        }
    }

    /**
     * The id may be -1 or 0; the version comes from the staged metadata, or from the embedded
     * layer when there is no staged layer or its metadata cannot be read.
     */
    private void notifyStaged() {
        int staged = prefs().getInt("staged", 0);
        JSONObject meta = staged > 0 ? meta(staged) : null;
        JSObject event = new JSObject();
        event.put("id", staged);
        event.put("version", meta != null ? meta.optString("version") : embedded().optString("version"));
        event.put("builtin", staged == -1);
        // The event is retained until a listener receives it, so a page that registers late still
        // learns of the staged layer.
        notifyListeners("staged", event, true);
    }

    private JSObject state() {
        int current = prefs().getInt("current", 0);
        int trial = prefs().getInt("trial", 0);
        // A running trial is reported as the served layer, as in check and fetchUpdate.
        int served = trial > 0 ? trial : current;
        JSONObject meta = served > 0 ? meta(served) : null;
        int staged = prefs().getInt("staged", 0);
        JSONObject embedded = embedded();

        JSObject result = new JSObject();
        result.put("enabled", enabled());
        result.put("native", BuildConfig.NATIVE_LEVEL);
        result.put("id", served);
        // With no served layer, or unreadable metadata, the embedded version and build time are
        // reported.
        result.put("version", meta != null ? meta.optString("version") : embedded.optString("version"));
        result.put("builtAt", meta != null ? meta.optString("builtAt") : embedded.optString("builtAt"));
        result.put("trial", trial > 0);
        result.put("previous", prefs().getInt("previous", 0));
        result.put("staged", staged);
        JSONObject stagedMeta = staged > 0 ? meta(staged) : null;
        result.put("stagedVersion", stagedMeta != null ? stagedMeta.optString("version") : "");
        result.put("stagedNotes", stagedMeta != null ? stagedMeta.optString("notes") : "");
        result.put("embeddedVersion", embedded.optString("version"));
        result.put("lastCheck", prefs().getLong("lastCheck", 0));
        String lastError = prefs().getString("lastError", "");
        // Never returns null for lastError, so the page always gets a string.
        result.put("lastError", lastError != null ? lastError : "");
        return result;
    }

    // ── Disque & environnement ────────────────────────────────────────────────

    private JSONObject meta(int id) {
        try {
            // A missing or unreadable metadata file gives null, and callers then fall back to the
            // embedded values.
            String text = FilesKt.readText(metaOf(id), StandardCharsets.UTF_8);
            return new JSONObject(text);
        } catch (Exception error) {
            return null;
        }
    }

    private boolean valid(int id) {
        // Needs both index.html in the layer's directory and its metadata file; an id of 0 or
        // below is never valid.
        return id > 0 && new File(dirOf(id), "index.html").isFile() && metaOf(id).isFile();
    }

    /**
     * The directory and the metadata file share the id as their name, which is what cleanup relies
     * on.
     */
    private File dirOf(int id) { return new File(bundlesDir(), String.valueOf(id)); }
    private File metaOf(int id) { return new File(bundlesDir(), id + ".json"); }

    private File bundlesDir() {
        // Created on each call, so callers never have to create it themselves.
        File d = new File(root(), "bundles");
        d.mkdirs();
        return d;
    }

    private File tmpDir() {
        File d = new File(root(), "tmp");
        d.mkdirs();
        return d;
    }

    /**
     * Lives under the app's private files directory, and is not shared with other apps.
     */
    private File root() { return new File(getContext().getFilesDir(), "ota"); }
    private SharedPreferences prefs() { return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private boolean enabled() {
        return "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEt9G5yoVfUstrxMN8vfUXy6Hrnn4vVsXGGAAdjhC0bCD9GG9IFcYUzgm9ehFsm7OqBwGNb3rRtn+6sL0J0fMhXQ=="
            .length() > 0;
    }

    private String device() {
        String existing = prefs().getString("device", null);
        if (existing != null) return existing;
        // 18 random bytes give 24 URL-safe base64 characters with no padding; the value is created
        // once and then always reused.
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        String value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        prefs().edit().putString("device", value).commit();
        return value;
    }

    private long versionCode() throws PackageManager.NameNotFoundException {
        return PackageInfoCompat.getLongVersionCode(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0));
    }

    private String versionName() throws PackageManager.NameNotFoundException {
        PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        return info.versionName != null ? info.versionName : "";
    }

    /**
     * Joins the version code and the version name with ':'; a missing package is rethrown
     * unchecked.
     */
    private String binary() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info) + ":" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 15 s to connect, 30 s per read; redirects are not followed, and every request carries the
     * client header.
     */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("x-telriro-client", "android");
        return connection;
    }

    // Relance une exception vérifiée telle quelle, sans l'envelopper ni la déclarer.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)", so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
