/*
 * Starts the app under Robolectric and checks that it is ready for the page. The application class
 * must be TelriroApplication and all six plugins must be registered with the bridge. Three calls
 * must then answer: an empty download list, no stored session, and a refused key.
 */
package com.telriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginCall;
import com.telriro.stubs.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndAPageCallComesBack() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TelriroApplication);
        Page.Device device = Page.Device.start();
        List<JSONObject> page = new ArrayList<>();
        // Only messages carrying an id are kept, so events are left out and page holds answers to
        // calls.
        device.setPage(m -> {
            if (m.has("id")) page.add(m);
        });
        for (String name : new String[]{"TelriroSecure", "TelriroSystem", "TelriroPlayer",
                "TelriroDownloads", "TelriroUpdater", "TelriroLive"}) {
            assertNotNull(name, device.bridge.getPlugin(name));
        }
        // The stores were initialised at process start: the list and the session read work.
        PluginCall call = device.bridge.call("TelriroDownloads", "list", new JSONObject());
        device.settle(call, 10_000);
        call = device.bridge.call("TelriroSecure", "get", new JSONObject().put("key", "session"));
        device.settle(call, 10_000);
        call = device.bridge.call("TelriroSecure", "get", new JSONObject().put("key", "other"));
        device.settle(call, 10_000);
        // Each call settled before the next was made, so index 0 is the list, 1 the session read
        // and 2 the read of a key that is not allowed.
        assertEquals("resolve", page.get(0).getString("type"));
        assertEquals(0, page.get(0).getJSONObject("data").getJSONArray("items").length());
        assertTrue(page.get(1).getJSONObject("data").isNull("value"));
        assertEquals("Clé non autorisée.", page.get(2).getString("message"));
    }
}
