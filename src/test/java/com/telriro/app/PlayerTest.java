/*
 * Drives the audio player end to end under Robolectric. Each test sends calls to the TelriroPlayer
 * plugin through the device's bridge, stream requests go to a local ApiServer that serves
 * generated WAV files, and every message the app posts to the page is appended to one shared list.
 * Helpers read that list back: call() picks the answer with the call's callback id, until() runs
 * the device in small steps until a state event of a given type shows up, and types() lists state
 * event types in order. Because until() scans the whole list, tests clear it before waiting for an
 * event type that already occurred.
 */
package com.telriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.SystemClock;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import com.google.common.util.concurrent.ListenableFuture;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Temporary folder the ApiServer serves; stream() writes WAV files and their content types
     * under its "stream" subfolder.
     */
    private File root;
    private ApiServer server;
    private Page.Device device;
    /**
     * Every message the app sends to the page, in arrival order; copy-on-write so the loops in
     * call(), until() and types() can iterate while new messages are appended.
     */
    private final List<JSONObject> page = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("player").toFile();
        new File(root, "stream").mkdirs();
        server = new ApiServer(root);
        // Port 0 lets the server take any free port, so baseUrl() and port() must be read only
        // after start().
        server.start(0);
        ApiServer.trustForThisProcess();
        device = Page.Device.start();
        // Routes page-bound messages into the shared list before any test call is made.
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
        // A configure call with no bases must leave the earlier list untouched, as the next
        // assertion checks.
        call("configure", new JSONObject());
        assertEquals(List.of(server.baseUrl()), SecureStore.INSTANCE.getBases());
        assertEquals("Adresse manquante.", call("load", new JSONObject()).getString("message"));
        // An address outside the configured bases is refused before anything is fetched.
        assertEquals("Adresse refusée.", call("load", new JSONObject().put("url", "http://x/a")).getString("message"));
        stream("a", 30, 4000);
        // Out-of-range values: the assertions below expect rate 3 to become speed 2 and volume -1
        // to become 0.
        call("load", load(url("a"), 7).put("rate", 3).put("volume", -1));
        JSONObject canplay = until("canplay");
        // No clear() came before this load, so the list holds exactly the two events of this load:
        // metadata first, then canplay.
        assertEquals(List.of("loadedmetadata", "canplay"), types());
        assertEquals(7, canplay.getInt("serial"));
        assertEquals(30.0, canplay.getDouble("duration"), 0);
        assertEquals(4, canplay.getInt("readyState"));
        // The Media3 player behind the first session of AudioService, read directly to check what
        // the plugin applied.
        Player player = session().getPlayer();
        assertEquals(2f, player.getPlaybackParameters().speed, 0);
        assertEquals(0f, player.getVolume(), 0);
        page.clear();
        call("play", new JSONObject());
        until("progress");
        List<String> types = types();
        assertEquals(List.of("play", "playing"), types.subList(0, 2));
        // After play and playing, both timeupdate and progress must appear somewhere later; the
        // list is printed if the check fails.
        assertTrue(types.toString(), types.indexOf("timeupdate") > 1 && types.indexOf("progress") > 1);
        // 0.1 s before the 30 s end, so ended arrives after a few device steps.
        call("seek", new JSONObject().put("position", 29.9));
        assertEquals(30.0, until("ended").getDouble("position"), 0.1);
        page.clear();
        // Playing an ended track starts over: a seeked at about 0 comes, and the source is not
        // reloaded, so no new loadedmetadata.
        call("play", new JSONObject());
        assertEquals(0.0, until("seeked").getDouble("position"), 0.5);
        until("playing");
        assertFalse(types().contains("loadedmetadata"));
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        stream("a", 30, 4000);
        // Metadata with an https artwork URL, which the player keeps (checked below).
        call("load", load(url("a"), 1).put("metadata", new JSONObject().put("title", "T").put("artwork", "https://x/c.png")));
        until("canplay");
        call("play", new JSONObject());
        until("playing");
        page.clear();
        call("pause", new JSONObject());
        // A pause asked by the page carries an empty reason; remote pauses carry "remote" (see
        // sessionAndRemoteControls).
        assertEquals("", until("pause").getString("reason"));
        // The position must be a number; the string "12" is rejected with a message instead of
        // being parsed.
        assertEquals("Position manquante.", call("seek", new JSONObject().put("position", "12")).getString("message"));
        call("seek", new JSONObject().put("position", 12));
        assertEquals(12.0, until("seeked").getDouble("position"), 0);
        // The assertions below expect rate 0.1 to be raised to speed 0.5 and volume 5 lowered to
        // 1.
        call("setRate", new JSONObject().put("rate", 0.1));
        call("setVolume", new JSONObject().put("volume", 5));
        Player player = session().getPlayer();
        assertEquals(0.5f, player.getPlaybackParameters().speed, 0);
        assertEquals(1f, player.getVolume(), 0);
        assertEquals("https://x/c.png", String.valueOf(player.getMediaMetadata().artworkUri));
        // An update replaces the item's metadata: the empty album becomes null and the http
        // artwork is dropped, while "U" replaces the title.
        call("metadata", new JSONObject().put("title", "U").put("album", "").put("artwork", "http://x/c.png"));
        MediaMetadata meta = player.getCurrentMediaItem().mediaMetadata;
        assertEquals("U", String.valueOf(meta.title));
        assertNull(meta.albumTitle);
        assertNull(meta.artworkUri);
        call("setRate", new JSONObject().put("rate", 1));
        call("seek", new JSONObject().put("position", 21));
        call("play", new JSONObject());
        // Runs the device in 10-step rounds, at most 500, until playback passes 22 s, the point
        // where timing starts.
        for (int i = 0; i < 500 && player.getCurrentPosition() < 22_000; i++) device.run(10);
        // start and half mark 22 s and 26 s of media played at rate 1; the rest, 26 s to 30 s,
        // plays at rate 2 after the call below.
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < 500 && player.getCurrentPosition() < 26_000; i++) device.run(10);
        long half = SystemClock.uptimeMillis();
        call("setRate", new JSONObject().put("rate", 2));
        until("ended");
        // 4 s at rate 1, then the last 4 s at rate 2 (but for what the track's buffer held).
        assertEquals(0.5, (SystemClock.uptimeMillis() - half) / (double) (half - start), 0.2);
        call("stop", new JSONObject());
        // stop empties the player's playlist rather than only pausing.
        assertEquals(0, player.getMediaItemCount());
    }

    @Test
    public void streamsCarryTheSessionToApiHostsOnly() throws Exception {
        stream("a", 2, 4000);
        // Stores a session value through the secure plugin so stream requests made afterwards can
        // carry it.
        PluginCall set = device.bridge.call("TelriroSecure", "set", new JSONObject().put("key", "session").put("value", "tokentokentokentoken1"));
        device.settle(set, 10_000);
        call("configure", new JSONObject().put("bases", new JSONArray().put(server.baseUrl())));
        call("load", load(url("a"), 1));
        until("canplay");
        // The first request the server saw is the stream fetch, sent with the stored session as a
        // bearer token and a client value of "android".
        assertEquals("Bearer tokentokentokentoken1", server.requests().get(0).authorization());
        assertEquals("android", server.requests().get(0).client());
        String rotated = null;
        // Keeps the value of the last "token" event; the app sends one when the server hands back
        // a new session.
        for (JSONObject m : page) if ("token".equals(m.optString("event"))) rotated = m.getJSONObject("data").getString("value");
        // The new session is 40 characters of letters, digits, '_' and '-', and is also what the
        // store now holds.
        assertTrue(rotated.matches("[A-Za-z0-9_-]{40}"));
        assertEquals(rotated, SecureStore.INSTANCE.getToken());
        int before = server.requests().size();
        page.clear();
        server.rotateAll();
        call("load", load("https://127.0.0.1:" + server.port() + "/api/stream/a", 2));
        until("canplay");
        // before is the request count taken prior to this load, so this index picks the first
        // request it made.
        assertNull(server.requests().get(before).authorization());
        assertNull(server.requests().get(before).client());
        assertEquals(rotated, SecureStore.INSTANCE.getToken());
    }

    @Test
    public void downloadedTrackPlaysAndFailuresAreMapped() throws Exception {
        File music = new File(device.app.getFilesDir(), "music");
        // Two seconds at 4000 samples per second: 8000 sample bytes plus the 44-byte header.
        byte[] wav = wav(2, 4000);
        DownloadStore.Entry entry = new DownloadStore.Entry("trk:1", "done", wav.length, wav.length, 0,
                "audio/wav", "", "{}", 1, 2, "", "", 0, 0);
        // Writes the WAV sealed under the id "trk:1" into the file the entry names, then records
        // the size finish() returns as the entry's size.
        try (SecureAudio.Writer out = new SecureAudio.Writer(new File(music, entry.getFile()), "trk:1")) {
            out.write(wav, 0, wav.length);
            entry.setSize(out.finish());
        }
        // A library file listing the single entry; the restart below makes the app read it.
        Files.writeString(new File(music, "library.json").toPath(),
                new JSONObject().put("items", new JSONArray().put(entry.toJson())).toString());
        device.restart();
        // The colon in "trk:1" is percent-encoded in the local URL.
        call("load", load("telriro-local://trk%3A1", 1));
        assertEquals(2.0, until("canplay").getDouble("duration"), 0);
        call("play", new JSONObject());
        until("ended");
        page.clear();
        // An unknown local id fails with code 4 and the Media3 error name for a missing file.
        call("load", load("telriro-local://none", 2));
        JSONObject error = until("error");
        assertEquals(4, error.getInt("code"));
        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", error.getString("message"));
        page.clear();
        // An id the server has no file for fails with code 2 and the bad-HTTP-status error name.
        call("load", load(url("none"), 3));
        error = until("error");
        assertEquals(2, error.getInt("code"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("message"));
    }

    @Test
    public void sessionAndRemoteControls() throws Exception {
        stream("a", 30, 4000);
        // A play with nothing loaded comes first; loading and playing must still work normally
        // afterwards.
        call("play", new JSONObject());
        call("load", load(url("a"), 1));
        until("canplay");
        AudioService service = (AudioService) device.service(AudioService.class);
        MediaSession session = session();
        assertEquals("telriro", session.getId());
        // The session's activity intent must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(session.getSessionActivity()).getSavedIntent().getComponent().getClassName());
        call("play", new JSONObject());
        until("playing");
        // Gives the service time to post its foreground notification before the channel and icon
        // are checked.
        device.run(100);
        NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        assertTrue(notifications.getNotificationChannels().stream().anyMatch(c -> "Lecture".contentEquals(c.getName())));
        assertEquals(R.drawable.ic_stat_telriro, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // The task is removed while playing, so the service must stay.
        device.taskRemoved();
        assertTrue(device.service(AudioService.class) != null);
        ListenableFuture<MediaController> future = new MediaController.Builder(device.app, session.getToken()).buildAsync();
        while (!future.isDone()) device.run(10);
        MediaController remote = future.get();
        // All four skip commands must be offered to the controller even though only one item is
        // loaded.
        for (int command : new int[]{Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM}) {
            assertTrue(remote.isCommandAvailable(command));
        }
        page.clear();
        remote.pause();
        assertEquals("remote", until("pause").getString("reason"));
        // Remote next, previous and seek are forwarded to the page as "command" events, in call
        // order; the seek of 12500 ms arrives as 12.5 s.
        remote.seekToNext();
        remote.seekToPrevious();
        remote.seekTo(12_500);
        device.run(100);
        List<String> commands = new ArrayList<>();
        for (JSONObject m : page) if ("command".equals(m.optString("event"))) commands.add(m.getJSONObject("data").toString());
        assertEquals(List.of("{\"action\":\"pause\"}", "{\"action\":\"next\"}", "{\"action\":\"previous\"}",
                "{\"action\":\"seek\",\"position\":12.5}"), commands);
        int controllers = session.getConnectedControllers().size();
        // Destroying the activity must disconnect exactly one controller from the session.
        device.activity.pause().stop().destroy();
        device.run(100);
        assertEquals(controllers - 1, session.getConnectedControllers().size());
        device.activity = Robolectric.buildActivity(MainActivity.class).setup();
        // With playback paused, removing the task must now stop the service.
        device.taskRemoved();
        assertNull(device.service(AudioService.class));
        remote.release();
    }

    private String url(String id) {
        // Stream URL under the server's configured base, accepted by load once the base is
        // configured.
        return server.baseUrl() + "/api/stream/" + id;
    }

    private JSONObject load(String url, int serial) throws Exception {
        return new JSONObject().put("url", url).put("serial", serial);
    }

    private MediaSession session() {
        // The first session of the running AudioService.
        return ((AudioService) device.service(AudioService.class)).getSessions().get(0);
    }

    /** Calls the player through the bridge and returns its answer. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        PluginCall call = device.bridge.call("TelriroPlayer", method, options);
        device.settle(call, 10_000);
        // The answer is the page message whose "id" equals the call's callback id; a call settled
        // with no answer fails the test.
        for (JSONObject m : page) if (call.getCallbackId().equals(m.optString("id"))) return m;
        throw new AssertionError("no answer to " + method);
    }

    /** Lets time run until a state event of this type comes; returns its data. */
    private JSONObject until(String type) throws Exception {
        // At most 2000 rounds of run(10); the whole list is rescanned each round, so a matching
        // event from earlier also counts.
        for (int i = 0; i < 2000; i++) {
            for (JSONObject m : page) {
                JSONObject data = m.optJSONObject("data");
                // data is read without a null check, so a "state" message must always carry a data
                // object.
                if ("state".equals(m.optString("event")) && type.equals(data.getString("type"))) return data;
            }
            device.run(10);
        }
        throw new AssertionError("no " + type + " in " + page);
    }

    /**
     * Types of all state events in the list, in arrival order.
     */
    private List<String> types() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject m : page) if ("state".equals(m.optString("event"))) types.add(m.getJSONObject("data").getString("type"));
        return types;
    }

    private void stream(String id, int seconds, int rate) throws Exception {
        Files.write(new File(root, "stream/" + id).toPath(), wav(seconds, rate));
        // A side file holding the content type for the stream, written next to the audio.
        Files.writeString(new File(root, "stream/" + id + ".type").toPath(), "audio/wav");
    }

    /** A mono 8-bit PCM WAV file. */
    static byte[] wav(int seconds, int rate) {
        // One byte per sample, so n is both the sample count and the data size; 2 s at 4000 gives
        // n = 8000.
        int n = seconds * rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + n, fmt chunk size 16, PCM format 1, one channel,
        // sample rate, byte rate equal to rate, block align 1, 8 bits, then the data size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        // A sine swinging 60 around the 8-bit midpoint 128, so samples stay between 68 and 188.
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(i * 0.1)));
        return b.array();
    }
}
