/*
 * Drives the TelriroDownloads plugin through the bridge against a local API server whose files sit
 * in a temporary folder, following each track through its DownloadStore entry and the change
 * events that reach the page. Before each test a fresh device and server start, the store
 * singleton is reset, and the server becomes the single base with wifiOnly off. Helpers wait by
 * stepping the device, rebuild the status history the page heard, and read stored files back
 * through SecureAudio.Reader to compare them with the served bytes. The tests cover enqueue
 * checks, the notification, the Wi-Fi-only hold, resume, failover, failure reasons, library calls
 * and restart.
 */
package com.telriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.getcapacitor.PluginCall;
import com.telriro.stubs.ApiServer;
import com.telriro.stubs.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private final List<JSONObject> page = new CopyOnWriteArrayList<>();
    private ApiServer server;
    private Page.Device device;
    private File music;

    @Before
    public void start() throws Exception {
        // Track files go under stream/ of the server root and are fetched as /api/stream/<id>, so
        // the folder must exist before track writes to it.
        root.newFolder("stream");
        server = new ApiServer(root.getRoot());
        server.start(0);
        ApiServer.trustForThisProcess();
        device = Page.Device.start();
        device.setPage(page::add);
        // The store is a singleton that outlives the previous test's process: start it afresh.
        DownloadStore.INSTANCE.clear();
        // The private watching flag is set back to false through reflection, so each test begins
        // with it unset whatever an earlier test left in the singleton.
        java.lang.reflect.Field watching = DownloadStore.class.getDeclaredField("watching");
        watching.setAccessible(true);
        watching.setBoolean(DownloadStore.INSTANCE, false);
        music = new File(device.app.getFilesDir(), "music");
        // Every test starts with this server as the only base and downloads allowed on any
        // network; tests needing otherwise call configure again.
        call("configure", "{bases:['" + server.baseUrl() + "'],wifiOnly:false}");
    }

    @After
    public void stop() throws Exception {
        device.stop();
        server.stop();
    }

    private byte[] track(String id, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the id's hash makes the content repeatable per id, and the returned bytes
        // are what the stored file must decrypt back to.
        new Random(id.hashCode()).nextBytes(data);
        Files.write(new File(root.getRoot(), "stream/" + id).toPath(), data);
        return data;
    }

    private JSONObject call(String method, String options) throws Exception {
        PluginCall call = device.bridge.call("TelriroDownloads", method, new JSONObject(options));
        device.settle(call, 20_000);
        // The answer is the page message whose id equals the call's callback id; if none is found
        // after settle, the call never resolved or rejected.
        for (JSONObject m : page) if (call.getCallbackId().equals(m.optString("id"))) return m;
        throw new AssertionError(method + " did not settle");
    }

    private void until(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) device.step();
        assertTrue("timed out", done.getAsBoolean());
    }

    private DownloadStore.Entry entry(String id) {
        return DownloadStore.INSTANCE.get(id);
    }

    private boolean is(String id, String status) {
        return entry(id) != null && status.equals(entry(id).getStatus());
    }

    /** The entry has the status and the page has heard of it. */
    private boolean told(String id, String status) {
        try {
            // Also requiring the page's last heard status keeps a wait from ending before the
            // matching change event has been delivered.
            return is(id, status) && statuses(id).endsWith(status);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String item(String id) {
        // The meta is JSON text naming the track N<id> by artist A, which is the text the
        // notification test later looks for.
        return "{id:'" + id + "',path:'/api/stream/" + id + "',meta:'{\"track\":{\"name\":\"N" + id
                + "\",\"artist_name\":\"A\"}}'}";
    }

    private String statuses(String id) throws Exception {
        StringBuilder out = new StringBuilder();
        for (JSONObject m : page) {
            JSONObject d = m.optJSONObject("data");
            // Consecutive repeats are skipped, so change events queued, active, active, done for
            // this id give "queued active done".
            if ("change".equals(m.optString("event")) && id.equals(d.getString("id"))
                    && !out.toString().endsWith(d.getString("status") + " ")) out.append(d.getString("status")).append(' ');
        }
        return out.toString().trim();
    }

    private byte[] open(File file, String id) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (SecureAudio.Reader reader = new SecureAudio.Reader(file, id)) {
            byte[] buf = new byte[10_000];
            // Each read starts at the number of bytes already gathered, and the loop ends when
            // read returns zero or less.
            for (int n; (n = reader.read(out.size(), buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void enqueueDownloadsEachTrackIntoSecureAudio() throws Exception {
        byte[] one = track("t1", 200_000), two = track("t2", 70_000);
        // Besides two valid items the list holds an id with a space, a path outside /api/stream/
        // and a meta of 65,537 characters; the call still resolves, but the list below shows only
        // the two valid items kept.
        JSONObject r = call("enqueue", "{items:[" + item("t1") + "," + item("t2")
                + ",{id:'a b',path:'/api/stream/x'},{id:'t3',path:'/other/t3'},{id:'t4',path:'/api/stream/t4',meta:'"
                + "x".repeat(65537) + "'}]}");
        assertEquals("resolve", r.getString("type"));
        until(() -> told("t1", "done") && told("t2", "done"), 20_000);
        assertEquals("queued active done", statuses("t1"));
        assertEquals("queued active done", statuses("t2"));
        JSONArray items = call("list", "{}").getJSONObject("data").getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals(200_000, first.getLong("size"));
        assertTrue(first.getLong("done") >= first.getLong("at") && first.getLong("at") > 0);
        File file = new File(music, entry("t1").getFile());
        assertArrayEquals(one, open(file, "t1"));
        assertArrayEquals(two, open(new File(music, entry("t2").getFile()), "t2"));
        // ISO-8859-1 maps each byte to one char, so this is a byte search: the first 64 plaintext
        // bytes must not appear in the stored file.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1")
                .contains(new String(one, 0, 64, "ISO-8859-1")));
        assertEquals("Liste manquante.", call("enqueue", "{}").getString("message"));
    }

    private String text(Notification n, String key) {
        CharSequence value = n == null ? null : n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void downloadServiceShowsProgressInForegroundAndEnds() throws Exception {
        // Six million bytes keep the transfer running over many steps, so the foreground
        // notification can be sampled while it runs.
        track("big", 6_000_000);
        device.bridge.call("TelriroDownloads", "enqueue", new JSONObject("{items:[" + item("big") + "]}"));
        List<String> seen = new CopyOnWriteArrayList<>();
        until(() -> {
            DownloadService service = (DownloadService) device.service(DownloadService.class);
            Notification n = service == null ? null : shadowOf(service).getLastForegroundNotification();
            if (n != null) seen.add(text(n, Notification.EXTRA_TITLE) + " / " + text(n, Notification.EXTRA_TEXT));
            return is("big", "done");
        }, 30_000);
        assertTrue(seen.toString(), seen.contains("Téléchargement pour l’écoute hors connexion / Nbig · A"));
        // A few more steps give the service room to stop once the last track is done; it must then
        // be gone.
        for (int i = 0; i < 5; i++) device.step();
        assertNull(device.service(DownloadService.class));
    }

    @Test
    public void wifiOnlyHoldsQueueOnMeteredNetworkUntilAllowed() throws Exception {
        track("w1", 40_000);
        track("w2", 40_000);
        call("configure", "{wifiOnly:true}");
        // With wifiOnly on, network(true) holds the queue: w1 stays queued until network(false)
        // lets it finish.
        device.network(true);
        call("enqueue", "{items:[" + item("w1") + "]}");
        device.run(500);
        assertTrue(is("w1", "queued"));
        device.network(false);
        until(() -> is("w1", "done"), 10_000);
        device.network(true);
        call("enqueue", "{items:[" + item("w2") + "]}");
        device.run(500);
        assertTrue(is("w2", "queued"));
        // Lifting wifiOnly alone releases w2 on the same network.
        call("configure", "{wifiOnly:false}");
        until(() -> is("w2", "done"), 10_000);
    }

    @Test
    public void transferResumesFailsOverAndFailsWithReasons() throws Exception {
        byte[] cut = track("cut", 200_000);
        track("f", 50_000);
        track("short", 1000);
        track("html", 50_000);
        Files.writeString(new File(root.getRoot(), "stream/html.type").toPath(), "text/html");
        // The same server under a second host name gives a second base to fail over to.
        String other = server.baseUrl().replace("localhost", "127.0.0.1");
        call("configure", "{bases:['" + server.baseUrl() + "','" + other + "']}");
        // The first transfer of cut stops after 150,000 bytes and the first request for f gets a
        // 503, each only once.
        server.cutNext("/api/stream/cut", 150_000);
        server.failNext("/api/stream/f", 503, 1);
        call("enqueue", "{items:[" + item("cut") + "," + item("f") + "]}");
        until(() -> is("cut", "done") && is("f", "done"), 20_000);
        long ranged = server.requests().stream().filter(q -> q.path().equals("/api/stream/cut")
                && "bytes=131072-".equals(q.range())).count();
        assertEquals(1, ranged);
        assertArrayEquals(cut, open(new File(music, entry("cut").getFile()), "cut"));
        // Two requests for f: the 503 and one retry that succeeds.
        assertEquals(2, server.requests().stream().filter(q -> q.path().equals("/api/stream/f")).count());
        call("enqueue", "{items:[" + item("gone") + "," + item("short") + "," + item("html") + "]}");
        // gone has no file on the server, short holds 1,000 bytes and html is served as text/html
        // through its .type file; each fails with its own reason.
        until(() -> is("gone", "failed") && is("short", "failed") && is("html", "failed"), 20_000);
        assertEquals("Ce titre n’est plus disponible.", entry("gone").getError());
        assertEquals("Le fichier reçu est trop court.", entry("short").getError());
        assertEquals("Le serveur n’a pas renvoyé de fichier audio.", entry("html").getError());
        org.robolectric.shadows.ShadowStatFs.registerStats(music, 1 << 20, 1 << 14, 1 << 14); // 64 MiB free
        track("room", 50_000);
        call("enqueue", "{items:[" + item("room") + "]}");
        // With free space reported this small, even a 50,000-byte track fails for lack of room.
        until(() -> is("room", "failed"), 10_000);
        assertEquals("Espace de stockage insuffisant sur cet appareil.", entry("room").getError());
    }

    @Test
    public void libraryCallsChangeEntriesAndFiles() throws Exception {
        byte[] one = track("l1", 40_000);
        track("l2", 40_000);
        byte[] png = new byte[500];
        new File(root.getRoot(), "covers").mkdir();
        Files.write(new File(root.getRoot(), "covers/c.png").toPath(), png);
        call("enqueue", "{items:[" + item("l1") + "," + item("l2") + "]}");
        until(() -> is("l1", "done") && is("l2", "done"), 20_000);
        File file = new File(music, entry("l1").getFile());

        assertEquals("resolve", call("setMeta", "{id:'l1',meta:'{\"a\":1}'}").getString("type"));
        assertEquals("{\"a\":1}", entry("l1").getMeta());
        // Meta text that is not a JSON object, here an array, is rejected.
        assertEquals("Données invalides.", call("setMeta", "{id:'l1',meta:'[1]'}").getString("message"));
        String cover = call("cover", "{id:'l1',url:'" + server.baseUrl() + "/covers/c.png'}")
                .getJSONObject("data").getString("path");
        call("cover", "{id:'l2',url:'" + server.baseUrl() + "/covers/c.png'}");
        assertArrayEquals(png, Files.readAllBytes(new File(cover).toPath()));
        // l2 asks for the same URL, yet the server sees one request, so a stored cover is reused
        // across entries.
        assertEquals(1, server.requests().stream().filter(q -> q.path().equals("/covers/c.png")).count());
        assertEquals("Adresse de pochette refusée.",
                call("cover", "{id:'l1',url:'http://localhost/c.png'}").getString("message"));
        JSONObject usage = call("usage", "{}").getJSONObject("data");
        long used = 0;
        for (File f : music.listFiles()) if (f.isFile()) used += f.length();
        // used counts the top-level files of music plus the cover, which is not among them, hence
        // png.length is added.
        assertEquals(used + png.length, usage.getLong("used"));
        assertEquals(new android.os.StatFs(music.getPath()).getAvailableBytes(), usage.getLong("free"));

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping one bit of the stored file makes verify list l1 as lost; l1 is then downloaded
        // again into the same file, which opens to the original bytes.
        bytes[200] ^= 1;
        Files.write(file.toPath(), bytes);
        JSONArray lost = call("verify", "{}").getJSONObject("data").getJSONArray("lost");
        assertEquals("[\"l1\"]", lost.toString());
        until(() -> is("l1", "done"), 10_000);
        assertArrayEquals(one, open(file, "l1"));
        call("redownload", "{id:'l1'}");
        until(() -> told("l1", "done"), 10_000);
        // The enqueue, the verify repair and the redownload each give one full queued, active,
        // done cycle.
        assertEquals("queued active done queued active done queued active done", statuses("l1"));

        call("configure", "{wifiOnly:true}");
        // On a metered network with wifiOnly on l2 stays queued, so pause and resume are checked
        // without the transfer starting.
        device.network(true);
        call("redownload", "{id:'l2'}");
        call("pause", "{id:'l2'}");
        assertTrue(is("l2", "paused"));
        call("resume", "{id:'l2'}");
        assertTrue(is("l2", "queued"));
        call("remove", "{ids:['l2']}");
        assertNull(entry("l2"));
        assertTrue(new File(cover).exists()); // l1 still shows it
        call("clear", "{}");
        assertEquals(0, call("list", "{}").getJSONObject("data").getJSONArray("items").length());
        // clear removes every entry, the track file and the cover, and the keystore alias checked
        // below is deleted too.
        assertFalse(file.exists() || new File(cover).exists());
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.containsAlias("telriro.music.v1"));
    }

    @Test
    public void restartReloadsManifestAndRequeuesActiveEntries() throws Exception {
        byte[] data = track("r1", 100_000);
        call("configure", "{wifiOnly:true}");
        // Held on a metered network, r1 stays queued, so the manifest written by enqueue shows
        // queued.
        device.network(true);
        call("enqueue", "{items:[" + item("r1") + "]}");
        File manifest = new File(music, "library.json");
        // A process that died mid-transfer leaves the entry "active" in its manifest, as pump wrote it.
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath()).replace("queued", "active"));
        device.restart();
        // After restart the entry marked active is queued again, and leaving the metered network
        // lets it complete with intact bytes.
        assertTrue(is("r1", "queued"));
        device.network(false);
        until(() -> is("r1", "done"), 10_000);
        assertArrayEquals(data, open(new File(music, entry("r1").getFile()), "r1"));
    }
}
