package com.telriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import com.getcapacitor.PluginCall;
import com.telriro.stubs.ApiServer;
import com.telriro.stubs.Page;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private File root;
    private ApiServer server;
    private Page.Device device;
    private final List<JSONObject> page = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("player").toFile();
        new File(root, "stream").mkdirs();
        server = new ApiServer(root);
        server.start(0);
        ApiServer.trustForThisProcess();
        device = Page.Device.start();
        device.setPage(page::add);
    }

    @After
    public void stop() throws Exception {
        device.stop();
        server.stop();
    }

    @Test
    public void configureLoadPlayToTheEnd() throws Exception {
        call("configure", new JSONObject().put("bases", new JSONArray().put(server.baseUrl())));
        call("configure", new JSONObject());
        assertEquals(List.of(server.baseUrl()), SecureStore.INSTANCE.getBases());
        assertEquals("Adresse manquante.", call("load", new JSONObject()).getString("message"));
        assertEquals("Adresse refusée.", call("load", new JSONObject().put("url", "http://x/a")).getString("message"));
        stream("a", 30, 4000);
        load(server.baseUrl() + "/api/stream/a", 7).put("rate", 3).put("volume", -1);
        call("load", load(server.baseUrl() + "/api/stream/a", 7).put("rate", 3).put("volume", -1));
        JSONObject canplay = until("canplay");
        assertEquals(List.of("loadedmetadata", "canplay"), types());
        assertEquals(7, canplay.getInt("serial"));
        assertEquals(30.0, canplay.getDouble("duration"), 0);
        assertEquals(4, canplay.getInt("readyState"));
        Player player = session().getPlayer();
        assertEquals(2f, player.getPlaybackParameters().speed, 0);
        assertEquals(0f, player.getVolume(), 0);
        page.clear();
        call("play", new JSONObject());
        until("progress");
        List<String> types = types();
        assertEquals(List.of("play", "playing"), types.subList(0, 2));
        assertTrue(types.toString(), types.indexOf("timeupdate") > 1 && types.indexOf("progress") > 1);
        call("seek", new JSONObject().put("position", 29.9));
        assertEquals(30.0, until("ended").getDouble("position"), 0.1);
        page.clear();
        call("play", new JSONObject());
        assertEquals(0.0, until("seeked").getDouble("position"), 0.5);
    }

    private JSONObject load(String url, int serial) throws Exception {
        return new JSONObject().put("url", url).put("serial", serial);
    }

    private MediaSession session() {
        return ((AudioService) device.service(AudioService.class)).getSessions().get(0);
    }

    /** Calls the player through the bridge and returns its answer. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        PluginCall call = device.bridge.call("TelriroPlayer", method, options);
        device.settle(call, 10_000);
        for (JSONObject m : page) if (call.getCallbackId().equals(m.optString("id"))) return m;
        throw new AssertionError("no answer to " + method);
    }

    /** Lets time run until a state event of this type comes; returns its data. */
    private JSONObject until(String type) throws Exception {
        for (int i = 0; i < 2000; i++) {
            for (JSONObject m : page) {
                JSONObject data = m.optJSONObject("data");
                if ("state".equals(m.optString("event")) && type.equals(data.getString("type"))) return data;
            }
            device.run(10);
        }
        throw new AssertionError("no " + type + " in " + page);
    }

    private List<String> types() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject m : page) if ("state".equals(m.optString("event"))) types.add(m.getJSONObject("data").getString("type"));
        return types;
    }

    private void stream(String id, int seconds, int rate) throws Exception {
        Files.write(new File(root, "stream/" + id).toPath(), wav(seconds, rate));
        Files.writeString(new File(root, "stream/" + id + ".type").toPath(), "audio/wav");
    }

    /** A mono 8-bit PCM WAV file. */
    static byte[] wav(int seconds, int rate) {
        int n = seconds * rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(i * 0.1)));
        return b.array();
    }
}
