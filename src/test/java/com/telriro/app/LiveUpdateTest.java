/*
 * Checks which web layer the TelriroLive plugin has the bridge serve: the embedded public folder
 * or a layer under ota/bundles. Tests set the telriro_ota preferences and layer files directly and
 * restart the device. They write the update description to update.json on a local API server,
 * which is reached through the bases configured by TelriroDownloads. They check what the bridge
 * serves and what info, sync, apply, ready and failed report. They also cover how a trial is
 * confirmed or abandoned, how revocations and the bad list act, and how queued reports are kept
 * and sent.
 */
package com.telriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.getcapacitor.PluginCall;
import com.telriro.stubs.ApiServer;
import com.telriro.stubs.Page;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    private Page.Device device;
    /**
     * answer scans this list while holding its lock, as iterating a synchronized list requires.
     */
    private final List<JSONObject> page = Collections.synchronizedList(new ArrayList<>());
    private ApiServer server;
    private File root;

    @Before
    public void start() {
        device = Page.Device.start();
        device.setPage(page::add);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The page calls a TelriroLive method and gets back its resolve or reject message. */
    private JSONObject live(String method, String options) throws Exception {
        PluginCall call = device.bridge.call("TelriroLive", method, new JSONObject(options));
        device.settle(call, 30_000);
        return answer(call);
    }

    private JSONObject answer(PluginCall call) {
        synchronized (page) {
            for (JSONObject m : page) if (call.getCallbackId().equals(m.optString("id"))) return m;
        }
        throw new AssertionError("no answer to " + call.getMethodName());
    }

    private JSONObject info() throws Exception {
        return live("info", "{}").getJSONObject("data");
    }

    /** A layer on the device as install leaves it: bundles/<id>/index.html and bundles/<id>.json. */
    private File layer(int id) throws Exception {
        // Layer N lives in ota/bundles/N with its description in ota/bundles/N.json beside it;
        // version 2.3.N is what tests read back as stagedVersion.
        File dir = new File(device.app.getFilesDir(), "ota/bundles/" + id);
        dir.mkdirs();
        Files.writeString(new File(dir, "index.html").toPath(), "<p>" + id);
        Files.writeString(new File(dir.getParentFile(), id + ".json").toPath(), "{\"id\":" + id
                + ",\"version\":\"2.3." + id + "\",\"builtAt\":\"2026-09-01\",\"notes\":\"n" + id + "\"}");
        return dir;
    }

    private void prefs(String values) throws Exception {
        // Writes the values into the telriro_ota preferences, so a test can set up state the
        // plugin would otherwise build itself.
        device.place(new JSONObject("{prefs:{telriro_ota:" + values + "}}"));
    }

    private SharedPreferences ota() {
        return device.app.getSharedPreferences("telriro_ota", 0);
    }

    private String served() {
        // The base path kept in the CapWebViewSettings preferences; empty while the embedded layer
        // is served.
        return device.app.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", null);
    }

    /** The API server stand-in with this update description; the page configures its base. */
    private void update(String json) throws Exception {
        if (server == null) {
            root = Files.createTempDirectory("live").toFile();
            server = new ApiServer(root);
            server.start(0);
            ApiServer.trustForThisProcess();
            // The update check uses the bases configured through TelriroDownloads, so the server
            // is registered there once, before the first description is written.
            PluginCall call = device.bridge.call("TelriroDownloads", "configure",
                    new JSONObject().put("bases", new org.json.JSONArray().put(server.baseUrl())));
            device.settle(call, 10_000);
        }
        Files.writeString(new File(root, "update.json").toPath(), json);
    }

    private String reportsLog() throws Exception {
        File log = new File(root, "reports.log");
        // What the server received as reports, one per line; empty when nothing has arrived.
        return log.isFile() ? Files.readString(log.toPath()) : "";
    }

    @Test
    public void startServesTheEmbeddedLayerAndANewBinaryResets() throws Exception {
        // A fresh install serves the embedded public folder, and info reports layer 0 and version
        // 2.2.0 with nothing staged and no trial.
        assertEquals("", served());
        assertEquals("public", device.bridge.getServerBasePath());
        assertEquals(new JSONObject("{enabled:true,native:1,id:0,version:'2.2.0',builtAt:'2026-08-01T00:00:00Z',"
                + "trial:false,previous:0,staged:0,stagedVersion:'',stagedNotes:'',embeddedVersion:'2.2.0',"
                + "lastCheck:0,lastError:''}").toString(), info().toString());

        layer(5);
        layer(4);
        // binary records 8:2.1.0 while the app reports 9:2.2.0, so the start resets: current,
        // previous, staged and bad are cleared, layer 5 is deleted and binary is rewritten.
        prefs("{binary:'8:2.1.0',current:5,previous:4,staged:4,bad:'3'}");
        device.restart();
        assertEquals("public", device.bridge.getServerBasePath());
        JSONObject info = info();
        assertEquals(0, info.getInt("id"));
        assertEquals(0, info.getInt("previous"));
        assertEquals(0, info.getInt("staged"));
        assertEquals("9:2.2.0", ota().getString("binary", null));
        assertFalse(ota().contains("bad"));
        assertFalse(new File(device.app.getFilesDir(), "ota/bundles/5").exists());
    }

    @Test
    public void syncAsksTheServerThrottlesAndRefusesABadSignature() throws Exception {
        update("{checkIntervalMs:1800000}");
        JSONObject sync = live("sync", "{force:true}");
        assertEquals("none", sync.getJSONObject("data").getString("status"));
        // The query carries platform, build, app version, web layer id, native and the device id
        // kept in the preferences.
        assertEquals("platform=android&build=9&version=2.2.0&web=0&native=1&device="
                + ota().getString("device", null), server.lastUpdateQuery());
        // checkIntervalMs from the server is stored as interval, and a sync without force inside
        // that interval is skipped.
        assertEquals(1_800_000, ota().getLong("interval", 0));
        assertEquals("skipped", live("sync", "{}").getJSONObject("data").getString("status"));

        // A target whose signature does not verify is refused: the call rejects, lastError keeps
        // the message, nothing is staged and no bundle folder is left.
        update("{web:{target:{id:7,manifest:'{\"format\":\"telriro-web/1\",\"id\":7}',signature:'MEUCIQC7'}}}");
        sync = live("sync", "{force:true}");
        assertEquals("reject", sync.getString("type"));
        assertEquals("Signature du paquet invalide : installation refusée.", sync.getString("message"));
        JSONObject info = info();
        assertEquals(0, info.getInt("staged"));
        assertEquals("Signature du paquet invalide : installation refusée.", info.getString("lastError"));
        assertFalse(new File(device.app.getFilesDir(), "ota/bundles/7").exists());
    }

    @Test
    public void syncStagesTheEmbeddedLayerALayerOnDiskAndRevocations() throws Exception {
        File five = layer(5);
        layer(4);
        prefs("{binary:'9:2.2.0',current:5,previous:4}");
        device.restart();
        // With binary matching and current 5, the start serves layer 5 from disk.
        assertEquals(five.getPath(), device.bridge.getServerBasePath());
        update("{web:{target:{id:5}}}");
        // A target equal to the current layer answers current.
        assertEquals("current", live("sync", "{force:true}").getJSONObject("data").getString("status"));

        update("{web:{mode:'builtin'}}");
        // mode builtin stages the embedded layer as id -1 and tells the page through a staged
        // event marked builtin.
        JSONObject sync = live("sync", "{force:true}").getJSONObject("data");
        assertEquals("staged", sync.getString("status"));
        assertEquals(-1, sync.getJSONObject("state").getInt("staged"));
        JSONObject event = page.stream().filter(m -> "staged".equals(m.optString("event"))).findFirst().get();
        assertEquals(new JSONObject("{id:-1,version:'2.2.0',builtin:true}").toString(),
                event.getJSONObject("data").toString());

        update("{web:{target:{id:4}}}");
        // Layer 4 is already on disk, so it is staged from there with its own version and no zip
        // is requested.
        sync = live("sync", "{force:true}").getJSONObject("data");
        assertEquals("staged", sync.getString("status"));
        assertEquals("2.3.4", sync.getJSONObject("state").getString("stagedVersion"));
        assertTrue(server.requests().stream().noneMatch(r -> r.path().endsWith(".zip")));

        // Revoking the staged layer drops it; the revoked current falls back to -1 as the previous is revoked too.
        update("{web:{revoked:[5,4],target:{id:8}}}");
        sync = live("sync", "{force:true}").getJSONObject("data");
        assertEquals("revoked", sync.getString("status"));
        assertEquals(-1, sync.getJSONObject("state").getInt("staged"));
        assertFalse(new File(device.app.getFilesDir(), "ota/bundles/4").exists());
        // Only 5, the revoked current layer, goes on the bad list; 4 is deleted, and a revoked
        // report is queued.
        assertEquals("5", ota().getString("bad", ""));
        assertTrue(ota().getString("reports", "").contains("\"event\":\"revoked\""));
        update("{web:{target:{id:5}}}");
        assertEquals("current", live("sync", "{force:true}").getJSONObject("data").getString("status"));
    }

    @Test
    public void syncWhileAnotherRunsIsBusy() throws Exception {
        update("{}");
        // This socket accepts a connection but never answers, so a sync that tries it first stays
        // blocked while the connection is held.
        try (ServerSocket hang = new ServerSocket(0)) {
            PluginCall call = device.bridge.call("TelriroDownloads", "configure", new JSONObject("{bases:['https://127.0.0.1:"
                    + hang.getLocalPort() + "','" + server.baseUrl() + "']}"));
            device.settle(call, 10_000);
            PluginCall first = device.bridge.call("TelriroLive", "sync", new JSONObject("{force:true}"));
            try (Socket held = hang.accept()) {
                // While the first sync waits on the held connection, a second one answers busy.
                assertEquals("busy", live("sync", "{force:true}").getJSONObject("data").getString("status"));
            }
            // Once the held socket closes, the first sync goes on and ends with status none, the
            // answer to the empty description.
            device.settle(first, 30_000);
            assertEquals("none", answer(first).getJSONObject("data").getString("status"));
        }
    }

    @Test
    public void applyMakesATrialAndReadyConfirmsIt() throws Exception {
        update("{}");
        assertFalse(live("apply", "{}").getJSONObject("data").getBoolean("applied"));
        File five = layer(5);
        layer(3);
        // A leftover staging folder and another layer, both removed once ready confirms layer 5.
        new File(device.app.getFilesDir(), "ota/tmp/stage-3").mkdirs();
        prefs("{staged:5}");
        assertTrue(live("apply", "{}").getJSONObject("data").getBoolean("applied"));
        device.step();
        assertEquals(five.getPath(), device.bridge.getServerBasePath());
        assertEquals(five.getPath(), served());
        assertTrue(info().getBoolean("trial"));

        JSONObject ready = live("ready", "{}").getJSONObject("data");
        assertFalse(ready.getBoolean("trial"));
        assertEquals(5, ready.getInt("id"));
        assertEquals(0, ready.getInt("previous"));
        assertFalse(new File(device.app.getFilesDir(), "ota/bundles/3").exists());
        assertFalse(new File(device.app.getFilesDir(), "ota/tmp/stage-3").exists());
        // The watchdog is disarmed, and the report goes out 3 s later.
        device.run(3_100);
        // The forced sync is what sends the queued installed report on to the server.
        live("sync", "{force:true}");
        assertTrue(reportsLog().contains("{\"id\":5,\"event\":\"installed\",\"reason\":\"\",\"device\":"));

        // Staging -1 and applying returns to the embedded public folder, reported as id 0.
        prefs("{staged:-1}");
        assertTrue(live("apply", "{}").getJSONObject("data").getBoolean("applied"));
        device.step();
        assertEquals("public", device.bridge.getServerBasePath());
        assertEquals(0, info().getInt("id"));
    }

    @Test
    public void theWatchdogAndFailedAbandonTheTrial() throws Exception {
        File four = layer(4);
        layer(7);
        prefs("{binary:'9:2.2.0',current:4,staged:7}");
        live("apply", "{}");
        device.lifecycle("pause");
        // The trial is not abandoned while paused: 31 s with the app paused leaves it running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(info().getBoolean("trial"));
        device.lifecycle("resume");
        // After resume, 30 s without ready abandons the trial, serves layer 4 again and queues a
        // failed report with reason timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(info().getBoolean("trial"));
        assertEquals(four.getPath(), device.bridge.getServerBasePath());
        assertTrue(ota().getString("reports", "").contains("{\"id\":7,\"event\":\"failed\",\"reason\":\"timeout\"}"));

        layer(6);
        prefs("{staged:6}");
        assertTrue(live("apply", "{}").getJSONObject("data").getBoolean("applied"));
        // failed ends the trial at once: layer 4 is served again, layer 6 is deleted, 6 joins 7 on
        // the bad list and the reason is reported with a boot_error prefix.
        JSONObject failed = live("failed", "{reason:'TypeError'}").getJSONObject("data");
        assertFalse(failed.getBoolean("trial"));
        assertEquals(4, failed.getInt("id"));
        assertFalse(new File(device.app.getFilesDir(), "ota/bundles/6").exists());
        assertEquals("6,7", ota().getString("bad", ""));
        assertTrue(ota().getString("reports", "").contains("\"reason\":\"boot_error: TypeError\""));
        assertEquals(four.getPath(), device.bridge.getServerBasePath());
    }

    @Test
    public void aNewStartPromotesTheStagedLayerAndAbandonsAnUnconfirmedTrial() throws Exception {
        File five = layer(5);
        prefs("{binary:'9:2.2.0',staged:5}");
        // At start a staged layer is promoted and served on trial, recorded as trial 5.
        device.restart();
        assertEquals(five.getPath(), device.bridge.getServerBasePath());
        assertEquals(5, ota().getInt("trial", 0));

        // A second start without ready abandons the trial: the embedded layer is served, layer 5
        // is deleted and a not_confirmed failure is reported.
        device.restart();
        assertEquals("public", device.bridge.getServerBasePath());
        assertEquals(0, ota().getInt("trial", -1));
        assertFalse(five.exists());
        assertTrue(ota().getString("reports", "").contains("{\"id\":5,\"event\":\"failed\",\"reason\":\"not_confirmed\"}"));

        File four = layer(4);
        prefs("{current:4,staged:-1}");
        // A staged -1 at start returns to the embedded layer and sets current to 0, while layer 4
        // stays on disk.
        device.restart();
        assertEquals("public", device.bridge.getServerBasePath());
        assertEquals(0, ota().getInt("current", -1));
        assertTrue(four.exists());
    }

    @Test
    public void reportsGoToEachBaseUntilOneAcceptsAndAtMost20AreKept() throws Exception {
        update("{}");
        StringBuilder queued = new StringBuilder("[");
        for (int i = 1; i <= 20; i++) queued.append(i > 1 ? "," : "").append("{id:").append(i).append(",event:'installed',reason:''}");
        layer(6);
        // Twenty reports are already queued, and the failed trial below adds one more, so the
        // oldest, id 1, is dropped to keep 20.
        prefs("{binary:'9:2.2.0',staged:6,reports:\"" + queued + "]\"}");
        live("apply", "{}");
        // failed without a reason is reported as boot_error: boot.
        live("failed", "{}");
        JSONObject first = new org.json.JSONArray(ota().getString("reports", "")).getJSONObject(0);
        assertEquals(2, first.getInt("id"));
        assertEquals(20, new org.json.JSONArray(ota().getString("reports", "")).length());

        device.settle(device.bridge.call("TelriroDownloads", "configure", new JSONObject("{bases:['"
                + server.baseUrl() + "','https://127.0.0.1:" + server.port() + "']}")), 10_000);
        server.failNext("/api/app/web/report", 500, 1);
        live("sync", "{force:true}");
        String[] lines = reportsLog().split("\n");
        assertEquals(20, lines.length);
        assertTrue(lines[0].startsWith("{\"id\":2,"));
        assertTrue(lines[19].startsWith("{\"id\":6,\"event\":\"failed\",\"reason\":\"boot_error: boot\""));
        // There are 21 POSTs for 20 logged reports, because the refused one was sent again to the
        // next base; the queue is then empty.
        assertEquals(21, server.requests().stream().filter(r -> r.method().equals("POST")).count());
        assertEquals("[]", ota().getString("reports", ""));
    }
}
