/*
 * Tests the updater plugin: install permission and settings, version info, downloading an update
 * and handing it to the system installer. Test packages are built at run time by apk(), which
 * links a minimal manifest with aapt and signs it with one of two keys generated once per run. A
 * local ApiServer, started lazily by serve() and registered as a download base, serves those
 * files, and answers are collected by callback id while progress events go to their own list.
 * Every refused download must leave the updates folder empty or absent.
 */
package com.telriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.android.apksig.ApkSigner;
import com.getcapacitor.PluginCall;
import com.telriro.stubs.ApiServer;
import com.telriro.stubs.PackageArchives;
import com.telriro.stubs.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Update packages are made here with Debian's aapt and signed (APK signature v2/v3) as a release is. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PackageArchives.MappedRead.class, PackageArchives.FreshAssets.class,
        PackageArchives.RealSigningInfo.class})
public class UpdaterTest {

    // Answers keyed by callback id, so call() can fetch the one for its call; a concurrent map
    // because messages may arrive from another thread.
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    // Data of every "progress" event, in arrival order.
    private final List<JSONObject> progress = new CopyOnWriteArrayList<>();
    private Page.Device device;
    private ApiServer server;
    // Folder the server serves; created on the first serve() call.
    private File served;

    @Before
    public void start() throws Exception {
        device = Page.Device.start();
        device.setPage(m -> {
            if ("progress".equals(m.optString("event"))) progress.add(m.optJSONObject("data"));
            else if (m.has("id")) answers.put(m.optString("id"), m);
        });
    }

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        device.stop();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        PluginCall call = device.bridge.call("TelriroUpdater", method, options);
        // A longer settle budget than the other plugins, since downloads read and check whole
        // packages.
        device.settle(call, 30_000);
        return answers.get(call.getCallbackId());
    }

    private File updates() {
        // The only folder downloads are written to and installs are taken from.
        return new File(device.app.getCacheDir(), "updates");
    }

    @Test
    public void canInstallReadsThePackageManagerAndSettingsOpen() throws Exception {
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(call("canInstall", new JSONObject()).getJSONObject("data").getBoolean("allowed"));
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("canInstall", new JSONObject()).getJSONObject("data").getBoolean("allowed"));
        assertEquals("resolve", call("openInstallSettings", new JSONObject()).getString("type"));
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.telriro.app", started.getDataString());
    }

    @Test
    public void infoGivesTheInstalledVersion() throws Exception {
        JSONObject info = call("info", new JSONObject()).getJSONObject("data");
        // These values are what the installed build reports; the build, 9, is the one the download
        // tests compare against.
        assertEquals("2.2.0", info.getString("version"));
        assertEquals(9, info.getLong("build"));
    }

    @Test
    public void downloadChecksThePackageAndKeepsOnlyIt() throws Exception {
        // The signer reference is a package signed with the release key, the same key as the
        // build-10 update.
        device.place(new JSONObject().put("signer", apk("com.telriro.app", 9).getPath()));
        byte[] apk = Files.readAllBytes(serve("telriro-10.apk", apk("com.telriro.app", 10)).toPath());
        updates().mkdirs();
        // A leftover update, which a successful download must remove.
        assertTrue(new File(updates(), "telriro-8.apk").createNewFile());
        JSONObject answer = call("download", new JSONObject().put("url", server.baseUrl() + "/telriro-10.apk")
                .put("sha256", sha256(apk).toUpperCase()).put("build", 10));
        File target = new File(updates(), "telriro-10.apk");
        assertEquals(target.getAbsolutePath(), answer.getJSONObject("data").getString("path"));
        // Only the new package is left in the folder.
        assertArrayEquals(new String[]{"telriro-10.apk"}, updates().list());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // The last progress event reports every byte received out of the full size.
        JSONObject last = progress.get(progress.size() - 1);
        assertEquals(apk.length, last.getLong("received"));
        assertEquals(apk.length, last.getLong("total"));
    }

    @Test
    public void downloadMistakesRejectAndLeaveNoFile() throws Exception {
        serve("notes.txt", null);
        String text = sha256(Files.readAllBytes(new File(served, "notes.txt").toPath()));
        String other = sha256(Files.readAllBytes(serve("other.apk", apk("com.other.app", 10)).toPath()));
        String old = sha256(Files.readAllBytes(serve("old.apk", apk("com.telriro.app", 9)).toPath()));
        // Same package and a newer build, but signed with the other key.
        String foreign = sha256(Files.readAllBytes(serve("foreign.apk", apk("com.telriro.app", 10, "other")).toPath()));
        File release = new File(served, "release.der");
        // Here the signer reference is the release certificate in DER form.
        Files.write(release.toPath(), keys.getCertificate("release").getEncoded());
        device.place(new JSONObject().put("signer", release.getPath()));
        String url = server.baseUrl();
        Object[][] cases = {
            {null, text, "Adresse manquante."},
            {url.replace("https:", "http:") + "/notes.txt", text, "Adresse de mise à jour refusée."},
            {"https://elsewhere.example/notes.txt", text, "Adresse de mise à jour refusée."},
            {url + "/notes.txt", null, "Empreinte de la mise à jour absente."},
            {url + "/notes.txt", text.substring(1), "Empreinte de la mise à jour absente."},
            {url + "/notes.txt", other, "Le fichier téléchargé est altéré (empreinte différente). Réessayez."},
            {url + "/missing.apk", text, "Le serveur a refusé le téléchargement (404)."},
            {url + "/notes.txt", text, "Ce fichier n’est pas une application Android valide."},
            {url + "/other.apk", other, "Cette mise à jour ne concerne pas Telriro."},
            {url + "/old.apk", old, "Cette version n’est pas plus récente que celle installée."},
            {url + "/foreign.apk", foreign, "Cette mise à jour n’est pas signée par Telriro : installation refusée."},
        };
        for (Object[] c : cases) {
            JSONObject answer = call("download", new JSONObject().put("url", c[0]).put("sha256", c[1]).put("build", 10));
            // c[0] + "" turns a null URL into "null", so every failure names its case.
            assertEquals(c[0] + "", c[2], answer.getString("message"));
            String[] left = updates().list();
            // A refused download leaves no file; the folder may not exist at all.
            assertEquals(c[0] + "", 0, left == null ? 0 : left.length);
        }
    }

    @Test
    public void installHandsTheFileToTheInstaller() throws Exception {
        updates().mkdirs();
        File file = new File(updates(), "telriro-10.apk");
        Files.copy(apk("com.telriro.app", 10).toPath(), file.toPath());
        // The file is in the updates folder, so install resolves and starts the installer.
        assertEquals("resolve", call("install", new JSONObject().put("path", file.getAbsolutePath())).getString("type"));
        Intent started = shadowOf(device.app).getNextStartedActivity();
        Uri uri = started.getData();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", uri.getScheme());
        assertEquals("com.telriro.app.fileprovider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The installer gets read access to a FileProvider content URI instead of the file path.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = device.app.getContentResolver().openInputStream(uri)) {
            // The content URI must yield exactly the bytes of the downloaded file.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void installRefusesWhatIsNotADownloadedUpdate() throws Exception {
        File outside = new File(device.app.getCacheDir(), "telriro-10.apk");
        assertTrue(outside.createNewFile());
        // Refused paths: a file outside the updates folder, a path climbing out of it with "..",
        // and a file that does not exist inside it.
        String[] paths = {outside.getPath(), updates() + "/../telriro-10.apk", updates() + "/telriro-11.apk"};
        for (String path : paths) {
            assertEquals(path, "Fichier de mise à jour introuvable.",
                    call("install", new JSONObject().put("path", path)).getString("message"));
        }
        assertEquals("Fichier manquant.", call("install", new JSONObject()).getString("message"));
        // None of the refused installs started an activity.
        assertEquals(null, shadowOf(device.app).getNextStartedActivity());
    }

    /** Puts a file in the served folder (a text file when apk is null) and starts the server. */
    private File serve(String name, File apk) throws Exception {
        // The first call starts the server on any free port and registers its base with the
        // downloads plugin, so later calls only add files.
        if (server == null) {
            served = Files.createTempDirectory("updates-served").toFile();
            server = new ApiServer(served);
            server.start(0);
            ApiServer.trustForThisProcess();
            PluginCall call = device.bridge.call("TelriroDownloads", "configure",
                    new JSONObject().put("bases", new org.json.JSONArray().put(server.baseUrl())));
            device.settle(call, 10_000);
        }
        File file = new File(served, name);
        if (apk == null) Files.writeString(file.toPath(), "Notes de version");
        else Files.copy(apk.toPath(), file.toPath());
        return file;
    }

    // Shared by every apk() call in the JVM, so both keys are generated only once.
    private static KeyStore keys;

    static File apk(String pkg, int build) throws Exception {
        return apk(pkg, build, "release");
    }

    /** An APK of that package and versionCode: aapt links the manifest, apksig signs it with that key. */
    static File apk(String pkg, int build, String signer) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + build + "\">"
                + "<uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
        File unsigned = new File(dir, "unsigned.apk");
        // Links the manifest against the framework resources at that fixed path; the result is an
        // unsigned APK.
        run("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        if (keys == null) {
            File store = new File(dir, "release.p12");
            // One PKCS12 store holding two EC keys: "release" signs normal updates, "other" signs
            // the foreign one.
            for (String alias : new String[]{"release", "other"}) {
                run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
                        "-keyalg", "EC", "-dname", "CN=Telriro", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", "release", "-keypass", "release");
            }
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "release".toCharArray());
            }
        }
        X509Certificate cert = (X509Certificate) keys.getCertificate(signer);
        PrivateKey key = (PrivateKey) keys.getKey(signer, "release".toCharArray());
        File signed = new File(dir, pkg + "-" + build + ".apk");
        new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("release", key, List.of(cert)).build()))
                .setInputApk(unsigned).setOutputApk(signed).setV1SigningEnabled(false).build().sign();
        return signed;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Errors are merged into output, and output is read fully before waiting, so a tool
        // writing a lot cannot block on a full pipe; a non-zero exit throws with that output.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for a SHA-256 digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
