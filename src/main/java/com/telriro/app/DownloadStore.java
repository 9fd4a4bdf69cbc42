/*
 * Keeps a persistent library of downloaded tracks and drives their downloads in the background.
 * Entries sit in an insertion-ordered map guarded by the instance lock, and every state change is
 * mirrored to a JSON manifest. enqueue, resume, redownload, the network callbacks and the backoff
 * timer all go through schedule, which starts the foreground service when none is bound and then
 * calls pump. pump hands up to two queued entries to the worker pool, and each worker runs
 * transfer, which resumes into the encrypted .part file, then renames and checks the result. run
 * maps the outcome onto the entry's status, and emit reports each change to listeners and the
 * service; init must run first, because the context and directories are set there.
 */
package com.telriro.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** File d'attente + workers. On enfile un titre, il se télécharge jusqu'au bout
 *  que l'app soit ouverte ou non ; une coupure réseau reprend à l'octet près. */
public final class DownloadStore {

    /**
     * At most two transfers run at once: the worker pool has this many threads, and pump stops
     * registering jobs when jobs reaches this size.
     */
    private static final int PARALLEL = 2;
    /**
     * Free space required on top of the expected download size, 64 MiB (67,108,864 bytes), checked
     * in transfer before any data is read.
     */
    private static final long MARGIN = 64L * 1024 * 1024;

    /**
     * One manifest record per track id. status holds one of the values listed beside it, and the
     * byte counters are updated by transfer as data arrives.
     */
    public static final class Entry {
        public static final Companion Companion = new Companion();

        private final String id;
        private String status;  // queued | active | paused | done | failed | removed
        /**
         * received counts the plain bytes the writer reports as written so far, total is the
         * expected length (0 when unknown), and size is the finished file length returned by
         * finish.
         */
        private long received, total, size;
        private String mime, error;
        private String meta;
        /**
         * at is set to the enqueue time and done to the completion time, both in epoch
         * milliseconds.
         */
        private long at, done;
        private String cover;
        /** Empreinte SHA-256 du fichier final. */
        private String sha256;
        /**
         * attempts and retryAt are not written by toJson, and from sets both to 0, so retry
         * counting and backoff start over after a restart.
         */
        private int attempts;
        /**
         * Written in run's finally block outside the instance lock and read from other threads by
         * busy and pump, hence volatile.
         */
        private volatile long retryAt;

        public Entry(@NonNull String id, @NonNull String status, long received, long total,
                     long size, @NonNull String mime, @NonNull String error,
                     @NonNull String meta, long at, long done, @NonNull String cover,
                     @NonNull String sha256, int attempts, long retryAt) {
            this.id = id; this.status = status; this.received = received; this.total = total;
            this.size = size; this.mime = mime; this.error = error; this.meta = meta;
            this.at = at; this.done = done; this.cover = cover; this.sha256 = sha256;
            this.attempts = attempts; this.retryAt = retryAt;
        }

        /** Nom du fichier sur l'appareil : dérivé de l'identifiant du titre, opaque et fixe. */
        @NonNull public String getFile() {
            // Takes the first 32 hex characters (128 bits) of the SHA-256 of the id, so the same
            // id always maps to the same file name; the partial file uses this name plus ".part".
            String h = INSTANCE.digest(id);
            return h.substring(0, 32) + ".sln";
        }

        public long getAt() { return at; }
        public int getAttempts() { return attempts; }
        @NonNull public String getCover() { return cover; }
        public long getDone() { return done; }
        @NonNull public String getError() { return error; }
        @NonNull public String getId() { return id; }
        @NonNull public String getMeta() { return meta; }
        @NonNull public String getMime() { return mime; }
        public long getReceived() { return received; }
        public long getRetryAt() { return retryAt; }
        @NonNull public String getSha256() { return sha256; }
        public long getSize() { return size; }
        @NonNull public String getStatus() { return status; }
        public long getTotal() { return total; }

        public void setAt(long at) { this.at = at; }
        public void setAttempts(int attempts) { this.attempts = attempts; }
        public void setCover(@NonNull String cover) { this.cover = cover; }
        public void setDone(long done) { this.done = done; }
        public void setError(@NonNull String error) { this.error = error; }
        public void setMeta(@NonNull String meta) { this.meta = meta; }
        public void setMime(@NonNull String mime) { this.mime = mime; }
        public void setReceived(long received) { this.received = received; }
        public void setRetryAt(long retryAt) { this.retryAt = retryAt; }
        public void setSha256(@NonNull String sha256) { this.sha256 = sha256; }
        public void setSize(long size) { this.size = size; }
        public void setStatus(@NonNull String status) { this.status = status; }
        public void setTotal(long total) { this.total = total; }

        /**
         * attempts and retryAt are left out, so they only last for the life of the process.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("status", status)
                    .put("received", received).put("total", total).put("size", size)
                    .put("mime", mime).put("error", error).put("meta", meta)
                    .put("at", at).put("done", done)
                    .put("cover", cover)
                    .put("sha256", sha256);
        }

        public static final class Companion {
            private Companion() {}

            @NonNull
            public Entry from(@NonNull JSONObject o) {
                try {
                    return new Entry(o.getString("id"), o.optString("status", "queued"),
                            o.optLong("received"), o.optLong("total"), o.optLong("size"),
                            o.optString("mime"), o.optString("error"), o.optString("meta", "{}"),
                            o.optLong("at"), o.optLong("done"), o.optString("cover"),
                            o.optString("sha256"), 0, 0L);
                } catch (Throwable value) { throw rethrow(value); }
            }
        }
    }

    /**
     * Ties an entry to its in-flight connection so that pause, remove and clear, running on other
     * threads, can cut the transfer.
     */
    public static final class Job {
        @NonNull private final Entry entry;
        /**
         * Set by the worker in transfer and disconnected by other threads, so it is volatile.
         */
        private volatile HttpURLConnection connection;
        /** Raison d'arrêt positionnée par pause/remove ; empêche le worker d'écraser
         *  l'état que l'utilisateur vient de choisir. */
        @NonNull private volatile String stop = "";

        public Job(@NonNull Entry entry) { this.entry = entry; }

        @Nullable public HttpURLConnection getConnection() { return connection; }
        @NonNull public Entry getEntry() { return entry; }
        @NonNull public String getStop() { return stop; }
        public void setConnection(@Nullable HttpURLConnection connection) { this.connection = connection; }
        public void setStop(@NonNull String stop) { this.stop = stop; }
    }

    /** Arrêt demandé par l'utilisateur : ni réseau ni disque n'y sont pour rien. */
    public static final class Stopped extends Exception {
        @NonNull private final String reason;
        /**
         * reason is the value that was put in Job.stop ("pause" or "remove"); run turns it into
         * the paused or removed status.
         */
        public Stopped(@NonNull String reason) { super(reason); this.reason = reason; }
        @NonNull public String getReason() { return reason; }
    }

    /** Échec du transfert, avec l'indication utile à la politique de reprise. */
    public static final class Failure extends Exception {
        /**
         * When true, run requeues the entry until MAX_ATTEMPTS is reached; when false, the first
         * occurrence marks it failed.
         */
        private final boolean retry;
        public Failure(@NonNull String message, boolean retry) { super(message); this.retry = retry; }
        public boolean getRetry() { return retry; }
    }

    /**
     * Single shared instance; Entry.getFile also uses it to hash ids.
     */
    public static final DownloadStore INSTANCE = new DownloadStore();

    // L'état des entrées est protégé par le verrou de l'instance.
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * A key here means a worker owns that entry, so pump, enqueue and redownload leave it alone
     * until run's finally removes it.
     */
    private final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newFixedThreadPool(PARALLEL);
    /**
     * Runs runAsync tasks one at a time, in the order they are submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Fires delayed schedule calls once a backoff delay has passed.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final CopyOnWriteArraySet<Function1<Entry, Unit>> listeners = new CopyOnWriteArraySet<>();
    /**
     * Per-id stream paths given to enqueue. They are held only in memory, so after a restart
     * getPath builds the default /api/stream/ path.
     */
    private final ConcurrentHashMap<String, String> paths = new ConcurrentHashMap<>();
    /**
     * Set before the ConnectivityManager null check, so the callback is registered at most once
     * and never retried.
     */
    private boolean watching;

    /**
     * MIN_TRACK is 32 KiB (32,768 bytes); MAX_COVER is 4 MiB (4,194,304 bytes).
     */
    private static final long MIN_TRACK = 32 * 1024, MAX_COVER = 4L * 1024 * 1024;

    /**
     * Caps both the retry count and the exponent of the backoff delay in run.
     */
    private static final int MAX_ATTEMPTS = 5;

    private Context context;
    private volatile DownloadService service;
    private File dir, covers;

    private DownloadStore() {}

    /**
     * Must be called before any other method that touches dir, covers or context. It creates the
     * music and covers directories and loads the manifest, then requeues leftovers and schedules
     * them if any exist.
     */
    public void init(@NonNull Context context) {
        this.context = context.getApplicationContext();
        dir = new File(this.context.getFilesDir(), "music"); dir.mkdirs();
        covers = new File(dir, "covers"); covers.mkdirs();
        // Garde les fichiers chiffrés hors de la galerie.
        File nomedia = new File(this.context.getFilesDir(), "music/.nomedia");
        if (!nomedia.exists()) try {
            //noinspection ResultOfMethodCallIgnored
            nomedia.createNewFile();
        } catch (IOException e) { throw rethrow(e); }
        load();

        boolean pending;
        synchronized (this) {
            // Un téléchargement interrompu par la fermeture reprend là où il s'était arrêté.
            for (Entry entry : entries.values()) {
                // No worker can exist yet during init, so an "active" status left in the manifest
                // is stale. Requeuing it lets transfer ask for a range starting after the bytes
                // the writer already holds.
                if ("active".equals(entry.status)) entry.status = "queued";
            }
            pending = entries.values().stream().anyMatch(entry -> "queued".equals(entry.status));
        }
        if (pending) schedule();
    }

    public void runAsync(@NonNull Function0<Unit> work) {
        io.execute(() -> work.invoke());
    }

    /**
     * Returns a snapshot of the map's values; the Entry objects themselves are shared, not copies.
     */
    public synchronized List<Entry> list() {
        return new ArrayList<>(entries.values());
    }

    public synchronized Entry get(String id) {
        return entries.get(id);
    }

    /**
     * True while any job runs. Otherwise it is true only if the network is allowed and some queued
     * entry's retryAt has passed. For example, when the only queued entry waits on a future
     * retryAt, it returns false and run finishes the service; the timer calls schedule later.
     */
    public boolean busy() {
        if (!jobs.isEmpty()) return true;
        if (!networkAllowed()) return false;
        synchronized (this) {
            return entries.values().stream().anyMatch(entry -> "queued".equals(entry.status)
                    && entry.retryAt <= System.currentTimeMillis());
        }
    }

    @NonNull
    public CopyOnWriteArraySet<Function1<Entry, Unit>> getListeners() {
        return listeners;
    }

    @Nullable
    public DownloadService getService() {
        return service;
    }

    public void setService(@Nullable DownloadService service) {
        this.service = service;
    }

    /** Titre du téléchargement en cours, ou null. */
    @Nullable
    public String activeTitle() {
        // With two jobs running, it picks whichever one the ConcurrentHashMap iterates first,
        // which follows no set order.
        Job job = jobs.values().stream().findFirst().orElse(null);
        if (job == null) return null;
        Entry entry = job.entry;
        return entry == null ? null : titleOf(entry);
    }

    /** « Titre · Artiste » d'après les métadonnées, ou vide si elles sont illisibles. */
    @NonNull
    public String titleOf(@NonNull Entry entry) {
        try {
            JSONObject track = new JSONObject(entry.meta).optJSONObject("track");
            String name = track == null ? null : track.optString("name");
            if (name != null && isBlank(name)) name = null;
            String artist = track == null ? null : track.optString("artist_name");
            if (artist != null && isBlank(artist)) artist = null;
            List<String> parts = new ArrayList<>();
            if (name != null) parts.add(name);
            if (artist != null) parts.add(artist);
            return String.join(" · ", parts);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts both Java whitespace and Unicode space characters as blank, so a no-break space
     * (U+00A0), which isWhitespace rejects, still counts; an empty string is blank.
     */
    private static boolean isBlank(@NonNull String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return false;
        }
        return true;
    }

    /** Empreinte hexadécimale SHA-256 d'un texte. */
    @NonNull
    public String digest(@NonNull String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Throwable value) { throw rethrow(value); }
    }

    /**
     * Reads the file in 64 KiB blocks, so the whole file is never held in memory at once.
     */
    @NonNull
    private String digest(@NonNull File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : md.digest()) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * Ignores ids that are not in the library.
     */
    public synchronized void setMeta(@NonNull String id, @NonNull String meta) {
        Entry entry = entries.get(id);
        if (entry != null) {
            entry.meta = meta;
            save();
        }
    }

    private void setPath(@NonNull Entry entry, @NonNull String path) {
        // Seuls les chemins de l'API sont retenus ; sinon le chemin par défaut sert.
        if (path.startsWith("/api/")) paths.put(entry.id, path);
    }

    /**
     * Falls back to library.json.tmp when the manifest is missing. save writes the temp file
     * first, so after a failed rename that deleted the manifest, only the temp file holds the
     * data.
     */
    private void load() {
        File file = manifest();
        File temp = new File(dir, "library.json.tmp");
        if (!file.exists()) {
            if (!temp.exists()) return;
            file = temp;
        }
        try {
            JSONObject data = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                Entry entry = Entry.Companion.from(items.getJSONObject(i));
                // If an item fails to parse, the catch stops the loop, and the entries already put
                // in the map stay.
                entries.put(entry.id, entry);
            }
        } catch (Exception ignore) {
            // Manifeste illisible : les fichiers déjà téléchargés restent en place, et une copie du
            // manifeste (library.json.bad) garde les fiches que la prochaine sauvegarde perdrait.
            try {
                Files.copy(file.toPath(), new File(dir, "library.json.bad").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes the whole library as {"v":1,"items":[...]} to a temp file, then renames it over the
     * manifest. If the rename fails, it deletes the manifest and renames again. Any error is
     * rethrown unchecked to the caller.
     */
    private synchronized void save() {
        try {
            JSONArray items = new JSONArray();
            for (Entry entry : entries.values()) items.put(entry.toJson());
            File temp = new File(dir, "library.json.tmp");
            Files.write(temp.toPath(), new JSONObject().put("v", 1).put("items", items).toString()
                    .getBytes(StandardCharsets.UTF_8));
            if (!temp.renameTo(manifest())) { manifest().delete(); temp.renameTo(manifest()); }
        } catch (Throwable value) { throw rethrow(value); }
    }

    @NonNull
    private File manifest() { return new File(dir, "library.json"); }

    /**
     * Returns null unless the entry is done and its file exists on disk.
     */
    @Nullable
    public File fileOf(@NonNull String id) {
        Entry entry = get(id);
        if (entry == null || !"done".equals(entry.status)) return null;
        File file = new File(dir, entry.getFile());
        return file.exists() ? file : null;
    }

    /*  Réseau */

    private boolean networkAllowed() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return true;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities caps = manager.getNetworkCapabilities(network);
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        return !SecureStore.INSTANCE.getWifiOnly()
                || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Each new default network or capability change calls schedule, so queued downloads held back
     * by the network start again without the user doing anything.
     */
    private void watchNetwork() {
        if (watching) return;
        watching = true;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                schedule();
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                                              @NonNull NetworkCapabilities caps) {
                schedule();
            }
        });
    }

    /*  Téléchargement */

    public synchronized void pump() {
        // With no usable network nothing starts, but the service is still refreshed so it can show
        // its current state.
        if (!networkAllowed()) {
            DownloadService current = service;
            if (current != null) current.refresh();
            return;
        }
        for (Entry entry : entries.values()) {
            if (jobs.size() >= PARALLEL) break;
            if (!"queued".equals(entry.status) || jobs.containsKey(entry.id)
                    || entry.retryAt > System.currentTimeMillis()) continue;
            Job job = new Job(entry);
            jobs.put(entry.id, job);
            entry.status = "active";
            entry.error = "";
            workers.execute(() -> run(job));
        }
        save();
        DownloadService current = service;
        if (current != null) current.refresh();
    }

    /**
     * Returns early when nothing is queued. If no service is bound it tries to start the
     * foreground service, ignoring any failure, and pump runs either way.
     */
    public void schedule() {
        watchNetwork();
        if (context == null) return;
        synchronized (this) {
            if (entries.values().stream().noneMatch(entry -> "queued".equals(entry.status))) {
                return;
            }
        }
        if (service == null) {
            try {
                context.startForegroundService(
                        new Intent(context, DownloadService.class));
            } catch (Exception ignore) {}
        }
        pump();
    }

    /**
     * A new id gets a fresh queued entry. An existing id gets its meta replaced and, unless it is
     * done or running, is reset to queued with its error, attempts and retryAt cleared. A done
     * entry keeps its status. Listeners are told only after the lock is released.
     */
    public void enqueue(@NonNull List<DownloadRequest> tracks) {
        synchronized (this) {
            for (DownloadRequest track : tracks) {
                String id = track.id;
                Entry entry = entries.get(id);
                if (entry == null) {
                    entry = new Entry(id, "queued", 0, 0, 0, "", "", "{}",
                            System.currentTimeMillis(), 0, "", "", 0, 0);
                    entries.put(id, entry);
                }
                entry.meta = track.meta;
                setPath(entry, track.path);
                if (!"done".equals(entry.status) && !jobs.containsKey(id)) {
                    entry.status = "queued";
                    entry.error = "";
                    entry.attempts = 0;
                    entry.retryAt = 0;
                }
            }
            save();
        }
        for (DownloadRequest track : tracks) {
            Entry entry = get(track.id);
            if (entry != null) emit(entry);
        }
        schedule();
    }

    /**
     * For a running job it only flags "pause" and disconnects; the blocked read then fails,
     * transfer throws Stopped, and run sets paused. Otherwise only a queued entry changes, and
     * other statuses are left as they are.
     */
    public void pause(@NonNull String id) {
        Job job = jobs.get(id);
        if (job != null) {
            job.stop = "pause";
            HttpURLConnection connection = job.connection;
            if (connection != null) connection.disconnect();   // interrompt le worker
            return;
        }
        Entry entry;
        synchronized (this) {
            entry = entries.get(id);
            if (entry == null || !"queued".equals(entry.status)) return;
            entry.status = "paused";
            save();
        }
        emit(entry);
    }

    /**
     * Only paused or failed entries change. attempts and retryAt are cleared so the next pump
     * starts the entry at once.
     */
    public void resume(@NonNull String id) {
        Entry entry;
        synchronized (this) {
            entry = entries.get(id);
            if (entry == null || !Arrays.asList("paused", "failed").contains(entry.status)) return;
            entry.status = "queued";
            entry.error = "";
            entry.attempts = 0;
            entry.retryAt = 0;
            save();
        }
        emit(entry);
        schedule();
    }

    /** Refait entièrement le téléchargement d'un titre. */
    public void redownload(@NonNull String id) {
        Entry entry;
        synchronized (this) {
            entry = entries.get(id);
            if (entry == null || jobs.containsKey(id)) return;
            new File(dir, entry.getFile()).delete();
            new File(dir, entry.getFile() + ".part").delete();
            new File(dir, entry.getFile() + ".part.rekey").delete();
            entry.status = "queued";
            entry.received = 0;
            entry.total = 0;
            entry.attempts = 0;
            save();
        }
        emit(entry);
        schedule();
    }

    /**
     * A running job is flagged "remove" and disconnected, and the entry leaves the map at once.
     * run then sees the id missing and skips save, and its finally skips emit because the status
     * is removed. A cover file is deleted only if no remaining entry points to the same path.
     */
    public synchronized void remove(@NonNull List<String> ids) {
        for (String id : ids) {
            Job job = jobs.get(id);
            if (job != null) {
                job.stop = "remove";
                HttpURLConnection connection = job.connection;
                if (connection != null) connection.disconnect();
            }
            Entry entry = entries.remove(id);
            if (entry == null) continue;
            new File(dir, entry.getFile()).delete();
            new File(dir, entry.getFile() + ".part").delete();
            new File(dir, entry.getFile() + ".part.rekey").delete();
            if (!entry.cover.isEmpty()) {
                boolean still = entries.values().stream().anyMatch(
                        other -> other.cover.equals(entry.cover));
                if (!still) new File(entry.cover).delete();
            }
        }
        save();
    }

    /**
     * Stops every job, empties the map, and deletes every plain file in the music directory except
     * .nomedia, plus all covers. It saves an empty manifest, then calls KeyVault.destroy with the
     * library's key alias.
     */
    public void clear() {
        synchronized (this) {
            for (Job job : jobs.values()) {
                job.stop = "remove";
                HttpURLConnection connection = job.connection;
                if (connection != null) connection.disconnect();
            }
            entries.clear();
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && !file.getName().equals(".nomedia")) file.delete();
                }
            }
            File[] imgs = covers.listFiles();
            if (imgs != null) { for (File img : imgs) img.delete(); }
            save();
        }
        KeyVault.INSTANCE.destroy("telriro.music.v1");
    }

    /**
     * The default path encodes the id with URLEncoder and turns "+" into "%20", so "a b" becomes
     * "/api/stream/a%20b".
     */
    @NonNull
    private String getPath(@NonNull Entry entry) throws UnsupportedEncodingException {
        String stored = paths.get(entry.id);
        return stored != null ? stored
                : "/api/stream/" + URLEncoder.encode(entry.id, "UTF-8").replace("+", "%20");
    }

    /**
     * Runs on a worker thread and turns transfer's outcome into a status: done, paused or removed,
     * queued for retry, or failed. It then always frees the slot, sets any backoff, and starts
     * more work.
     */
    private void run(@NonNull Job job) {
        Entry entry = job.entry;
        emit(entry);
        try {
            transfer(job);
            synchronized (this) {
                entry.status = "done";
                entry.done = System.currentTimeMillis();
                entry.error = "";
                entry.attempts = 0;
                save();
            }
        } catch (Stopped stopped) {
            synchronized (this) {
                String reason = stopped.reason;
                if ("pause".equals(reason)) {
                    entry.status = "paused";
                } else if ("remove".equals(reason)) {
                    entry.status = "removed";
                }
                if (entries.containsKey(entry.id)) save();
            }
        } catch (Failure failure) {
            synchronized (this) {
                entry.attempts++;
                if (failure.retry && entry.attempts < MAX_ATTEMPTS) {
                    entry.status = "queued";
                    entry.error = "";
                } else {
                    entry.status = "failed";
                    entry.error = failure.getMessage() != null
                            ? failure.getMessage() : "Le téléchargement a échoué. Réessayez.";
                }
                save();
            }
        } catch (Exception e) {
            synchronized (this) {
                entry.attempts++;
                if (networkAllowed() && (!(e instanceof IOException)
                        || entry.attempts >= MAX_ATTEMPTS)) {
                    entry.status = "failed";
                    entry.error = e instanceof KeyVault.VaultException
                            ? "Le chiffrement a échoué sur cet appareil."
                            : "Le téléchargement a échoué. Réessayez.";
                } else {
                    // Panne réseau : état non terminal, le travail repartira seul.
                    entry.status = "queued";
                    entry.error = "";
                }
                save();
            }
        } finally {
            // The delay is min(60000, 2000 × 2^min(attempts, 5)) ms: 4,000 ms for 1 attempt, 8,000
            // for 2, 16,000 for 3, 32,000 for 4, and 60,000 from 5 on (64,000 capped). The timer
            // fires 50 ms after retryAt, so pump's retryAt check has passed by then.
            if ("queued".equals(entry.status) && entry.attempts > 0) {
                long delay = Math.min(60_000L,
                        2000L * (1L << Math.min(entry.attempts, MAX_ATTEMPTS)));
                entry.retryAt = System.currentTimeMillis() + delay;
                timer.schedule(this::schedule, delay + 50, TimeUnit.MILLISECONDS);
            }
            // The slot is freed only once retryAt is set, so no pump running meanwhile restarts
            // the entry before its delay.
            jobs.remove(entry.id);
            if (!"removed".equals(entry.status)) emit(entry);
            // Fills the freed slot first. Only when nothing runs or can start is the service told
            // to finish.
            pump();
            if (!busy()) {
                DownloadService current = service;
                if (current != null) current.finish();
            }
        }
    }

    /**
     * Also returns null for digit strings too large for a long.
     */
    @Nullable
    private static Long parseLongOrNull(@NonNull String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Downloads one entry into its encrypted .part file, resuming from the bytes already written.
     * It validates the response, free space and length, then finishes the file, renames it into
     * place, checks it, and records size and SHA-256. It throws Stopped, Failure or IOException
     * for run to classify.
     */
    private void transfer(@NonNull Job job) throws Exception {
        Entry entry = job.entry;
        File partFile = new File(dir, entry.getFile() + ".part");
        File finalFile = new File(dir, entry.getFile());
        // The writer is keyed by the entry id and is closed on every exit path by
        // try-with-resources.
        try (SecureAudio.Writer out = new SecureAudio.Writer(partFile, entry.id)) {
            List<String> bases = SecureStore.INSTANCE.getBases();
            HttpURLConnection connection = null;
            IOException last = null;
            // A 5xx from any base but the last moves on to the next base, and so does an
            // IOException. The last base's response is kept whatever its code; if every base
            // threw, the last IOException is rethrown.
            for (String base : bases) {
                if (!job.stop.isEmpty()) throw new Stopped(job.stop);
                try {
                    connection = open(base + getPath(entry), out.getPlainWritten());
                    int code = connection.getResponseCode();
                    if (code >= 500 && code <= 599 && !base.equals(bases.get(bases.size() - 1))) {
                        connection.disconnect();
                        connection = null;
                        continue;
                    }
                    break;
                } catch (IOException failed) {
                    connection = null;
                    last = failed; // essaie l'adresse suivante
                }
            }
            if (connection == null) throw last != null ? last : new IOException("Serveur injoignable.");
            // Published so that pause, remove and clear can disconnect it and unblock the read.
            job.connection = connection;

            try {
                int code = connection.getResponseCode();
                if (code == 404) throw new Failure("Ce titre n’est plus disponible.", false);
                if (code == 401) throw new Failure("Session expirée : reconnectez-vous pour télécharger.", false);
                if (code == 403) throw new Failure("Accès refusé à ce titre.", false);
                // The requested range was refused, so the writer is restarted and the next attempt
                // asks from byte 0.
                if (code == 416) { out.restart(); throw new Failure("Reprise impossible.", true); }
                if (code == 429) throw new Failure("Serveur occupé.", true);
                if (code == 502 || code == 503 || code == 504) throw new Failure("Serveur occupé.", true);
                // Any other unexpected code is retryable only when it is in the 5xx range. For
                // example, 500 from the last base is retried, while 400 fails at once.
                if (code != 200 && code != 206) throw new Failure("Le serveur a répondu " + code + ".", code >= 500);

                // The server sent the whole file instead of the range, so the writer starts over
                // and stays in step with the incoming bytes.
                if (code == 200 && out.getPlainWritten() > 0) {
                    out.restart();   // le serveur a ignoré la reprise
                } else if (code == 206) {
                    // The Content-Range start must equal the bytes already written. For example,
                    // with 1,000,000 written, "bytes 1000000-4999999/5000000" passes and any other
                    // start restarts the writer.
                    Pattern pat = Pattern.compile("bytes (\\d+)-");
                    String cr = connection.getHeaderField("Content-Range");
                    Matcher m = pat.matcher(cr != null ? cr : "");
                    Long start = m.find() ? parseLongOrNull(m.group(1)) : null;
                    if (start == null || start != out.getPlainWritten()) {
                        out.restart();
                        throw new Failure("Reprise refusée par le serveur.", true);
                    }
                    // Même fichier ? Sinon la longueur totale a changé.
                    long span = connection.getContentLengthLong();
                    long total;
                    synchronized (this) { total = entry.total; }
                    if (total > 0 && span > 0 && start + span != total) {
                        out.restart();
                        throw new Failure("Le fichier a changé sur le serveur : nouveau téléchargement.",
                                true);
                    }
                }

                String mime = connection.getContentType();
                if (mime == null) mime = "";
                String bare = mime;
                int semi = bare.indexOf(';');
                if (semi != -1) bare = bare.substring(0, semi);
                String type = bare.trim().toLowerCase(Locale.ROOT);
                if (!(type.startsWith("audio/") || type.equals("application/octet-stream")
                        || type.equals("video/mp4") || type.equals("video/webm"))) {
                    throw new Failure("Le serveur n’a pas renvoyé de fichier audio.", false);
                }

                long span = connection.getContentLengthLong();
                long written = out.getPlainWritten();
                // An unknown length gives total 0, which also turns off the short-transfer check
                // after the loop.
                long total = span > 0 ? written + span : 0;
                // Without a length, 12 MiB is assumed. For example, a span of 10 MiB requires 74
                // MiB free, MARGIN included.
                long needed = span > 0 ? span : 12L * 1024 * 1024;
                if (needed + MARGIN > new StatFs(dir.getPath()).getAvailableBytes()) {
                    throw new Failure("Espace de stockage insuffisant sur cet appareil.", false);
                }
                synchronized (this) {
                    entry.mime = type; entry.total = total; entry.received = written;
                }
                emit(entry);

                // Progress events are sent at most once per 350 ms; since lastEmit starts at 0,
                // the first chunk always emits.
                long lastEmit = 0;
                byte[] buf = new byte[65536];
                try (InputStream in = connection.getInputStream()) {
                    while (true) {
                        if (!job.stop.isEmpty()) throw new Stopped(job.stop);
                        int n;
                        try {
                            n = in.read(buf);
                        } catch (IOException failed) {
                            // La déconnexion demandée par pause ou suppression coupe la lecture.
                            if (!job.stop.isEmpty()) throw new Stopped(job.stop);
                            throw failed;
                        }
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        entry.received = out.getPlainWritten();
                        long now = System.currentTimeMillis();
                        if (now - lastEmit > 350) { lastEmit = now; emit(entry); }
                    }
                }
                // Catches a stop that was flagged after the last read returned end of stream.
                if (!job.stop.isEmpty()) throw new Stopped(job.stop);
                // Ending early throws an IOException, which run treats as a network break and
                // requeues. The writer is not restarted, so the next attempt resumes where this
                // one ended.
                if (total > 0 && out.getPlainWritten() < total) {
                    throw new IOException("Téléchargement interrompu.");
                }
                // Fichier trop court pour être un titre.
                if (out.getPlainWritten() < MIN_TRACK) {
                    out.restart();
                    throw new Failure("Le fichier reçu est trop court.", false);
                }

                // Finalise le fichier chiffré puis le met à sa place.
                long finished = out.finish();
                out.close();
                if (!partFile.renameTo(finalFile)) throw new IOException("Enregistrement impossible.");

                // Vérifie le fichier chiffré avant de le garder.
                if (!SecureAudio.INSTANCE.check(finalFile, entry.id)) {
                    finalFile.delete();
                    throw new Failure("Le fichier chiffré est invalide.", true);
                }
                synchronized (this) {
                    entry.size = finished;
                    entry.received = finished;
                    entry.total = finished;
                    entry.sha256 = digest(finalFile);
                }
            } finally {
                // Runs on every path, so pause and remove never see a stale connection.
                job.connection = null;
                connection.disconnect();
            }
        }
    }

    /** Ouvre la connexion, avec la session pour les adresses de l'API et la reprise
     *  à partir de l'octet donné. */
    private HttpURLConnection open(@NonNull String url, long from)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "audio/*, application/octet-stream;q=0.8");
        connection.setRequestProperty("x-telriro-client", "android");
        SecureStore store = SecureStore.INSTANCE;
        if (store.isApiHost(url)) {
            String auth = store.getToken();
            if (auth != null) {
                connection.setRequestProperty("Authorization", "Bearer " + auth);
            }
        }
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        connection.connect();
        // Only an API host that answered, after any redirect, may rotate the session.
        if (store.isApiHost(connection.getURL().toString())) {
            store.rotated(connection.getHeaderField("x-telriro-token"));
        }
        return connection;
    }

    /*  Pochettes : sans session */

    public String cover(@NonNull String id, @NonNull String url) {
        if (!url.startsWith("https://")) {
            throw new IllegalArgumentException("Adresse de pochette refusée.");
        }
        File file = new File(covers, digest(url).substring(0, 24) + ".img");
        if (!file.exists()) {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(url).openConnection();

                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setInstanceFollowRedirects(true);

                try {
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("Pochette indisponible.");
                    }
                    String mime = connection.getContentType();
                    if (!(mime != null ? mime : "").startsWith("image/")) {
                        throw new IOException("Pochette invalide.");
                    }
                    File partial = new File(covers, file.getName() + ".tmp");
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buf = new byte[16 * 1024];
                        long total = 0;
                        int n;
                        while ((n = in.read(buf)) >= 0) {
                            total += n;
                            // The size is checked before each write, so a body over 4 MiB aborts
                            // once the running count passes the limit, before that chunk is
                            // written.
                            if (total > MAX_COVER) throw new IOException("Pochette trop lourde.");
                            out.write(buf, 0, n);
                        }
                    }
                    partial.renameTo(file);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException failed) {
                throw rethrow(failed);
            }
        }
        synchronized (this) {
            Entry entry = entries.get(id);
            // The path is stored only if the id is still in the library; the file path is returned
            // either way.
            if (entry != null) { entry.cover = file.getAbsolutePath(); save(); }
        }
        return file.getAbsolutePath();
    }

    /**
     * A listener that throws is skipped so the others still receive the entry, and the service is
     * refreshed on every call.
     */
    private void emit(@NonNull Entry entry) {
        for (Function1<Entry, Unit> listener : listeners) {
            try {
                listener.invoke(entry);
            } catch (Exception ignore) {}
        }
        DownloadService current = service;
        if (current != null) current.refresh();
    }

    /** Contrôle l'intégrité de toute la bibliothèque. Un fichier absent ou invalide
     *  relance le titre. */
    @NonNull
    public List<String> verify() {
        List<String> broken = new ArrayList<>();
        for (Entry entry : list()) {
            if (!"done".equals(entry.status)) continue;
            File file = new File(dir, entry.getFile());
            if (!file.exists() || !SecureAudio.INSTANCE.check(file, entry.id)) {
                broken.add(entry.id);
            }
        }
        for (String id : broken) redownload(id);
        return broken;
    }

    /** Occupation : somme des fichiers téléchargés et des pochettes, puis espace
     *  restant sur le volume. */
    @NonNull
    public Pair<Long, Long> usage() {
        long used = 0;
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) if (file.isFile()) used += file.length();
        File[] imgs = covers.listFiles();
        if (imgs != null) for (File img : imgs) used += img.length();
        long free = new StatFs(dir.getPath()).getAvailableBytes();
        return new Pair<>(used, free);
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions pass through
     * without being declared. Callers write "throw rethrow(e)" so Java sees that the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
